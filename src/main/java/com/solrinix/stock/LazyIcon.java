/*
 * Supplies an icon to a Swing UIDefaults table on demand: when the table first asks for the value,
 * createValue either loads an image from a URL or paints an arrow or text into an ARGB image.
 * Because the table keeps the created value, direction, size, color and URL must be set before
 * that first lookup. drawDirection dispatches on the direction string to one of eight arrow
 * painters. The diagonal painters reuse the vertical ones, rotated by 45 degrees, when Graphics2D
 * is available.
 */
package com.solrinix.stock;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.UIDefaults;

public class LazyIcon implements UIDefaults.LazyValue 
{
	public static final String LEFTWARD = "left";
	public static final String RIGHTWARD = "right";
	public static final String UPWARD = "up";
	public static final String DOWNWARD = "down";
	public static final String NORTHEAST = "northeast";
	public static final String SOUTHWEST = "southwest";
	public static final String NORTHWEST = "northwest";
	public static final String SOUTHEAST = "southeast";
	
	/**
	 * Compared with equals against the direction constants; any other text is drawn as a label
	 * instead of an arrow.
	 */
	private String direction;
	private Dimension size;
	private Color color;
	private URL imageURL;
	
	public LazyIcon() {
	}
	
	public LazyIcon(URL imageURL) {
		this.imageURL = imageURL;
	}
	
	public LazyIcon(String direction) {
		this.direction = direction;
	}
	
	/**
	 * A URL takes precedence over direction. Otherwise the image is size or, by default, 25 by 25.
	 * A null direction is replaced by "NoImage", which is stored back into the field and drawn as
	 * text.
	 */
	@Override
	public Object createValue(UIDefaults table) 
	{
		ImageIcon icon;
		if (imageURL != null)
		{
			icon = new ImageIcon(imageURL);
		}
		else
		{
			int width;
			int height;
			if (direction == null)
				direction = "NoImage";
			if (size != null)
			{
				width = size.width;
				height = size.height;
			}
			else
			{
				width = 25;
				height = 25;
			}
			// ARGB keeps unpainted pixels transparent around the arrow.
			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.createGraphics();
			g.setColor(color);
			drawDirection(g, 0, 0, width, height, direction);
			g.dispose();
			icon = new ImageIcon(bi);
		}
		return icon;
	}
	
	/**
	 * The antialiasing hint is saved and restored so the caller's Graphics keeps its setting. The
	 * translation is applied only when both x and y are nonzero, so the (0, 0) call from
	 * createValue never translates.
	 */
	private static void drawDirection(Graphics g, int x, int y, int w, int h, String direction)
	{
		Object antaliasingValue = null;
		if(g instanceof Graphics2D)
		{
			Graphics2D g2 = (Graphics2D)g;
			antaliasingValue = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		if(x != 0 && y != 0)
			g.translate(x, y);
		if(LEFTWARD.equals(direction))
			drawLeftDirection(g, w, h);
		else if(RIGHTWARD.equals(direction))
			drawRightDirection(g, w, h);
		else if(UPWARD.equals(direction))
			drawUpDirection(g, w, h);
		else if(SOUTHEAST.equals(direction))
			drawSoutheastDirection(g, w, h);
		else if(SOUTHWEST.equals(direction))
			drawSouthwestDirection(g, w, h);
		else if(NORTHEAST.equals(direction))
			drawNortheastDirection(g, w, h);
		else if(NORTHWEST.equals(direction))
			drawNorthwestDirection(g, w, h);
		else if(DOWNWARD.equals(direction))
			drawDownDirection(g, w, h);
		else
		{
			// The label font size is min(w, h+1) with the baseline on the bottom edge y = h; for
			// 25 by 25 the font is 25 points.
			Font old = g.getFont();
			g.setFont(g.getFont().deriveFont((float)Math.min(w, h+1)));
			g.drawString(direction, 0, 0+h);
			g.setFont(old);
		}
		if(x != 0 && y != 0)
			g.translate(-x, -y);
		if(antaliasingValue != null)
		{
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antaliasingValue);
		}
	}
	
	/**
	 * The shaft spans rows h/3 to 2h/3, and the extra row goes to h32 when the lower band would be
	 * thicker. The loop makes x = h/2 + 1, which is the head's depth. For h = 25, h31 = 8, h32 =
	 * 17 and x = 13, with the tip at (0, 12).
	 */
	private static void drawLeftDirection(Graphics g, int w, int h)
	{
		int h31 = h / 3;
		int h32 = 2 * h / 3;
		if(h - h32 > h31)
			h32++;
		int x = 0;
		int y = h >> 1;
		while(y >= 0)
		{
			x++;
			y--;
		}
		int xPoints[] = {w, x, x, 0, x, x, w};
		int yPoints[] = {h31, h31, 0, h >> 1, h, h32, h32};
		g.fillPolygon(xPoints, yPoints, xPoints.length);
	}
	
	/**
	 * This mirrors the left arrow: x ends at w - 1 - (h/2 + 1), so for w = h = 25 the head starts
	 * at x = 11 and the tip is at (25, 12).
	 */
	private static void drawRightDirection(Graphics g, int w, int h)
	{
		int h31 = h / 3;
		int h32 = 2 * h / 3;
		if(h - h32 > h31)
			h32++;
		int x = w - 1;
		int y = h >> 1;
		while(y >= 0)
		{
			x--;
			y--;
		}
		int xPoints[] = {0, x, x, w, x, x, 0};
		int yPoints[] = {h32, h32, h, h >> 1, 0, h31, h31};
		g.fillPolygon(xPoints, yPoints, xPoints.length);
	}
	
