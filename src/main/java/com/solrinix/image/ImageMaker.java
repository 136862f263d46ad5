package com.solrinix.image;

import com.solrinix.graphics.ShapeMaker;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A shape drawn from an image.
 */
public class ImageMaker extends ShapeMaker {
	private static final Map<String, Image> cache = new HashMap<String, Image>();
	private URL imageURL;

	public ImageMaker(URL imageURL) {
		this.imageURL = imageURL;
	}

	public URL getImageURL() {
		return imageURL;
	}

	public void setImageURL(URL imageURL) {
		this.imageURL = imageURL;
	}

	/**
	 * one loaded image per URL, null for null or an unreadable image.
	 */
	public static Image getCachedImage(URL url) {
		if (url == null)
			return null;
		synchronized (cache) {
			Image im = cache.get(url.toExternalForm());
			if (im == null) {
				try {
					im = ImageIO.read(url);
				} catch (IOException ex) {
				}
				if (im != null)
					cache.put(url.toExternalForm(), im);
			}
			return im;
		}
	}

	public Image getImage() {
		return getCachedImage(getImageURL());
	}

	/**
	 * loads the image and, where the shape has no size yet, takes its size.
	 */
	public void loadImage() {
		Image im = range.isEmpty() ? getImage() : null;
		if (im != null)
			range.setSize(im.getWidth(null), im.getHeight(null));
	}

	/** the bounds, with the image's size where the shape has no size yet */
	public Rectangle getRange() {
		loadImage();
		return super.getRange();
	}

	public void paint(Graphics2D g) {
		if (!isVisible())
			return;
		loadImage();
		AffineTransform old = g.getTransform();
		g.translate(range.x, range.y);
		if (angle != null)
			g.rotate(Math.toRadians(angle.doubleValue()), range.width / 2.0, range.height / 2.0);
		paint(g, range.width, range.height);
		g.setTransform(old);
	}

	/**
	 * draws the image at 0,0: coordinates are relative to the shape's location.
	 */
	protected void paint(Graphics2D g, int width, int height) {
		Image im = getImage();
		if (im != null)
			g.drawImage(im, 0, 0, null);
	}
}
