package com.solrinix.comm;

/**
 * Handles the telegrams a PortComm receives.
 */
public interface MessageHandler {

    /**
     * @param comm the link that received the message
     * @param message the received bytes, null for a notice (e.g. the link is lost)
     * @param start where the message starts in the bytes
     * @param length the length of the message (for a notice, the error type where the link sends one)
     * @throws InvalidMessageException when the bytes are not a valid message
     */
    void handleMessage(PortComm comm, byte[] message, int start, int length);
}
