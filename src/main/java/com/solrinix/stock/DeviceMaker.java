/*
 * Draws a device on a Swing owner component on top of the image-drawing base, keeping one Device
 * whose property changes mark the drawn range for repaint. setDevice moves the listener from the
 * old device to the new one and names the drawer after the device ID. That name is the key for the
 * UIManager action lookups that build the popup menu. Tooltips and the icon helpers show the
 * device's error or warning message.
 */
package com.solrinix.stock;

import com.solrinix.image.ImageMaker;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.RepaintManager;
import javax.swing.UIManager;

public abstract class DeviceMaker extends ImageMaker implements PropertyChangeListener {
	protected Device device;
	public static Icon ERROR_ICON = UIManager.getIcon("OptionPane.errorIcon");
	public static Icon WARNING_ICON = UIManager.getIcon("OptionPane.warningIcon");

	public DeviceMaker() {
		this((URL)null);
	}

	public DeviceMaker(URL im) {
		super(im);
	}

	public DeviceMaker(Point origin) {
		this(origin.x, origin.y);
	}

	public DeviceMaker(int originX, int originY) {
		this((URL)null);
		setLocation(originX, originY);
	}

	public DeviceMaker(Point origin, URL im) {
		super(im);
		setLocation(origin.x, origin.y);
	}


	public void paint(Graphics2D g2) {
		super.paint(g2);
		// Assumes a device has been set; isVisible reports false while device is null.
		String info = device.getInfo();
		if(info != null) paintInfo(g2, info);
	}

	protected void paintInfo(Graphics2D g2, String info) {
	}

	void showInfoWindow() {
	}


	protected void paintErrorMsg(Graphics2D g2) {
		if (ERROR_ICON != null) {
			// Each factor is capped at 1.0, so the icon shrinks to fit range but never grows; e.g.
			// range width 16 with a 32-wide icon gives 0.5.
			double sx = Math.min(1.0, ((double)range.width) / ERROR_ICON.getIconWidth());
			double sy = Math.min(1.0, ((double)range.height) / ERROR_ICON.getIconHeight());
			g2.scale(sx, sy);
			ERROR_ICON.paintIcon(getOwner(), g2, 0, 0);
			// Undoing the scale leaves the transform as it was for later drawing.
			g2.scale(1.0 / sx, 1.0 / sy);
		}
	}

	protected void paintWarningMsg(Graphics2D g2) {
		if (WARNING_ICON != null) {
			double sx = Math.min(1.0, ((double)range.width) / WARNING_ICON.getIconWidth());
			double sy = Math.min(1.0, ((double)range.height) / WARNING_ICON.getIconHeight());
			g2.scale(sx, sy);
			WARNING_ICON.paintIcon(getOwner(), g2, 0, 0);
			g2.scale(1.0 / sx, 1.0 / sy);
		}
	}

	public boolean isVisible() {
		if (device != null && super.isVisible()) {
			return true;
		} else return false;
	}

	public String getToolTipText(Point p) {
		// The local copy keeps the null check and the later calls on one object.
		Device d = device;
		if (d == null) return null;
		String msg = d.getErrorMsg();
		if(msg == null) msg = d.getWarningMsg();
		return msg != null
			   ? new StringBuilder("<HTML><B><I>").append(d.getID()).append(
					   "</I></B><BR>").append(msg).toString()
					   : d.getID();
	}


	public Device getDevice() {
		return device;
	}

	public void setDevice(Device d) {
		setDevice(d, this);
	}

	public void setDevice(Device d, PropertyChangeListener pcl) {
		// An equal device keeps the existing registration; d must be non-null, since d.equals and
		// d.getID are called.
		if (device == null || !d.equals(device)) {
			if(device != null && pcl != null) device.removePropertyChangeListener(pcl);
			device = d;
			if (pcl != null) d.addPropertyChangeListener(pcl);
			setName(String.valueOf(d.getID()));
		}
		// This runs in both branches; when d was just assigned, it copies from itself.
		device.copyFieldFrom(d);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if(evt.getPropertyName() != "location") {
			JComponent owner = getOwner();
			if (owner != null) {
				Rectangle dirtyArea = getRange();
				// Width and height grow by one so the right and bottom edges are repainted too.
				RepaintManager.currentManager(owner).addDirtyRegion(owner, dirtyArea.x, dirtyArea.y, dirtyArea.width + 1, dirtyArea.height + 1);
			}
		}
	}

	public JPopupMenu getContextMenu(Point p) {
		JPopupMenu pop = null;
		String name = this.getName();

		// Looks up "<name>.stopAction" and "<name>.backAction"; the result is null when neither
		// exists.
		Action a = (Action)UIManager.get(name + ".stopAction") ;
		if(a  != null) {
			pop = new JPopupMenu();
			pop.add(a);
		}
		a = (Action)UIManager.get(name + ".backAction");
		if(a != null) {
			if(pop == null) pop = new JPopupMenu();
			pop.add(a);
		}
		return pop;
	}

}
