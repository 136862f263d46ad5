/*
 * Draws an Elevator on top of the base device image, layering status marks in a fixed order so
 * later layers cover earlier ones: the online square, the tray image, the direction icons, then
 * the error and warning messages. The four DirectionPainter fields and the tray ImageMaker are
 * optional and set through setters, and a null one is skipped. The device held by the superclass
 * must be an Elevator, or paint throws ClassCastException.
 */
package com.solrinix.stock;

import com.solrinix.image.ImageMaker;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.net.URL;


public class ElevatorMaker extends DeviceMaker {
	private DirectionPainter forwardIcon;
	private DirectionPainter backwardIcon;
	private DirectionPainter upwardIcon;
	private DirectionPainter downwardIcon;
	private ImageMaker trayMaker;


	public ElevatorMaker() {
		super();
	}

	public ElevatorMaker(Point origin, URL im) {
		super(origin, im);
	}

	protected void paint(Graphics2D g2, int width, int height) {
		super.paint(g2, width, height);

		Elevator device = (Elevator) this.getDevice();
		// A green square of at most 8 by 8 pixels in the top-left corner marks an online elevator,
		// and the previous color is restored so later drawing keeps its own color.
		if (device.isOnline()) {
			Color oldColor = g2.getColor();
			g2.setColor(Color.green);
			g2.fillRect(0, 0, Math.min(width, 8), Math.min(height, 8));
			g2.setColor(oldColor);
		}
		if (device.isAvailable() && trayMaker != null) {
			trayMaker.paint(g2);
		}

		if (device.getHorizonalDirection() != null) {
			drawHorizonalDirection(g2, device);
		}
		if (device.getVerticalDirection() != null) {
			drawVerticalDirection(g2, device);
		}

		if (device.getErrorMsg() != null) {
			super.paintErrorMsg(g2);
		}
		if (device.getWarningMsg() != null) {
			this.paintWarningMsg(g2);
		}
	}

	private void drawVerticalDirection(Graphics2D g2, Elevator device) {
		// TRUE picks the upward icon and FALSE the downward one; null does not reach here because
		// paint checks for it first.
		DirectionPainter dp = Boolean.TRUE.equals(device.getVerticalDirection()) ? upwardIcon : downwardIcon;
		if (dp != null)
			dp.drawDirection(g2, 0, 0, 1);
	}

	private void drawHorizonalDirection(Graphics2D g2, Elevator device) {
		// Same choice for the horizontal flag: TRUE is forward and FALSE is backward.
		DirectionPainter dp = Boolean.TRUE.equals(device.getHorizonalDirection()) ? forwardIcon : backwardIcon;
		if (dp != null)
			dp.drawDirection(g2, 0, 0, 1);
	}

	public void setForwardIcon(DirectionPainter forwardIcon) {
		this.forwardIcon = forwardIcon;
	}

	public void setBackwardIcon(DirectionPainter backwardIcon) {
		this.backwardIcon = backwardIcon;
	}

	public void setDownwardIcon(DirectionPainter downwardIcon) {
		this.downwardIcon = downwardIcon;
	}

	public void setUpwardIcon(DirectionPainter upwardIcon) {
		this.upwardIcon = upwardIcon;
	}

	public void setTrayMaker(ImageMaker trayMaker) {
		this.trayMaker = trayMaker;
	}


	public DirectionPainter getBackwardIcon() {
		return backwardIcon;
	}

	public DirectionPainter getDownwardIcon() {
		return downwardIcon;
	}

	public ImageMaker getTrayMaker() {
		return trayMaker;
	}


	public DirectionPainter getUpwardIcon() {
		return upwardIcon;
	}


	public DirectionPainter getForwardIcon() {
		return forwardIcon;
	}


}
