/*
 * Draws an Allocator and moves it in response to its property changes. paint layers the base
 * device drawing, a green online marker, the container image while the allocator is loaded,
 * direction arrows for each non-null axis, and error and warning messages. Changes to "line" or
 * "horizonalPos" reposition the drawing along the horizontal Path, so that path must be set before
 * those events arrive.
 */
package com.solrinix.stock;

import com.solrinix.image.ImageMaker;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;

public class AllocatorMaker extends DeviceMaker {
	protected Path horizonalPath;
	protected ImageMaker container;
	private DirectionPainter forwardIcon, backwardIcon, inwardIcon,
			outwardIcon;

	public AllocatorMaker() {
		super();
		setXTranslatable(true);
		setYTranslatable(true);
	}

	/** @see com.solrinix.stock.DeviceMaker#paint(java.awt.Graphics2D, int, int) */
	protected void paint(Graphics2D g, int width, int height) {
		Composite f = null;
		super.paint(g, width, height);

		Allocator a = (Allocator) getDevice();

		// The marker is at most 8 by 8 pixels in the top-left corner and shrinks to fit a smaller
		// drawing area.
		if (a.isOnline()) {
			Color org = g.getColor();
			g.setColor(Color.green);
			g.fillRect(0, 0, Math.min(width, 8), Math.min(height, 8));
			g.setColor(org);
		}

		if (isContainerVisible()) {
			paintContainer(g);
		}

		if (a.getDirection() != null) {
			drawDirection(g, a);
		}

		if (a.getYDirection() != null) {
			drawYDirection(g, a);
		}

		if (a.getErrorMsg() != null) {
			paintErrorMsg(g);
		}

		if (a.getWarningMsg() != null) {
			paintWarningMsg(g);
		}
	}

	protected void paintContainer(Graphics2D g) {
		getContainer().paint(g);
	}

	protected void drawDirection(Graphics2D g, Allocator a) {
		DirectionPainter p;
		// Only TRUE selects the forward icon; FALSE selects the backward one, and paint never
		// calls this with null.
		if (Boolean.TRUE.equals(a.getDirection())) {
			p = forwardIcon;
		} else {
			p = backwardIcon;
		}

		// An icon that was never set is skipped, so a direction with no painter draws nothing.
		if (p != null) {
			p.drawDirection(g, 0, 0, 1);
		}
	}

	protected void drawYDirection(Graphics2D g, Allocator a) {
		DirectionPainter p;
		if (Boolean.TRUE.equals(a.getYDirection())) {
			p = inwardIcon;
		} else {
			p = outwardIcon;
		}

		if (p != null) {
			p.drawDirection(g, 0, 0, 1);
		}
	}

	public void setContainer(ImageMaker container) {
		this.container = container;
	}

	public ImageMaker getContainer() {
		return container;
	}

	public boolean isContainerVisible() {
		// With no device attached, the container counts as hidden.
		if (device != null && !((Allocator) device).isEmpty()) {
			return true;
		}
		return false;
	}

	public void setHorizonalPath(Path p) {
		horizonalPath = p;
		if (p != null && getDevice() != null) {
			// Assigning a path snaps the drawing to the path's first point, but only once a device
			// is attached.
			setLocation(p.getPoint(0));
		}
	}

	public Path getHorizonalPath() {
		return horizonalPath;
	}

	public void setBackwardIcon(DirectionPainter icon) {
		backwardIcon = icon;
	}

	public DirectionPainter getBackwardIcon() {
		return backwardIcon;
	}

	public void setForwardIcon(DirectionPainter icon) {
		forwardIcon = icon;
	}

	public DirectionPainter getForwardIcon() {
		return forwardIcon;
	}

	public void setOutwardIcon(DirectionPainter icon) {
		outwardIcon = icon;
	}

	public DirectionPainter getOutwardIcon() {
		return outwardIcon;
	}

	public void setInwardIcon(DirectionPainter icon) {
		inwardIcon = icon;
	}

	public DirectionPainter getInwardIcon() {
		return inwardIcon;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String pnm = evt.getPropertyName();
		int nw;
		Path p;
		if (pnm == "line") {
			// X轴的计量单位在Path中定义
			p = getHorizonalPath();
			nw = ((Integer) evt.getNewValue()).intValue();
			if (nw < p.pointCount())
				setLocation(p.getPoint(nw), p.getRotationAngle(nw));
		} else if (pnm == "horizonalPos") {
			nw = ((Integer) evt.getNewValue()).intValue();
			p = getHorizonalPath();
			Allocator a = (Allocator) getDevice();
			setLocation(p.pointValue(nw), p.getRotationAngle(a.getLine()));
		} else {
			super.propertyChange(evt);
		}
	}
}
