/*
 * Builds a warehouse device view from an XML element tree and paints it as a Swing pane.
 * configureFromElement walks the root's children in document order and creates or reuses a Device
 * per id. It then calls the matching create<Tag> method by reflection to build a maker, which is
 * added to the pane. Each create method falls back to the last maker of its own kind for any
 * attribute or child the element omits, and all of them share one mutable Point for locations.
 * Static helpers parse point, size, path, colour and offset-expression text. Overrides add a
 * background image, tooltips, a detail context menu and double-click wiring.
 */
package com.solrinix.stock;

import com.solrinix.graphics.DeviceDblClickHandler;
import com.solrinix.graphics.ShapeMaker;
import com.solrinix.graphics.line.ShapePane;
import com.solrinix.image.ImageMaker;
import com.solrinix.swing.Calculator;
import com.solrinix.util.StringKit;
import com.solrinix.xml.Element;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * Pane whose shape makers come from configureFromElement; the last*Maker fields are scratch state
 * that is only meaningful during one configuration pass.
 */
public class StockPane extends ShapePane {

    /**
     * Drawn unscaled at the pane origin under the shapes; setting it may also resize the preferred
     * size.
     */
    private           Image   backgroundImage;    // 背景图片
    /**
     * When true, tooltips show raw mouse coordinates instead of maker tips, which helps when
     * writing origin values into the XML.
     */
    private           boolean debug;
    /**
     * Devices keyed by their XML id; a map passed in from outside lets several configurations
     * share, and reuse, the same Device objects.
     */
    private final     Map     mpDevices;
    /**
     * This and the next five fields hold the previous maker of each kind, used as defaults for the
     * next element of the same tag and cleared at the end of configureFromElement.
     */
    private transient StackerMaker      lastStackerMaker;
    private transient AgvMaker          lastAgvMaker;
    private transient ChainMaker        lastChainMaker;
    private transient ElevatorMaker     lastElevatorMaker;
    private transient RotableAllocatorMaker lastRotableAllocatorMaker;
    private transient AllocatorMaker        lastAllocatorMaker;
    /**
     * Holds the maker created for the previous element while a create method runs, because it is
     * assigned only after the reflective call returns; createSubsystem reads its range.
     */
    private transient ImageMaker            dm;
    /**
     * Optional source of HTML detail text for the context menu; while null, no detail is added.
     */
    public DetailMessageFetch               messageFetch;


    /**
     * Uses a private Hashtable, so device ids are local to this pane.
     */
    public StockPane() {
        mpDevices = new Hashtable();
    }


    /**
     * Shares the given map: devices already in it are reused by id, and new ones are written back
     * into it.
     */
    public StockPane(Map mpDevices) {
        this.mpDevices = mpDevices;
    }


    /**
     * Reads pane attributes, registers icons, then builds one maker per child that has an id. For
     * a child tag such as "chain", it instantiates com.solrinix.stock.Chain(String id) when the id
     * is new and calls createChain(Element, Point, Device). Returns every device in the map, which
     * may include ones from earlier calls when the map is shared. Order is not preserved, because
     * of the Hashtable.
     */
    public Device[] configureFromElement(Element root) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException, ClassNotFoundException {
        // A missing prefSize gives null, which leaves the preferred size unset so
        // setBackgroundImage can size the pane from the image.
        Dimension d = sizeValue(root.getAttributeValue("prefSize"));
        this.setPreferredSize(d);
        URL imageURL = getImageURL(root.getAttributeValue("image"));
        if (imageURL != null) {
            setBackgroundImage(ImageMaker.getCachedImage(imageURL));
        }
        // Colours go through Integer.decode, so "0xFF0000" or "#FF0000" both give red; a malformed
        // value throws NumberFormatException out of this method.
        Color c = colorValue(root.getAttributeValue("background"));
        if (c != null) {
            this.setBackground(c);
        }
        c = colorValue(root.getAttributeValue("foreground"));
        if (c != null) {
            this.setForeground(c);
        }
        // Only the exact text "true" enables debug; "TRUE" or "yes" leave it off.
        setDebug("true".equals(root.getAttributeValue("debug")));
        // Icons are registered before any device child is read, so the names used by direction
        // painters already exist in UIManager when the painters are built.
        storeIcons(root.getChild("icons"));
        // Document order matters because every element inherits omitted attributes from the
        // previous element of the same tag and starts from the location values left in lastLoc.
        Iterator chds = root.getChildren();//按照xml文件中元素的先后顺序访问创建，此顺序很重要冲
        // One Point object for the whole loop: pointValue, getLocation and the icon helpers write
        // into it, so a coordinate an element leaves out keeps whatever the previous step stored
        // there.
        Point     lastLoc = new Point();
        Class  cls = getClass();
        while (chds.hasNext()) {
            Element dmElement = (Element)chds.next();
            String  id  = dmElement.getAttributeValue("id");
            // Children without an id, such as the icons block, are skipped here and are not turned
            // into makers.
            if (id == null) {
                continue;
            }
            String kind = dmElement.getTagName();
            // Capitalises only the first letter, so tag "rotableAllocator" maps to class
            // RotableAllocator and method createRotableAllocator; an empty tag name would throw.
            kind = kind.substring(0, 1).toUpperCase() + kind.substring(1);// 首字母大写
            Device device = (Device) mpDevices.get(id);
            if (device == null) {
                // The class must exist in this package and have a public constructor taking the id
                // String, or reflection throws out of this method.
                Class clsDevice = Class.forName("com.solrinix.stock." + kind);
                Constructor c1 = clsDevice.getConstructor(String.class);
                device = (Device)c1.newInstance(id);
                mpDevices.put(id, device);
            }
            else if (! device.getClass().getName().endsWith(kind)) {
                System.err.println("定义同id为" + id + " 但类型不同的设备。之前类型为 " + device.getClass() + "，当前类型为 " + kind);
            }
            // Only public methods of the runtime class are found, so every supported tag needs a
            // public create<Tag>(Element, Point, Device) method.
            Method m     = cls.getMethod("create" + kind, new Class[] {Element.class, Point.class, Device.class});
            // The result is cast to ImageMaker, so each create method must return a maker of that
            // type; dm keeps the previous maker until this assignment.
            dm = (ImageMaker)m.invoke(this, new Object[] {dmElement, lastLoc, device});
            addShapeMaker(dm);
        }
        // Clearing the templates stops a later configureFromElement call from inheriting images,
        // icons or paths from this document.
        lastChainMaker        = null;
        lastElevatorMaker     = null;
        lastAllocatorMaker    = null;
        lastRotableAllocatorMaker = null;
        lastStackerMaker      = null;
        lastAgvMaker          = null;
        dm                    = null;
        return (Device[]) mpDevices.values().toArray(new Device[mpDevices.size()]);
    }


