/*
 * A serializable AGV position and heading. Two positions are equal only when x, y and angle all
 * match, and hashCode combines the same three fields.
 */
package com.ralvolor.wcs.data;

import java.io.Serializable;

/**
 * AGV在地面上的位置(x, y)及车头朝向angle(度)。
 */
public class Position implements Serializable {
    private static final long serialVersionUID = 1L;
    public int x, y;
    public double angle;

    public Position() {
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Position))
            return false;
        Position p = (Position) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as differing from -0.0, unlike ==,
        // which keeps equals in step with Double.hashCode.
        return x == p.x && y == p.y && Double.compare(angle, p.angle) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * x + y) + Double.hashCode(angle);
    }
}
