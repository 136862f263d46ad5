/*
 * Drives one serial port through javax.comm: open() claims the named port, registers this object
 * as its event listener, and setPort applies stored parameters, opens the input stream and starts
 * an optional receive-silence timer. Each DATA_AVAILABLE event reads the waiting bytes and splits
 * them into messages by fixed packet length, by terminator bytes or after a delay, as chosen in
 * setSerialPortParams, or passes them through unsplit, then hands each message to the registered
 * MessageHandlers. Outgoing messages are queued by sendMessage and written one at a time by a
 * daemon thread that sleeps writeInterval millis before each write. Parameters may be set before
 * open, since setPort reapplies them, and close() releases the port and interrupts the writer.
 */
package com.solrinix.comm;

import com.solrinix.log.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class SerialPortComm implements SerialPortEventListener, PortComm{

	/**
	 * Notifies the handlers with an empty message when nothing
	 * was received within checkRcvStopDelay millis.
	 */
    class CheckLinkStatusTask extends TimerTask {
        /**
         * Runs every checkRcvStopDelay millis and sends a null message on each run while the line
         * stays silent, not just once. Because latestRcvTime starts at 0, the first run fires if
         * nothing has been received yet. For example, with a delay of 5000 and the last data at
         * t=0, the run at t=5000 does not fire because the gap is not greater than 5000, and the
         * run at t=10000 does.
         */
        public void run() {
            if(System.currentTimeMillis() - latestRcvTime > checkRcvStopDelay) {
                try{
                	handleMessage(null, 0, 0);
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
            } 
        }
    }
	private String portName = null;
    private SerialPort port;
    private InputStream in;
    /**
     * Starts at 32 bytes and is only ever grown by ensureBufferSize, never shrunk.
     */
    private byte[] rcvBuffer = new byte[32];
    private final List handlers = new ArrayList(1);
    /**
     * Bytes held in rcvBuffer between events in terminator mode while no terminator has been seen
     * yet; cleared when the port is set to null.
     */
    private transient int cntStoredBytes = 0;
	private SerialPortParam portParams;
	/**
	 * packetSize, terminalBytes and delayToRead select the receive mode; notifyAvailable checks
	 * them in that order, and setSerialPortParams resets all three before setting the one for its
	 * receive method.
	 */
	private transient int packetSize;
	private transient byte[] terminalBytes;
	private transient int delayToRead;
	private int checkRcvStopDelay = 0;
	private Timer checkStopTimer;
	private long latestRcvTime;
	/**
	 * Volatile because sendMessage tests it outside the lock before creating the writer thread,
	 * and close() clears it from another thread.
	 */
	private volatile Thread writeThread;
    private OutputStream out;
    private List<byte[]> messagePacketsToWrite;
    private int writeInterval = 500;
    private boolean debug = true;
    private LogWriter logger;

	public SerialPortComm(String portName) {
		this.portName = portName;
    }

    /**
     * Turns javax.comm's checked NoSuchPortException into an IllegalArgumentException.
     */
    private static CommPortIdentifier createByName(String name){
		CommPortIdentifier portId;
		try {
			portId = CommPortIdentifier.getPortIdentifier(name);
		} catch (NoSuchPortException ex) {
			throw new IllegalArgumentException("Not found " + name);
		}

		return portId;
    }

    /**
     * Get all available COM ports in current system.
     */
    public static List getAvailablePorts() {
		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> ports = CommPortIdentifier.getPortIdentifiers();
	    // Collects the names of serial ports that no owner holds at this moment; owned ports are
	    // only reported on stderr.
	    List<String> portIds = new ArrayList<String>(2);
	       
	    while (ports.hasMoreElements()){
	    	CommPortIdentifier portId = ports.nextElement();
	    	if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL){
	    		if(portId.isCurrentlyOwned()) {
			    	System.err.println("Detected " + portId.getName() + " in use by " + portId.getCurrentOwner());
	    			continue;
	    		}
				portIds.add(portId.getName());
	    	}
	    }
	    
	    return portIds;
	}
	
    // PortComm interface
    
    /***
     * Open communication
     */
    public void open() throws IllegalStateException {
        // Closing first releases any port and writer thread from an earlier open, so calling open
        // twice reconnects.
        close();
        CommPortIdentifier portID = createByName(portName);
        SerialPort port;
		try {
			// Waits up to 2000 ms for another owner to release the port before PortInUseException
			// is thrown.
			port = (SerialPort) portID.open(
			    "SerialPortComm",
			    2000);
		    try {
		        // A TooManyListenersException is only logged and the port is still kept.
		        port.addEventListener(this);
		    } catch (TooManyListenersException e) {
		    	debug(e);
		    }
		} catch (PortInUseException ex) {
		    debug(ex);
			throw new IllegalStateException(ex.getMessage());
		}
		setPort(port);
    }
    
	/***
	 * Close communication
	 */
	public void close(){
		// Does nothing when no port is open.
		if(this.port != null){
			this.port.removeEventListener();
			this.port.close();
		    setPort(null);

			try{
				// Copied to a local because the field is volatile and may change; the interrupt
				// wakes the writer from its sleep, and writeLoop then returns because the port is
				// null.
				Thread t = writeThread;
				if (t != null && t.isAlive())
					t.interrupt();
				// The next sendMessage makes a new thread and a new, empty queue, so messages not
				// yet written are dropped.
				writeThread = null;
			} catch(Exception ex){}
		}
	}

    public void serialEvent(SerialPortEvent ev)
    {
        // Only DATA_AVAILABLE leads to reading; line-status events are only logged, and
        // OUTPUT_BUFFER_EMPTY is ignored.
        switch (ev.getEventType()) {
       
        case SerialPortEvent.BI: /*Break interrupt,*/
            debug("//Break interrupt");
            break;

        case SerialPortEvent.OE: /*Overrun error,*/
            debug("//Overrun error");
            break;

        case SerialPortEvent.FE: /*Framing error,*/
            debug("//Framing error");
            break;

        case SerialPortEvent.PE: /*Parity error,*/
            debug("//Parity error");
            break;

        case SerialPortEvent.CD: /*Carrier detect,*/
            debug("//Carrier detect");
            break;

        case SerialPortEvent.CTS: /*Clear to send,*/
            debug("//Clear to send");
            break;

        case SerialPortEvent.DSR: /*Data set ready,*/
            debug("//Data set ready");
            break;

        case SerialPortEvent.RI: /*Ring indicator,*/
            debug("//Ring indicator");
            break;

        case SerialPortEvent.OUTPUT_BUFFER_EMPTY: /*Output Buffer Empty,*/
            break;
        case SerialPortEvent.DATA_AVAILABLE: /*And Data Available.*/
            if(in != null){
                notifyAvailable();
            }

            break;
        }
    }

    public void setPort(SerialPort port) {
        this.port = port;
        if (port == null) {
        	out = null;
        	in = null;
        	// Drops any partial message kept for terminator matching.
        	cntStoredBytes = 0;
			if(checkStopTimer != null){
				checkStopTimer.cancel();
				checkStopTimer = null;
			}       
        } else {
            // Reapplies the stored parameters to the new port, which also re-parses the receive
            // mode from them.
            if(portParams != null){
                setSerialPortParams(portParams);
            }

            port.notifyOnOverrunError(true);
            port.notifyOnFramingError(true);
            port.notifyOnDataAvailable(true);
            
            // the output stream is opened lazily on first write
            openInputStream();
			// Starts the silence timer only if a delay is set and none is running;
			// setCheckRcvStopDelay also starts it for a port that is already open.
			if(checkRcvStopDelay > 0 && checkStopTimer == null){
				checkStopTimer = new Timer();
				checkStopTimer.schedule(
						new CheckLinkStatusTask(),
						checkRcvStopDelay,
	                    checkRcvStopDelay);
			}
        }
    }
    
    /**
     * When the port name is changed, if
     * open, need to close and reopen.
     */
    public void changeConnectionString(String portName) throws IOException {
        if (portName.equals(this.getName())) {
            // no changes, don't do anything
            return;
        }

        // Reopens under the new name only if the port was open before.
        boolean lastIsOpened = isOpened();

            if (lastIsOpened)
                close();

            this.portName = portName;
        
            if (lastIsOpened) {
                open();
            }
    }
    
    /**
     * On failure this is only logged and out stays null.
     */
    private void openOutputstream(){
        try{
            out = port.getOutputStream();
        }catch(IOException ex){
            debug("Cannot open output stream");
        }
    }
    
    private void openInputStream(){
        try{
            in = port.getInputStream();
        }catch(IOException ex){
            debug("Cannot open input stream");
        }
    }    

    /**
     * With a threshold, the driver holds a read until packetSize bytes have come in; zero switches
     * this off.
     */
    private void configPortWithPacketSize(){
        try{
            if(this.packetSize > 0){
                port.enableReceiveThreshold(this.packetSize);
            } else {
                port.disableReceiveThreshold();
            }
        }catch(UnsupportedCommOperationException ex){
            ex.printStackTrace();
        }
    }
    
    private SerialPort getPort() {
        return this.port;
    }

    public void sendMessage(final byte[] message){
        checkState();
        
        // Double-checked creation: the lock makes only one thread create the writer and its queue,
        // and the volatile field makes the new thread visible to later callers.
        if (this.writeThread == null) {
            synchronized (SerialPortComm.this) {
                if (this.writeThread == null) {
                    this.messagePacketsToWrite = Collections.synchronizedList(
                    			new LinkedList<byte[]>());
                    this.writeThread = new Thread(new Runnable() {
                        public void run() {
                            writeLoop();
                        }
                    },"SerialComm.write");

                    this.writeThread.setDaemon(true);
                    this.writeThread.start();
                }
            }
        }
        
        // Added outside the lock; the queue itself is a synchronized list.
        this.messagePacketsToWrite.add(message);
    }
    
    /**
     * Each pass sleeps writeInterval millis and then writes at most one message, so with 500 ms
     * three queued messages go out at about 500, 1000 and 1500 ms.
     */
    private void writeLoop(){
        while(this.port != null){
            try{
                Thread.sleep(writeInterval);
            } catch(InterruptedException ex){
                // An interrupt ends the loop only when the port is closed; otherwise writing goes
                // on.
                if(!isOpened()) {
                	return;
                }
            }
            
            if(this.messagePacketsToWrite.isEmpty()){
                continue;
            }
            
            if(this.port == null){
                break;
            }
            
            try{
            	// Takes messages in the order they were queued.
            	byte[] commandBytes = this.messagePacketsToWrite.remove(0);
            	if(this.out == null){
            		openOutputstream();
            	}
            	
                if(this.debug){
                    // Decodes the bytes with the platform default charset, for logging only.
                    this.debug(" output bytes " + new String(commandBytes));
                }
                
                this.out.write(commandBytes);
                this.out.flush();
            }catch(Exception ex){
                debug("write::" + ex);
            }
        }
    }
            
    private void checkState() throws IllegalStateException {
        if(!isOpened()){
            throw new IllegalStateException("port closed");
        }
    }

    public boolean isOpened(){
    	if (this.port != null)
    		return true;

    	return false;
    }
    
    private void notifyAvailable() {
        int available = 0;
        try {
            available = in.available();
        } catch (IOException ex) {
        }
        
        if (available <= 0)
        	return;

        // Set before reading, so any data that arrives resets the silence timer, whatever the
        // handlers do with it.
        this.latestRcvTime = System.currentTimeMillis();

        try{
			if(this.packetSize > 0) {
			    readDataByFixedLength(available);
			}else if(this.terminalBytes != null){
			    readDataAgainstTerminal();
			}else if(delayToRead > 0){
			    readDataAfterDelay();
			}else{
                // With no receive mode set, all available bytes go to the handlers as one message.
                ensureBufferSize(available);
                int readed = in.read(this.rcvBuffer, 0, available);
                if(readed > 0){
                    handleMessage(this.rcvBuffer, 0, readed);
                }
            }
        } catch(Throwable ex){
            ex.printStackTrace();
        }
    }
    
    //receive data base on packetSize
    private void readDataByFixedLength(int available) throws IOException {
        int packetSize = this.packetSize;
        // Reads only whole packets. For example, with 40 bytes available and a packetSize of 16,
        // this gives 2 packets and 32 bytes read, and the other 8 bytes stay in the stream for the
        // next event.
        int pckts = available / packetSize;
        int prepareToRead = pckts * packetSize;
        
        ensureBufferSize(prepareToRead);
        final byte[] rcvBuffer = this.rcvBuffer;
        int readed = in.read(rcvBuffer, 0, prepareToRead);
        if(readed != prepareToRead) {
            // A short read lowers the packet count to the whole packets actually read.
            pckts = readed / packetSize;
        }
        
        int i  = 0;
        // An InvalidMessageException from a handler resets the port by closing and reopening it,
        // and the rest of the packets from this read are not delivered.
        try {
            for(; i < pckts; ++i){
                handleMessage(rcvBuffer, i * packetSize, packetSize);
            }
        } catch (InvalidMessageException e) {
            // lets initialize the serial port again
            close();
            open();
        }   
    }

    //receive data base on terminator
    private void readDataAgainstTerminal() throws IOException {
        // Moves the search back by terminator length minus one, so a terminator split across two
        // reads is still found. For example, with 10 stored bytes and a 2-byte terminator, the
        // search starts at 9.
        int startIndex = Math.max(this.cntStoredBytes - this.terminalBytes.length + 1, 0);
        int available = in.available();
        ensureBufferSize(this.cntStoredBytes + available);
        final byte[] rcvBuffer = this.rcvBuffer;
        // New bytes are added after the stored partial message.
        this.cntStoredBytes += in.read(rcvBuffer, this.cntStoredBytes, available);
        try {
            int index;
            while( (index = indexOfFirstByte(rcvBuffer, startIndex, this.cntStoredBytes, this.terminalBytes)) >= 0 ){
                // handle data before the terminator
                if(index > 0){
                    handleMessage(rcvBuffer, 0, index);
                }

                // For example, with 12 stored bytes, a terminator at index 4 and a terminator
                // length of 2, 6 bytes are left and moved to the front.
                this.cntStoredBytes -= index + this.terminalBytes.length;
                if(this.cntStoredBytes <= 0) {
                    break;
                }
                
                System.arraycopy(rcvBuffer, index + this.terminalBytes.length, rcvBuffer, 0, this.cntStoredBytes);
                startIndex = 0;
            }
        } catch (InvalidMessageException e) {
            // Drops the stored bytes, then reads and discards the count the exception asks for, or
            // all available bytes when that count is not positive.
            this.cntStoredBytes = 0;
            try {
                int cntDiscard = e.cntDiscard;
                if (cntDiscard <= 0)
                    cntDiscard = in.available();
                in.read(rcvBuffer, 0, cntDiscard);
            } catch (Exception ex2) {
            }
        }
    }

    //receive data after pre-set delay time
    private void readDataAfterDelay() throws IOException {
        try {
            // Sleeps on the event thread so more of the message can arrive before the single read.
            Thread.sleep(this.delayToRead);
        } catch (InterruptedException e) {
        }
        
        int available = in.available();
        ensureBufferSize(available);
        final byte[] rcvBuffer = this.rcvBuffer;
        int readed = in.read(rcvBuffer, 0, available);
        try {
            handleMessage(rcvBuffer, 0, readed);
        } catch (InvalidMessageException e) {
            try {
                int cntDiscard = e.cntDiscard;
                if (cntDiscard <= 0)
                    cntDiscard = in.available();
                in.read(rcvBuffer, 0, cntDiscard);
            } catch (Exception ex2) {
            }
        }
    }
    
    /**
     * Returns the first index from startIndex up to lastIndex minus the pattern length where
     * searchedBytes matches, or -1; lastIndex is the number of valid bytes. For example, in the 4
     * bytes 'a','b',13,10, searching for {13,10} gives endIndex 2 and a match at 2.
     */
    private static int indexOfFirstByte(byte[] bytesStore, int startIndex, int lastIndex, byte[] searchedBytes) {
        int endIndex = lastIndex - searchedBytes.length;
        if (endIndex >= bytesStore.length)
            return -1;

        if (startIndex > endIndex)
            return -1;

        final byte firstByte = searchedBytes[0];

        outter: for (; startIndex <= endIndex; ++startIndex) {
            if (bytesStore[startIndex] != firstByte)
                continue;

            int j = startIndex + 1;
            int k = 1;
            while (k < searchedBytes.length && j < bytesStore.length) {
                if (bytesStore[j++] != searchedBytes[k++])
                    continue outter;
            }
                
            return startIndex;
        }
        
        return -1;
    }
    
    private void debug(Object obj){ 
        if(debug){
        	// Puts the port name in front of each message; with a LogWriter set, it is logged at
        	// level 3 instead of stderr.
        	String msg = getName().concat(String.valueOf(obj));
            if(logger == null){
            	System.err.println(msg);
            }else {
               logger.log(msg, 3);
            }
        }
    }

    // getter & setter

    private void setPacketSize(int size){
        if(size < 0){
            throw new IllegalArgumentException();
        }
        
        final int old = this.packetSize;
        this.packetSize = size; 
        // The port is reconfigured only when it is open and the size has changed.
        if(this.port != null && old != size){
            configPortWithPacketSize();
        }
    }
    
    /**
	 * Return port's name.
	 */
	public String getName(){
		return portName;
	}
    
    private void handleMessage(byte[] bytes, int begin, int length){
        // Walking downward lets a handler remove itself during its callback without skipping the
        // others. A null array with a length of 0 is the silence notice, and an exception from a
        // handler goes back to the caller.
        for(int i = this.handlers.size() - 1; i >= 0; --i){
            ((MessageHandler)this.handlers.get(i)).handleMessage(this, bytes, begin, length);
        }
    }
    
    /**
	 * Add new message handler. 
	 */
    public void addMessageHandler(MessageHandler handler){
        // Duplicates are allowed; removeMessageHandler removes every entry equal to the handler.
        this.handlers.add(handler);
    }
    
    /**
	 * Remove message handler.
	 */
    public void removeMessageHandler(MessageHandler handler){
        for(int i = 0; i < this.handlers.size();){
            if(handler.equals(this.handlers.get(i))){
                this.handlers.remove(i);
            } else {
                ++i;
            }
        }
    }
    public void removeAllHandlers(){
        this.handlers.clear();
    }
    
	public byte[] getTerminalBytes() {
		return this.terminalBytes;
	}
    
    public int getWriteInterval() {
		return this.writeInterval;
	}
    
    /**
	 * Define the time interval (millis) at least from
	 * sending a message and the following message.
	 * @param interval at least 1
	 */
    public void setWriteInterval(int interval){
        if(interval < 1){
            throw new IllegalArgumentException();
        }
        this.writeInterval = interval;
    }
    
    /**
	 * Set Parameter for the port. 
	 * @param parameterStr Format for it should be
	 * BAUD_RATE DATA_BITS PARITY STOP_BITS RECEIVE_METHOD [METHOD_PARAM]
	 * like 4800 8 none 1 FIX_LENGTH 16
	 */
	public void setParameter(String parameterStr) throws IllegalArgumentException {
		setSerialPortParams(SerialPortUtil.configFromString(parameterStr));
	}
    
    /**
	 * Set SerialportParams for the port. 
	 */
    public void setSerialPortParams(SerialPortParam portParams) throws IllegalArgumentException, IllegalStateException {
        // Kept even while the port is closed, so setPort can apply it on open.
        this.portParams = portParams;
        if(this.port != null){
            try{
                // javax.comm takes stop bits before parity here.
                getPort().setSerialPortParams(portParams.getBaudRate(),
                        portParams.getDataBits(),
                        portParams.getStopBits(),
                        portParams.getParity());
            } catch(UnsupportedCommOperationException ex){
                throw new IllegalArgumentException(ex.getMessage());
            }
        }

        // Resets every receive mode, so only the mode from this call stays in effect;
        // setPacketSize(0) also turns off any receive threshold on an open port.
        this.delayToRead = 0;
        this.terminalBytes = null;
        this.setPacketSize(0);
        
        // parse methodParam
        String paramDetail = portParams.getMethodParam();
        if(paramDetail == null){
            return;
        }

        final Integer receiveMethod = portParams.getReceiveMethod();
        // The method parameter is a list of tokens split by ';', each either name=value or a bare
        // value. For example, "debug=false;13+10" with FIX_TERMINAL turns debug off and sets the
        // terminator to {13,10}.
        for(StringTokenizer st = new StringTokenizer(paramDetail,";"); st.hasMoreTokens();){
            String nextArg = st.nextToken();
            int indexSep = nextArg.indexOf('=');
            // A token with no '=', or one that starts with '=', gets an empty name, so its value
            // is read as the parameter for the receive method.
            String name = indexSep > 0 ? nextArg.substring(0, indexSep) : "";
            String value = indexSep > 0 ? nextArg.substring(1 + indexSep) : nextArg; 
            if(name.equals("debug")){
                this.debug = ! value.endsWith("false");
            }else if(name.equals("checkRcvStopDelay")){
				setCheckRcvStopDelay(Integer.parseInt(value));
            }else if(name.equals("writeInterval")){
                setWriteInterval(Integer.parseInt(value));
            }else if(receiveMethod.equals(SerialPortParam.METHOD_FIX_LENGTH)){
                setPacketSize(Integer.parseInt(value));
            } else if (receiveMethod.equals(SerialPortParam.METHOD_FIX_TERMINAL)) {
                // Terminator bytes are decimal numbers joined by '+', each in the range
                // Byte.parseByte accepts, -128 to 127.
                StringTokenizer st2 = new StringTokenizer(value,"+");
                this.terminalBytes = new byte[st2.countTokens()];
                for(int i = 0; st2.hasMoreTokens();){
                    String token = st2.nextToken();
                    this.terminalBytes[i++] = Byte.parseByte(token, 10);
                }
            } else if (receiveMethod.equals(SerialPortParam.METHOD_FIX_DURATION)) {
                this.delayToRead = Integer.parseInt(value);
            }
        }
    }
    
    /**
	 * Store default(current) parameter into 
	 * specified SerialportParam instance.
	 */
    public void storeDefaultPortParam(SerialPortParam portParam) {
        checkState();
        // Reads the current settings from the open port, so checkState must pass first.
        portParam.setBaudRate(this.port.getBaudRate());
        portParam.setDataBits(this.port.getDataBits());
        portParam.setStopBits(this.port.getStopBits());
        portParam.setParity(this.port.getParity());
    }

    /**
     * ensure size for recv buffer (rcvBuffer).
     * @param minSize minimal size required.
     */
    private synchronized void ensureBufferSize(int minSize){
        // Copies the old contents, so bytes held for terminator matching are kept when the buffer
        // grows.
        if(this.rcvBuffer.length < minSize){
            byte[] newBuffer = new byte[minSize];
            System.arraycopy(this.rcvBuffer, 0, newBuffer, 0, this.rcvBuffer.length);
            this.rcvBuffer = newBuffer;
        }
    }

    public int getPacketSize() {
        return this.packetSize;
    }
    
    public int getDelayToRead() {
        return this.delayToRead;
    }

	public void setCheckRcvStopDelay(int interval) {
		if(interval < 0){
			throw new IllegalArgumentException();
		}
		
		// Any running timer is cancelled; a new one starts at once only when the port is open, and
		// otherwise setPort starts it on open.
		if(this.checkStopTimer != null){
			this.checkStopTimer.cancel();
			this.checkStopTimer = null;
		}
		
		if(interval > 0 && this.isOpened()){
			this.checkStopTimer = new Timer();
			this.checkStopTimer.schedule(
					new CheckLinkStatusTask(),
					interval,
                    interval);
		}
		
		this.checkRcvStopDelay = interval;
	}

	public int getCheckRcvStopDelay() {
		return this.checkRcvStopDelay;
	}

    /**
     * Set the debug mode. Greater than 0 for debug.
     */
	public void setDebug(int level){
	    this.debug = level > 0;
	}
    /**
     * Get the debug mode. Return 1 for true.
     */
    public int getDebug(){
        return  this.debug ? 1 : 0;
    }

	public void setLogWriter(LogWriter logWriter) {
	    this.logger = logWriter;
    }
}