    /**
     * Builds a conveyor maker from origin and size, then places direction icons and tray images
     * inside its range. Each missing size, icon or tray falls back to the previous chain's value,
     * so a row of identical chains needs the full definition only on the first one.
     */
    public ChainMaker createChain(Element elDevice, Point lastLoc, Device device) {
        ChainMaker cm = new ChainMaker();
        cm.setDevice(device);
        // pointValue writes into lastLoc and returns it, so "300" alone moves x to 300 and keeps
        // the y left by the previous step.
        Point p = pointValue(elDevice.getAttributeValue("origin"), lastLoc);
        cm.setLocation(p);
        Dimension d = sizeValue(elDevice.getAttributeValue("size"));
        if (d == null && lastChainMaker != null) {
            d = lastChainMaker.getSize();
        }
        cm.setSize(d);
        // The range is taken after location and size are set, because icon and tray positions are
        // computed relative to it.
        Rectangle r = cm.getRange();
        DirectionPainter forwardPainter = createDirectionPainter(r, elDevice.getChild("forwardIcon"), lastLoc);
        if (forwardPainter == null && lastChainMaker != null) {
            forwardPainter = lastChainMaker.getForwardIcon();
        }
        cm.setForwardIcon(forwardPainter);
        DirectionPainter backwardPainter = createDirectionPainter(r, elDevice.getChild("backwardIcon"), lastLoc);
        if (backwardPainter == null && lastChainMaker != null) {
            backwardPainter = lastChainMaker.getBackwardIcon();
        }
        cm.setBackwardIcon(backwardPainter);
        ImageMaker aheadTrayMaker = createContainerMaker(r, elDevice.getChild("aheadTrayIcon"), lastLoc);
        if (aheadTrayMaker == null && lastChainMaker != null) {
            aheadTrayMaker = lastChainMaker.getAheadTrayMaker();
        }
        cm.setAheadTrayMaker(aheadTrayMaker);
        ImageMaker backTrayMaker = createContainerMaker(r, elDevice.getChild("backTrayIcon"), lastLoc);
        if (backTrayMaker == null && lastChainMaker != null) {
            backTrayMaker = lastChainMaker.getBackTrayMaker();
        }
        cm.setBackTrayMaker(backTrayMaker);
        // The downViewContainer child fills the xtstartedMaker field directly, with the same
        // fall-back to the previous chain.
        ImageMaker xtViewMaker = createContainerMaker(r, elDevice.getChild("downViewContainer"), lastLoc);
        if (xtViewMaker == null && lastChainMaker != null) {
            xtViewMaker = lastChainMaker.xtstartedMaker;
        }
        cm.xtstartedMaker = xtViewMaker;
        lastChainMaker = cm;
        return cm;
    }


    /**
     * Same pattern as createChain, with up and down icons added and one tray maker from
     * downViewContainer; every omitted part is copied from the previous elevator.
     */
    public ElevatorMaker createElevator(Element elDevice, Point lastLoc, Device device) {
        ElevatorMaker lm = new ElevatorMaker();
        lm.setDevice(device);
        Point p = pointValue(elDevice.getAttributeValue("origin"), lastLoc);
        lm.setLocation(p);
        Dimension d = sizeValue(elDevice.getAttributeValue("size"));
        if (d == null && lastElevatorMaker != null) {
            d = lastElevatorMaker.getSize();
        }
        lm.setSize(d);
        Rectangle r = lm.getRange();
        DirectionPainter forwardPainter = createDirectionPainter(r, elDevice.getChild("forwardIcon"), lastLoc);
        if (forwardPainter == null && lastElevatorMaker != null) {
            forwardPainter = lastElevatorMaker.getForwardIcon();
        }
        lm.setForwardIcon(forwardPainter);
        DirectionPainter backwardPainter = createDirectionPainter(r, elDevice.getChild("backwardIcon"), lastLoc);
        if (backwardPainter == null && lastElevatorMaker != null) {
            backwardPainter = lastElevatorMaker.getBackwardIcon();
        }
        lm.setBackwardIcon(backwardPainter);

        DirectionPainter upwardPainter = createDirectionPainter(r, elDevice.getChild("upwardIcon"), lastLoc);
        if (upwardPainter == null && lastElevatorMaker != null) {
            upwardPainter = lastElevatorMaker.getUpwardIcon();
        }
        lm.setUpwardIcon(upwardPainter);
        DirectionPainter downwardPainter = createDirectionPainter(r, elDevice.getChild("downwardIcon"), lastLoc);
        if (downwardPainter == null && lastElevatorMaker != null) {
            downwardPainter = lastElevatorMaker.getDownwardIcon();
        }
        lm.setDownwardIcon(downwardPainter);

        ImageMaker trayMaker = createContainerMaker(r, elDevice.getChild("downViewContainer"), lastLoc);
        if (trayMaker == null && lastElevatorMaker != null) {
            trayMaker = lastElevatorMaker.getTrayMaker();
        }
        lm.setTrayMaker(trayMaker);

        lastElevatorMaker = lm;
        return lm;
    }


