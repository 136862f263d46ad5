/*
 * Stand-in for CommPortIdentifier of the Java Communications API (javax.comm),
 * which no registry serves. Port names are device paths; the port work is
 * handed on to jSerialComm.
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    /** port name to the owner that opened it in this process */
    static final Map<String, String> owners = new HashMap<String, String>();

    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    /** the serial ports jSerialComm finds */
    public static Enumeration getPortIdentifiers() {
        Vector<CommPortIdentifier> ids = new Vector<CommPortIdentifier>();
        for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
            ids.add(new CommPortIdentifier(p.getSystemPortPath()));
        }
        return ids.elements();
    }

    /** any existing device path */
    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        if (!new File(name).exists()) {
            throw new NoSuchPortException(name);
        }
        return new CommPortIdentifier(name);
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    public boolean isCurrentlyOwned() {
        synchronized (owners) {
            return owners.containsKey(name);
        }
    }

    public String getCurrentOwner() {
        synchronized (owners) {
            return owners.get(name);
        }
    }

    /**
     * Opens the port through jSerialComm.
     * @throws PortInUseException when it is open in this process already, or jSerialComm can't open it
     */
    public SerialPort open(String appName, int timeout) throws PortInUseException {
        synchronized (owners) {
            if (owners.containsKey(name)) {
                throw new PortInUseException(name + " in use by " + owners.get(name));
            }
            com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
            if (!port.openPort()) {
                throw new PortInUseException("cannot open " + name);
            }
            owners.put(name, appName);
            return new SerialPort(name, port);
        }
    }
}
