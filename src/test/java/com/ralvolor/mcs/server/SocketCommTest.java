/*
 * Drives a SocketComm over the loopback address against a peer socket held by the test. Each test
 * opens the comm with a parameter string, then either writes raw bytes from the peer and takes the
 * telegrams that the comm's handler puts in a queue, or reads on the peer what the comm sends.
 * open registers the handler before calling open, connect then accepts the comm's connection on
 * the test server, and stop closes comm, peer and server after every test. Every wait has a
 * timeout of a few seconds, so a missing telegram fails the test instead of hanging it.
 */
package com.ralvolor.mcs.server;

import static org.junit.Assert.*;

import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.log.LogWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SocketComm over 127.0.0.1 against a test peer.
 */
public class SocketCommTest {
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    private ServerSocket server;
    private Socket peer;
    private SocketComm comm;
    /**
     * Telegrams the handler receives, as text. It is a blocking queue because the handler runs off
     * the test thread and next polls it with a timeout.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    /**
     * The length argument of each notice, that is, of each call with a null message.
     */
    private final BlockingQueue<Integer> notices = new LinkedBlockingQueue<Integer>();
    /**
     * Log lines from the comm. A copy-on-write list lets the test iterate it while the comm may
     * still add lines.
     */
    private final List<String> logged = new CopyOnWriteArrayList<String>();

    @Before
    public void listen() throws Exception {
        // Port 0 takes any free port. The 5-second accept timeout makes a comm that never connects
        // fail the test.
        server = new ServerSocket(0, 5, LOCAL);
        server.setSoTimeout(5000);
    }

    @After
    public void stop() throws Exception {
        // Either field may still be null if the test stopped before it was set.
        if (comm != null) {
            comm.close();
        }
        if (peer != null) {
            peer.close();
        }
        server.close();
    }

    /** a SocketComm with the given parameters, opened to the test server (or on port) */
    private void open(String host, String parameters) {
        comm = new SocketComm(host);
        comm.setParameter(parameters);
        // A null message becomes a notice entry. The text ACK! is answered with
        // notifyMessageAcknowledged, which the ack-mode test needs before the next queued message
        // goes out.
        comm.addMessageHandler(new MessageHandler() {
            public void handleMessage(PortComm c, byte[] message, int start, int length) {
                if (message == null) {
                    notices.add(length);
                    return;
                }
                String m = new String(message, start, length);
                received.add(m);
                if (m.equals("ACK!")) {
                    comm.notifyMessageAcknowledged(message, start, length);
                }
            }
        });
        comm.open();
    }

    private void connect(String parameters) throws Exception {
        open("127.0.0.1:" + server.getLocalPort(), parameters);
        // The accept comes after open, so the comm's connection is already waiting in the server's
        // backlog.
        peer = server.accept();
        peer.setSoTimeout(5000);
    }

    private void write(String s) throws Exception {
        OutputStream out = peer.getOutputStream();
        // ISO-8859-1 maps each character to one byte, so control bytes such as \2 or \0 go out as
        // single bytes.
        out.write(s.getBytes("ISO-8859-1"));
        out.flush();
    }

    private String read(int n) throws Exception {
        byte[] b = new byte[n];
        InputStream in = peer.getInputStream();
        int got = 0;
        // A read may return fewer bytes than asked for. The loop gathers n bytes, or returns what
        // came if the stream ends first.
        while (got < n) {
            int r = in.read(b, got, n - got);
            if (r < 0) {
                break;
            }
            got += r;
        }
        return new String(b, 0, got, "ISO-8859-1");
    }