    /**
     * Builds a stacker maker from three images, its travel paths, two container views and four
     * direction icons; each omitted image, path, container or icon falls back to the previous
     * stacker.
     */
    public StackerMaker createStacker(Element elDevice, Point lastLoc, Device device) {
        StackerMaker sm = new StackerMaker();
        sm.setDevice(device);
        URL imgURL = getImageURL(elDevice.getAttributeValue("downViewImage"));
        if (imgURL == null && lastStackerMaker != null) {
            imgURL = lastStackerMaker.getDownViewImageURL();
        }
        sm.setDownViewImageURL(imgURL);
        imgURL = getImageURL(elDevice.getAttributeValue("faceViewImage"));
        if (imgURL == null && lastStackerMaker != null) {
            imgURL = lastStackerMaker.getFaceViewImageURL();
        }
        sm.setFaceViewImageURL(imgURL);
        imgURL = getImageURL(elDevice.getAttributeValue("liftImage"));
        if (imgURL == null && lastStackerMaker != null) {
            imgURL = lastStackerMaker.getLiftImageURL();
        }
        sm.setLiftImageURL(imgURL);

        // With two or more horizonalPath children, each is stored under its lineNo attribute and
        // no fallback applies; with one or none, a single path is set, inherited when absent.
        if (elDevice.getChildrenCount("horizonalPath") > 1) {
            Iterator it = elDevice.getChildren("horizonalPath");
            while (it.hasNext()) {
                Element elPath = (Element) it.next();
                Path pathH = createPath(elPath);
                // IntegerValue gives null for a missing lineNo and throws for text Integer.decode
                // rejects.
                sm.addHorizonalPath(IntegerValue(elPath.getAttributeValue("lineNo")), pathH);
            }
        }
        else {
            Path p = createPath(elDevice.getChild("horizonalPath"));
            if (p == null && lastStackerMaker != null) {
                p = lastStackerMaker.getHorizonalPath();
            }
            sm.setHorizonalPath(p);
        }
        Path p = createPath(elDevice.getChild("verticalPath"));
        if (p == null && lastStackerMaker != null) {
            p = lastStackerMaker.getVerticalPath();
        }
        sm.setVerticalPath(p);
        // Read only after the images and paths are set, because the containers and icons below are
        // placed against this range.
        Rectangle r = sm.getRange();
        ImageMaker container = createContainerMaker(r, elDevice.getChild("downViewContainer"), lastLoc);
        if (container == null && lastStackerMaker != null) {
            container = lastStackerMaker.getDownViewContainer();
        }
        sm.setDownViewContainer(container);
        container = createContainerMaker(r, elDevice.getChild("faceViewContainer"), lastLoc);
        if (container == null && lastStackerMaker != null) {
            container = lastStackerMaker.getFaceViewContainer();
        }
        sm.setFaceViewContainer(container);
        DirectionPainter icon = createDirectionPainter(r, elDevice.getChild("forwardIcon"), lastLoc);
        if (icon == null && lastStackerMaker != null) {
            icon = lastStackerMaker.getForwardIcon();
        }
        sm.setForwardIcon(icon);

        icon = createDirectionPainter(r, elDevice.getChild("backwardIcon"), lastLoc);
        if (icon == null && lastStackerMaker != null) {
            icon = lastStackerMaker.getBackwardIcon();
        }
        sm.setBackwardIcon(icon);
        icon = createDirectionPainter(r, elDevice.getChild("upwardIcon"), lastLoc);
        if (icon == null && lastStackerMaker != null) {
            icon = lastStackerMaker.getUpwardIcon();
        }
        sm.setUpwardIcon(icon);
        icon = createDirectionPainter(r, elDevice.getChild("downwardIcon"), lastLoc);
        if (icon == null && lastStackerMaker != null) {
            icon = lastStackerMaker.getDownwardIcon();
        }
        sm.setDownwardIcon(icon);

        lastStackerMaker = sm;
        return sm;
    }


    /**
     * Builds an AGV maker in the same steps and with the same fall-backs as createStacker: images,
     * one or many horizontal paths, a vertical path, then containers and icons placed in the
     * range.
     */
    public AgvMaker createAgv(Element elDevice, Point lastLoc, Device device) {
        AgvMaker am = new AgvMaker();
        am.setDevice(device);
        URL imgURL = getImageURL(elDevice.getAttributeValue("downViewImage"));
        if (imgURL == null && lastAgvMaker != null) {
            imgURL = lastAgvMaker.getDownViewImageURL();
        }
        am.setDownViewImageURL(imgURL);
        imgURL = getImageURL(elDevice.getAttributeValue("faceViewImage"));
        if (imgURL == null && lastAgvMaker != null) {
            imgURL = lastAgvMaker.getFaceViewImageURL();
        }
        am.setFaceViewImageURL(imgURL);
        imgURL = getImageURL(elDevice.getAttributeValue("liftImage"));
        if (imgURL == null && lastAgvMaker != null) {
            imgURL = lastAgvMaker.getLiftImageURL();
        }
        am.setLiftImageURL(imgURL);
        if (elDevice.getChildrenCount("horizonalPath") > 1) {
            Iterator it = elDevice.getChildren("horizonalPath");
            while (it.hasNext()) {
                Element elPath = (Element) it.next();
                Path pathH = createPath(elPath);
                am.addHorizonalPath(IntegerValue(elPath.getAttributeValue("lineNo")), pathH);
            }
        }
        else {
            Path p = createPath(elDevice.getChild("horizonalPath"));
            if (p == null && lastAgvMaker != null) {
                p = lastAgvMaker.getHorizonalPath();
            }
            am.setHorizonalPath(p);
        }
        Path p = createPath(elDevice.getChild("verticalPath"));
        if (p == null && lastAgvMaker != null) {
            p = lastAgvMaker.getVerticalPath();
        }
        am.setVerticalPath(p);
        Rectangle r = am.getRange();
        ImageMaker container = createContainerMaker(r, elDevice.getChild("downViewContainer"), lastLoc);
        if (container == null && lastAgvMaker != null) {
            container = lastAgvMaker.getDownViewContainer();
        }
        am.setDownViewContainer(container);
        container = createContainerMaker(r, elDevice.getChild("faceViewContainer"), lastLoc);
        if (container == null && lastAgvMaker != null) {
            container = lastAgvMaker.getFaceViewContainer();
        }
        am.setFaceViewContainer(container);
        DirectionPainter icon = createDirectionPainter(r, elDevice.getChild("forwardIcon"), lastLoc);
        if (icon == null && lastAgvMaker != null) {
            icon = lastAgvMaker.getForwardIcon();
        }
        am.setForwardIcon(icon);

        icon = createDirectionPainter(r, elDevice.getChild("backwardIcon"), lastLoc);
        if (icon == null && lastAgvMaker != null) {
            icon = lastAgvMaker.getBackwardIcon();
        }
        am.setBackwardIcon(icon);
        icon = createDirectionPainter(r, elDevice.getChild("upwardIcon"), lastLoc);
        if (icon == null && lastAgvMaker != null) {
            icon = lastAgvMaker.getUpwardIcon();
        }
        am.setUpwardIcon(icon);
        icon = createDirectionPainter(r, elDevice.getChild("downwardIcon"), lastLoc);
        if (icon == null && lastAgvMaker != null) {
            icon = lastAgvMaker.getDownwardIcon();
        }
        am.setDownwardIcon(icon);

        lastAgvMaker = am;
        return am;
    }


