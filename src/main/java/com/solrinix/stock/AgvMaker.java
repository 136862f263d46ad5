/*
 * Draws an AGV on a Swing canvas and keeps the drawing in step with its Agv model by reacting to
 * property change events. One maker serves two views: the ground view uses the down-view image and
 * container and can add a fork direction icon, while the rack view draws a lift image at the point
 * for the current layer on verticalPath. In the rack view a double click toggles a minimum mode
 * that shrinks the shape to its underlined name. Column, line, horizonalPos and position events
 * move the shape, with one horizontal path kept per line in pathOnLines.
 */
package com.solrinix.stock;

import com.ralvolor.wcs.data.Position;
import com.solrinix.image.ImageMaker;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Icon;

/**
 * 用于描述和显示AGV设备的图形及状态信息
 * 
 * 用户可以通过两个ImageMaker对象定义AGV在地面和货架上显示的样式。
 */
public class AgvMaker extends AllocatorMaker {
	private ImageMaker downViewContainer, faceViewContainer;
	private DirectionPainter upwardIcon, downwardIcon;
	/** 在地面上显示还是在货架上显示 */
	private boolean underPlatView = true;
	private URL downViewImageURL, faceViewImageURL;
	private URL liftImageURL;
	private Path verticalPath;
	/**
	 * Only doubleClick in the rack view toggles this; while it is set, paint draws just the name
	 * and setUnderPlatView keeps the text-sized bounds.
	 */
	private boolean underMinimumMode;
	private Path pathForFaceView;
	/**
	 * When true, ground-view painting adds a fork icon chosen from zDirection; there is no setter
	 * for it in this class.
	 */
	boolean paintForkDirection;
	/**
	 * the key is the line number, the value is path
	 */
	Map pathOnLines = null;

	/** paint device, paint the lifter after the paint in super
	 * @see com.solrinix.stock.AllocatorMaker#paint(java.awt.Graphics2D, int, int)
	 */
	protected void paint(Graphics2D g, int width, int height) {
		// Minimum mode draws only the name, with an underline two pixels below the baseline, and
		// skips the device image entirely.
		if (underMinimumMode) {
			String nm = getName();
			if (nm != null){
				FontMetrics fm = g.getFontMetrics();
				int h = fm.getAscent();
				g.drawString(nm, 0, h);
				h += 2;
				g.drawLine(0, h, fm.stringWidth(nm) - 1, h);
			}
			return;
		}
		Agv a = (Agv) getDevice();
		super.paint(g, width, height);

		// painting agv
		if (!underPlatView) {
			// Rack view: the lift image goes at verticalPath point layer - 1, so layer 1 maps to
			// point 0; the translation lets the container paint relative to the lift and is undone
			// afterwards.
			Image img = getCachedImage(liftImageURL);
			if (img != null) {
				Point p = verticalPath.getPoint(a.getLayer() - 1);
				g.translate(p.x, p.y);
				g.drawImage(img, 0, 0, null);
				if (isContainerVisible())
					super.paintContainer(g);
				g.translate(-p.x, -p.y);
			}
		}else if (paintForkDirection){
			// Only the low four bits of zDirection choose the icon; for example 0x14 gives 4, a
			// left icon, while 0 draws nothing.
			int z = a.getZDirection() & 0xf;
			if (z != 0) {
				drawZDirection(g, a, z);
			}
		}
	}

	protected void drawYDirection(Graphics2D g, Allocator a) {
		DirectionPainter p;
		// A null y direction is treated like false and gets the downward icon.
		if (Boolean.TRUE.equals(a.getYDirection())) {
			p = upwardIcon;
		} else {
			p = downwardIcon;
		}

		if (p != null) {
			p.drawDirection(g, 0, 0, 1);
		}
	}

	protected void drawZDirection(Graphics2D g, Agv a, int z) {
		DirectionPainter p = null;

		// Codes 4 and 2 map to the left fork icon and 8 and 1 to the right; any other low-nibble
		// value, such as 3, draws nothing.
		switch (z) {
		case 4:
			p = new DirectionPainter("fork_left");
            break;
		case 2:
			p = new DirectionPainter("fork_left");
            break;
		case 8:
			p = new DirectionPainter("fork_right");
			break;
		case 1:
			p = new DirectionPainter("fork_right");
			break;
		}

		if (p != null){
            Icon ic = p.getIcon();
            if (ic == null){
                return;
            }
			ImageMaker c = getDownViewContainer();
			if (c == null)
				return;
			Rectangle r = c.getRange();
			// Centers the icon on the down-view container: with a range centered at x 50 and an
			// icon 16 wide, the icon's left edge goes to 42.
			p.getLocation().setLocation(r.getCenterX() - (ic.getIconWidth() >> 1), 
                r.getCenterY() - (ic.getIconHeight() >> 1));
			p.drawDirection(g, 0, 0, 1);
		}
	}

	protected void paintContainer(Graphics2D g) {
		// In the rack view paint draws the container at the lift's translated position instead, so
		// it is skipped here.
		if (underPlatView)
			getContainer().paint(g);
	}

	public URL getImageURL() {
		return underPlatView ? downViewImageURL : faceViewImageURL;
	}

	public ImageMaker getContainer() {
		return underPlatView ? downViewContainer : faceViewContainer;
	}

	public void setFaceViewContainer(ImageMaker container) {
		 this.faceViewContainer = container;
	}

