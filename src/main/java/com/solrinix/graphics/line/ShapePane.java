/*
 * Keeps shapes in a list and paints the visible ones in insertion order, so later shapes cover
 * earlier ones. Hit tests walk the list from the end, so the topmost visible shape wins. Both
 * mouse presses and releases are checked for the popup trigger, because platforms differ on which
 * event carries it. Double clicks go to the shape under the pointer. Adding a shape makes this
 * pane its owner, which lets the shape repaint the pane when it moves.
 */
package com.solrinix.graphics.line;

import com.solrinix.graphics.ShapeMaker;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

/**
 * A component painting its shapes in the order they were added; it shows a
 * shape's context menu and hands on double clicks.
 */
public class ShapePane extends JComponent {
	private final List<ShapeMaker> makers = new ArrayList<ShapeMaker>();

	public ShapePane() {
		ToolTipManager.sharedInstance().registerComponent(this);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showContextMenu(e);
			}

			public void mouseReleased(MouseEvent e) {
				showContextMenu(e);
			}

			public void mouseClicked(MouseEvent e) {
				// Only a click count of exactly 2 counts; a third rapid click (count 3) does
				// nothing.
				int index = e.getClickCount() == 2 ? findMakerAt(e.getPoint()) : -1;
				if (index >= 0)
					getShapeMaker(index).doubleClick(e.getPoint());
			}
		});
	}

	private void showContextMenu(MouseEvent e) {
		int index = e.isPopupTrigger() ? findMakerAt(e.getPoint()) : -1;
		if (index < 0)
			return;
		ShapeMaker sm = getShapeMaker(index);
		JPopupMenu menu = getContextMenuForShape(sm, e.getPoint(), sm.getContextMenu(e.getPoint()));
		if (menu != null)
			menu.show(this, e.getX(), e.getY());
	}

	/**
	 * Hook for subclasses. superMenu is the shape's own menu and may be null; returning null shows
	 * no menu.
	 */
	protected JPopupMenu getContextMenuForShape(ShapeMaker sm, Point p, JPopupMenu superMenu) {
		return superMenu;
	}

	public void addShapeMaker(ShapeMaker sm) {
		makers.add(sm);
		sm.setOwner(this);
	}

	public ShapeMaker getShapeMaker(int index) {
		return makers.get(index);
	}

	public int getShapeMakerCnt() {
		return makers.size();
	}

	/**
	 * @return the index of the topmost visible shape containing p, -1 for none
	 */
	public int findMakerAt(Point p) {
		for (int i = makers.size() - 1; i >= 0; i--) {
			ShapeMaker sm = makers.get(i);
			// The hit test uses getRange, the unturned bounds, so a rotated shape is matched
			// against its unrotated rectangle.
			if (sm.isVisible() && sm.getRange().contains(p))
				return i;
		}
		return -1;
	}

	protected void paintComponent(Graphics g) {
		// Shapes paint on a copy, so transforms or colours they set never leak into the caller's
		// Graphics; the copy is disposed after the loop.
		Graphics2D g2 = (Graphics2D) g.create();
		for (ShapeMaker sm : makers) {
			if (sm.isVisible())
				sm.paint(g2);
		}
		g2.dispose();
	}
}