	/**
	 * This is the vertical analogue of the left arrow with rows and columns swapped. For w = 25,
	 * w31 = 8, w32 = 17 and the head ends at y = 13 below the tip at (12, 0).
	 */
	private static void drawUpDirection(Graphics g, int w, int h)
	{
		int w31 = w / 3;
		int w32 = 2 * w / 3;
		if(w - w32 > w31)
			w32++;
		int x = w >> 1;
		int y = 0;
		while(x >= 0)
		{
			x--;
			y++;
		}
		int xPoints[] = {w32, w32, w, w >> 1, 0, w31, w31};
		int yPoints[] = {h, y, y, 0, y, y, h};
		g.fillPolygon(xPoints, yPoints, xPoints.length);
	}
	
	/**
	 * The head starts at y = h - 1 - (w/2 + 1), for example 11 when w = h = 25, with the tip at
	 * (w/2, h).
	 */
	private static void drawDownDirection(Graphics g, int w, int h)
	{
		int w31 = w / 3;
		int w32 = 2 * w / 3;
		if(w - w32 > w31)
			w32++;
		int x = w >> 1;
		int y = h - 1;
		while(x >= 0)
		{
			x--;
			y--;
		}
		int xPoints[] = {w31, w31, 0, w >> 1, w, w32, w32};
		int yPoints[] = {0, y, y, h, y, y, 0};
		g.fillPolygon(xPoints, yPoints, xPoints.length);
	}
	
	/**
	 * The down arrow is drawn rotated by -π/4 about the image centre, and the opposite rotation
	 * afterwards restores the transform. Without Graphics2D, a fixed seven-point polygon on a grid
	 * of sixths is filled instead.
	 */
	private static void drawSoutheastDirection(Graphics g, int w, int h)
	{
		if(g instanceof Graphics2D)
		{
			Graphics2D g2 = (Graphics2D)g;
			double cx = (double)w / 2.0;
			double cy = (double)h / 2.0;
			g2.rotate(-Math.PI/4, cx, cy);
			drawDownDirection(g2, w, h);
			g2.rotate(Math.PI/4, cx, cy);
		}
		else
		{
			int w6 = w / 6;
			int h6 = h / 6;
			int xPoints[] = {w6, w6 * 4, w6 * 5, w, w6, w6 * 2, 0};
			int yPoints[] = {0, h6 * 2, h6, h, h6 * 5, h6 * 4, h6};
			g.fillPolygon(xPoints, yPoints, xPoints.length);
		}
	}
	
	/**
	 * Same scheme as southeast, with the rotation signs swapped.
	 */
	private static void drawSouthwestDirection(Graphics g, int w, int h)
	{
		if(g instanceof Graphics2D)
		{
			Graphics2D g2 = (Graphics2D)g;
			double cx = (double)w / 2.0;
			double cy = (double)h / 2.0;
			g2.rotate(Math.PI/4, cx, cy);
			drawDownDirection(g2, w, h);
			g2.rotate(-Math.PI/4, cx, cy);
		}
		else
		{
			int w6 = w / 6;
			int h6 = h / 6;
			int xPoints[] = {w6 * 5, w6 * 2,  w6, 0, w6 * 5, w6 * 4, w};
			int yPoints[] = {0, h6 * 2, h6, h, h6 * 5, h6 * 4, h6};
			g.fillPolygon(xPoints, yPoints, xPoints.length);
		}
	}
	
	/**
	 * This rotates the up arrow by -π/4 about the centre and undoes the rotation afterwards.
	 */
	private static void drawNorthwestDirection(Graphics g, int w, int h)
	{
		if(g instanceof Graphics2D)
		{
			Graphics2D g2 = (Graphics2D)g;
			double cx = (double)w / 2.0;
			double cy = (double)h / 2.0;
			g2.rotate(-Math.PI/4, cx, cy);
			drawUpDirection(g2, w, h);
			g2.rotate(Math.PI/4, cx, cy);
		}
		else
		{
			int w6 = w / 6;
			int h6 = h / 6;
			int xPoints[] = {w, w6 * 4, w6 * 5, 0, w6, w6 * 2, w6 * 5};
			int yPoints[] = {h6 * 5, h6 * 2, h6, 0, h6 * 5, h6 * 4, h};
			g.fillPolygon(xPoints, yPoints, xPoints.length);
		}
	}
	
	/**
	 * This rotates the up arrow by π/4 about the centre and undoes the rotation afterwards; the
	 * fallback is again a polygon on sixths.
	 */
	private static void drawNortheastDirection(Graphics g, int w, int h)
	{
		if(g instanceof Graphics2D)
		{
			Graphics2D g2 = (Graphics2D)g;
			double cx = (double)w / 2.0;
			double cy = (double)h / 2.0;
			g2.rotate(Math.PI/4, cx, cy);
			drawUpDirection(g2, w, h);
			g2.rotate(-Math.PI/4, cx, cy);
		}
		else
		{
			int w6 = w / 6;
			int h6 = h / 6;
			int xPoints[] = {w6, w6 * 4, w6 * 5, w, w6, w6 * 2, 0};
			int yPoints[] = {h, h6 * 4, h6 * 5, 0, h6, h6 * 2, h6 * 5};
			g.fillPolygon(xPoints, yPoints, xPoints.length);
		}
	}
	
	/**
	 * Interning makes the stored string the shared instance for equal text; d must not be null.
	 */
	public void setDirection(String d)
	{
		direction = d.intern();
	}
	
	public String getDirection()
	{
		return direction;
	}

	public void setSize(Dimension size)
	{
		this.size = size;
	}

	public Dimension getSize()
	{
		return size;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
	
	public void setImageURL(URL imageURL)
	{
		this.imageURL = imageURL;
	}

}
