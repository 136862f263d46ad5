package com.solrinix.comm;

import java.io.IOException;

/**
 * A link carrying device telegrams: a serial port (SerialPortComm)
 * or a socket (SocketComm).
 */
public interface PortComm {

    void open();

    void close();

    boolean isOpened();

    void sendMessage(byte[] message);

    void addMessageHandler(MessageHandler handler);

    void removeMessageHandler(MessageHandler handler);

    void setParameter(String parameters) throws IllegalArgumentException;

    void changeConnectionString(String connectionString) throws IOException;
}
