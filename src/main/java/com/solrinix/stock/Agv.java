/*
 * Holds the reported state of one AGV (mode, status, column and layer, lateral position, two forks
 * with directions, a bounds warning, a signal and a 2D position) as a bean whose setters announce
 * changes through firePropertyChange, so a display such as AgvMaker can follow it. Most setters
 * fire only when the value actually differs. copyFieldFrom takes a fresh snapshot from another Agv
 * through those same setters, so listeners see each update. writeExternal and readExternal stream
 * the same fields after the superclass data, and their order must stay identical.
 */
package com.solrinix.stock;

import com.ralvolor.wcs.data.Position;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class Agv extends Allocator {

    private static final long serialVersionUID = -8605105614022015001L;
    private short mode;
    private short status;
    /**
     * Column and layer start at -1 until the first update sets them; AgvMaker draws the lift at
     * verticalPath point layer - 1, so layers count from 1.
     */
    private short column = -1;
    private short layer = -1;

    private int yPos;
    /**
     * Fork position codes: each value sets bit 0x80 plus at most one low bit from 0x01 to 0x10, so
     * UNKNOWN carries no low bit and ORIGIN is 0x80 | 0x04.
     */
    public static final short UNKNOWN = 0x80;
    public static final short RIGHT_TERMINAL = 0x81;
    public static final short RIGHT_CHANGE_SPEED = 0x82;
    public static final short ORIGIN = 0x84;
    public static final short LEFT_CHANGE_SPEED = 0x88;
    public static final short LEFT_TERMINAL = 0x90;

    /**
     * Both forks start as UNKNOWN until a reported position arrives.
     */
    private short forkPos = UNKNOWN;
    private short zDirection;
    private short fork2Pos = UNKNOWN;
    private short z2Direction;
    /**
     * Defaults to a single fork; setForkCount changes it without firing any property change.
     */
    private byte forkCount = 1;
    private String boundsWarningMsg;
    private Position position = new Position();

    /**
     * @return the boundsWarningMsg
     */
    public String getBoundsWarningMsg() {
        return boundsWarningMsg;
    }

    /**
     * @param boundsWarningMsg
     *            the boundsWarningMsg to set
     */
    public void setBoundsWarningMsg(String boundsWarningMsg) {
        String old = this.boundsWarningMsg;
        this.boundsWarningMsg = boundsWarningMsg;
        // Unlike setStatus, this fires even when old and new are equal, so any suppression is left
        // to firePropertyChange; setLayer and setColumn behave the same way.
        firePropertyChange("boundsWarningMsg", old, this.boundsWarningMsg);
    }

    public Agv() {
        super("");
    }

    public Agv(String ID) {
        super(ID);
    }

    public short getLayer() {
        return layer;
    }

    public void setLayer(short layer) {
        short old = this.layer;
        this.layer = layer;
        this.firePropertyChange("layer", old, this.layer);
    }

    @Override
    public void copyFieldFrom(Device newDevice) {
        super.copyFieldFrom(newDevice);
        // The cast requires newDevice to be an Agv; any other Device raises ClassCastException
        // after the superclass copy has already run.
        Agv agv = (Agv) newDevice;
        setStatus(agv.status);
        setMode(agv.mode);
        setColumn(agv.column);
        setLayer(agv.layer);
        setZDirection(agv.zDirection);
        setYPos(agv.yPos);
        setForkPos(agv.forkPos);
        setFork2Pos(agv.fork2Pos);
        setZ2Direction(agv.z2Direction);
        setForkCount(agv.forkCount);
        setBoundsWarningMsg(agv.boundsWarningMsg);
        // signal is assigned directly instead of through a setter, so its change event is fired
        // here and only when the value differs.
        long old = signal;
        signal = agv.signal;


        if (old != signal) {
            this.firePropertyChange("signal", old, signal);
        }

        // Position is copied last and by reference, so this Agv ends up sharing the source's
        // Position object.
        this.setPosition(agv.getPosition());
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        short old = this.status;
        this.status = status;
        if (old != status) {
            this.firePropertyChange("status", old, this.status);
        }
    }

    public void setColumn(short column) {
        short old = this.column;
        this.column = column;
        this.firePropertyChange("column", old, this.column);
    }

    public short getColumn() {
        return column;
    }

    public short getZDirection() {
        return zDirection;
    }

    public void setZDirection(short direction) {
        short old = zDirection;
        zDirection = direction;
        if (old != zDirection) {
            this.firePropertyChange("zDirection", old, zDirection);
        }
    }

    public short getMode() {
        return mode;
    }

    public void setMode(short mode) {
        short old = this.mode;
        this.mode = mode;
        if (old != mode) {
            this.firePropertyChange("mode", old, this.mode);
        }
    }

    public void setYPos(int pos) {
        int old = yPos;
        yPos = pos;
        if (old != pos) {
            this.firePropertyChange("yPos", old, yPos);
        }
    }

    public int getYPos() {
        return yPos;
    }

    public void setForkPos(short pos) {
        short old = forkPos;
        this.forkPos = pos;
        if (old != forkPos) {
            this.firePropertyChange("forkPos", old, forkPos);
        }
    }

    public short getForkPos() {
        return forkPos;
    }

    public void setFork2Pos(short pos) {
        short old = fork2Pos;
        this.fork2Pos = pos;
        if (old != fork2Pos) {
            this.firePropertyChange("fork2Pos", old, fork2Pos);
        }
    }

    public short getFork2Pos() {
        return fork2Pos;
    }

    public short getZ2Direction() {
        return z2Direction;
    }

    public void setZ2Direction(short z2Direction) {
        short old = this.z2Direction;
        this.z2Direction = z2Direction;
        if (old != z2Direction) {
            this.firePropertyChange("z2Direction", old, this.z2Direction);
        }
    }

    public short getForkCount() {
        return forkCount;
    }

    /**
     * No change event is fired here, so listeners never learn of a new fork count.
     */
    public void setForkCount(byte forkCount) {
        this.forkCount = forkCount;
    }

    /**
     * 获取AGV的二维位置
     * @return
     */
    public Position getPosition() {
        return position;
    }

    /**
     * 设置AGV的二维位置
     * @param position
     */
    public void setPosition(Position position) {
        // equals is called on the current position, so this field must not be null; the event
        // fires only when the two positions differ by equals.
        Position old = this.position;
        this.position = position;
        if (!old.equals(position))
            this.firePropertyChange("position", old, position);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match readExternal exactly; a new field has to be added at the same
        // place in both methods.
        super.writeExternal(out);
        out.writeShort(mode);
        out.writeShort(status);
        out.writeShort(column);
        out.writeShort(layer);
        out.writeInt(yPos);
        out.writeShort(forkPos);
        out.writeShort(zDirection);
        out.writeShort(fork2Pos);
        out.writeShort(z2Direction);
        out.writeByte(forkCount);
        out.writeObject(boundsWarningMsg);
        out.writeLong(signal);
        out.writeObject(position);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Fields are read back in writeExternal's order and assigned directly, so no property
        // change events fire during deserialization.
        super.readExternal(in);
        mode = in.readShort();
        status = in.readShort();
        column = in.readShort();
        layer = in.readShort();
        yPos = in.readInt();
        forkPos = in.readShort();
        zDirection = in.readShort();
        fork2Pos = in.readShort();
        z2Direction = in.readShort();
        forkCount = in.readByte();
        boundsWarningMsg = (String) in.readObject();
        signal = in.readLong();
        position = (Position) in.readObject();
    }
}
