package com.solrinix.stock;

/**
 * Subsystem is a subclass of the <code>Device</code>.
 *
 */
public class Subsystem extends Device {
private static final long serialVersionUID = -8605105629022017001L;

public Subsystem() {
	super("");
}

public Subsystem(String id) {
	super(id);
}
}
