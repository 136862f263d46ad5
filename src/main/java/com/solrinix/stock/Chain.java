/*
 * Holds a set of boolean status flags on top of Device's identity, messages and signal word, and
 * fires a property-change event through Device whenever a setter changes a flag. The inward and
 * outward setters keep those two flags mutually exclusive, and getDirection reads them together as
 * a three-way value. copyFieldFrom moves the flags from another Chain through the setters so
 * listeners see each change. writeExternal and readExternal store the flags after Device's fields
 * in a fixed order that both methods must keep.
 */
package com.solrinix.stock;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class Chain extends Device {
    private static final long serialVersionUID = -8605105614032013001L;
    /**
     * All flags start false. readExternal assigns them directly, so restoring a Chain fires no
     * change events.
     */
    private boolean availAhead, availBack, inward, outward, online;
    private boolean xtstarted, xterror, zjstarted, zjerror;
    
    public boolean isXtstarted() {
        return xtstarted;
    }

    public void setXtstarted(boolean xtstarted) {
        boolean old = this.xtstarted;
        this.xtstarted = xtstarted;
        firePropertyChange("xtstarted", old, xtstarted);
    }

    public boolean isXterror() {
        return xterror;
    }

    public void setXterror(boolean xterror) {
        boolean old = this.xterror;
        this.xterror = xterror;
        firePropertyChange("xterror", old, xterror);
    }

    public boolean isZjstarted() {
        return zjstarted;
    }

    public void setZjstarted(boolean zjstarted) {
        boolean old = this.zjstarted;
        this.zjstarted = zjstarted;
        firePropertyChange("zjstarted", old, zjstarted);
    }

    public boolean isZjerror() {
        return zjerror;
    }

    public void setZjerror(boolean zjerror) {
        boolean old = this.zjerror;
        this.zjerror = zjerror;
        firePropertyChange("zjerror", old, zjerror);
    }

    
    /**
     * Externalizable needs this public no-argument constructor to create the instance before
     * readExternal fills in the ID and flags; the empty ID is replaced at that point.
     */
    public Chain(){this("");};
    
    public Chain(String id) {
        super(id);
    }

    public boolean isAvailAhead() {
        return availAhead;
    }
    
    public void setAvailAhead(boolean availAhead){
        boolean old = this.availAhead;
        this.availAhead = availAhead;
        firePropertyChange("availAhead", old, availAhead);
    }
    
    /**
     * True only when both availAhead and availBack are false.
     */
    public final boolean isEmpty() {
        return !(availAhead || availBack);
    }
    
    /**
     * Casts the argument to Chain, so passing any other Device subclass throws ClassCastException.
     * Each field goes through its setter, so an event fires for every flag that differs.
     */
    @Override
    public void copyFieldFrom(Device device) {
        super.copyFieldFrom(device);
        Chain chain = (Chain) device;
        this.setAvailAhead(chain.availAhead);
        this.setAvailBack(chain.availBack);
        this.setOnline(chain.isOnline());
        this.setInward(chain.inward);
        this.setOutward(chain.outward);
        this.setXtstarted(chain.xtstarted);
        this.setXterror(chain.xterror);
        this.setZjstarted(chain.zjstarted);
        this.setZjerror(chain.zjerror);
        
    }

    /**
     * 
     * @return direction, null means stalled.
     */
    public Boolean getDirection(){
        // Inward is tested first: inward gives TRUE, outward alone gives FALSE, and neither gives
        // null. Both can be true only after readExternal, and then TRUE wins.
        return inward ? Boolean.TRUE : (outward ? Boolean.FALSE: null);
    }
    /**
     * 设置正转
     */
    public void setInward(boolean inward) {
        boolean old = this.inward;
        this.inward = inward;
        // Turning inward on clears outward first, so the outward event fires before the inward
        // one. setOutward(false) does not call back, so there is no recursion.
        if(inward) setOutward(false);
        firePropertyChange("inward", old, inward);
    }
    /**
     * 设置反转
     */
    public void setOutward(boolean outward) {
        boolean old = this.outward;
        this.outward = outward;
        // Mirror of setInward: turning outward on clears inward, and that inward event is
        // delivered first.
        if(outward) setInward(false);
        firePropertyChange("outward", old, outward);
    }

    public void setAvailBack(boolean availBack) {
        boolean old = this.availBack;
        this.availBack = availBack;
        firePropertyChange("availBack", old, availBack);
    }
    public boolean isAvailBack() {
        return availBack;
    }
    public boolean isOnline() {
        return online;
    }
    public void setOnline(boolean online){
        boolean old = this.online;
        this.online = online;
        firePropertyChange("online", old, online);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Device's fields go first and the nine flags follow in this order. readExternal must read
        // them in exactly the same order, or values land in the wrong fields.
        super.writeExternal(out);
        out.writeBoolean(availAhead);
        out.writeBoolean(availBack);
        out.writeBoolean(inward);
        out.writeBoolean(outward);
        out.writeBoolean(online);
        out.writeBoolean(this.xtstarted);
        out.writeBoolean(this.xterror);
        out.writeBoolean(this.zjstarted);
        out.writeBoolean(this.zjerror);
    }
    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        super.readExternal(in);
        availAhead = in.readBoolean();
        availBack = in.readBoolean();
        inward = in.readBoolean();
        outward = in.readBoolean();
        online = in.readBoolean();
        xtstarted = in.readBoolean();
        xterror = in.readBoolean();
        zjstarted = in.readBoolean();
        zjerror = in.readBoolean();
    }

    

}