    /**
     * Builds an allocator maker from one image, a horizontal path, a container and four icons
     * (forward, backward, inward, outward). Only the path has no fallback, so an allocator without
     * horizonalPath gets null even when the previous one had a path.
     */
    public AllocatorMaker createAllocator(Element elDevice, Point lastLoc, Device device) {
        AllocatorMaker cm = new AllocatorMaker();
        cm.setDevice(device);
        URL imgURL = getImageURL(elDevice.getAttributeValue("image"));
        if (imgURL == null && lastAllocatorMaker != null) {
            imgURL = lastAllocatorMaker.getImageURL();
        }
        cm.setImageURL(imgURL);

        Path p = createPath(elDevice.getChild("horizonalPath"));
        cm.setHorizonalPath(p);

        // Taken after the image and path are set; the container and icons are positioned relative
        // to it.
        Rectangle r = cm.getRange();
        ImageMaker container = createContainerMaker(r, elDevice.getChild("downViewContainer"), lastLoc);
        if (container == null && lastAllocatorMaker != null) {
            container = lastAllocatorMaker.getContainer();
        }
        cm.setContainer(container);
        DirectionPainter icon = createDirectionPainter(r, elDevice.getChild("forwardIcon"), lastLoc);

        if (icon == null && lastAllocatorMaker != null) {
            icon = lastAllocatorMaker.getForwardIcon();
        }
        cm.setForwardIcon(icon);

        icon = createDirectionPainter(r, elDevice.getChild("backwardIcon"), lastLoc);
        if (icon == null && lastAllocatorMaker != null) {
            icon = lastAllocatorMaker.getBackwardIcon();
        }
        cm.setBackwardIcon(icon);
        icon = createDirectionPainter(r, elDevice.getChild("inwardIcon"), lastLoc);
        if (icon == null && lastAllocatorMaker != null) {
            icon = lastAllocatorMaker.getInwardIcon();
        }
        cm.setInwardIcon(icon);
        icon = createDirectionPainter(r, elDevice.getChild("outwardIcon"), lastLoc);
        if (icon == null && lastAllocatorMaker != null) {
            icon = lastAllocatorMaker.getOutwardIcon();
        }
        cm.setOutwardIcon(icon);

        lastAllocatorMaker = cm;
        return cm;
    }


    /**
     * Like createAllocator, but with two icons and a map of rotation angles. The horizontal path
     * is set after the range has been read and icons placed, so icon positions do not depend on
     * it.
     */
    public RotableAllocatorMaker createRotableAllocator(Element elDevice, Point lastLoc, Device device) {
        RotableAllocatorMaker cm = new RotableAllocatorMaker();
        cm.setDevice(device);
        URL imgURL = getImageURL(elDevice.getAttributeValue("image"));

        cm.setImageURL((imgURL == null && lastRotableAllocatorMaker != null ? lastRotableAllocatorMaker.getImageURL() : imgURL));
        Rectangle r = cm.getRange();
        ImageMaker container = createContainerMaker(r, elDevice.getChild("downViewContainer"), lastLoc);
        cm.setContainer((container == null && lastRotableAllocatorMaker != null ? lastRotableAllocatorMaker.getContainer() : container));
        DirectionPainter icon = createDirectionPainter(r, elDevice.getChild("forwardIcon"), lastLoc);

        cm.setForwardIcon((icon == null && lastRotableAllocatorMaker != null ? lastRotableAllocatorMaker.getForwardIcon() : icon));

        icon = createDirectionPainter(r, elDevice.getChild("backwardIcon"), lastLoc);

        cm.setBackwardIcon((icon == null && lastRotableAllocatorMaker != null ? lastRotableAllocatorMaker.getBackwardIcon() : icon));
        cm.setHorizonalPath(createPath(elDevice.getChild("horizonalPath")));

        Element elRotation = elDevice.getChild("rotationMark");
        // Without rotationMark, the angles come from the previous rotable allocator, or an empty
        // map for the first one; with it, a fresh map is built from its status children.
        if (elRotation == null) {
            cm.setRevolveAngles(lastRotableAllocatorMaker == null ? new Hashtable() : lastRotableAllocatorMaker.getRevolveAngles());
        }
        else {
            cm.setRevolveAngles(createAngleMap(elRotation.getChildren("status")));
        } // end of else

        lastRotableAllocatorMaker = cm;
        return cm;
    }


    /**
     * Builds a subsystem maker whose origin is an offset expression against the previous maker's
     * range, for example "R+10,T" beside it. Unlike the other create methods, it keeps no template
     * of its own.
     */
    public DeviceMaker createSubsystem(Element elDevice, Point lastLoc, Device device) {
        SubsystemMaker sm = new SubsystemMaker(getImageURL(elDevice.getAttributeValue("image")));
        sm.setDevice(device);
        // 位置相对于上一个设备的范围
        getLocation(elDevice.getAttributeValue("origin"), dm == null ? null : dm.getRange(), lastLoc);
        sm.setLocation(lastLoc);
        // pointValue writes the parsed size into lastLoc too, so after this call lastLoc holds the
        // width and height rather than the origin.
        sm.setSize(sizeValue(lastLoc, elDevice.getAttributeValue("size")));
        return sm;
    }


    /**
     * Looks up a device by XML id; returns null for an unknown id.
     */
    public Device getDeviceInstance(String id) {
        return (Device) mpDevices.get(id);
    }


