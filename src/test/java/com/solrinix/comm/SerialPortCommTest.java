/*
 * Runs SerialPortComm against a socat process that links two pseudo-terminals in a temporary
 * directory: the comm opens end A, and the test writes and reads end B through jSerialComm.
 * startSocat waits for both links, opens B, and builds a comm on A with a log writer and a handler
 * that queues each telegram, or NOTICE for a null message. Each test sets the parameters before
 * open. stopSocat closes the comm and B before ending socat and deleting the links.
 */
package com.solrinix.comm;

import static org.junit.Assert.*;

import com.solrinix.log.LogWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.SerialPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SerialPortComm on a socat pseudo-terminal pair: it opens A, the test reads and writes B.
 */
public class SerialPortCommTest {
    private Process socat;
    private File dir;
    private String portA;
    private com.fazecast.jSerialComm.SerialPort portB;
    private SerialPortComm comm;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final List<String> logged = new CopyOnWriteArrayList<String>();

    @Before
    public void startSocat() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        portA = new File(dir, "A").getPath();
        String portBName = new File(dir, "B").getPath();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portA, "pty,raw,echo=0,link=" + portBName)
                .inheritIO().start();
        long end = System.currentTimeMillis() + 5000;
        // socat creates the links on its own schedule, so the loop polls for both for up to 5
        // seconds.
        while (!(new File(portA).exists() && new File(portBName).exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        portB = com.fazecast.jSerialComm.SerialPort.getCommPort(portBName);
        assertTrue(portB.openPort());
        // A semi-blocking read on B returns once any bytes arrive, or after 3 seconds.
        portB.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 3000, 0);
        comm = new SerialPortComm(portA);
        comm.setLogWriter(new LogWriter() {
            public void log(String msg, int level) {
                logged.add(msg);
            }

            public void log(Throwable ex, String msg, int level) {
                logged.add(msg);
            }
        });
        comm.addMessageHandler(new MessageHandler() {
            public void handleMessage(PortComm c, byte[] message, int start, int length) {
                String m = message == null ? "NOTICE" : new String(message, start, length);
                received.add(m);
                // A telegram starting with BAD is refused with a discard count of 0, which drops
                // all available bytes, so tests can check how the comm recovers.
                if (m.startsWith("BAD")) {
                    throw new InvalidMessageException(m, 0);
                }
            }
        });
    }

    @After
    public void stopSocat() throws Exception {
        comm.close();
        portB.closePort();
        socat.destroy();
        socat.waitFor(5, TimeUnit.SECONDS);
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    private void writeB(String s) {
        byte[] b = s.getBytes();
        assertEquals(b.length, portB.writeBytes(b, b.length));
    }

    private String readB(int n) {
        byte[] b = new byte[n];
        int got = 0;
        long end = System.currentTimeMillis() + 5000;
        // Collects up to n bytes for at most 5 seconds. A short result then fails the caller's
        // comparison instead of hanging.
        while (got < n && System.currentTimeMillis() < end) {
            byte[] one = new byte[n - got];
            int r = portB.readBytes(one, one.length);
            if (r > 0) {
                System.arraycopy(one, 0, b, got, r);
                got += r;
            }
        }
        return new String(b, 0, got);
    }

    private String next() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void fixedLengthTelegramsAndSendingAfterReopen() throws Exception {
        // The words are baud rate, data bits, parity, stop bits, receive method and its parameter,
        // as configurationStringsAndMissingPorts checks. FIX_LENGTH 4 cuts ABCDEFGH into ABCD and
        // EFGH.
        comm.setParameter("9600 8 none 1 FIX_LENGTH 4");
        comm.setWriteInterval(50);
        comm.open();
        writeB("ABCDEFGH");
        assertEquals("ABCD", next());
        assertEquals("EFGH", next());

        comm.sendMessage("hello".getBytes());
        assertEquals("hello", readB(5));
        // Each sent message is expected in the log as the port name, then output bytes, then its
        // text.
        assertTrue(logged.contains(portA + " output bytes hello"));
        comm.close();
        comm.open();
        comm.sendMessage("again".getBytes());
        assertEquals("again", readB(5));
    }

    @Test
    public void invalidFixedLengthMessageReopensThePort() throws Exception {
        comm.setParameter("9600 8 none 1 FIX_LENGTH 4");
        comm.setWriteInterval(50);
        comm.open();
        // After the handler refuses BADX, the comm is expected to receive and send again once the
        // 300 ms pause is over.
        writeB("BADX");
        assertEquals("BADX", next());
        Thread.sleep(300);
        writeB("GOOD");
        assertEquals("GOOD", next());
        comm.sendMessage("sent".getBytes());
        assertEquals("sent", readB(4));
    }

    @Test
    public void terminalBytesCutTheTelegrams() throws Exception {
        // 13+10 makes the pair \r\n the terminator, and it is stripped from each telegram.
        comm.setParameter("9600 8 none 1 FIX_TERMINAL 13+10");
        comm.open();
        writeB("AB\r\nCD\r\n");
        assertEquals("AB", next());
        assertEquals("CD", next());
        // an invalid message drops what is stored with it
        writeB("BAD\r\nLOST\r\n");
        assertEquals("BAD", next());
        Thread.sleep(300);
        writeB("OK\r\n");
        assertEquals("OK", next());
        // an unfinished telegram is not kept across close
        writeB("HALF");
        Thread.sleep(300);
        comm.close();
        comm.open();
        writeB("HERE\r\n");
        assertEquals("HERE", next());
    }

    @Test
    public void silenceGivesTheLinkLostNotice() throws Exception {
        // With checkRcvStopDelay=200 and nothing written to B, the comm is expected to report the
        // silence as a null-message notice.
        comm.setParameter("9600 8 none 1 FREE checkRcvStopDelay=200");
        comm.open();
        assertEquals("NOTICE", next());
    }

    @Test
    public void changedConnectionReopensOnTheNewPort() throws Exception {
        File link = new File(dir, "C");
        // C is a symbolic link to A, so the comm first opens A under another name.
        // changeConnectionString then moves it to A's own path and keeps it open with the
        // parameters set before.
        Files.createSymbolicLink(link.toPath(), new File(portA).toPath());
        comm = new SerialPortComm(link.getPath());
        comm.setParameter("19200 7 even 2 FREE writeInterval=50");
        comm.open();
        comm.changeConnectionString(portA);
        assertEquals(portA, comm.getName());
        assertTrue(comm.isOpened());
        SerialPortParam current = new SerialPortParam();
        comm.storeDefaultPortParam(current);
        assertEquals(19200, current.getBaudRate());
        assertEquals(7, current.getDataBits());
        assertEquals(2, current.getStopBits());
        assertEquals(SerialPort.PARITY_EVEN, current.getParity());
        comm.sendMessage("moved".getBytes());
        assertEquals("moved", readB(5));
    }

    @Test
    public void configurationStringsAndMissingPorts() {
        // Commas separate the words just as spaces do.
        SerialPortParam p = SerialPortUtil.configFromString("4800,7,odd,2,FIX_DURATION,30");
        assertEquals(4800, p.getBaudRate());
        assertEquals(7, p.getDataBits());
        assertEquals(SerialPort.PARITY_ODD, p.getParity());
        assertEquals(2, p.getStopBits());
        assertEquals(SerialPortParam.METHOD_FIX_DURATION, p.getReceiveMethod());
        assertEquals("30", p.getMethodParam());
        assertEquals(SerialPort.PARITY_MARK, SerialPortUtil.parceParity("mark"));
        assertEquals(SerialPort.PARITY_SPACE, SerialPortUtil.parceParity("space"));
        // An unknown parity word gives no parity, and an unknown method gives FREE.
        assertEquals(SerialPort.PARITY_NONE, SerialPortUtil.parceParity("x"));
        assertEquals(SerialPortParam.METHOD_FIX_LENGTH, SerialPortUtil.parceReceiveMethod("FIX_LENGTH"));
        assertEquals(SerialPortParam.METHOD_FIX_TERMINAL, SerialPortUtil.parceReceiveMethod("FIX_TERMINAL"));
        assertEquals(SerialPortParam.METHOD_FREE, SerialPortUtil.parceReceiveMethod("other"));
        try {
            // A string of only three words is refused with IllegalArgumentException.
            SerialPortUtil.configFromString("9600 8 none");
            fail("too few words");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Opening a path that has no port behind it is expected to throw
            // IllegalArgumentException.
            new SerialPortComm(new File(dir, "none").getPath()).open();
            fail("no such port");
        } catch (IllegalArgumentException expected) {
        }
        // Every reported port name must be an existing file.
        for (Object name : SerialPortComm.getAvailablePorts()) {
            assertTrue(new File((String) name).exists());
        }
    }
}
