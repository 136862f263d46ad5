package com.solrinix.stock;

import com.solrinix.image.ImageMaker;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * StackerDrawer draws the front view of a stacker.
 * 
 */
public class StackerMaker extends AllocatorMaker {

	// still front view while the vertical point is 1 if it is false.
	private boolean underPlatView = true;

	private URL downViewImageURL;

	private URL faceViewImageURL;

	private URL liftImageURL;

	private Path verticalPath;

	// paints the fork direction on the down view when set
	boolean paintForkDirection;

	/**
	 * sets whether the down view is shown instead of the face view.
	 */
	public void setUnderPlatView(boolean underPlatView) {
		this.underPlatView = underPlatView;
		Image im = getImage();
		if (im != null && !underMinimumMode)
			setSize(im.getWidth(null), im.getHeight(null));
	}

	/**
	 * Set vertical path.
	 */
	public void setVerticalPath(Path p) {
		verticalPath = p;
	}

	public Path getVerticalPath() {
		return verticalPath;
	}

	public ImageMaker getFaceViewContainer() {
		return faceViewContainer;
	}

	/**
	 * Set container maker on face view.
	 */
	public void setFaceViewContainer(ImageMaker c) {
		faceViewContainer = c;
	}

	public ImageMaker getDownViewContainer() {
		return downViewContainer;
	}

	/**
	 * Set container maker on down view.
	 */
	public void setDownViewContainer(ImageMaker c) {
		downViewContainer = c;
	}

	protected void paint(Graphics2D g2, int width, int height) {
		if (underMinimumMode) {
			String name = getName();
			if (name != null) {
				int y = g2.getFontMetrics().getAscent();
				g2.drawString(name, 0, y);
				y += 2;
				g2.drawLine(0, y, g2.getFontMetrics().stringWidth(name) - 1, y);
			}
			return;
		}
		Stacker device = (Stacker) getDevice();
		super.paint(g2, width, height);
		if (!underPlatView) {
			Image liftImage = getCachedImage(liftImageURL);
			if (liftImage != null) {
				Point location = verticalPath.getPoint(device.getLayer() - 1);
				g2.translate(location.x, location.y);
				g2.drawImage(liftImage, 0, 0, null);
				if (isContainerVisible())
					super.paintContainer(g2);
				g2.translate(-location.x, -location.y);
			}
		} else if (paintForkDirection) {
			int v = device.getZDirection() & 0x0f;
			if (v != 0)
				drawZDirection(g2, device, v);
		}
	}

	// Monitor and dimensions of face view
	private ImageMaker faceViewContainer;

	private DirectionPainter upwardIcon;

	private DirectionPainter downwardIcon;

	// Monitor and dimensions of down view
	private ImageMaker downViewContainer;

	protected void drawYDirection(Graphics2D g2, Allocator device) {
		DirectionPainter dp;
		if (Boolean.TRUE.equals(device.getYDirection()))
			dp = upwardIcon;
		else
			dp = downwardIcon;
		if (dp != null) {
			dp.drawDirection(g2, 0, 0, 1);
		}
	}

	protected void drawZDirection(Graphics2D g2, Stacker device, int v) {
		DirectionPainter dp = null;
		switch (v) {
		case 1:
			dp = new DirectionPainter("fork_right");
			break;

		case 2:
			dp = new DirectionPainter("fork_left");
			break;

		case 4:
			dp = new DirectionPainter("fork_left");
			break;

		case 8:
			dp = new DirectionPainter("fork_right");
			break;
		}
		if (dp != null) {
			javax.swing.Icon i = dp.getIcon();
			if (i == null)
				return;
			ImageMaker im = getDownViewContainer();
			if (im == null)
				return;
			Rectangle x = im.getRange();
			dp.getLocation().setLocation(x.getCenterX() - (i.getIconWidth() >> 1),
					x.getCenterY() - (i.getIconHeight() >> 1));
			dp.drawDirection(g2, 0, 0, 1);
		}
	}

	protected void paintContainer(Graphics2D g2) {
		if (underPlatView) {
			getContainer().paint(g2);
		}
	}

	/**
	 * returns the image URL of the current view.
	 */
	public URL getImageURL() {
		return underPlatView ? downViewImageURL : faceViewImageURL;
	}

	/**
	 * returns the container marker.
	 */
	public ImageMaker getContainer() {
		return underPlatView ? downViewContainer : faceViewContainer;
	}

