package com.solrinix.graphics;

import java.awt.Point;

/**
 * Handles a double click on a shape of a ShapePane; a client hands it to
 * StockPane.setDoubleClickHandler.
 */
public interface DeviceDblClickHandler {

	/**
	 * @param shape the double-clicked shape
	 * @param location where it was clicked, in the pane's coordinates
	 */
	void doubleClicked(ShapeMaker shape, Point location);
}
