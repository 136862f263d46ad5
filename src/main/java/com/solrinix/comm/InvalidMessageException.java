package com.solrinix.comm;

/**
 * Thrown by a MessageHandler for a message it can't take.
 */
public class InvalidMessageException extends RuntimeException {
    /**
     * how many bytes to drop, 0 or less: what is available.
     */
    public final int cntDiscard;

    public InvalidMessageException(String message, int cntDiscard) {
        super(message);
        this.cntDiscard = cntDiscard;
    }

    public int getBytesCountDiscard() {
        return cntDiscard;
    }
}