	/**
	 * set the downward icon(arrow)
	 * 
	 * @param image
	 */
	public void setDownwardIcon(DirectionPainter image) {
		downwardIcon = image;
	}

	public void setUpwardIcon(DirectionPainter image) {
		upwardIcon = image;
	}

	/**
	 * AGV状态：在地面上或在货架上
	 * 
	 * @param underPlatView
	 */
	public void setUnderPlatView(boolean underPlatView) {
		// The size follows the image for the newly chosen view, but in minimum mode the text-sized
		// bounds set by doubleClick are kept.
		this.underPlatView = underPlatView;
		Image image = getImage();
		if (image != null && !underMinimumMode)
			setSize(image.getWidth(null), image.getHeight(null));
	}

	public void setFaceViewImageURL(URL imgUrl) {
		this.faceViewImageURL = imgUrl;
	}

	public URL getFaceViewImageURL() {
		return faceViewImageURL;
	}

	public void setDownViewImageURL(URL imgUrl) {
		this.downViewImageURL = imgUrl;
	}

	public void setLiftImageURL(URL imgUrl) {
		this.liftImageURL = imgUrl;
	}

	/**
	 * 货叉或升降台沿伸方向
	 * 
	 * @param path
	 */
	public void setVerticalPath(Path path) {
		verticalPath = path;
	}

	public void setDownViewContainer(ImageMaker container) {
		this.downViewContainer = container;
	}

	public Path getVerticalPath() {
		return verticalPath;
	}

	public DirectionPainter getUpwardIcon() {
		return upwardIcon;
	}

	public boolean isUnderPlatView() {
		return underPlatView;
	}

	public URL getLiftImageURL() {
		return liftImageURL;
	}

	public ImageMaker getFaceViewContainer() {
		return faceViewContainer;
	}

	public DirectionPainter getDownwardIcon() {
		return downwardIcon;
	}

	public URL getDownViewImageURL() {
		return downViewImageURL;
	}

	public ImageMaker getDownViewContainer() {
		return downViewContainer;
	}

	/** @see com.solrinix.stock.DeviceMaker#doubleClick(java.awt.Point) */
	public void doubleClick(Point p) {
		if (underPlatView) {
			super.doubleClick(p);
			return;
		}

		underMinimumMode = !underMinimumMode;
		// The old bounds are captured before resizing so the repaint covers both old and new
		// areas; repainting only the new area would leave traces of the larger shape.
		Rectangle orgRect = getRange();
		if (underMinimumMode) {
			String nm = getName();
			if (nm != null) {
				FontMetrics fm = getOwner().getFontMetrics(
						getOwner().getFont());
				// In minimum mode the size becomes the name's pixel width by the font's line
				// height.
				setSize(fm.stringWidth(nm), fm.getHeight());
			}
		} else {
			Image image = getImage();
			// The full image may not be loaded yet when minimum mode ends, so it is loaded on
			// demand; if it still is missing, the text-sized bounds remain.
			if (image == null) {
				loadImage();
				image = getImage();
			}
			if (image != null) {
				setSize(image.getWidth(null), image.getHeight(null));
			}
		}

		getOwner().repaint(orgRect.union(range));
	}

	/** @see com.solrinix.stock.AllocatorMaker#propertyChange(java.beans.PropertyChangeEvent) */
	public void propertyChange(PropertyChangeEvent evt) {
		String name = evt.getPropertyName();
		if (name == "column") {
			//col number from 0
			Path p = getHorizonalPath();
			if (p != null){
				// Columns count from 0, and a column past the last path point leaves the location
				// unchanged.
				int c = ((Integer) evt.getNewValue()).intValue();
				if (c < p.pointCount())
					setLocation(p.getPoint(c), p.getRotationAngle(c));
			}
		} else if (name == "line") {
			if (pathOnLines != null) {
				// Switching lines replaces the horizontal path with the one registered for that
				// line; a path with several points is indexed by the Agv's column, otherwise
				// pointValue is used with the horizontal position.
				Path p = (Path) pathOnLines.get(evt.getNewValue());
				horizonalPath = p;
				Agv a = (Agv) getDevice();
				Point pt;
				if (p.pointCount() > 1)
					pt = p.getPoint(a.getColumn());
				else
					pt = p.pointValue(a.getHorizonalPos());
				setLocation(pt, p.getRotationAngle(a.getColumn()));
			}
		} else if (name == "horizonalPos") {
			Path p = getHorizonalPath();
			if (p != null){
				int val = ((Integer) evt.getNewValue()).intValue();
				Agv a = (Agv)getDevice();
				setLocation(p.pointValue(val), p.getRotationAngle(a.getColumn()));
			}
		} else if (name == "position") {
		    Position pos = (Position)evt.getNewValue();
            // Position events place the shape directly at the model's x, y and angle, bypassing
            // the paths.
            setLocation(new Point(pos.x, pos.y), pos.angle);
        } else {
			super.propertyChange(evt);
		}
	}

	public Path getPathForFaceView() {
		return pathForFaceView;
	}

	public void setPathForFaceView(Path pathForFaceView) {
		this.pathForFaceView = pathForFaceView;
	}

	public void addHorizonalPath(Integer line, Path path) {
		// The first path ever added also becomes the current horizontal path.
		if (pathOnLines == null) {
			pathOnLines = new Hashtable<Integer, Path>();
			setHorizonalPath(path);
		}
		if (line == null)
			line = new Integer(pathOnLines.size() + 1);
		pathOnLines.put(line, path);
	}
}
