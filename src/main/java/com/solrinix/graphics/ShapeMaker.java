package com.solrinix.graphics;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * A shape in a ShapePane: its bounds, the angle it is turned by, its name and owner.
 */
public abstract class ShapeMaker {
	protected Rectangle range = new Rectangle();
	/** degrees by which the shape is turned about its centre when painted, null for none */
	protected Double angle;
	private String name;
	private JComponent owner;
	private boolean xTranslatable, yTranslatable;
	private DeviceDblClickHandler dblClickHandler;

	/** a copy of the bounds */
	public Rectangle getRange() {
		return new Rectangle(range);
	}

	public void setLocation(int x, int y) {
		range.setLocation(x, y);
	}

	/** copies the coordinates; null leaves the location as it is */
	public void setLocation(Point p) {
		if (p != null)
			range.setLocation(p.x, p.y);
	}

	/**
	 * moves the shape along the axes it is translatable on, turned by angle,
	 * and repaints the owner over what the shape covers before and after.
	 */
	public void setLocation(Point p, Double angle) {
		Rectangle old = getTurnedRange();
		if (xTranslatable)
			range.x = p.x;
		if (yTranslatable)
			range.y = p.y;
		this.angle = angle;
		if (owner != null)
			owner.repaint(old.union(getTurnedRange()));
	}

	/** the bounds of what the shape covers, turned by angle about its centre */
	private Rectangle getTurnedRange() {
		Rectangle r = getRange();
		if (angle == null)
			return r;
		return AffineTransform.getRotateInstance(Math.toRadians(angle.doubleValue()), r.getCenterX(), r.getCenterY())
				.createTransformedShape(r).getBounds();
	}

	public void setXTranslatable(boolean xTranslatable) {
		this.xTranslatable = xTranslatable;
	}

	public void setYTranslatable(boolean yTranslatable) {
		this.yTranslatable = yTranslatable;
	}

	/** null leaves the size as it is */
	public void setSize(Dimension d) {
		if (d != null)
			range.setSize(d);
	}

	public void setSize(int width, int height) {
		range.setSize(width, height);
	}

	public Dimension getSize() {
		return range.getSize();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JComponent getOwner() {
		return owner;
	}

	public void setOwner(JComponent owner) {
		this.owner = owner;
	}

	public boolean isVisible() {
		return true;
	}

	public abstract void paint(Graphics2D g);

	public String getToolTipText(Point p) {
		return null;
	}

	public JPopupMenu getContextMenu(Point p) {
		return null;
	}

	public void setDblClickHandler(DeviceDblClickHandler handler) {
		dblClickHandler = handler;
	}

	public void doubleClick(Point p) {
		if (dblClickHandler != null)
			dblClickHandler.doubleClicked(this, p);
	}
}