    /**
     * Creates a painter for the icon named by iconName and places it inside rRemote, using
     * coordinates relative to the range's top-left corner. location may be center, left, right,
     * top, bottom or explicit "x,y"; when absent, the icon is centred. Example: range
     * (100,200,60,40) and a 16x16 icon, centred: x = 130-8-100 = 22 and y = 220-8-200 = 12;
     * "right" gives x = 60-16 = 44. When the painter has no icon, the keyword cases leave
     * lastLoc's values unchanged. Returns null when elIcon is null, so callers can fall back to a
     * template.
     */
    public DirectionPainter createDirectionPainter(Rectangle rRemote, Element elIcon, Point lastLoc) {
        if (elIcon == null) {
            return null;
        }
        DirectionPainter dmIcon = new DirectionPainter(elIcon.getAttributeValue("iconName"));
        String pName;
        // p is lastLoc itself, so the chosen position is written into the shared point.
        Point p = lastLoc;
        pName = elIcon.getAttributeValue("location");
        if (pName != null) {
            // Keyword matching here is case-sensitive; createContainerMaker compares "center"
            // ignoring case.
            if ("center".equals(pName)) {
                Icon icon = dmIcon.getIcon();
                if (icon != null) {
                    p.x = (int)rRemote.getCenterX() - icon.getIconWidth() / 2 - rRemote.x;
                    p.y = (int)rRemote.getCenterY() - icon.getIconHeight() / 2 - rRemote.y;
                }
            }
            else if ("left".equals(pName)) {
                Icon icon = dmIcon.getIcon();
                if (icon != null) {
                    p.x = 0;
                    p.y = (int)rRemote.getCenterY() - icon.getIconHeight() / 2 - rRemote.y;
                }
            }
            else if ("right".equals(pName)) {
                Icon icon = dmIcon.getIcon();
                if (icon != null) {
                    p.x = rRemote.width - icon.getIconWidth();
                    p.y = (int)rRemote.getCenterY() - icon.getIconHeight() / 2 - rRemote.y;
                }
            }
            else if ("top".equals(pName)) {
                Icon icon = dmIcon.getIcon();
                if (icon != null) {
                    p.x = (int)rRemote.getCenterX() - icon.getIconWidth() / 2 - rRemote.x;
                    p.y = 0;
                }
            }
            else if ("bottom".equals(pName)) {
                Icon icon = dmIcon.getIcon();
                if (icon != null) {
                    p.x = (int)rRemote.getCenterX() - icon.getIconWidth() / 2 - rRemote.x;
                    p.y = rRemote.height - icon.getIconHeight();
                }
            }
            else {
                // Any other text is parsed as coordinates, with missing parts kept from lastLoc.
                p = pointValue(pName, lastLoc);
            }
        }
        else {
            Icon icon = dmIcon.getIcon();
            if (icon != null) {
                p.x = (int)rRemote.getCenterX() - icon.getIconWidth() / 2 - rRemote.x;
                p.y = (int)rRemote.getCenterY() - icon.getIconHeight() / 2 - rRemote.y;
            }
        }
        dmIcon.setLocation(p);
        return dmIcon;
    }


    /**
     * Same placement rules as createDirectionPainter, but for an image loaded from the image
     * attribute. Width and height are read from the Image with the pane as observer.
     */
    public ImageMaker createContainerMaker(Rectangle rRemote, Element elIcon, Point lastLoc) {
        if (elIcon == null) {
            return null;
        }
        ImageMaker dmIcon = new ImageMaker(getImageURL(elIcon.getAttributeValue("image")));
        String pName;
        Point p = lastLoc;
        pName = elIcon.getAttributeValue("location");
        if (pName != null) {
            if ("center".equalsIgnoreCase(pName)) {
                Image icon = dmIcon.getImage();
                if (icon != null) {
                    p.x = (int)rRemote.getCenterX() - icon.getWidth(this) / 2 - rRemote.x;
                    p.y = (int)rRemote.getCenterY() - icon.getHeight(this) / 2 - rRemote.y;
                }
            }
            else if ("left".equals(pName)) {
                Image icon = dmIcon.getImage();
                if (icon != null) {
                    p.x = 0;
                    p.y = (int)rRemote.getCenterY() - icon.getHeight(this) / 2 - rRemote.y;
                }
            }
            else if ("right".equals(pName)) {
                Image icon = dmIcon.getImage();
                if (icon != null) {
                    p.x = rRemote.width - icon.getWidth(this);
                    p.y = (int)rRemote.getCenterY() - icon.getHeight(this) / 2 - rRemote.y;
                }
            }
            else if ("top".equals(pName)) {
                Image icon = dmIcon.getImage();
                if (icon != null) {
                    p.x = (int)rRemote.getCenterX() - icon.getWidth(this) / 2 - rRemote.x;
                    p.y = 0;
                }
            }
            else if ("bottom".equals(pName)) {
                Image icon = dmIcon.getImage();
                if (icon != null) {
                    p.x = (int)rRemote.getCenterX() - icon.getWidth(this) / 2 - rRemote.x;
                    p.y = rRemote.height - icon.getHeight(this);
                }
            }
            else {
                p = pointValue(pName, lastLoc);
            }
        }
        else {
            Image icon = dmIcon.getImage();
            if (icon != null) {
                p.x = (int)rRemote.getCenterX() - icon.getWidth(this) / 2 - rRemote.x;
                p.y = (int)rRemote.getCenterY() - icon.getHeight(this) / 2 - rRemote.y;
            }
        }
        dmIcon.setLocation(p);
        return dmIcon;
    }


    /**
     * Parses a path from the element's text child or, failing that, from locationSamples,
     * splitting samples on ';', tab, space, CR and LF. With a count attribute, that many points
     * are produced: the samples fill the first slots, and the rest are extended by spaceX and
     * spaceY. Without count, one point per sample is produced, and stepX, stepY and rotation
     * children are applied. Returns null for a null element.
     */
    public static Path createPath(Element elPath) {
        if (elPath == null) {
            return null;
        }
        String pSamples = null;
        Element eText = elPath.getChild("#text");
        if (eText == null) {
            pSamples = elPath.getAttributeValue("locationSamples");
            if (pSamples == null) {
                // An empty string yields zero tokens, so without count the path has no points.
                pSamples = "";
            }
        }
        else {
            pSamples = eText.getTagValue();
        }
        StringTokenizer st = new StringTokenizer(pSamples, ";\t \r\n");
        // A count makes this branch return early, so stepX, stepY and rotation children are
        // ignored for counted paths.
        Integer i = IntegerValue(elPath.getAttributeValue("count"));
        if (i != null) {
            Point[] points = new Point[i.intValue()];
            fillPointBySpace(points, st, floatArray(elPath.getAttributeValue("spaceX")), floatArray(elPath.getAttributeValue("spaceY")));
            return new Path(points);
        }
        // The comma is not a delimiter, so "10,20" is one token holding both coordinates.
        Point[] points = new Point[st.countTokens()]; // 以 ; \t \r \n分隔 count 个
        fillPointBySpace(points, st, null, null);
        Path p = new Path(points);
        String xX = elPath.getAttributeValue("stepX");
        String xY = elPath.getAttributeValue("stepY");
        if (xX != null) {
            p.setStepX(Float.parseFloat(xX));
        }
        if (xY != null) {
            p.setStepY(Float.parseFloat(xY));
        }
        Iterator it = elPath.getChildren("rotation");
        while (it.hasNext()) {
            Element el = (Element) it.next();
            xX = el.getAttributeValue("startIndex");
            xY = el.getAttributeValue("angle");
            // Each rotation needs both startIndex and angle; a missing or non-numeric value throws
            // out of this method.
            p.addRotationAngle(Integer.parseInt(xX), Float.parseFloat(xY));
        }
        return p;
    }


