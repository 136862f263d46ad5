/*
 * Holds the state of one allocator device (online and empty flags, horizontal and vertical travel
 * direction, path line index and horizontal position) on top of Device. Each setter stores the new
 * value and fires a property change with the old and new values, so listeners such as
 * AllocatorMaker redraw or move the device. copyFieldFrom copies these fields through the setters,
 * and writeExternal/readExternal stream them in one fixed order after the Device fields.
 */
package com.solrinix.stock;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Allocator extends Device {

	private static final long serialVersionUID = -8605105614042013001L;
	/**
	 * A new allocator starts offline and empty; while empty is true, AllocatorMaker hides the
	 * container image.
	 */
	private boolean online = false, empty = true;
	//from left to right, or from top to down
	private Boolean yDirection, direction;
	private short line;
	protected int horizonalPos;

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		boolean old = this.online;
		this.online = online;
        this.firePropertyChange("online", old, online);
	}

	public Allocator() {
		super("");
	}

	public Allocator(String ID) {
		super(ID);
	}

	public void copyFieldFrom(Device nd) {
		super.copyFieldFrom(nd);
		// The cast throws ClassCastException if nd is not an Allocator; going through the setters
		// fires one change event per copied field.
		Allocator a = (Allocator) nd;
		setOnline(a.online);
		setEmpty(a.empty);
		setDirection(a.direction);
		setHorizonalPos(a.horizonalPos);
		setYDirection(a.yDirection);
		setLine(a.line);
	}

	public Boolean getDirection() {
		return direction;
	}

	public void setEmpty(boolean empty) {
		boolean old = this.empty;
		this.empty = empty;
		firePropertyChange("empty", old, empty);
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setYDirection(Boolean yDirection) {
		Boolean old = this.yDirection;
		this.yDirection = yDirection;
		firePropertyChange("yDirection", old, yDirection);
	}

	public Boolean getYDirection() {
		return yDirection;
	}

	/**
	 * 沿X轴方向运动时使用
	 */
	public void setLine(short line) {
		int old = this.line;
		this.line = line;
		firePropertyChange("line", old, line);
	}

	public short getLine() {
		return line;
	}

	/**
	 * From left to right(true) or from right to left, from underground to
	 * ground
	 * 
	 * @param direction
	 */
	public void setDirection(Boolean direction) {
		Boolean old = this.direction;
		this.direction = direction;
		firePropertyChange("direction",old,direction);
	}

	public int getHorizonalPos() {
		return horizonalPos;
	}

	public void setHorizonalPos(int pos) {
		int old = horizonalPos;
		horizonalPos = pos;
		firePropertyChange("horizonalPos", old, pos);
	}

	/**
	 * The write order must match readExternal exactly, because the stream carries no field names.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeBoolean(empty);
		out.writeBoolean(online);
		out.writeShort(line);
		out.writeInt(horizonalPos);
		// The direction flags go out as objects rather than booleans so that a null direction
		// survives the round trip.
		out.writeObject(direction);
		out.writeObject(yDirection);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Fields are assigned directly here, so reading fires no property change events.
		super.readExternal(in);
		empty = in.readBoolean();
		online = in.readBoolean();
		line = in.readShort();
		horizonalPos = in.readInt();
		direction = (Boolean)in.readObject();
		yDirection = (Boolean)in.readObject();
	}
}