    private String next() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    private static int freePort() throws Exception {
        // Binds a free port and releases it at once. SocketComm can then bind that port itself,
        // or, left unbound, it gives a refused connection.
        ServerSocket s = new ServerSocket(0, 1, LOCAL);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Test
    public void clientWithFixedLengthDropsRepeatsAndWrites() throws Exception {
        connect("4,0,writeInterval=50,debug=2");
        comm.setLogWriter(new LogWriter() {
            public void log(String msg, int level) {
                logged.add(msg);
            }

            public void log(Throwable ex, String msg, int level) {
                logged.add(msg);
            }
        });
        write("ABCD");
        assertEquals("ABCD", next());
        write("EFGH");
        assertEquals("EFGH", next());
        // The repeated EFGH is expected to be dropped as a copy of the previous telegram, so IJKL
        // comes next.
        write("EFGH");
        write("IJKL");
        assertEquals("IJKL", next());

        comm.sendMessage("ping".getBytes());
        assertEquals("ping", read(4));
        // Gives the comm time to log the send before the log is searched for a line ending with 发送
        // ping.
        Thread.sleep(100);
        boolean sent = false;
        for (String line : logged) {
            sent |= line.endsWith("发送 ping");
        }
        assertTrue(logged.toString(), sent);
        comm.close();
        peer.close();

        // without a write interval, the writer sends too
        connect("4,0");
        comm.sendMessage("pong".getBytes());
        assertEquals("pong", read(4));
    }

    @Test
    public void telegramsCutByFirstAndTerminalBytes() throws Exception {
        // Bytes 2 and 3 mark the start and end of a telegram, and the handler gets the telegram
        // without them.
        connect("0,0,firstByte=2,terminalByte=3");
        write("\2AB\3\2CD\3");
        assertEquals("AB", next());
        assertEquals("CD", next());
        write("\2CD\3");
        // A repeat of CD is dropped. E and F arrive in separate reads, split by the pause, yet are
        // joined into EF. The isEmpty check confirms that nothing else came.
        write("\2E");
        Thread.sleep(100);
        write("F\3");
        assertEquals("EF", next());
        assertTrue(received.isEmpty());
        // a telegram that is the beginning of the previous one is not the same
        write("\2EF1\3\2EF\3");
        assertEquals("EF1", next());
        assertEquals("EF", next());
    }

    @Test
    public void telegramsCutByTerminalFirstOrLengthBytes() throws Exception {
        connect("0,0,terminalByte=10");
        // The terminal byte 10 ends AB at once. C waits across the pause until D and its terminal
        // byte arrive.
        write("AB\nC");
        Thread.sleep(100);
        write("D\n");
        assertEquals("AB", next());
        assertEquals("CD", next());
        write("STOP12\nSTOP1\n");
        assertEquals("STOP12", next());
        assertEquals("STOP1", next());
        comm.close();
        peer.close();

        // With only a first byte, AB is handed on when the next first byte starts CD.
        connect("0,0,firstByte=2");
        write("\2AB");
        Thread.sleep(100);
        write("\2CD");
        assertEquals("AB", next());
        comm.close();
        peer.close();

        // Here the length bytes count the whole telegram, header included: \0\5ABC is five bytes
        // and is handed on whole.
        connect("0,0,startByteOfLength=0");
        write("\0\5ABC");
        assertEquals("\0\5ABC", next());
        // \0\4X is one byte short of its count of four, and Y in a later read completes it.
        write("\0\4X");
        Thread.sleep(100);
        write("Y");
        assertEquals("\0\4XY", next());
        // two whole telegrams in one read are both handed on
        write("\0\5XYZ\0\5UVW");
        assertEquals("\0\5XYZ", next());
        assertEquals("\0\5UVW", next());
        comm.close();
        peer.close();

        // with a first byte, the last telegram waits for the next one although its length is there
        connect("0,0,firstByte=2,startByteOfLength=1");
        // The count 4 spans the first byte too, since \2\0\4A is four bytes, but the telegram
        // handed on leaves the first byte out.
        write("\2\0\4A\2\0\4B");
        assertEquals("\0\4A", next());
        write("\2");
        assertEquals("\0\4B", next());
    }

    @Test
    public void serverTakesAClientOfItsHost() throws Exception {
        int port = freePort();
        // serverSocket=yes makes the comm listen on the port, bound to 127.0.0.1. The loop retries
        // the connection every 50 ms for up to 5 seconds until the listener is up.
        open("127.0.0.1:" + port, "4,0,serverSocket=yes,bindedLocalAddress=127.0.0.1");
        Socket client = null;
        long end = System.currentTimeMillis() + 5000;
        while (client == null) {
            try {
                client = new Socket(LOCAL, port);
            } catch (java.net.ConnectException ex) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
        peer = client;
        write("WXYZ");
        assertEquals("WXYZ", next());
    }

    /** the first n telegrams handed on by a SocketComm reading UDP with the parameters */
    private String udp(String parameters, String datagram, int n) throws Exception {
        int port = freePort();
        open("127.0.0.1:" + port, parameters);
        try {
            return udp(port, datagram, n);
        } finally {
            comm.close();
        }
    }

    /** the first n telegrams handed on, sent the datagram to the port until one comes */
    private String udp(int port, String datagram, int n) throws Exception {
        DatagramSocket sender = new DatagramSocket(0, LOCAL);
        try {
            byte[] b = datagram.getBytes("ISO-8859-1");
            String got = null;
            // The comm's UDP socket may not be bound when the first datagram goes out, so the
            // datagram is resent every 100 ms, up to 50 times, until a telegram arrives. The other
            // n-1 telegrams are then taken from the queue.
            for (int i = 0; i < 50 && got == null; i++) {
                sender.send(new DatagramPacket(b, b.length, LOCAL, port));
                got = received.poll(100, TimeUnit.MILLISECONDS);
            }
            assertNotNull(got);
            for (int i = 1; i < n; i++) {
                got += " " + next();
            }
            return got;
        } finally {
            sender.close();
        }
    }

    @Test
    public void udpReceivesDatagrams() throws Exception {
        assertEquals("UDP1", udp("4,0,readWithUDP=true", "UDP1", 1));
        // a telegram that is the beginning of the previous one is not the same
        received.clear();
        assertEquals("STOP12 STOP1", udp("0,0,readWithUDP=true,terminalByte=10", "STOP12\nSTOP1\n", 2));
        received.clear();
        assertEquals("STOP12 STOP1", udp("0,0,readWithUDP=true,firstByte=2,terminalByte=3", "\2STOP12\3\2STOP1\3", 2));
        // a datagram longer than the buffer
        received.clear();
        StringBuilder datagram = new StringBuilder(), telegrams = new StringBuilder();
        // The 120 lines T100 to T219, five bytes each, make a 600-byte datagram. All 120 telegrams
        // are expected, in order.
        for (int i = 100; i < 220; i++) {
            datagram.append('T').append(i).append('\n');
            telegrams.append(" T").append(i);
        }
        assertEquals(telegrams.substring(1), udp("0,0,readWithUDP=true,terminalByte=10", datagram.toString(), 120));

        // closed and opened again, it reads on
        received.clear();
        int port = freePort();
        open("127.0.0.1:" + port, "4,0,readWithUDP=true");
        assertEquals("UDP1", udp(port, "UDP1", 1));
        comm.close();
        comm.open();
        assertEquals("UDP2", udp(port, "UDP2", 1));
        assertEquals("UDP3", udp(port, "UDP3", 1));
    }

    @Test
    public void ackModeResendsUntilAcknowledged() throws Exception {
        // With ack on, PING is expected to go out twice before any acknowledgement, while PONG
        // waits. The handler's reply to ACK! releases PONG.
        connect("4,0,writeInterval=100,ack=true,ackTimeout=500");
        comm.sendMessage("PING".getBytes());
        comm.sendMessage("PONG".getBytes());
        assertEquals("PING", read(4));
        assertEquals("PING", read(4));
        write("ACK!");
        assertEquals("ACK!", next());
        assertEquals("PONG", read(4));
        comm.close();
        peer.close();

        // without a write interval or ackTimeout, the wait for the reply ends too
        connect("4,0,ack=true,checkRcvStopDelay=1000");
        comm.sendMessage("PING".getBytes());
        comm.sendMessage("PONG".getBytes());
        // Ending the wait shows on the peer as PING sent a second time, ahead of PONG.
        assertEquals("PINGPING", read(8));
    }

    @Test
    public void newMessageReplacesTheQueuedOne() throws Exception {
        // X000 goes out at once, so A001 is still queued behind the 300 ms write interval when
        // A002 and B003 go to sendNewMessage. The test expects A002 in place of A001, then B003,
        // and nothing more within 700 ms.
        connect("4,0,writeInterval=300");
        comm.sendMessage("X000".getBytes());
        assertEquals("X000", read(4));
        comm.sendMessage("A001".getBytes());
        comm.sendNewMessage("A002".getBytes(), 0, 1);
        comm.sendNewMessage("B003".getBytes(), 0, 1);
        assertEquals("A002B003", read(8));
        peer.setSoTimeout(700);
        try {
            fail("sent more: " + read(4));
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void heartbeatsWhileIdle() throws Exception {
        // Two heartbeats are expected within the read while nothing else is queued.
        connect("4,0,writeInterval=300,heartbeatBytes=HB!!,heartbeatInterval=100");
        assertEquals("HB!!HB!!", read(8));
        comm.close();
        peer.close();
        // a heartbeat interval longer than the write interval
        connect("4,0,writeInterval=300,heartbeatBytes=HB!!,heartbeatInterval=700");
        assertEquals("HB!!HB!!", read(8));
    }

    @Test
    public void errorTypeNoticeBackupPortAndHexText() throws Exception {
        int port = freePort();
        // The part before the slash is a free, unbound port and the part after it is the test
        // server. The refused first connection is expected to give a notice of length 4, after
        // which the comm reaches the server.
        open("127.0.0.1:" + port + "/" + server.getLocalPort(), "8,0,sendErrorType=true,checkRcvStopDelay=10000");
        assertEquals(Integer.valueOf(4), notices.poll(5, TimeUnit.SECONDS));
        peer = server.accept();
        // toHexString writes two upper-case hex digits per byte, separated by spaces. A length
        // that runs past the end of the array is cut there, so start 1 with length 5 gives only
        // AB.
        assertEquals("01 AB 10", SocketComm.toHexString(new byte[] {1, (byte) 0xAB, 0x10}, 0, 3));
        assertEquals("AB", SocketComm.toHexString(new byte[] {1, (byte) 0xAB}, 1, 5));
    }
}
