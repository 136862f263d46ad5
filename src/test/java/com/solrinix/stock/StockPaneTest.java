/*
 * Builds a StockPane from the layout.xml resource with device C1 handed in beforehand. It checks
 * the devices and shape makers it creates, then paints into a 400 by 300 image and reads pixels to
 * follow state changes. It records repaint regions through a replaced RepaintManager and drives
 * tooltips, context menus and double clicks with synthetic mouse events. Each test gets a fresh
 * pane from configure, but UIManager entries stay global.
 */
package com.solrinix.stock;

import static org.junit.Assert.*;

import com.ralvolor.wcs.data.Position;
import com.solrinix.graphics.DeviceDblClickHandler;
import com.solrinix.graphics.ShapeMaker;
import com.solrinix.xml.RootElementGenerator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.RepaintManager;
import javax.swing.UIManager;

import org.junit.Before;
import org.junit.Test;

/**
 * The monitor view built from src/test/resources/layout.xml.
 */
public class StockPaneTest {
    /**
     * Colours as 24-bit RGB, compared with pixels whose alpha is masked off in rgb.
     */
    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00, GRAY = 0xC0C0C0;
    private final Map devices = new Hashtable();
    private final Chain handedIn = new Chain("C1");
    private StockPane pane;

    @Before
    public void configure() throws Exception {
        devices.put("C1", handedIn);
        pane = new StockPane(devices);
        pane.configureFromElement(RootElementGenerator.fromXml(getClass().getResourceAsStream("/layout.xml")));
        // The preferred size comes from the layout, 400 by 300, matching the image that paint
        // draws into.
        pane.setSize(pane.getPreferredSize());
        // A fixed font keeps text widths predictable for the name-sized range checked later.
        pane.setFont(new Font("Dialog", Font.PLAIN, 12));
    }

    private Device device(String id) {
        return pane.getDeviceInstance(id);
    }

    /**
     * Linear search by name; returns null when no maker matches.
     */
    private ShapeMaker maker(String id) {
        for (int i = 0; i < pane.getShapeMakerCnt(); i++) {
            if (id.equals(pane.getShapeMaker(i).getName())) {
                return pane.getShapeMaker(i);
            }
        }
        return null;
    }

    private int[] paint() {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        pane.paint(g);
        g.dispose();
        // Pixels come back row by row, which is why rgb indexes y*400+x.
        return image.getRGB(0, 0, 400, 300, null, 0, 400);
    }

    private static int rgb(int[] pixels, int x, int y) {
        return pixels[y * 400 + x] & 0xFFFFFF;
    }

