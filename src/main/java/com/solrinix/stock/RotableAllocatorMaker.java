package com.solrinix.stock;

import com.solrinix.image.ImageMaker;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Map;

/**
 * RotableAllocatorMarker is a drawer of an RotableStacker.<br>
 * <br>
 * A RotableAllocaterMarker does not require a rotating image every time to
 * draw. Overwrite method <code>paintContainer</code> can rotate an image
 * before drawing.
 * 
 */
public class RotableAllocatorMaker extends AllocatorMaker {
  private Map mpRevolveAngles;

  protected void paintContainer(Graphics2D g2) {

    RotableAllocator device = (RotableAllocator) getDevice();
    Double rotationAngle = (Double) mpRevolveAngles.get(new Byte(device
        .getRevolverPosition()));
    if (rotationAngle == null)
      return;
    AffineTransform oldTransform = null;
    ImageMaker containerMaker = getContainer();

    // not change the image if its angle is 0.
    if (rotationAngle.doubleValue() != 0) {
      oldTransform = g2.getTransform();
      Rectangle bounds = containerMaker.getRange();
      if (bounds.width == 0) {
        containerMaker.loadImage();
        bounds = containerMaker.getRange();
      }
      g2.rotate(Math.toRadians(rotationAngle.doubleValue()), bounds
          .getCenterX(), bounds.getCenterY());
    }

    containerMaker.paint(g2);
    if (oldTransform != null) {
      g2.setTransform(oldTransform);
    }
  }

  public void setRevolveAngles(Map mpRevolveAngles) {
    this.mpRevolveAngles = mpRevolveAngles;
  }

  public Map getRevolveAngles() {
    return mpRevolveAngles;
  }
}
