package com.solrinix.stock;

import java.awt.Point;

/**
 * Path offers corresponding pixel coordinate in a screen for a distance. A
 * screen may demonstration a plan view of a stock area or a section of it.
 * Suppose that a crane track is an arc and is a segment of a circle. Here is
 * the problem that the drawing of crane body should be rotated with some angle
 * every a interval.Path is type to solve this problem.
 * 
 */
public class Path implements Cloneable {
  private int startIndex;
  private Double angle;

  /**
   * returns a sub array of the points.
   */
  static public Point[] subPoints(Point[] src, int start, int len) {
    Point[] ret = new Point[len];
    System.arraycopy(src, start, ret, 0, len);
    return ret;
  }

  private final Point[] pts;

  /**
   * returns the pixel array that if the index of the point in the array
   * between 0 and the count of the points, return the point.Otherwise, if the
   * index>=the count of the points, return the last point.if the index<=0,
   * return the first point.
   * 
   * @param indx
   *          is index of a pixel.
   */
  public Point getPoint(int indx) {
    return pts[Math.min(pts.length - 1, Math.max(0, indx))];
  }

  /**
   * use the first point to instance path and the parameter is a point's array
   * of a path.
   * 
   * @throws java.lang.IllegalArgumentException
   */
  public Path(Point[] pts) {
    if (pts.length < 1) {
      throw new IllegalArgumentException("0 points");
    }
    this.pts = pts;
  }

  /**
   * cloes current instance. returns null if the instance is unclonable.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
    }
    return null;
  }

  public Point[] getPoints() {
    return pts;
  }

  private float stepX;
  private float stepY;

  public void setStepX(float stepX) {
    this.stepX = stepX;
  }

  public void setStepY(float stepY) {
    this.stepY = stepY;
  }

  public int getPixelX(int mmOfXDistance) {
    return (int) (stepX * mmOfXDistance) + pts[0].x;
  }

  public int getPixelY(int mmOfYDistance) {
    return (int) (stepY * mmOfYDistance) + pts[0].y;
  }

  /**
   * returns a point corresponding to a distance.
   * 
   * @param distance
   *          is just the distance coordinate.
   */
  public Point pointValue(int distance) {
    Point pixelPoint = (Point) pts[0].clone();
    if (stepX != 0)
      pixelPoint.x = getPixelX(distance);
    else if (stepY != 0)
      pixelPoint.y = getPixelY(distance);
    return pixelPoint;
  }

  public Point pointValue(int distanceX,int distanceY) {
    Point pixelPoint = new Point();
    pixelPoint.x = getPixelX(distanceX);
    pixelPoint.y = getPixelY(distanceY);
    return pixelPoint;
  }
  /**
   * returns the count of the points of this path.
   */
  public int pointCount() {
    return pts.length;
  }

  /**
   * returns the angle of the device from the index on the path.
   */
  public Double getRotationAngle(int x) {
    if (x >= startIndex)
      return angle;
    return null;
  }

  /**
   * add a rotation angle from index of point.
   */
  public void addRotationAngle(int startValue, double angle) {
    startIndex = startValue;
    this.angle = angle;
  }

}
