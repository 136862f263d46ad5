/*
 * A Device subclass whose no-argument form uses an empty ID.
 */
package com.solrinix.stock;

public class Entrance extends Device {
	private static final long serialVersionUID = -8605105619022012001L;

	public Entrance() {
		super("");
	}

	public Entrance(String id) {
		super(id);
	}

}