    /**
     * Fills points from tokens first, then fills the remaining slots by adding the spacing arrays
     * cyclically. Example: token "10,20", 4 points, xSpaces {5,15}: (10,20), (15,20), (30,20),
     * (35,20). Tokens beyond points.length are not read.
     */
    public static void fillPointBySpace(Point[] points, StringTokenizer st, float[] xSpaces, float[] ySpaces) {
        int base = 0;
        double bx = 0, by = 0;
        Point p = new Point();
        while (st.hasMoreTokens() && base < points.length) {
            // Passing the previous point as default means a token without y keeps the last y:
            // "10,20 30" gives (10,20) then (30,20).
            p = pointValue(st.nextToken(), p);
            // A clone is stored because p is overwritten in place by the next pointValue call.
            points[base] = (Point)p.clone();
            bx = p.getX();
            by = p.getY();
            base++;
        }
        // All slots came from tokens, so the spacing arrays are not needed.
        if (points.length == base) {
            return;
        }
        int start = base;
        while (base < points.length) {
            if (xSpaces != null && xSpaces.length > 0) {
                // The index counts from the first generated slot, so the spacings cycle as
                // 0,1,0,1... With no tokens at all, generation starts from (0,0).
                bx += xSpaces[(base - start) % xSpaces.length];
            }
            if (ySpaces != null && ySpaces.length > 0) {
                by += ySpaces[(base - start) % ySpaces.length];
            }
            // Accumulated float offsets are truncated to int only here, so fractional spacings
            // such as 2.5 still add up: 2.5, 5.0, 7.5 give 2, 5, 7.
            points[base] = new Point((int)bx, (int)by);
            base++;
        }
    }


    /**
     * Trims, then decodes with Integer.decode, so "0x1F" and "#1F" are hex and "010" is octal 8.
     * Returns null for null or blank text, and throws for other non-numeric text.
     */
    public static Integer IntegerValue(String segment) {
        if (segment != null) {
            segment = segment.trim();
        }
        return (segment != null && segment.length() > 0 ? Integer.decode(segment) : null);
    }


    /**
     * Missing parts default to zero: "800 600" gives 800x600, and "800" gives 800x0. Returns null
     * for null text.
     */
    public static Dimension sizeValue(String segment) {
        if (segment == null) {
            return null;
        }
        Point p = pointValue(segment, new Point());
        return new Dimension(p.x, p.y);
    }


    /**
     * Like sizeValue(String), but missing parts come from defaultSize, and the parsed values are
     * also written into that Point.
     */
    public static Dimension sizeValue(Point defaultSize, String segment) {
        if (segment == null) {
            return null;
        }
        Point p = pointValue(segment, defaultSize);
        return new Dimension(p.x, p.y);
    }


    /**
     * Pulls up to two integers out of free text; any character other than a digit or '-' separates
     * them. The first becomes x and the second y, and parsing returns after the second. Example:
     * "120,45" gives (120,45); "120" sets only x. A part that fails to decode, such as a lone "-",
     * leaves that coordinate unchanged but still uses up its slot. The default point is modified
     * and returned, not copied; returns null for null text.
     */
    public static Point pointValue(String segment, Point defaultPoint) {
        if (segment == null) {
            return null;
        }
        // The loop runs to i == l with a zero char, so a number that ends the string is still
        // flushed.
        Point p = (defaultPoint == null ? new Point() : defaultPoint);
        int start = - 1;
        int tp = 0;
        int l = segment.length();
        char ch = 0;
        for (int i = 0; i <= l; i++) {
            ch = i < segment.length() ? segment.charAt(i) : 0;
            if (ch >= '0' && ch <= '9' || ch == '-') {}
            else {
                if (i > start + 1) { //已经跳过分隔符，可以提取
                    String sub = segment.substring(start + 1, i);
                    int tmp = 0;
                    try {
                        tmp = Integer.decode(sub).intValue();
                        if (tp == 0) {
                            p.x = tmp;
                        }
                        else {
                            p.y = tmp;
                        }
                    }
                    catch (Exception ex) {
                    }
                    if (tp == 1) { //提取了两个坐标值时立即返回
                        return p;
                    }
                    tp ++;
                }
                start = i;
            }
        }
        return p;
    }