	/**
	 * Set face view image URL.
	 */
	public void setFaceViewImageURL(URL url) {
		faceViewImageURL = url;
	}

	public URL getFaceViewImageURL() {
		return faceViewImageURL;
	}

	/**
	 * Set the image URL on down view.
	 */
	public void setDownViewImageURL(URL downViewImageURL) {
		this.downViewImageURL = downViewImageURL;
	}

	/**
	 * Set lift image on face view,coordinate of this Image is adjusted by
	 * verticalPath.
	 */
	public void setLiftImageURL(URL liftImageURL) {
		this.liftImageURL = liftImageURL;
	}

	/**
	 * Set downward icon.
	 */
	public void setDownwardIcon(DirectionPainter downwardIcon) {
		this.downwardIcon = downwardIcon;
	}

	public URL getDownViewImageURL() {
		return downViewImageURL;
	}

	public DirectionPainter getDownwardIcon() {
		return downwardIcon;
	}

	/**
	 * Set upward icon.
	 */
	public void setUpwardIcon(DirectionPainter upwardIcon) {
		this.upwardIcon = upwardIcon;
	}

	public DirectionPainter getUpwardIcon() {
		return upwardIcon;
	}

	public URL getLiftImageURL() {
		return liftImageURL;
	}

	/**
	 * returns true while showing the down view.
	 */
	public boolean isUnderPlatView() {
		return underPlatView;
	}

	/**
	 * flag that draws a rectangle such MINIMUM MODE which displays minimum
	 * range of a name.
	 */
	private boolean underMinimumMode;

	/**
	 * Enter MInimum Mode while double Click Enter if not clicking
	 */
	public void doubleClick(java.awt.Point location) {
		if (underPlatView) {
			super.doubleClick(location);
			return;
		}
		underMinimumMode = !underMinimumMode;
		Rectangle oldBounds = getRange();
		if (underMinimumMode) {
			String name = getName();
			if (name != null) {
				java.awt.FontMetrics fm = getOwner().getFontMetrics(getOwner().getFont());
				setSize(fm.stringWidth(name), fm.getHeight());
			}
		} else {
			Image im = getImage();
			if (im == null) {
				loadImage();
				im = getImage();
			}
			if (im != null) {
				setSize(im.getWidth(null), im.getHeight(null));
			}
		}
		getOwner().repaint(oldBounds.union(range));
	}

	/**
	 * sets position of this stacker while the position changes.
	 */
	public void propertyChange(java.beans.PropertyChangeEvent evt) {
		String property = evt.getPropertyName();
		if (property == "column") {
			Path path = getHorizonalPath();
			if (path != null) {
				int nw = ((Integer) evt.getNewValue()).intValue();
				if (nw < path.pointCount()) {
					java.awt.Point newLocation = path.getPoint(nw);
					setLocation(newLocation, path.getRotationAngle(nw));
				}
			}
		} else if (property == "line") {
			if (pathOnLines != null) {
				Path path = (Path) pathOnLines.get(evt.getNewValue());
				horizonalPath = path;
				Stacker st = (Stacker) getDevice();
				java.awt.Point newLocation;
				if (path.pointCount() > 1)
					newLocation = path.getPoint(st.getColumn());
				else
					newLocation = path.pointValue(st.getHorizonalPos());
				setLocation(newLocation, path.getRotationAngle(st.getColumn()));
			}
		} else if (property == "horizonalPos") {
			Path path = getHorizonalPath();
			if (path != null) {
				int nw = ((Integer) evt.getNewValue()).intValue();
				Stacker st = (Stacker) getDevice();
				setLocation(path.pointValue(nw), path.getRotationAngle(st.getColumn()));
			}
		} else
			super.propertyChange(evt);
	}

	private Path pathForFaceView;

	public Path getPathForFaceView() {
		return pathForFaceView;
	}

	/**
	 * Set the path on face view.
	 */
	public void setPathForFaceView(Path p) {
		pathForFaceView = p;
	}

	/**
	 * It contains only one item while only one path exists. it contains more
	 * items while paths are many.
	 */
	Map pathOnLines = null;

	/**
	 * save Pixes of Stacker positions.
	 */
	public void addHorizonalPath(Integer lineNo, Path an) {
		if (pathOnLines == null) {
			pathOnLines = new Hashtable();
			setHorizonalPath(an);
		}
		if (lineNo == null) {
			lineNo = new Integer(pathOnLines.size() + 1);
		}
		pathOnLines.put(lineNo, an);
	}
}
