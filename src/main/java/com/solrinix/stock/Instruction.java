/*
 * Holds one warehouse job and serializes it field by field through Externalizable. The job carries
 * a number, a type, source and target StockCell, a status and many device- and order-specific
 * fields. Status moves through the five string constants, and setStatus records the time a job
 * first goes from READY to BUSY. Identity for equals and hashCode is the job number alone, while
 * internalEquals also compares source and target. writeExternal and readExternal must keep the
 * same field order; a version byte in the middle lets streams from older versions skip the fields
 * added later.
 */
package com.solrinix.stock;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class Instruction implements Externalizable, Cloneable
{
	/**
	 * Status values are strings held as Object, so callers must compare them with equals; any
	 * String equal to "1" counts as BUSY, not only this instance.
	 */
	public static final Object READY;
	public static final Object BUSY;
	public static final Object FINISHED;
	public static final Object FULL_IN;
	public static final Object EMPTY_OUT;
	static
	{
		READY 		= "0";
		BUSY 		= "1";
		FINISHED 	= "2";
		FULL_IN 	= "3";
		EMPTY_OUT 	= "4";
	}
	
                                                                        
    /**
     * Type names are compared with equals in appendString, where TRANSFER is the only type that
     * prints both source and target.
     */
    public static final String IN             ="入库";
    public static final String OUT            ="整盘出库";
    public static final String PICK_OUT       ="拣选出库";
    public static final String SEND_BACK      ="拣选回库";
    public static final String TRANSFER       ="转库";
    public static final String FIRE           ="火情探测";
    public static final String STARTSTOP="设备开关";
    public static final String SPECIALMACHINE="专机";
    public static final String CLEAN="清洗";
    public static final String CARVING="刻字";
    public static final String PACK="包装";
    public static final String ENCODER="码盘";//码盘设备任务
    public static final String ROBOTIC="机械手";//机械手任务 
    public static final String AGVTWO="AGV双工";//AGV双工托盘位置模式放货
    public static final String AGVONE="AGV单工";//AGV单工模式放货到目标地点
    public static final String CLEANUP="清洗上料";//AGV清洗上料模式
    public static final String CLEANDOWN="清洗下料";//AGV清洗回库模式
    public static final String CARVINGUP="刻字上料";//刻字上料模式
    
	
	protected int no;
	protected String type;
	protected StockCell from;
	protected StockCell to;
	/**
	 * New jobs start READY, which setStatus needs to see before BUSY in order to stamp the start
	 * time.
	 */
	private Object status = READY;              //指令状态
	private String remark;						//指令备注
	private String producer;					//执行机构ID
	private Object footprint;					//用于存放指令执行者（单元）的特定参数，并在此指令生命周期内有效。其它业务不应使用此成员。
	private String carrier;						//指令携带的托盘号，入库时有效
	private Object carrierLoc;					//指令携带的托盘位置，由巷道工作站携带有效
	/**
	 * Although transient, this field is still written by writeExternal and restored by
	 * readExternal for version 19 and later, because transient affects only default serialization,
	 * not Externalizable.
	 */
	private transient long startToExecuteTime;	//此指令状态从准备改为繁忙的毫秒数，瞬时。
	
	private int jobNo;							//巷道堆垛机要占用输送机编号
	private boolean secureCheck = true;			//设备安全检测
	public String feedbackURL;					//回告URL
	public short emptySalvers = 0;				//目前剩余空盘数量
	public byte forkToUse = 1;					//使用哪个货叉取货
	/**
	 * Default 0xFF is 255.
	 */
	public int priority = 0xFF;					//优先级，用于指示指令完成的先后顺序
	public byte step;							//指令步骤
	public byte palletType;						//托盘类型
	public String gotoDevice;					//用于多工位分拣机指令目标分拣机的设备ID
	public String putDevice;
	public Double weight;   //重量
	public int qty;      //数量
	public String agvDevice;
	public String agvJobNO;
	public String mesNO;   //入库RGV出库:申请+源数据库位前缀+U+左右号; RGV入库:目标数据库位+U+左右号
    public String startAddr;
    public String isDownAgv="0";
    public int mlkqty;       //如果不为0 立马执行
    public String isMerge;   //0:先不进行拼盘,1:进行拼盘
    //整盘出库:
    public String uuid ;
    public String cpbh;
    public String cpmc;
    public String lpxx;
    public String temno;
    public String workorder;
    
    public String isstop="0";
    
	
	
	
	
	public String getIsstop() {
		return isstop;
	}

	public void setIsstop(String isstop) {
		this.isstop = isstop;
	}

	public String getWorkorder() {
		return workorder;
	}

	public void setWorkorder(String workorder) {
		this.workorder = workorder;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCpbh() {
		return cpbh;
	}

	public void setCpbh(String cpbh) {
		this.cpbh = cpbh;
	}

	public String getCpmc() {
		return cpmc;
	}

	public void setCpmc(String cpmc) {
		this.cpmc = cpmc;
	}

	public String getLpxx() {
		return lpxx;
	}

	public void setLpxx(String lpxx) {
		this.lpxx = lpxx;
	}

	public String getTemno() {
		return temno;
	}

	public void setTemno(String temno) {
		this.temno = temno;
	}

	public int getMlkqty() {
		return mlkqty;
	}

	public void setMlkqty(int mlkqty) {
		this.mlkqty = mlkqty;
	}

	public String getIsMerge() {
		return isMerge;
	}

	public void setIsMerge(String isMerge) {
		this.isMerge = isMerge;
	}

	public String getIsDownAgv() {
		return isDownAgv;
	}

	public void setIsDownAgv(String isDownAgv) {
		this.isDownAgv = isDownAgv;
	}

	public String getAgvJobNO() {
		return agvJobNO;
	}

	public void setAgvJobNO(String agvJobNO) {
		this.agvJobNO = agvJobNO;
	}

	public String getMesNO() {
		return mesNO;
	}

	public void setMesNO(String mesNO) {
		this.mesNO = mesNO;
	}

	public String getStartAddr() {
		return startAddr;
	}

	public void setStartAddr(String startAddr) {
		this.startAddr = startAddr;
	}

	public String getPutDevice() {
		return putDevice;
	}

	public void setPutDevice(String putDevice) {
		this.putDevice = putDevice;
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public String getAgvDevice() {
		return agvDevice;
	}

	public void setAgvDevice(String agvDevice) {
		this.agvDevice = agvDevice;
	}

	/**
	 * Externalizable needs a public no-argument constructor; readExternal then fills every field.
	 */
	public Instruction() {}
	
	public Instruction(int no)
	{
		this.no = no;
	}
	
	/**
	 * Prints the producer if set, then '.', the number and the type. A transfer shows both cells;
	 * other types show the source, or the target when the source is null. The carrier is printed
	 * only when it is non-empty, and the carrier location only when it is non-null.
	 */
	public void appendString(StringBuffer buffer)
	{
		if(producer != null)
			buffer.append(producer);
		buffer.append('.').append(no)
			.append(", 类型:").append(type);
		if(type.equals(TRANSFER))
			buffer.append(" 从 ").append(from).append(" 到 ").append(to);
		else
			buffer.append(", 库位:").append(from==null? to : from);
		if(carrier != null && carrier.length() > 0)
			buffer.append(", 托盘:").append(carrier);
		if(carrierLoc != null)
			buffer.append(", 托盘位置:").append(carrierLoc);
	}
	
	@Override
    public boolean equals(Object o) 
	{
		// Only the number is compared, which matches hashCode returning no. Two jobs with the same
		// number but different cells are therefore equal, and a HashSet keeps just one of them.
		if ((o instanceof Instruction) && ((Instruction)o).no == no)
			return true;
		return false;
	}
	
	/**
	 * Stricter match: the same number, plus from and to that are each either the same reference
	 * (both null included) or equal by StockCell.equals.
	 */
	public boolean internalEquals(Instruction other)
	{
		if (other.no == this.no
				&& (other.getFrom()==this.from 
				|| (this.from != null && this.from.equals(other.getFrom())))
				&& (other.getTo()==this.to 
				|| (this.to != null && this.to.equals(other.getTo()))))
			return true;
		return false;
	}
	
	@Override
    public int hashCode()
	{
		return no;
	}

	public StockCell getFrom() 
	{
		return from;
	}

	public void setFrom(StockCell from)
	{
		this.from = from;
	}

	public StockCell getTo() 
	{
		return to;
	}

	public void setTo(StockCell to)
	{
		this.to = to;
	}

	public String getRemark() 
	{
		return remark;
	}

	public void setRemark(String remark) 
	{
		this.remark = remark;
	}

	public String getProducer()
	{
		return producer;
	}
	
	public void setProducer(String producer)
	{
		this.producer = producer;
	}

	public int getNo()
	{
		return no;
	}

	public String getType() 
	{
		return type;
	}

	public void setType(String type) 
	{
		this.type = type;
	}

	@Override
    public String toString() 
	{
		StringBuffer buffer = new StringBuffer();
		appendString(buffer);
		return buffer.toString();
	}

	public Object getFootprint() 
	{
		return footprint;
	}

	public void setFootprint(Object footprint) 
	{
		this.footprint = footprint;
	}

	public Object getStatus() 
	{
		return status;
	}

	/**
	 * The start time is stamped only on a READY to BUSY change. BUSY to BUSY or FINISHED to BUSY
	 * leaves it as it was, so marking a job busy again does not reset its elapsed time.
	 */
	public void setStatus(Object status) 
	{
		Object oldStatus = this.status;
		this.status = status;
		if(BUSY.equals(status) && READY.equals(oldStatus))
			setStartToExecuteTime(System.currentTimeMillis());
	}

	public String getCarrier()
	{
		return carrier;
	}

	public void setCarrier(String carrier) 
	{
		this.carrier = carrier;
	}

	public Object getCarrierLoc() 
	{
		return carrierLoc;
	}

	public String getFeedbackURL() 
	{
		return feedbackURL;
	}

	public void setFeedbackURL(String feedbackURL) 
	{
		this.feedbackURL = feedbackURL;
	}

	public short getEmptySalvers() 
	{
		return emptySalvers;
	}

	public void setEmptySalvers(short emptySalvers) 
	{
		this.emptySalvers = emptySalvers;
	}

	public byte getForkToUse()
	{
		return forkToUse;
	}

	public void setForkToUse(byte forkToUse)
	{
		this.forkToUse = forkToUse;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority) 
	{
		this.priority = priority;
	}

	public byte getStep() 
	{
		return step;
	}

	public void setStep(byte step) 
	{
		this.step = step;
	}

	public byte getPalletType()
	{
		return palletType;
	}

	public void setPalletType(byte palletType)
	{
		this.palletType = palletType;
	}

	public String getGotoDevice() 
	{
		return gotoDevice;
	}

	public void setGotoDevice(String gotoDevice) 
	{
		this.gotoDevice = gotoDevice;
	}

	public void setCarrierLoc(Object carrierLoc) 
	{
		this.carrierLoc = carrierLoc;
	}
	
	/**
	 * Object.clone makes a shallow copy, so from, to, footprint and carrierLoc are shared with the
	 * original. Because the class implements Cloneable, super.clone does not throw and the result
	 * is not null.
	 */
	@Override
    public Object clone()
	{
		Object o = null;
		try
		{
			o = super.clone();
		}
		catch (CloneNotSupportedException e)
		{
		}
		return o;
	}

	public void setNo(int no)
	{
		this.no = no;
	}

	public void setStartToExecuteTime(long time)
	{
		startToExecuteTime = time;
	}
	
	public long getStartToExecuteTime()
	{
		return startToExecuteTime;
	}
	
	public int getJobNo()
	{
		return jobNo;
	}
	
	public void setJobNo(int jobNo)
	{
		this.jobNo = jobNo;
	}

	public boolean isSecureCheck() 
	{
		return secureCheck;
	}

	public void setSecureCheck(boolean secureCheck)
	{
		this.secureCheck = secureCheck;
	}

	private static final long serialVersionUID = -8605105615032016001L;
	/**
	 * This value is written into every stream; readExternal uses it to decide which of the middle
	 * fields are present.
	 */
	private static final byte CURRENT_VERSION = 20;
	
	/**
	 * The write order must match readExternal exactly. type goes through writeUTF, which cannot
	 * take null, so type must be set before writing; the other references go through writeObject
	 * and may be null.
	 */
	@Override
    public void writeExternal(ObjectOutput out) throws IOException 
	{
		out.writeInt(no);
		out.writeInt(jobNo);
		out.writeBoolean(secureCheck);
		out.writeShort(emptySalvers);
		out.writeUTF(type);
		out.writeObject(producer);
		out.writeObject(from);
		out.writeObject(to);
		out.writeObject(status);
		out.writeObject(remark);
		out.writeObject(carrier);
		out.writeObject(carrierLoc);
		out.writeObject(footprint);
		out.writeObject(feedbackURL);
		out.writeByte(forkToUse);
		out.writeInt(priority);
		
		// The version byte sits after priority, so every field before it is read unconditionally
		// by any version.
		out.writeByte(CURRENT_VERSION);
		out.writeByte(step);
		out.writeByte(palletType);
		out.writeLong(startToExecuteTime);
		out.writeObject(gotoDevice);
		out.writeObject(putDevice);
		// A null weight is written as 0.0, so after a round trip weight is 0.0 rather than null.
		out.writeDouble(weight != null ? weight : 0d);
		out.writeInt(qty);
		out.writeObject(agvDevice);
		out.writeObject(agvJobNO);
		out.writeObject(mesNO);
		out.writeObject(startAddr);
		out.writeObject(isDownAgv);
		out.writeInt(mlkqty);
		out.writeObject(isMerge);
		out.writeObject(uuid);
		out.writeObject(cpbh);
		out.writeObject(cpmc);
		out.writeObject(lpxx);
		out.writeObject(temno);
		out.writeObject(workorder);
		out.writeObject(isstop);
	}

	/**
	 * Reads in the order writeExternal wrote. The casts to String and StockCell throw
	 * ClassCastException if the stream holds another type at that position.
	 */
	@Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		no = in.readInt();
		jobNo = in.readInt();
		secureCheck = in.readBoolean();
		emptySalvers = in.readShort();
		type = in.readUTF();
		producer = (String)in.readObject();
		from = (StockCell)in.readObject();
		to = (StockCell)in.readObject();
		status = in.readObject();
		remark = (String)in.readObject();
		carrier = (String)in.readObject();
		carrierLoc = in.readObject();
		footprint = in.readObject();
		feedbackURL = (String)in.readObject();
		forkToUse = in.readByte();
		priority = in.readInt();
		
		// For example, a stream with version 18 yields palletType but no start time or gotoDevice,
		// which keep 0 and null; step is read for every version.
		byte version = in.readByte();	//file stream compatibility extend
		step = in.readByte();
		if (version >= 18)
		{
			palletType = in.readByte();
			if (version >= 19)
			{
				startToExecuteTime = in.readLong();
				if (version >= 20)
				{
					gotoDevice = (String)in.readObject();
				}
			}
		}
				
		// Every field from here on is read without a version check, so it must be present in each
		// stream this method reads.
		putDevice = (String)in.readObject();
		weight = in.readDouble();
		qty = in.readInt();
		agvDevice = (String)in.readObject();
		agvJobNO = (String)in.readObject();
		mesNO =(String)in.readObject();
		startAddr =(String)in.readObject();
		isDownAgv=(String)in.readObject();
		mlkqty=in.readInt();
		isMerge=(String)in.readObject();
		uuid=(String)in.readObject();
		cpbh=(String)in.readObject();
		cpmc=(String)in.readObject();
		lpxx=(String)in.readObject();
		temno=(String)in.readObject();
		workorder=(String)in.readObject();
		isstop=(String)in.readObject();
	}
}
