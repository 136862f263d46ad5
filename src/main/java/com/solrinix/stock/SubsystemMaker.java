package com.solrinix.stock;

import java.awt.Graphics2D;
import java.net.URL;

/**
 * SubsystemDrawer draws every subsystem on a screen. It paints
 * the roughness picture and error information.
 *
 */
public class SubsystemMaker extends DeviceMaker {

/**
 * use instance of the type.
 */
public SubsystemMaker() {}

/**
 * create instance with an image url.
 */
public SubsystemMaker(URL backgroundImage) {
	super(backgroundImage);
}

/**
 * draw itself.
 */
protected void paint(Graphics2D g2, int width, int height) {
	super.paint(g2, width, height);
	Device device = getDevice();
	if (device.getErrorMsg() != null)
		super.paintErrorMsg(g2);
}
}