    /** the regions marked dirty while r runs */
    private static List<Rectangle> dirtyWhile(Runnable r) {
        final List<Rectangle> dirty = new ArrayList<Rectangle>();
        // The previous manager is restored in finally, so later repaints behave normally even if r
        // throws.
        RepaintManager old = RepaintManager.currentManager(null);
        RepaintManager.setCurrentManager(new RepaintManager() {
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                dirty.add(new Rectangle(x, y, w, h));
            }
        });
        try {
            r.run();
        } finally {
            RepaintManager.setCurrentManager(old);
        }
        return dirty;
    }

    private MouseEvent mouse(int id, int x, int y, int clicks) {
        return new MouseEvent(pane, id, 0L, 0, x, y, clicks, false, MouseEvent.BUTTON1);
    }

    @Test
    public void layoutGivesDevicesAndMakers() throws Exception {
        // C1 plus the seven devices the layout adds.
        assertEquals(8, devices.size());
        assertSame(handedIn, device("C1"));
        assertTrue(device("C2") instanceof Chain);
        assertTrue(device("E1") instanceof Elevator);
        assertTrue(device("S1") instanceof Stacker);
        assertTrue(device("A1") instanceof Agv);
        assertTrue(device("L1") instanceof Allocator);
        assertTrue(device("R1") instanceof RotableAllocator);
        assertTrue(device("SS1") instanceof Subsystem);
        assertEquals(8, pane.getShapeMakerCnt());
        assertEquals(new Dimension(400, 300), pane.getPreferredSize());
        assertEquals(new Color(0x102030), pane.getBackground());

        ChainMaker c1 = (ChainMaker) maker("C1");
        ChainMaker c2 = (ChainMaker) maker("C2");
        assertEquals(new Rectangle(10, 10, 40, 20), c1.getRange());
        assertEquals(new Point(30, 5), c1.getForwardIcon().getLocation());
        // The ahead tray marker sits at 15,7 inside C1's range at 10,10.
        assertEquals(new Point(15, 7), c1.getAheadTrayMaker().getRange().getLocation());
        // C2 takes what its element leaves out from C1
        assertEquals(new Rectangle(60, 10, 40, 20), c2.getRange());
        assertSame(c1.getForwardIcon(), c2.getForwardIcon());
        assertSame(c1.getAheadTrayMaker(), c2.getAheadTrayMaker());
        // a stacker stands at its path's first point, with its image's size
        assertEquals(new Rectangle(10, 100, 40, 20), maker("S1").getRange());
        // the subsystem stands right of and below the rotable allocator before it
        assertEquals(new Rectangle(279, 29, 50, 30), maker("SS1").getRange());
        // The layout registers this icon in UIManager under test.right.
        Icon arrow = UIManager.getIcon("test.right");
        assertEquals(10, arrow.getIconWidth());

        // the first rotable allocator of a layout may leave out its image, container, icons and rotation marks
        StockPane bare = new StockPane();
        Device[] loaded = bare.configureFromElement(RootElementGenerator.fromXml(new ByteArrayInputStream(
                "<stock><rotableAllocator id=\"R9\"><horizonalPath locationSamples=\"5,5\"/></rotableAllocator></stock>".getBytes("UTF-8"))));
        ((RotableAllocator) loaded[0]).setEmpty(false);
        bare.setSize(50, 50);
        // Painting the bare allocator must work without any of the omitted parts.
        bare.paint(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB).createGraphics());
    }

    @Test
    public void paintingShowsTheStates() {
        int[] before = paint();
        // Before any state change, every sampled part is grey except the stacker, which is blue.
        assertEquals(GRAY, rgb(before, 5, 5));
        assertEquals(GRAY, rgb(before, 12, 12));
        assertEquals(BLUE, rgb(before, 30, 110));
        assertEquals(GRAY, rgb(before, 120, 20));

        Chain c1 = (Chain) device("C1");
        c1.setOnline(true);
        c1.setAvailAhead(true);
        c1.setInward(true);
        ((Stacker) device("S1")).setEmpty(false);
        device("E1").setErrorMsg("堵塞");
        int[] after = paint();
        // Once C1 is online, inward and clear ahead, its body turns green and its two halves turn
        // red and green; the non-empty stacker turns red.
        assertEquals(GREEN, rgb(after, 12, 12));
        assertEquals(RED, rgb(after, 30, 20));
        assertEquals(GREEN, rgb(after, 45, 20));
        assertEquals(RED, rgb(after, 30, 110));
        boolean errorIcon = false;
        // The error on E1 shows as some non-grey pixel in its row between x 110 and 140.
        for (int x = 110; x < 140; x++) {
            errorIcon |= rgb(after, x, 20) != GRAY;
        }
        assertTrue(errorIcon);
    }

    @Test
    public void paintingTurnsContainersAndLifts() {
        RotableAllocator r1 = (RotableAllocator) device("R1");
        r1.setEmpty(false);
        assertEquals(YELLOW, rgb(paint(), 260, 16));
        r1.setRevolverPosition((byte) 0x31);
        // Setting a revolver position turns the container, so the pixel that was yellow becomes
        // red.
        assertEquals(RED, rgb(paint(), 260, 16));

        StackerMaker sm = (StackerMaker) maker("S1");
        sm.setUnderPlatView(false);
        // setUnderPlatView(false) switches to the face view, where grey appears at 15,122.
        assertEquals(0x888888, rgb(paint(), 15, 122));
        // the face view's image size, lift included, is repainted
        assertTrue(dirtyWhile(() -> ((Stacker) device("S1")).setLayer((short) 3)).contains(new Rectangle(10, 100, 31, 31)));
        int[] pixels = paint();
        // After setLayer(3) the grey moves up to 15,102 and cyan takes its old place.
        assertEquals(0x888888, rgb(pixels, 15, 102));
        assertEquals(0x00FFFF, rgb(pixels, 15, 122));
        sm.setUnderPlatView(true);
        // Back in the plat view, the stacker takes its 40 by 20 image size again.
        assertEquals(new Dimension(40, 20), sm.getSize());

        AgvMaker am = (AgvMaker) maker("A1");
        am.setUnderPlatView(false);
        assertEquals(new Dimension(30, 30), am.getSize());
        am.setUnderPlatView(true);
        // The AGV is 30 by 30 in the face view and 24 by 16 seen from above.
        assertEquals(new Dimension(24, 16), am.getSize());
    }

    @Test
    public void devicesMoveAlongTheirPathsAndRepaint() {
        Stacker s1 = (Stacker) device("S1");
        s1.setColumn((short) 2);
        // The path starts at 10,100 and column 2 puts the stacker at 90, so each column is 40
        // pixels.
        assertEquals(new Point(90, 100), maker("S1").getRange().getLocation());
        Stacker snapshot = new Stacker("S1");
        snapshot.setColumn((short) 1);
        ((DeviceMaker) maker("S1")).setDevice(snapshot);
        // A maker given another device follows that device's column, while s1 keeps its own.
        assertEquals(new Point(50, 100), maker("S1").getRange().getLocation());
        assertEquals(1, s1.getColumn());

        Allocator l1 = (Allocator) device("L1");
        l1.setEmpty(false);
        l1.setLine((short) 1);
        assertEquals(new Point(200, 50), maker("L1").getRange().getLocation());
        assertEquals(RED, rgb(paint(), 206, 60));
        l1.setLine((short) 2);
        assertEquals(new Point(200, 90), maker("L1").getRange().getLocation());
        int[] turned = paint();
        assertEquals(YELLOW, rgb(turned, 206, 100));
        assertEquals(RED, rgb(turned, 210, 96));

        Agv a1 = (Agv) device("A1");
        a1.setHorizonalPos(300);
        // A horizontal position of 300 maps to 40,200 on A1's path.
        assertEquals(new Point(40, 200), maker("A1").getRange().getLocation());
        Position p = new Position();
        p.x = 150;
        p.y = 250;
        p.angle = 90;
        List<Rectangle> moved = dirtyWhile(() -> a1.setPosition(p));
        assertEquals(new Point(150, 250), maker("A1").getRange().getLocation());
        // the repaint covers the 24x16 image turned upright about its centre (162, 258)
        assertTrue(moved.toString(), moved.get(0).contains(new Rectangle(154, 246, 16, 24)));

        // Changing info repaints C1's range widened by one pixel each way.
        assertTrue(dirtyWhile(() -> device("C1").setInfo("x")).contains(new Rectangle(10, 10, 41, 21)));
    }

    @Test
    public void tooltipMenuAndDoubleClick() {
        device("E1").setErrorMsg("堵塞");
        // A device with an error gets an HTML tooltip of its id and message; others get the bare
        // id, and empty space gets null.
        assertEquals("<HTML><B><I>E1</I></B><BR>堵塞", pane.getToolTipText(mouse(MouseEvent.MOUSE_MOVED, 120, 20, 0)));
        assertEquals("C1", pane.getToolTipText(mouse(MouseEvent.MOUSE_MOVED, 20, 20, 0)));
        assertNull(pane.getToolTipText(mouse(MouseEvent.MOUSE_MOVED, 390, 290, 0)));
        pane.setDebug(true);
        // In debug mode empty space shows the mouse coordinates.
        assertEquals("390, 290", pane.getToolTipText(mouse(MouseEvent.MOUSE_MOVED, 390, 290, 0)));

        UIManager.put("C1.stopAction", new AbstractAction("停止") {
            public void actionPerformed(ActionEvent e) {
            }
        });
        DeviceMaker c1 = (DeviceMaker) maker("C1");
        Point p = new Point(20, 20);
        JPopupMenu plain = c1.getContextMenu(p);
        // With no messageFetch, the menu passed in comes back unchanged, holding only the stop
        // action.
        assertSame(plain, pane.getContextMenuForShape(c1, p, plain));
        assertEquals(1, plain.getComponentCount());
        pane.messageFetch = new DetailMessageFetch() {
            public String getHTMLFormattedMessageFor(DeviceMaker stockComponent) {
                return "<b>" + stockComponent.getDevice().getID() + "</b>";
            }
        };
        JPopupMenu menu = pane.getContextMenuForShape(c1, p, c1.getContextMenu(p));
        // A messageFetch adds two components, the last being a label whose text prefixes the
        // fetched HTML with <html>.
        assertEquals(3, menu.getComponentCount());
        assertEquals("<html><b>C1</b>", ((JLabel) menu.getComponent(2)).getText());
        // UIManager is global, so the action is removed to keep other tests unaffected.
        UIManager.put("C1.stopAction", null);

        final List<String> clicked = new ArrayList<String>();
        pane.setDoubleClickHandler(new DeviceDblClickHandler() {
            public void doubleClicked(ShapeMaker shape, Point location) {
                clicked.add(shape.getName() + "@" + location.x + "," + location.y);
            }
        });
        pane.dispatchEvent(mouse(MouseEvent.MOUSE_CLICKED, 120, 20, 2));
        // Only the double click reaches the handler, with the maker and the click point.
        pane.dispatchEvent(mouse(MouseEvent.MOUSE_CLICKED, 120, 20, 1));
        assertEquals("[E1@120,20]", clicked.toString());

        StackerMaker sm = (StackerMaker) maker("S1");
        sm.setUnderPlatView(false);
        // the lower part of the face view is found
        pane.dispatchEvent(mouse(MouseEvent.MOUSE_CLICKED, 15, 125, 2));
        assertEquals(pane.getFontMetrics(pane.getFont()).stringWidth("S1"), sm.getRange().width);
        // the minimum mode keeps the name's size whatever the view
        sm.setUnderPlatView(true);
        sm.setUnderPlatView(false);
        assertEquals(pane.getFontMetrics(pane.getFont()).stringWidth("S1"), sm.getRange().width);
        pane.dispatchEvent(mouse(MouseEvent.MOUSE_CLICKED, 15, 105, 2));
        // Neither double click on the stacker reaches the handler, which still holds only the E1
        // click.
        assertEquals(new Dimension(30, 30), sm.getSize());
        assertEquals(1, clicked.size());
    }
}
