/*
 * Checks the StockPane helpers that read layout values from strings: coordinate expressions
 * against a rectangle, points, sizes, colours, integers, float lists, and paths built from XML
 * elements.
 */
package com.solrinix.stock;

import static org.junit.Assert.*;

import com.solrinix.xml.Element;
import com.solrinix.xml.RootElementGenerator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LayoutValuesTest {

    /**
     * Parses the text as UTF-8 into an element tree; false keeps text nodes, which the text-based
     * path needs.
     */
    private static Element xml(String text, boolean ignoreText) throws Exception {
        return RootElementGenerator.fromXml(new ByteArrayInputStream(text.getBytes("UTF-8")), ignoreText);
    }

    @Test
    public void locationsAgainstARectangle() {
        Rectangle r = new Rectangle(100, 50, 40, 20);
        // For (100,50,40,20), L is 100, so 100+10*2 gives 120; B is 69, the last row, so 69-(3+2)
        // gives 64.
        assertEquals(new Point(120, 64), StockPane.getLocation("L+10*2, B-(3+2)", r, null));
        // Right is 139, the last column, and 139-5 gives 134; the middle is 50+20/2, which is 60.
        assertEquals(new Point(134, 60), StockPane.getLocation("右-5,中", r, null));
        assertEquals(new Point(120, 50), StockPane.getLocation("C,T", r, null));
        // With no rectangle, plain numbers are taken as they stand.
        assertEquals(new Point(7, 8), StockPane.getLocation("7,8", null, null));
        // a term after a minus sign is ordinary arithmetic
        assertEquals(new Point(253, 78), StockPane.getLocation("R-10+4, T-3+1", new Rectangle(200, 80, 60, 30), null));
        assertEquals(-6, StockPane.getLocation("-10+4", null, null).x);
        // a malformed expression is reported and leaves that coordinate
        assertEquals(new Point(0, 5), StockPane.getLocation("10*/2,5", null, null));
    }

    @Test
    public void pointsSizesColorsAndNumbers() {
        assertEquals(new Point(12, -3), StockPane.pointValue("12,-3", null));
        // A single value fills x only, and y keeps the 2 of the given default point.
        assertEquals(new Point(7, 2), StockPane.pointValue("7", new Point(1, 2)));
        // a space after the comma, or brackets, make no empty coordinate
        assertEquals(new Point(10, 20), StockPane.pointValue("10, 20", null));
        assertEquals(new Point(10, 20), StockPane.pointValue("(10,20)", null));
        assertNull(StockPane.pointValue(null, new Point()));
        // A size may be separated by a space instead of a comma.
        assertEquals(new Dimension(30, 40), StockPane.sizeValue("30 40"));
        assertNull(StockPane.sizeValue(null));
        assertEquals(Color.RED, StockPane.colorValue("0xFF0000"));
        assertNull(StockPane.colorValue(null));
        // Surrounding spaces are trimmed and a 0x prefix reads as hexadecimal; empty text gives
        // null.
        assertEquals(Integer.valueOf(16), StockPane.IntegerValue(" 0x10 "));
        assertNull(StockPane.IntegerValue(""));
        assertArrayEquals(new float[] {1.5f, 2f}, StockPane.floatArray("1.5, 2"), 0f);
    }

    @Test
    public void pathsFromSamplesCountsAndSteps() throws Exception {
        // Points are separated by a semicolon or a line break, giving three points here.
        Path text = StockPane.createPath(xml("<path>0,0;10,0\n20,0</path>", false));
        assertEquals(3, text.pointCount());
        assertEquals(new Point(20, 0), text.getPoint(2));

        Path counted = StockPane.createPath(xml("<path locationSamples=\"5,5\" count=\"4\" spaceX=\"10,20\" spaceY=\"1\"/>", true));
        // Four points grow from the sample; spaceX steps alternate 10, 20, 10 (5, 15, 35, 45),
        // while y steps by 1.
        assertArrayEquals(new Point[] {new Point(5, 5), new Point(15, 6), new Point(35, 7), new Point(45, 8)}, counted.getPoints());

        Path stepped = StockPane.createPath(xml("<path locationSamples=\"0,0;10,0\" stepX=\"0.5\"><rotation startIndex=\"1\" angle=\"45\"/></path>", true));
        // A stepX of 0.5 turns 100 into x 50; the rotation child sets 45 degrees at index 1 only.
        assertEquals(new Point(50, 0), stepped.pointValue(100));
        assertEquals(Double.valueOf(45), stepped.getRotationAngle(1));
        assertNull(stepped.getRotationAngle(0));
        assertNull(StockPane.createPath(null));
    }
}
