/*
 * Checks Path point access with out-of-range indexes, positions derived from stepX and stepY,
 * rotation angles by index, subPoints, and the rejection of an empty point array.
 */
package com.solrinix.stock;

import static org.junit.Assert.*;

import java.awt.Point;

import org.junit.Test;

public class PathTest {

    @Test
    public void pointsDistancesAndAngles() {
        Point[] points = {new Point(0, 0), new Point(10, 0), new Point(20, 5)};
        Path p = new Path(points);
        // Indexes are clamped: -1 gives the first point and 5 gives the last.
        assertEquals(new Point(0, 0), p.getPoint(-1));
        assertEquals(new Point(10, 0), p.getPoint(1));
        assertEquals(new Point(20, 5), p.getPoint(5));

        p.setStepX(0.5f);
        // 40 times stepX 0.5 gives x 20.
        assertEquals(new Point(20, 0), p.pointValue(40));
        p.setStepY(2f);
        assertEquals(new Point(5, 6), p.pointValue(10, 3));
        Path vertical = new Path(new Point[] {new Point(3, 100)});
        vertical.setStepY(-2f);
        // From y 100, 10 times -2 moves to y 80, while x stays 3.
        assertEquals(new Point(3, 80), vertical.pointValue(10));
        assertEquals(new Point(0, 0), new Path(points).pointValue(10));

        p.addRotationAngle(2, 30);
        // An angle is recorded for index 2 alone, so index 1 gives null.
        assertNull(p.getRotationAngle(1));
        assertEquals(Double.valueOf(30), p.getRotationAngle(2));
        assertArrayEquals(new Point[] {points[1], points[2]}, Path.subPoints(points, 1, 2));
        try {
            new Path(new Point[0]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
