/*
 * Holds the settings for one serial port: baud rate, data bits, parity and stop bits, plus a
 * receive method that decides how incoming bytes are split into messages, with a string parameter
 * for that method. The fields are set through plain setters. Only the receive method and its
 * parameter are checked when set. A new instance starts with fixed-length receiving and the
 * parameter "16". `isParameterValueValid` is a separate check that callers run after setting
 * values.
 */
package com.solrinix.comm;

import java.io.Serializable;

/**
 * Serial parameter setting
 */
public class SerialPortParam implements Serializable {
    private int baudRate;
    private int dataBits;
    private int parity;
    private int stopBits;
    
    /**
     * fix packet size
     */
    public static final Integer METHOD_FIX_LENGTH = new Integer(0);
    /**
     * a fixed delay time after the message was received. 
     */
    public static final Integer METHOD_FIX_DURATION = new Integer(1);
    /**
     * a fixed terminal delimiter. 
     */
    public static final Integer METHOD_FIX_TERMINAL = new Integer(2);
    /**
     * All bytes are treated as received data
     */
    public static final Integer METHOD_FREE = new Integer(3);

    /**
     * By default, messages are read at a fixed length, and "16" is the parameter paired with that
     * method.
     */
    private Integer receiveMethod = METHOD_FIX_LENGTH;
    private String methodParam = "16";
    
    // This is a Bean.
    public SerialPortParam(){
    }

    // operation

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setParity(int parity){
        this.parity = parity;
    }
    public int getParity(){
        return this.parity;
    }

    public void setStopBits(int stopBits){
        this.stopBits = stopBits;
    }
    public int getStopBits(){
        return this.stopBits;
    }
    
    public void setReceiveMethod(Integer receiveMethod) {
        // `equals` compares the values, so any Integer from 0 to 3 is accepted, not just these
        // constant instances. A null argument throws NullPointerException before the check.
        if(receiveMethod.equals(METHOD_FIX_LENGTH) ||
            receiveMethod.equals(METHOD_FIX_DURATION) ||
            receiveMethod.equals(METHOD_FIX_TERMINAL) ||
            receiveMethod.equals(METHOD_FREE)){
            this.receiveMethod = receiveMethod;
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    public Integer getReceiveMethod(){
        return this.receiveMethod;
    }
    
    public String getMethodParam(){
        return this.methodParam;
    }

    public void setMethodParam(String methodParam){
        // An empty string is rejected here, and a null argument throws NullPointerException when
        // `length()` is called.
        if(methodParam.length() == 0){
            throw new IllegalArgumentException();
        }

        this.methodParam = methodParam;
    }
    
    public boolean isParameterValueValid() {
        // Parity and stop bits are not checked. A fresh bean has baud rate 0 and returns false;
        // after setting baud 9600 and data bits 8 it returns true.
        if(baudRate > 0 && dataBits > 0) {
            return true;
        }

        return false;
    }
}
