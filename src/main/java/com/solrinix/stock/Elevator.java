/*
 * Device subtype holding an elevator's movement and status flags, with each setter announcing its
 * change through firePropertyChange inherited from Device. The three Boolean flags are tri-state,
 * with null meaning no value, and ElevatorMaker uses that to decide whether to draw a direction.
 * copyFieldFrom goes through the setters so listeners see every change, while readExternal assigns
 * fields directly and fires nothing. writeExternal and readExternal must keep the same field
 * order.
 */
package com.solrinix.stock;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Elevator extends Device {
	private static final long serialVersionUID = -8605105614052013001L;
	private Boolean horizonalDirection;
	private Boolean verticalDirection;
	private Boolean location;
	private boolean available = false;
	private boolean online;

		/**
		 * Empty-identifier constructor for callers that fill in the state afterwards, such as
		 * readExternal or copyFieldFrom.
		 */
		public Elevator() {
			super("");
		}

	public Elevator(String ID) {
		super(ID);
	}

	public Boolean getHorizonalDirection() {
		return horizonalDirection;
	}

	/**
	 * Throws ClassCastException if d is not an Elevator, and the superclass part is copied first.
	 */
	public void copyFieldFrom(Device d) {
		super.copyFieldFrom(d);
		Elevator e = (Elevator) d;
		setHorizonalDirection(e.horizonalDirection);
		setVerticalDirection(e.verticalDirection);
		setVerticalLocation(e.location);
		setAvailable(e.available);
		setOnline(e.isOnline());
	}

	public Boolean getVerticalDirection() {
		return verticalDirection;
	}

	public void setHorizonalDirection(Boolean inward) {
		Boolean old = this.horizonalDirection;
		this.horizonalDirection = inward;
		this.firePropertyChange("horizonalDirection", old, inward);
	}

	public void setVerticalDirection(Boolean upward) {
		Boolean old = this.verticalDirection;
		this.verticalDirection = upward;
		this.firePropertyChange("verticalDirection", old, upward);
	}

	/**
	 * Backs getLocation but fires under the name verticalLocation, so listeners must watch that
	 * name.
	 */
	public void setVerticalLocation(Boolean high) {
		Boolean old = this.location;
		this.location = high;
		this.firePropertyChange("verticalLocation", old, high);
	}

	public void setAvailable(boolean available) {
		boolean old = this.available;
		this.available = available;
		this.firePropertyChange("available", old, available);
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		boolean old = this.online;
		this.online = online;
		this.firePropertyChange("online", old, online);
	}

	public Boolean getLocation() {
		return location;
	}


	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeBoolean(online);
		out.writeBoolean(available);
		out.writeObject(horizonalDirection);
		out.writeObject(verticalDirection);
		out.writeObject(location);
	}

	/**
	 * Reads in the exact order writeExternal wrote: superclass data, two primitives, then three
	 * Boolean objects that may be null.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		this.online = in.readBoolean();
		this.available = in.readBoolean();
		this.horizonalDirection = (Boolean)in.readObject();
		this.verticalDirection = (Boolean)in.readObject();
		this.location = (Boolean)in.readObject();
	}


}
