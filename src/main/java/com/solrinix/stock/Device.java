/*
 * Base for devices identified by a non-null string ID, which alone decides equality and hash code.
 * It carries error, warning and info messages whose setters announce changes through a
 * property-change support that is created lazily. It also holds a 64-bit signal word that callers
 * update bit by bit or byte by byte and read back as bits, bytes or binary text. Subclasses extend
 * copyFieldFrom and the Externalizable methods and call the super versions first, so Device's
 * fields stay at the start of the stream.
 */
package com.solrinix.stock;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.event.SwingPropertyChangeSupport;

public abstract class Device implements Externalizable {
	private static final long serialVersionUID = -8605105614022017001L;
	private String ID,errorMsg,warningMsg, info;
    /**
     * Marked transient, but writeExternal still stores it explicitly. Bit 0 is the least
     * significant bit and byte 1 is the lowest byte.
     */
    protected transient long signal = 0;
    /**
     * Null until the first listener is added, and null again after deserialization; every
     * firePropertyChange overload does nothing while it is null. It is created without the EDT
     * flag, so events are delivered on the calling thread.
     */
    private transient PropertyChangeSupport changeSupport;
    public Device(String ID){
    	// ID must be non-null because equals, hashCode and writeUTF all dereference it.
    	if(ID==null) throw new NullPointerException("ID is null");
        this.ID = ID;
    }
    public String getID() {
        return ID;
    }
    /**
     * 比较ID相等
     */
    @Override
    public boolean equals(Object obj) {
    	// Two devices are equal when their IDs match, even when they are different subclasses or
    	// differ in every other field.
    	if(obj instanceof Device && ID.equals(((Device)obj).ID)){
    		return true;
    	}else{
    		return false;
    	}
    }
    /**
     * 返回ID的hashCode
     */
    @Override
    public int hashCode() {
        return ID.hashCode();
    }
    /**
     * copy errorMsg, warningMsg and info.
     */
    public void copyFieldFrom(Device device){
        // Goes through the setters so that listeners hear about each message that changed.
        this.setErrorMsg(device.errorMsg);
        this.setWarningMsg(device.warningMsg);
        this.setInfo(device.info);
    }

    public void setInfo(String info){
        String old = this.info;
        this.info = info;
        this.firePropertyChange("info", old, info);
    }
    
