package com.solrinix.log;

/**
 * Takes the log lines of a link.
 */
public interface LogWriter {

    /**
     * Takes one log line at the given level.
     */
    void log(String msg, int level);

    /**
     * As above, with the throwable the line is about.
     */
    void log(Throwable ex, String msg, int level);
}
