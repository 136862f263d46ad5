/*
 * Paints a look-and-feel icon, looked up by key in UIManager, shifted by a stored offset from the
 * position the caller passes.
 */
package com.solrinix.stock;

import java.awt.Graphics;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.UIManager;

public class DirectionPainter {
	private final Point location = new Point();
	private String iconId;

	public DirectionPainter(String iconId){
		this.iconId =iconId;
	}

	public void setIconId(String id){
		iconId = id;
	}

	public void setLocation(Point location) {
		if(location != null) this.location.setLocation(location.x, location.y);
	}

	public Point getLocation() {
		return location;
	}

	/**
	 * Does nothing when no icon is registered under the key, and the times argument does not
	 * change the drawing.
	 */
	public void drawDirection(Graphics g, int x, int y, int times) {
		Icon delegate =getIcon();
		if(delegate == null) return;
		if(location != null) {
			x += location.x;
			y += location.y;
		}
		delegate.paintIcon(null, g, x, y);
	}

	Icon getIcon(){
		return UIManager.getIcon(iconId);
	}
}