    /**
     * Evaluates "x,y" where each part may begin with a reference to rectangle r, then add offsets
     * or arithmetic. L/左 and R/右 reference r's left and right columns, T/上 and B/下 its top and
     * bottom rows, and C/中 its centre. Example: r = (100,200,50,40), "L+10,T-5" gives L = 100,
     * plus 10, so x = 110; then T = 200, minus 5, so y = 195. R is 149 and B is 239, because both
     * are the last pixel inside r. The default point is modified and returned.
     */
    public static Point getLocation(String segment, Rectangle r, Point defaultPoint) {
        // r -1 == 0 +1 <- 0 ->       +- 0 +- 0 ->
        //    *  *    *  *  *.....r.....*  *  *
        if (segment == null) {
            return null;
        }
        Point p = (defaultPoint == null ? (r == null ? new Point() : r.getLocation()) : defaultPoint);
        int start = - 1;
        int letterStart = 0; // 参照位置字母的起始
        int tp = 0;
        int value = 0;
        int l = segment.length();
        char ch = 0;
        boolean needTrim = false; // 数字间有空格吗？必须去掉空格
        boolean isRemoteRTB = false; // 是T B 类型
        int parenthesis = 0; // 在括号期间的运算
        for (int i = 0; i <= l; i++) {
            // A virtual trailing comma flushes the last part, so text without a comma still stores
            // its value.
            ch = i >= l ? ',' : segment.charAt(i);
            if (ch == '(') {
                parenthesis ++;
                continue;
            }
            else if (ch == ')' && parenthesis > 0) {
                parenthesis --;
                continue;
            }
            // Everything inside parentheses is kept in the pending text, so "(10+20)*2" reaches
            // Calculator as one expression.
            if (parenthesis > 0) {
                continue;
            }
            if (ch >= '0' && ch <= '9') {
                // letterStart tracks where a reference letter could begin, moving past each digit
                // so digits are never read as a letter.
                letterStart = i + 1;
            }
            else if (Character.isWhitespace(ch)) {
                needTrim = true;
            }
            else {
                // Operators keep accumulating the current expression; any other character, or the
                // virtual comma, ends it and adds its value to value.
                if (ch != '-' && ch != '+' && ch != '*' && ch != '/') {
                    // 四则运算符以外的分隔符或遇到尾部，计算之前的表达式
                    if (i > start + 1) { // 已经过了分隔符，可以提取
                        String sub = segment.substring(start + 1, ch == ')' ? ++i : i);
                        if (needTrim) {
                            sub = sub.replaceAll("[\\s]", "");
                        }
                        if (sub.length() > 0) {
                            try {
                                char f = sub.charAt(0);
                                int tmp = 0;
                                // Text StringKit.notNumber rejects goes to Calculator; otherwise
                                // Integer.decode is used. In both paths a leading '+' is dropped
                                // first.
                                if (StringKit.notNumber(sub)) {
                                    if (f == '+') {
                                        sub = sub.substring(1);
                                    }
                                    tmp = Calculator.calculate(sub).intValue();
                                }
                                else {
                                    if (f == '+') {
                                        sub = sub.substring(1);
                                    }
                                    tmp = (sub.length() > 0 ? Integer.decode(sub).intValue() : 0);
                                }
                                value += tmp;
                                // Values are stored only at a comma: the first part goes to x, or
                                // to y when it referenced T or B; the second part sets y and
                                // returns at once.
                                if (ch == ',') {
                                    if (tp != 0) {
                                        p.y = value;
                                        return p;
                                    }
                                    if (isRemoteRTB) {
                                        p.y = value;
                                    }
                                    else {
                                        p.x = value;
                                    }
                                }
                            }
                            catch (Exception ex) {
                                System.out.println("StockPane.getLocation(" + segment + "): " + ex.toString());
                            } // end of try-catch
                        } // end of if ()
                    }
                    start = i;
                }
                // A reference letter is recognised only when followed by '+', '-' or ','. Its
                // coordinate seeds value, so later offsets add onto it; in the first part it also
                // sets both x and y to that edge's corner.
                if (r != null && (ch == '-' || ch == '+' || ch == ',') && i - letterStart >= 1) {
                    String sub = segment.substring(letterStart, i);
                    if (needTrim) {
                        sub = sub.trim(); // L 0   +  40-20, 必须过滤空格后链接-20的完整，
                    }
                    if (sub.length() > 0) {
                        char firstLetter = sub.charAt(0);
                        firstLetter = Character.toUpperCase(firstLetter);
                        if (firstLetter == 'L' || firstLetter == '左') {
                            value = r.x;
                            if (tp == 0) {
                                p.x = value;
                                p.y = r.y;
                            }
                        }
                        else if (firstLetter == 'R' || firstLetter == '右') {
                            value = r.x + r.width - 1;
                            if (tp == 0) {
                                p.x = value;
                                p.y = r.y;
                            }
                        }
                        else if (firstLetter == 'T' || firstLetter == '上') {
                            value = r.y;
                            p.y = value;
                            isRemoteRTB = true;
                            if (tp == 0) {
                                p.x = r.x;
                            } // end of if ()
                        }
                        else if (firstLetter == 'B' || firstLetter == '下') {
                            value = r.y + r.height - 1;
                            p.y = value;
                            isRemoteRTB = true;
                            if (tp == 0) {
                                p.x = r.x;
                            } // end of if ()
                        }
                        else if (firstLetter == 'C' || firstLetter == '中') {
                            if (tp == 0) {
                                value = (int)r.getCenterX();
                                p.x = value;
                                p.y = r.y;
                            }
                            else {
                                value = (int)r.getCenterY();
                                p.y = value;
                            }
                        }
                    } // end of if ()
                    letterStart = i;
                }
                // Starting the second part resets the running sum and the flags, so "T+5,L" cannot
                // carry the first part's offset into y.
                if (ch == ',') {
                    letterStart = i + 1;
                    tp++;
                    value = 0;
                    needTrim = false;
                    isRemoteRTB = false;
                } // end of if ()
            }
        } // end of for ()
        return p;
    }


    /**
     * Splits on commas and spaces: "5, 15" gives {5.0, 15.0}. Null gives null, blank text gives an
     * empty array, and a non-number throws.
     */
    public static float[] floatArray(String txt) {
        float[] fxs = null;
        if (txt != null) {
            StringTokenizer st = new StringTokenizer(txt, ", ");
            fxs = new float[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                fxs[i] = Float.parseFloat(st.nextToken());
                i++;
            }
        }
        return fxs;
    }


    /**
     * The preferred size follows the new image only when the image changes and the current
     * preferred size is missing or small (width below 50 or height up to 50), so an explicit
     * prefSize from the XML is kept.
     */
    public void setBackgroundImage(Image backgroundImage) {
        Image oldImage = this.backgroundImage;
        this.backgroundImage = backgroundImage;
        Dimension d = this.getPreferredSize();
        if (backgroundImage != oldImage && (d == null || d.width < 50 || d.height <= 50)) {
            d = new Dimension(backgroundImage.getWidth(this), backgroundImage.getHeight(this));
            this.setPreferredSize(d);
        } // end of if ()
    }


