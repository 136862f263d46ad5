package com.solrinix.stock;

/**
 * Stacker is a <code>Device</code> in control center. It is used to generate commands controlling tools.
 * Tools are cranes,stacker cranes,scheduling cars and  the others which can fork or cary containers.
 * Particularly,device as a group of <em>BATTERRY CHANGING WORKSTATIONS </em> can be seen as a stacker.whereas the group of
 * <em>ELEVATORS </em> is  not a stacker.
 */
public final class Stacker extends Allocator
{
	private static final long serialVersionUID = -8605105614022015001L;

	private short mode;
	private short status;
	/**
	 * Column and layer start at -1 until the first value is set.
	 */
	private short column = -1;
	private short layer = -1;
	private int yPos;
	/*
	 * 说明：
	 *       bit2~bit0:  表示货叉具有的最大货位数；
	 *       bit6~bit3:  货叉1在z方向的状态；         (bit3->左边指向原点的货位  bit5->右边货位)
	 *       bit6~bit7:  货叉2在z方向的状态；         (bit7->左边指向原点的货位  bit9->右边货位)
	 * */    
	
	public static final short UNKNOWN = 0x80;//1000 0000
	
	// bit6 && bit7 -- 同bit3 && bit5
	public static final short RIGHT_TERMINAL = 0x81;//bit 0,1: 1000 0001
	/**
	 * Each position code sets bit 7 plus one lower bit. For example, ORIGIN is 0x84 = 0x80 | 0x04,
	 * and UNKNOWN is bit 7 alone.
	 */
	public static final short RIGHT_CHANGE_SPEED = 0x82;//bit 0,2: 1000 0010
	public static final short ORIGIN = 0x84;//bit 0,3:   1000 0100
	public static final short LEFT_CHANGE_SPEED = 0x88;//bit 0,4:  1000 1000
	public static final short LEFT_TERMINAL = 0x90;//bit 0,5:   1001 0000

	/**
	 * Both forks start as UNKNOWN until a position is reported.
	 */
	private short forkPos = UNKNOWN;
	private short zDirection;
	private short fork2Pos = UNKNOWN;
	private short z2Direction;
	private byte forkCount = 1;
	private String boundsWarningMsg;

	public String getBoundsWarningMsg() {
		return boundsWarningMsg;
	}

	public void setBoundsWarningMsg(String boundsWarningMsg) {
		String old = this.boundsWarningMsg;
		this.boundsWarningMsg = boundsWarningMsg;
		firePropertyChange("boundsWarningMsg", old, boundsWarningMsg);
	}

	public Stacker() {
		// Externalizable needs a public no-argument constructor to rebuild the object before
		// readExternal runs; the ID starts empty and is then read from the stream.
		super("");
	}

	public Stacker(String ID) {
		super(ID);
	}

	/**
	 * returns the layer.
	 */
	public short getLayer() {
		return layer;
	}

	public void setLayer(short l) {
		int old = this.layer;
		layer = l;
		firePropertyChange("layer", old, l);
	}

	/**
	 * duplicates value from other instance.
	 */
	public void copyFieldFrom(Device an) {
		super.copyFieldFrom(an);
		// The argument must be a Stacker; any other Device makes this cast throw
		// ClassCastException after the superclass fields have already been copied.
		Stacker s = (Stacker) an;
		setStatus(s.status);
		setMode(s.mode);
		setColumn(s.column);
		setLayer(s.layer);
		setZDirection(s.zDirection);
		setYPos(s.yPos);
		setForkPos(s.forkPos);
		setFork2Pos(s.fork2Pos);
		setZ2Direction(s.z2Direction);
		setForkCount(s.forkCount);
		setBoundsWarningMsg(s.boundsWarningMsg);
		// Signal is assigned directly instead of through a setter, so its change event is fired
		// here, and only when the value differs.
		long old = signal;
		signal = s.signal;
		if (old != signal)
			firePropertyChange("signal", new Long(old), new Long(signal));
	}

	/**
	 * returns the status.
	 */
	public short getStatus() {
		return status;
	}

	/**
	 * sets the status.
	 */
	public void setStatus(short status) {
		short old = this.status;
		this.status = status;
		if (old != status)
			firePropertyChange("status", old, status);
	}

	/**
	 * sets the column.
	 */
	public void setColumn(short column) {
		short old = this.column;
		this.column = column;
		// This setter passes the event on without comparing old and new values.
		firePropertyChange("column", old, column);
	}

	/**
	 * returns the column.
	 */
	public short getColumn() {
		return column;
	}

	/**
	 * returns the direction between left and right.
	 * @return </em> 0</em> : in the mid. <em> 1 </em> left // 0001 
	 *               <em>-1</em> : right            // 1111
	 */
	public short getZDirection() {
		return zDirection;
	}
    
	public void setZDirection(short direction) {
		short old = zDirection;
		zDirection = direction;
		if (old != direction)
			firePropertyChange("zDirection", old, direction);
	}

	/**
	 * returns the mode.
	 */
	public short getMode() {
		return mode;
	}

	/**
	 * sets the mode.
	 */
	public void setMode(short mode) {
		short old = this.mode;
		this.mode = mode;
		if (old != mode)
			firePropertyChange("mode", old, mode);
	}

	/**
	 * Set fork's distance.
	 * @param p
	 *            is position y of fork.
	 */

	public void setYPos(int p) {
		int old = yPos;
		yPos = p;
		if (old != p)
			firePropertyChange("yPos", old, p);
	}

	public int getYPos() {
		return yPos;
	}

	/**
	 * Set the fork's posetion.
	 * @param p
	 *            is fork's posetion.<br>
	 * <li> 0x80 <-> Unknow.
	 * <li> 0x81 <-> right terminal.
	 * <li> 0x82 <-> right change speed point.
	 * <li> 0x84 <-> origin.
	 * <li> 0x88 <-> left change speed.
	 * <li> 0x90 <-> left terminal.
	 */
	public void setForkPos(short p) {
		short old = forkPos;
		forkPos = p;
		if (old != p)
			firePropertyChange("forkPos", old, p);
	}

	public short getForkPos() {
		return forkPos;
	}

	public void setFork2Pos(short p) {
		short old = fork2Pos;
		fork2Pos = p;
		if (old != p)
			firePropertyChange("fork2Pos", old, p);
	}

	public short getFork2Pos() {
		return fork2Pos;
	}

	/**
	 * returns the direction between left and right.
	 */
	public short getZ2Direction() {
		return z2Direction;
	}

	/**
	 * sets the direction between left and right.
	 */
	public void setZ2Direction(short direction) {
		short old = z2Direction;
		z2Direction = direction;
		if (old != direction)
			firePropertyChange("z2Direction", old, direction);
	}

	/**
	 * returns the count od fork.
	 * @return     <em>1</em>       one fork.
	 *             <em>2</em>       two fork.
	 *             <em>1 or 3</em>  three fork.
	 */
	public short getForkCount() {
		return forkCount;
	}

	/**
	 * Set the count of the fork.
	 * @param c
	 *            <em>1</em>       one fork.
	 *            <em>2</em>       two fork.
	 *            <em>1 or 3</em>  three fork.
	 */
	public void setForkCount(byte c) {
		// The fork count is set without firing any change event.
		forkCount = c;
	}

	/**
	 * After the superclass fields, this layout has to stay in step with readExternal. The nullable
	 * message goes through writeObject, and signal is written last.
	 */
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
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
	}

	/**
	 * Reads fields in exactly the order writeExternal writes them; adding, removing or reordering
	 * a field on one side only misreads every field after it.
	 */
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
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
	}
}
