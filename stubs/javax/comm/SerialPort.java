/*
 * Stand-in for SerialPort of the Java Communications API (javax.comm),
 * which no registry serves: an open port over jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort {
    public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;
    public static final int PARITY_ODD = com.fazecast.jSerialComm.SerialPort.ODD_PARITY;
    public static final int PARITY_EVEN = com.fazecast.jSerialComm.SerialPort.EVEN_PARITY;
    public static final int PARITY_MARK = com.fazecast.jSerialComm.SerialPort.MARK_PARITY;
    public static final int PARITY_SPACE = com.fazecast.jSerialComm.SerialPort.SPACE_PARITY;

    private final String name;
    private final com.fazecast.jSerialComm.SerialPort port;
    private volatile SerialPortEventListener listener;
    private volatile boolean notifyOnDataAvailable;

    SerialPort(String name, com.fazecast.jSerialComm.SerialPort port) {
        this.name = name;
        this.port = port;
    }

    /**
     * @param stopBits 1 or 2
     */
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
        // Stop bits other than 1 or 2 throw here, so javax.comm's STOPBITS_1_5 value (3) is
        // refused, where javax.comm accepts it.
        int stop = stopBits == 1 ? com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT
                : stopBits == 2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS : -1;
        if (stop < 0 || !port.setComPortParameters(baudRate, dataBits, stop, parity)) {
            throw new UnsupportedCommOperationException(name + ": " + baudRate + " " + dataBits + " " + stopBits + " " + parity);
        }
    }

    public int getBaudRate() {
        return port.getBaudRate();
    }

    public int getDataBits() {
        return port.getNumDataBits();
    }

    public int getStopBits() {
        // Reports only 1 or 2, so a port set to 1.5 stop bits by other means reads back as 1.
        return port.getNumStopBits() == com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS ? 2 : 1;
    }

    public int getParity() {
        return port.getParity();
    }

    public InputStream getInputStream() throws IOException {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    /** one listener; it gets DATA_AVAILABLE from jSerialComm's data listener while notifyOnDataAvailable(true) */
    public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
        if (listener != null) {
            throw new TooManyListenersException();
        }
        listener = l;
        port.addDataListener(new SerialPortDataListener() {
            public int getListeningEvents() {
                return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
                SerialPortEventListener l = listener;
                if (l != null && notifyOnDataAvailable) {
                    l.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
                }
            }
        });
    }

    public void removeEventListener() {
        port.removeDataListener();
        listener = null;
    }

    public void notifyOnDataAvailable(boolean enable) {
        notifyOnDataAvailable = enable;
    }

    /** jSerialComm's error events change how it reads, so they are not asked for: no OE event comes. */
    public void notifyOnOverrunError(boolean enable) {
    }

    /** as notifyOnOverrunError: no FE event comes. */
    public void notifyOnFramingError(boolean enable) {
    }

    /** reads here never wait (what is available is read), so a threshold changes nothing. */
    public void enableReceiveThreshold(int thresh) throws UnsupportedCommOperationException {
    }

    /**
     * Empty here, as is enableReceiveThreshold; in javax.comm these set and clear a receive
     * threshold.
     */
    public void disableReceiveThreshold() {
    }

    /**
     * Closes through jSerialComm, then frees the name so CommPortIdentifier.open can take it
     * again.
     */
    public void close() {
        port.closePort();
        synchronized (CommPortIdentifier.owners) {
            CommPortIdentifier.owners.remove(name);
        }
    }
}
