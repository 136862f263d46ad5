/*
 * Turns one configuration string into a `SerialPortParam`. Tokens are split on commas or
 * whitespace, in this order: baud rate, data bits, parity, stop bits, receive method and an
 * optional method parameter. The two helper methods map the parity and receive-method words to
 * constants. Words they do not recognise fall back to defaults instead of failing.
 */
package com.solrinix.comm;

import java.util.StringTokenizer;

import javax.comm.SerialPort;

public class SerialPortUtil {
    public static SerialPortParam configFromString(String configureString){
		StringTokenizer st = new StringTokenizer(configureString,
                                                ", \r\n\t\f");
		// A missing token, a non-numeric number or a value rejected by a setter is printed to
		// stderr and rethrown as IllegalArgumentException carrying the whole input. For example,
		// "9600, 8, odd, 1, FIX_LENGTH" parses cleanly.
		try{
		    String baudRate = st.nextToken();
		    String dataBits = st.nextToken();
		    String parity = st.nextToken();
		    String stopBits = st.nextToken();
		    String receiveMethod = st.nextToken();

	    	SerialPortParam spp = new SerialPortParam();
		    spp.setBaudRate(Integer.parseInt(baudRate));
		    spp.setDataBits(Integer.parseInt(dataBits));
		    spp.setParity(parceParity(parity));
		    spp.setStopBits(Integer.parseInt(stopBits));
			spp.setReceiveMethod(parceReceiveMethod(receiveMethod));
			
            // Without a sixth token the parameter stays "16"; tokens after the sixth are ignored.
            if (st.hasMoreTokens()){
                spp.setMethodParam(st.nextToken());
            }
		    
		    return spp;
		}catch(Exception ex){
	    	System.err.println(ex);
			throw new IllegalArgumentException(configureString);
		}
	}

	/**
	 * Matching is case-sensitive, so "Odd", an unknown word or null all give PARITY_NONE.
	 */
	public static int parceParity(String strParity){
		int intParity;
		if("odd".equals(strParity)){
			intParity = SerialPort.PARITY_ODD; 
		}else if("even".equals(strParity)){
		    intParity = SerialPort.PARITY_EVEN;
		}else if("mark".equals(strParity)){
		    intParity = SerialPort.PARITY_MARK;
		}else if("space".equals(strParity)){
	    	intParity = SerialPort.PARITY_SPACE;
		}else{
			intParity = SerialPort.PARITY_NONE;
		}
		return intParity;
	}
	
	/**
	 * Matching is case-sensitive, so any other word, including null, gives METHOD_FREE.
	 */
	public static Integer parceReceiveMethod(String receiveMethod){
		Integer ret;
		if("FIX_LENGTH".equals(receiveMethod)){
			ret = SerialPortParam.METHOD_FIX_LENGTH;
		}else if("FIX_TERMINAL".equals(receiveMethod)){
			ret = SerialPortParam.METHOD_FIX_TERMINAL;
		}else if("FIX_DURATION".equals(receiveMethod)){
			ret = SerialPortParam.METHOD_FIX_DURATION;
		}else{
			ret = SerialPortParam.METHOD_FREE;
		}
		return ret;
	}
}