    public String getInfo() {
		return info;
	}
    public synchronized void addPropertyChangeListener(PropertyChangeListener pl){
            if(changeSupport ==null)
                changeSupport = new SwingPropertyChangeSupport(this);
            changeSupport.addPropertyChangeListener(pl);
    }
    public synchronized void addPropertyChangeListener(String str,PropertyChangeListener pl){
        if(changeSupport ==null)
            changeSupport = new SwingPropertyChangeSupport(this);
        changeSupport.addPropertyChangeListener(str, pl);
}
    public synchronized void removePropertyChangeListener(PropertyChangeListener pl){
            if(changeSupport!=null)
                changeSupport.removePropertyChangeListener(pl);
    }    
    public synchronized void removePropertyChangeListener(String propertyName,PropertyChangeListener pl){
        if(changeSupport!=null)
            changeSupport.removePropertyChangeListener(propertyName,pl);
    }
    protected void firePropertyChange(String propertyName,Object oldValue, Object newValue){
        // Compares references, so an event is skipped only when old and new are the same object.
        // PropertyChangeSupport itself also drops the event when both values are equal and
        // non-null.
        if(changeSupport!=null && (oldValue !=newValue)){
            changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }
    protected void firePropertyChange(String propertyName,boolean oldV, boolean newV){
        // The primitive values are boxed only after the inequality test passes, so an unchanged
        // value produces no event.
        if(changeSupport!=null && (oldV !=newV)){
            changeSupport.firePropertyChange(propertyName, oldV, newV);
        }
    }
    protected void firePropertyChange(String propertyName,int oldV, int newV){
        if(changeSupport!=null && (oldV !=newV)){
            changeSupport.firePropertyChange(propertyName, oldV, newV);
        }
    }

    public void setErrorMsg(String newValue) {
        String old = this.errorMsg;
        this.errorMsg = newValue;
        firePropertyChange("errorMsg", old, newValue);        
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setWarningMsg(String newValue) {
        String old = this.warningMsg;
        this.warningMsg = newValue;
        firePropertyChange("warningMsg", old, newValue);
    }

    public String getWarningMsg() {
        return warningMsg;
    }
    
    /**
     * 反馈点检测, Feedback signal update
     * 
     * @param pos bit index, 0 - 63
     * @param set
     */
    public void updateSignal(final int pos, final boolean set) { 
        // Example: pos 3 with set true ORs in 1L<<3, which is 8; with set false it clears that bit
        // and leaves the rest unchanged.
        if (pos < 0 || pos > 63) throw new IllegalArgumentException(); // 0~63
        if (set)
           signal |= (1L<<pos) ;
         else
           signal &= ~(1L<<pos) ;
    }
    /**
     * Update signal value. 
     * @param pos byteIndex in 1~8
     * @param v byte value
     */
    public void updateSignal(int pos, byte v){
        long vs;
        // A negative byte is masked to its unsigned value, so (byte)0xA0 becomes 160 and sign
        // extension does not spill ones into higher bytes. Non-negative bytes are already in
        // range.
        if(v<0)
            vs=0xff&v; // convert into int
        else
            vs=v;
        // Each case clears the target byte and then ORs in the value; a pos outside 1 to 8 leaves
        // signal unchanged. Example: pos 2 with 160 clears bits 8 to 15 and ORs in 160<<8, which
        // is 0xA000.
        switch(pos){
        case 1: // LSB
            // Once inverted, the int masks for bytes 1 to 3 are negative, so sign extension to
            // long keeps the upper 32 bits set.
            signal &= ~0xff;
            signal |= vs;
            break;
        case 2:
            signal &= ~0xff00;
            signal |= vs<<8;
            break;
        case 3:
            signal &= ~0xff0000;
            signal |= vs<<16;
            break;
        case 4:
            // From byte 4 onward the mask is a long literal. An int 0xff000000, inverted, would be
            // positive and, once widened, would clear the upper 32 bits.
            signal &= ~0xff000000L;
            signal |= vs<<24;
            break;
        case 5:
            signal &= ~0xff00000000L;
            signal |= vs<<32;
            break;
        case 6:
            signal &= ~0xff0000000000L;
            signal |= vs<<40;
            break;
        case 7:
            signal &= ~0xff000000000000L;
            signal |= vs<<48;
            break;
        case 8: //MSB
            // Keeps the lower 56 bits and clears the top byte directly instead of inverting a
            // mask.
            signal &= 0x00ffffffffffffffL;
            signal |= vs<<56;
            break;
        }
    }
    /**
     * 
     * 
     * @param pos 0 - 63
     * @return whether bit at pos is on (true)
     */
    public boolean isSignalBitOn(final int pos) {
        if (pos < 0 || pos > 63) throw new IllegalArgumentException();
        return (signal & (1L<<pos)) != 0;
    }
    /**
     * 
     * @param byte_index: 1-8
     * @param bit_index: bit index, 0(LSB)-7(MSB)
     */
    public boolean isSignalBitOn(final int byte_index, final int bit_index) {
        if (byte_index < 1 || byte_index > 8) throw new IllegalArgumentException();
        if (bit_index < 0 || bit_index > 7) throw new IllegalArgumentException();
        // Shifts by (byte_index-1)*8 and then by bit_index, so byte 2, bit 3 tests bit 11.
        return (signal & (1L<<(byte_index-1)*8<<bit_index)) != 0;
    }
    /**
     * signal value of byte
     * @param byte_index: 1(LSB) - 8(MSB),
     */
    public byte getSignalByteValue(int byte_index){
        if (byte_index < 1 || byte_index > 8) throw new IllegalArgumentException();
        // The cast keeps the low 8 bits after the shift and is signed, so a byte of all ones comes
        // back as -1.
        return (byte) (signal>>(byte_index-1)*8);
    }

    public long getSignalValue() {
        return this.signal;
    }
    /**
     * use binary text to represent the value
     * @param signalValue
     */
    public static String signalString(final long signalValue) {
        // Writes the least significant bit first, so bit 0 is the leftmost character and the
        // string is always 64 characters long; 5 gives "101" followed by 61 zeros.
        char[] buf = new char[64];
        long signal2 = signalValue;
        int index;
        for(index=0;index<64;index++){
            if(signal2!=0L){
                buf[index] = ((signal2&1L) ==0)? '0' : '1';
                // The unsigned shift lets negative values reach zero instead of refilling with
                // sign bits. Once the value is zero, the remaining positions are padded with '0'.
                signal2 >>>=1;
            }else{ // remaining bits are all 0
                buf[index] ='0';
            }
        }
        return new String(buf,0,index);
    }
    /**
     * signal string, grouped by byte
     */
    public String getDebugString() {
        // Holds 64 bit characters plus 7 separating spaces. Bits are filled from the right, so the
        // most significant byte ends up leftmost, which is the reverse of signalString.
        char[] buf = new char[64+8-1];
        
        long signal2 = signal;
        int index;
        int counter=1;
        for(index=buf.length; --index>=0;){ // fill from the end
            if(signal2!=0L){
                buf[index] = ((signal2&1L) ==0)? '0' : '1';
                signal2 >>>=1;
            }else{ // remaining bits are all 0
                buf[index] ='0';
            }
            // counter grows by one for each space inserted, which shifts the test so that every
            // space lands after eight bits. Spaces fall at indexes 62, 53, 44, 35, 26, 17 and 8,
            // and the index>7 test stops a space before the final group. Signal 5 ends in
            // "00000101".
            if(index>7 && (index+counter)%8==0){
                buf[--index] =' ';
                counter++;
            }
        }
        return new String(buf);
    }
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF needs the non-null ID, while the messages go through writeObject so null is
        // allowed. readExternal must read in this same order, and subclasses append their fields
        // after it.
        out.writeUTF(ID);
        out.writeObject(errorMsg);
        out.writeLong(signal);
        out.writeObject(warningMsg);
        out.writeObject(info);
    }
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields are assigned directly, so no change events fire, and changeSupport stays null
        // until a listener is added.
        ID = in.readUTF();
        errorMsg = (String)in.readObject();
        signal = in.readLong();
        warningMsg = (String)in.readObject();
        info = (String)in.readObject();
    }
}
