/*
 * Checks that LazyIcon builds icons at the set size, as coloured arrows for the direction
 * constants, as painted text for other strings, or from an image resource. It also checks that
 * DirectionPainter finds such an icon in UIManager by key and paints it shifted by its location.
 */
package com.solrinix.stock;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.junit.Test;

public class LazyIconTest {

    /**
     * Builds the icon, checks its size, and paints it at 0,0 onto a transparent image that is
     * returned for pixel tests.
     */
    private static BufferedImage draw(String direction, int w, int h) {
        LazyIcon lazy = new LazyIcon(direction);
        lazy.setSize(new Dimension(w, h));
        lazy.setColor(Color.RED);
        Icon icon = (Icon) lazy.createValue(null);
        assertEquals(w, icon.getIconWidth());
        assertEquals(h, icon.getIconHeight());
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return image;
    }

    private static boolean red(BufferedImage image, int x, int y) {
        // Only fully opaque pure red counts, so anti-aliased edges do not pass.
        return image.getRGB(x, y) == 0xFFFF0000;
    }

    @Test
    public void arrowsTextAndImages() {
        BufferedImage right = draw(LazyIcon.RIGHTWARD, 20, 10);
        // The rightward arrow covers the middle row from x 5 to 16, but not the pixel near the top
        // edge.
        assertTrue(red(right, 5, 5) && red(right, 16, 5));
        assertFalse(red(right, 5, 1));
        BufferedImage down = draw(LazyIcon.DOWNWARD, 10, 20);
        assertTrue(red(down, 5, 5) && red(down, 5, 16));
        assertFalse(red(down, 1, 5));
        BufferedImage northwest = draw(LazyIcon.NORTHWEST, 20, 20);
        assertTrue(red(northwest, 5, 5) && red(northwest, 13, 13));
        // The northwest arrow lies along the diagonal and leaves the two off-diagonal corners
        // blank.
        assertFalse(red(northwest, 17, 3) || red(northwest, 3, 17));

        BufferedImage text = draw("A", 20, 20);
        boolean painted = false;
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                // Any pixel with non-zero alpha shows that the text was drawn.
                painted |= (text.getRGB(x, y) >>> 24) != 0;
            }
        }
        assertTrue(painted);

        // The image resource decides the size, here 10 by 6.
        Icon tray = (Icon) new LazyIcon(getClass().getResource("/images/tray.gif")).createValue(null);
        assertEquals(10, tray.getIconWidth());
        assertEquals(6, tray.getIconHeight());
    }

    @Test
    public void directionPainterPaintsTheNamedIconAtItsOffset() {
        LazyIcon lazy = new LazyIcon(LazyIcon.RIGHTWARD);
        lazy.setSize(new Dimension(20, 10));
        lazy.setColor(Color.RED);
        UIManager.put("LazyIconTest.arrow", lazy);
        DirectionPainter dp = new DirectionPainter("LazyIconTest.arrow");
        dp.setLocation(new Point(5, 5));
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The icon lands at 10+5, 0+5, spanning x 15 to 35, so (20,10) lies on its middle row and
        // (12,10) lies left of it.
        dp.drawDirection(g, 10, 0, 1);
        // A key with no icon in UIManager must paint nothing and throw nothing.
        new DirectionPainter("LazyIconTest.none").drawDirection(g, 0, 0, 1);
        g.dispose();
        assertTrue(red(image, 20, 10));
        assertFalse(red(image, 12, 10));
    }
}