    /**
     * Draws only the part of the image inside the clip, with equal source and destination
     * rectangles, so the image is never scaled. It is drawn before super.paintComponent runs.
     */
    protected void paintComponent(Graphics g) {
        // Copied to a local so a concurrent setBackgroundImage cannot swap the image between the
        // null check and the draw.
        Image backgroundImage = this.backgroundImage;
        if (backgroundImage != null && g.hitClip(0, 0, this.getWidth(), this.getHeight())) {
            Rectangle b = g.getClipBounds().intersection(new Rectangle(0, 0, backgroundImage.getWidth(this), backgroundImage.getHeight(this)));
            g.drawImage(backgroundImage, b.x, b.y, b.x + b.width, b.y + b.height, b.x, b.y, b.x + b.width, b.y + b.height, this);
        }
        super.paintComponent(g);
    }


    /**
     * A superclass tooltip always wins. Otherwise debug mode shows "x, y" for the cursor, and
     * normal mode asks the maker found under the cursor; with no maker, the result is null.
     */
    public String getToolTipText(MouseEvent event) {
        String tips = super.getToolTipText(event);
        if (tips == null) {
            if (debug) {
                tips = event.getX() + ", " + event.getY();
            }
            else {
                int index = super.findMakerAt(event.getPoint());
                if (index >= 0) {
                    ShapeMaker sm = super.getShapeMaker(index);
                    tips = sm.getToolTipText(event.getPoint());
                }
            }
        }
        return tips;
    }


    /**
     * Resolves a classpath resource under /images, adding ".gif" when the name has no dot: "belt"
     * becomes /images/belt.gif and "belt.png" is kept. Returns null for a null name or a missing
     * resource.
     */
    public static URL getImageURL(String image) {
        if (image != null) {
            return StockPane.class.getResource("/images/" + image + (image.indexOf('.') == - 1 ? ".gif" : ""));
        }
        return null;
    }


    /**
     * Returns null when the name is null or the resource is missing; otherwise the image comes
     * from ImageMaker's cache.
     */
    public static Image getCachedImage(String image) {
        URL imageURL = getImageURL(image);
        if (imageURL != null) {
            return ImageMaker.getCachedImage(imageURL);
        }
        return null;
    }


    public void setDebug(boolean debug) {
        this.debug = debug;
    }


    public boolean isDebug() {
        return this.debug;
    }


    /**
     * Parsed with Integer.decode, so hex forms such as "0x00FF00" work; the Color(int) constructor
     * ignores alpha.
     */
    public static Color colorValue(String colorValue) {
        return colorValue == null ? null : new Color(Integer.decode(colorValue));
    }


    /**
     * Maps each status code, decoded as a Byte so "0x7F" or "12" work, to its angle as a Double. A
     * later duplicate code replaces the earlier angle; a missing code or angle throws.
     */
    public static Map createAngleMap(Iterator itStatuses) {
        Map map = new Hashtable();
        while (itStatuses.hasNext()) {
            Element e = (Element) itStatuses.next();
            map.put(Byte.decode(e.getAttributeValue("code")), Double.valueOf(e.getAttributeValue("angle")));
        }
        return map;
    }


    /**
     * Registers each icon child in the UIManager defaults under its name attribute, where other
     * code can fetch it with UIManager.get. When the image resource is missing, the icon is built
     * from its direction, size and optional colour instead. A repeated name replaces the earlier
     * icon.
     */
    private void storeIcons(Element xeIcons) {
        if (xeIcons == null) {
            return;
        }
        Iterator eIcons = xeIcons.getChildren("icon");
        while (eIcons.hasNext()) {
            Element elIcon = (Element)eIcons.next();
            URL t = getImageURL(elIcon.getAttributeValue("image"));
            LazyIcon icon = null;
            if (t == null) {
                icon = new LazyIcon(elIcon.getAttributeValue("direction"));
                icon.setSize(sizeValue(elIcon.getAttributeValue("size")));
                Integer c = IntegerValue(elIcon.getAttributeValue("color"));
                if (c != null) {
                    icon.setColor(new Color(c));
                } // end of if ()
            }
            else {
                icon = new LazyIcon(t);
            }
            UIManager.put(elIcon.getAttributeValue("name"), icon);
        } // end of while ()
    }


    /**
     * Appends the device's HTML detail text to the context menu, or returns the menu unchanged
     * when no fetcher is set, the shape is not a DeviceMaker, or the text is empty. The label is
     * limited to 400x400: for example, text measuring 600x120 is shown in a scroll pane whose
     * viewport is 400x120.
     */
    protected JPopupMenu getContextMenuForShape(ShapeMaker sm, Point p, JPopupMenu superMenu) {
        if (this.messageFetch == null || ! (sm instanceof DeviceMaker)) {
            return superMenu;
        }
        String tips = this.messageFetch.getHTMLFormattedMessageFor((DeviceMaker)sm);
        if (tips == null || tips.length() == 0) {
            return superMenu;
        }
        JPopupMenu popup = superMenu;
        if (popup == null) {
            popup = new JPopupMenu();
        }
        else {
            // The separator is added only when the menu already has items, so a fresh menu does
            // not start with a divider.
            if (popup.getComponentCount() > 0) { // 如果之前有菜单，使用一个分割线
                popup.addSeparator();
            }
        }
        JLabel tipLabel = new JLabel();
        tipLabel.setBackground(SystemColor.info);
        // Prefixing "<html>" makes JLabel render the text as HTML, so the fetched message can
        // contain markup.
        tipLabel.setText("<html>" + tips);
        Dimension d = tipLabel.getPreferredSize();
        Dimension d2 = d.getSize();
        if (d.width > 400 || d.height > 400) {
            d2.setSize(Math.min(400, d.width), Math.min(400, d.height));
        } // end of if ()
        if (! d.equals(d2)) {
            JScrollPane jsp = new JScrollPane(tipLabel);
            popup.add(jsp);
            jsp.getViewport().setPreferredSize(d2);
        }
        else {
            popup.add(tipLabel);
        }

        // Packing resizes the popup to fit the label or scroll pane just added.
        popup.pack();
        return popup;
    }


    /**
     * Sets the handler on every maker present now, so it must be called after
     * configureFromElement; makers added later do not get it.
     */
    public void setDoubleClickHandler(DeviceDblClickHandler handler) {
        for (int i = this.getShapeMakerCnt() - 1; i >= 0; i--) {
            this.getShapeMaker(i).setDblClickHandler(handler);
        }
    }



}
