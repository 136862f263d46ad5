/*
 * Keeps one PortComm link that exchanges byte messages over TCP, either as client or as listening
 * server, or receives them over UDP. open() starts read threads and one write thread, and each
 * reader calls the synchronized openSocket() to connect or reconnect. Readers split incoming bytes
 * into messages by fixed length, a 16-bit length field, or start and end marker bytes, and hand
 * each message to the registered MessageHandlers. sendMessage and sendNewMessage queue arrays that
 * the writer sends one per interval, adding heartbeats when reads go quiet. With ack on, the
 * writer resends until notifyMessageAcknowledged clears the pending message.
 */
package com.ralvolor.mcs.server;

import com.solrinix.comm.InvalidMessageException;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.log.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 单个客户端通讯的连接。
 * 可作为socket客户端，也可作为socket服务器（serverSocket=yes），或以UDP接收（readWithUDP=true）。
 */
final public class SocketComm implements PortComm {

	/**写线程的发送间隔(毫秒)。*/
	private int sendInterval = 0;
	/**监测读操作停滞的时间长度(毫秒)。
	 *该值用作socket读超时，为0时读操作不超时。
	 */
	private int checkStopDelay = 5000;
	/**socket上的连接变量*/
	private String host;
	/**
	 * Main and backup remote ports; connectBackupPort picks which one the client connect in
	 * openSocket and toString use.
	 */
	private int port,portBackup;
	/**
	 * Toggled by read and write threads after a failed connect when portBackup > 0, and reset to
	 * false by close().
	 */
	private boolean connectBackupPort=false;
	
	/**报文的读取处理类*/
	final private List<MessageHandler> handlers=new ArrayList<MessageHandler>(1);

	/**
	 * 0 keeps only unconditional logs, 1 adds connection and error logs, 2 and 3 add per-message
	 * detail.
	 */
	private int debugLevel = 1;

	private Thread writeThread;
	/**
	 * close() interrupts and clears these threads; open() replaces the list when clientsLimit > 1.
	 */
	private List<Thread> readThreads=new ArrayList<Thread>(1);//读处理线程们

	/**待发送数据包*/
	final private List<byte[]> messagePacketsToWrite = new LinkedList<byte[]>();
	/**
	 * Taken from the static counter; read threads sleep 2*instanceIndex ms (200 ms above 10)
	 * before starting, so many instances do not all connect at once.
	 */
	final private int instanceIndex;
	private static int cntInstrances=0;
	/**不转发连续两次相同内容的报文*/
	private boolean ignoreSameMessage = true;
	/**服务器模式*/
	private boolean serverSocketMode=false;
	/**服务器模式下的socket*/
	private ServerSocket serverSocket;
	/**
	 * Most recently opened TCP socket, shared by all readers and the writer; a reader sets it to
	 * null only when the socket it closes is this one.
	 */
	private Socket socket;
	/**使用后就关闭*/
	private boolean useSocketOnce=false;
	private boolean autoResend = false;
	/**end to end报文结束字节。0表示没有*/
	private byte terminalByte;
	/**first to end报文开始字节。0表示没有*/
	private byte firstByte;
	/**报文的长度标识字节起始，>=0。-1表示没有*/
	private int startByteOfLength = -1;
	/**绑定的本地地址，含IP、端口。*/
	private InetSocketAddress bindedLocalAddress;
	/**
	 * acceptSocketTimeout is the SO_TIMEOUT used on accept and on the UDP socket; openSocket
	 * derives it from checkStopDelay and doubles it on each re-accept.
	 */
	private int bindedLocalPort=0,acceptTimeout,acceptSocketTimeout;
	/**
	 * -1 means no read thread, so the writer opens the connection; 0 means variable-length framing
	 * with a 512-byte starting buffer; a positive value is the fixed message length, and 100 times
	 * it is the OS receive buffer.
	 */
	private int rcvBufferSize;
	private int sendBufferSize;
	/**
	 * When null, debug() prints to standard output instead.
	 */
	private LogWriter logger;
	/**在从网络读取了数据后，客户程序对数据解码时，暂不进行网络读取活动。*/
	private long sleepTime = 11;
	/**当出现异常、硬超时、套接字超时时，以错误类型代替报文长度通知报文处理类。*/
	private boolean sendErrorType = false;
	/**读写之间必须对应答，有丢包帧重发机制。*/
	private boolean ack = false;
	/**
	 * Milliseconds AckWriteThread waits for an acknowledgement; 0 falls back to its loop period.
	 */
	private int ackTimeout = 0;
	/**
	 * messageAllAscii makes logs show messages as text rather than hex; readWithUDP selects
	 * UdpReadThread and the DatagramSocket.
	 */
	private boolean messageAllAscii=true,readWithUDP;
	private DatagramSocket socketRcvUDP;
	/**
	 * Used as the listen backlog and, above 1, as the number of TCP read threads, each accepting
	 * or opening its own connection.
	 */
	private int clientsLimit=1;
	/**
	 * Sent by the writer when nothing has been read for heartbeatInterval ms; null disables
	 * heartbeats.
	 */
	private byte[] heartbeatBytes;
	private int heartbeatInterval;
	/**
	 * Set by readers on every received chunk and by the writer whenever it queues a heartbeat, so
	 * the next heartbeat comes one full interval later.
	 */
	private long latestReadedTime;
	/**创建一个客户端通讯实例。
	 * @param host 远端地址和端口，示例：192.168.10.1:2001
	 */
	public SocketComm(String host) { 
		// opened is still false here, so changeConnectionString only parses and never reopens.
		try { 
			changeConnectionString(host);
		} catch (IOException e) { 
		}
		// The counter is static and shared by all instances.
		instanceIndex = ++cntInstrances;
	}
	/**端口号可以为主端口/备端口，连接失败时在主端口和备端口之间切换。
	 * 未给出端口时使用2000。
	 */
	public void changeConnectionString(String hostAndPort) throws IOException { 
		int x = hostAndPort.indexOf(':');
		if (x >= 0) { 
			host = hostAndPort.substring(0, x);
			hostAndPort = hostAndPort.substring(x + 1);
			if (hostAndPort.length() > 0) { 
				x = hostAndPort.indexOf('/');
				if (x > 0) {
					this.port = Integer
							.parseInt(hostAndPort.substring(0, x));
					portBackup = Integer
							.parseInt(hostAndPort.substring(x + 1));
				} else
					port = Integer.parseInt(hostAndPort);
			}
		} else { 
			host = hostAndPort;
			this.port = 2000;
		}
		// Restarts only when a TCP socket exists, so a UDP-only or unconnected instance keeps its
		// running threads.
		if (isOpened()) { synchronized (this) { if (socket != null) { close(); open(); } } }
	}
	
	/**工作参数放在首位。其中
	 * rcvBufferSize,sendBufferSize，后边带：debug=(true|false|[0]|1..2..)、bindedLocalAddress=ip，如：
	 * 1000,1000,debug=2,checkRcvStopDelay=3000,writeInterval=26,ignoreSameMessage=yes
	 * @param parameters
	 * @throws IllegalArgumentException
	 */
	public void setParameter(String parameters) throws IllegalArgumentException {
		// The first two tokens must be the receive and send buffer sizes; any missing token or bad
		// number is logged and rethrown as IllegalArgumentException carrying the whole string.
		StringTokenizer st = new StringTokenizer(parameters, ", \r\n\t\f");
		try { 
			setRcvBufferSize(Integer.parseInt(st.nextToken()));
			setSendBufferSize(Integer.parseInt(st.nextToken()));
			while (st.hasMoreTokens()) { 
				String one = st.nextToken();
				int pos = one.indexOf('=');
				// A token with no '=' gets an empty key and is treated as the local port, so
				// "1000,1000,3001" binds local port 3001.
				String key = (pos > 0 ? one.substring(0, pos) : "");
				String value = (pos > 0 ? one.substring(pos + 1) : one);
				if (key.equals("debug")) { 
					try { 
						// A value ending in "false" gives 0 and "true" gives 1; anything else must
						// be a number, and an unparsable value keeps the previous level.
						debugLevel = (value.endsWith("false") ? 0 : ("true".equals(value) ? 1 : Integer.parseInt(value)));
					} catch (Exception e) { }
				} else if (key.length() == 0 || key.equals("bindedLocalPort")) { 
					// An empty value, as in "bindedLocalPort=", reuses the remote port.
					int port = 0;
					if (value.length() != 0)
						port=Integer.parseInt(value);
					else
						port=this.port;
					bindedLocalPort=port;
					// Keeps an already set local IP and swaps in the new port, so this key and
					// bindedLocalAddress may come in either order.
					if (bindedLocalAddress!=null)
						bindedLocalAddress = new InetSocketAddress(bindedLocalAddress.getAddress(), port);
				} else if (key.equals("checkRcvStopDelay")) { 
					setCheckRcvStopDelay(Integer.parseInt(value));
				} else if (key.equals("writeInterval")) { 
					setWriteInterval(Integer.parseInt(value));
				} else if (key.equals("ignoreSameMessage")) {
					ignoreSameMessage = value.equals("yes");
				} else if (key.equals("serverSocket")) {
					serverSocketMode = value.equals("yes");
				} else if (key.equals("useSocketOnce")) {
					useSocketOnce = value.equals("yes");
				} else if (key.equals("autoResend")) {
					autoResend = value.equals("yes");
				} else if (key.equals("terminalByte")) {
					// Byte.decode accepts decimal, 0x hex or leading-zero octal, and throws above
					// 127, so marker bytes must be in 1..127 to be treated as set (readers test >
					// 0).
					terminalByte = Byte.decode(value);
				} else if (key.equals("bindedLocalAddress")) {
					bindedLocalAddress = new InetSocketAddress(value, bindedLocalPort);
				} else if (key.equals("sleepTime")) {
					sleepTime = Integer.parseInt(value);
				} else if (key.equals("sendErrorType")) {
					sendErrorType = "true".equals(value);
				} else if (key.equals("firstByte")) {
					firstByte = Byte.decode(value);
				} else if (key.equals("ack")) {
					ack  = "true".equals(value);
				} else if (key.equals("ackTimeout")) {
					ackTimeout = Integer.parseInt(value);
				} else if (key.equals("messageAllAscii")) {
					messageAllAscii = "true".equals(value);
				} else if (key.equals("readWithUDP")) {
					readWithUDP = "true".equals(value);
				} else if (key.equals("clientsLimit")) {
					clientsLimit = Integer.parseInt(value);
				} else if (key.equals("heartbeatBytes")) {//如果有heartbeatBytes，则heartbeatInterval=checkRcvStopDelay/2
					// The bytes come from the default charset. Unless an interval is already set,
					// it becomes half the read timeout, e.g. checkRcvStopDelay=3000 gives 1500; a
					// later checkRcvStopDelay recomputes it.
					heartbeatBytes = value.length()>0?value.getBytes():null;
					if (heartbeatBytes !=null && heartbeatInterval ==0) {
						heartbeatInterval = checkStopDelay/2;
					}
				} else if (key.equals("heartbeatInterval")) {
					heartbeatInterval = Integer.parseInt(value);
				} else if (key.equals("startByteOfLength")) {
					startByteOfLength = Integer.parseInt(value);
				} else if (key.equals("acceptTimeout")) {
					// Only the sign is tested: any value >= 0, including the default 0, puts a
					// timeout on accept.
					acceptTimeout = Integer.parseInt(value);
				}
			}
		} catch (Exception ex) { 
			debug("setParameter", ex, null);
			throw new IllegalArgumentException(parameters);
		}
	}
	
	/**
	 * An unchanged size returns early so the open connection is not restarted; any other size
	 * restarts it when open.
	 */
	private void setRcvBufferSize(int size) { 
		if (size < -1)
			throw new IllegalArgumentException("size < -1");
		if (size==rcvBufferSize) return;
		synchronized (this) { 
			rcvBufferSize = size;
			try { if (isOpened()) { close(); open(); } } catch (Exception e) { }
		}
	}


	/**
	 * Applied at once to the current socket, and to later sockets in openSocket.
	 */
	private void setSendBufferSize(int size) { 
		if (size < 0)
			throw new IllegalArgumentException("size < 0");
		synchronized (this) { 
			this.sendBufferSize = size;
			try { if (socket != null) socket.setSendBufferSize(this.sendBufferSize); }
			catch (SocketException e) {}
		}
	}


	/**
	 * Opens whichever endpoint the mode needs: creates the UDP socket and returns null, or accepts
	 * one client on the server socket, or connects a new client socket. It also stores the result
	 * in the shared socket field. Connect and accept failures propagate, and the read thread turns
	 * them into error types.
	 */
	private synchronized Socket openSocket() throws IOException { 
		InetSocketAddress bindLocalAddr;
		if ((bindLocalAddr=bindedLocalAddress) == null && bindedLocalPort > 0) {
			if (host == null || host.length() == 0)
				throw new IOException();
			//在每个网卡上找与host同网段的地址
			for (Enumeration<NetworkInterface> netlist = NetworkInterface.getNetworkInterfaces(); bindLocalAddr==null && netlist.hasMoreElements();) {
				for (Enumeration<InetAddress> addrlist = netlist.nextElement().getInetAddresses(); addrlist.hasMoreElements();) {
					InetAddress addr = addrlist.nextElement();
					String hostIP = addr.getHostAddress();
					int x = hostIP.lastIndexOf('.');
					if (x < 0) x = hostIP.lastIndexOf(':');
					if (hostIP.regionMatches(0, host, 0, x)) {
						bindLocalAddr=new InetSocketAddress(addr, bindedLocalPort);
						break;
					}
				}
			}
		}
		// UDP and listening sockets use the local port if given, else the remote port.
		int port = (bindedLocalPort > 0) ? bindedLocalPort : this.port;
		if (readWithUDP) {
			if (socketRcvUDP==null) {
				socketRcvUDP = new DatagramSocket(port);
				// 100 times the message length, or 512 when the length is 0 or less.
				socketRcvUDP.setReceiveBufferSize(rcvBufferSize>0?rcvBufferSize*100:512);
				socketRcvUDP.setReuseAddress(false);
				socketRcvUDP.setSoTimeout(acceptSocketTimeout);
				socketRcvUDP.setTrafficClass(0x14);//低延迟和高可靠性IPTOS_LOWDELAY | IPTOS_RELIABILITY=0x14
			}
			return null;
		}else if (serverSocketMode) {
			ServerSocket serverSocket = this.serverSocket;
			if (serverSocket != null) {
				// Recreates the listener when the port or the bound IP changed since it was made.
				if (serverSocket.getLocalPort() != port
						|| bindLocalAddr!=null && !bindLocalAddr.getAddress().equals(serverSocket.getInetAddress())) {
					if (debugLevel > 1) debug("recreate server socket", null, this);
					serverSocket.close();
					serverSocket = null;
				}
			}
			if (serverSocket == null) { 
				serverSocket = this.serverSocket = new ServerSocket();
				serverSocket.setReuseAddress(true);
				if (bindLocalAddr!=null) {
					if (debugLevel > 1) debug("bindLocalAddr " + bindLocalAddr.getAddress(), null, this);
					serverSocket.bind(new InetSocketAddress(bindLocalAddr.getAddress(), port), clientsLimit);
				} else 
					serverSocket.bind(new InetSocketAddress((InetAddress) null, port), clientsLimit);
				// A new listener starts with an accept timeout of checkStopDelay, or 60000 when
				// that is 0.
				if (acceptTimeout >= 0) {
					acceptSocketTimeout = checkStopDelay > 0 ? checkStopDelay : 60000;
				}
			} else {
				// Each later accept on the same listener doubles the timeout until it passes
				// 131072 ms: 5000 grows to 10000, 20000, 40000, 80000 and stops at 160000.
				if (acceptSocketTimeout < (1 << 17)) acceptSocketTimeout <<= 1;//超时值放大一倍
			}
			if (acceptTimeout >= 0) serverSocket.setSoTimeout(acceptSocketTimeout);
			if (rcvBufferSize > 0) serverSocket.setReceiveBufferSize(rcvBufferSize * 100);
			if (debugLevel > 1) debug("listen on port " + port, null, this);
			// Blocks until a client connects or the timeout fires; a SocketTimeoutException
			// reaches the read thread as error type 1.
			Socket socket=this.socket = serverSocket.accept();
			if (debugLevel > 0) debug("接收到来自 " + socket + " 的连接", null, this);
			//只接受来自host的连接
			if (host != null && host.length() > 0) {
				String remoteIp = socket.getInetAddress().getHostAddress();
				if (!remoteIp.equals(host)) { 
					socket.close();
					throw new IllegalArgumentException("不接收来自客户端" + remoteIp 
							+ "的连接建立请求。只许可" + host);
				}
			}
			socket.setSoTimeout(checkStopDelay);
			socket.setTcpNoDelay(true);
			socket.setPerformancePreferences(2, 1, 0);//连接时间2，延时1、带宽0
			socket.setTrafficClass(0x14);//低延迟和高可靠性IPTOS_LOWDELAY | IPTOS_RELIABILITY=0x14
			// Linger of 0 makes close() reset the connection at once instead of draining.
			socket.setSoLinger(true, 0);
			if (sendBufferSize > 0) socket.setSendBufferSize(sendBufferSize);
			return socket;
		} else { 
			if (host == null || host.length() == 0)
				throw new IOException();
			// A new socket is made on every call; if binding the local address fails, it is logged
			// and the connect still goes ahead from an ephemeral port.
			Socket s = socket = new Socket();
			//bind本地地址
			if (bindLocalAddr !=null) {
				try { 
					socket.bind(bindLocalAddr);
					if (debugLevel>1) debug("bound " + bindLocalAddr, null, this);
				} catch (Exception e) { 
					if (debugLevel>0) debug("Bind local address " + bindedLocalPort, e, this);
				}
			}
			s.setSoTimeout(checkStopDelay);
			if (rcvBufferSize > 0) s.setReceiveBufferSize(rcvBufferSize * 100);
			s.setKeepAlive(true);
			s.setPerformancePreferences(1, 2, 0);//连接时间1，延时2、带宽0
			s.setTrafficClass(0x14);//低延迟和高可靠性IPTOS_LOWDELAY | IPTOS_RELIABILITY=0x14
			// Java's linger time is in seconds, so close may block for up to 1000 s while unsent
			// data drains.
			s.setSoLinger(true, 1000);
			s.setReuseAddress(false);
			if (sendBufferSize > 0) s.setSendBufferSize(sendBufferSize);
			// Connect waits at least 10 s, or longer if the read timeout is longer.
			int connectTimeout = checkStopDelay < 10000 ? 10000 : checkStopDelay;
			s.connect(new InetSocketAddress(host, connectBackupPort?portBackup:port), connectTimeout);
			return s;
		}
	}
	
	/**在多个线程中读取本变量。*/
	volatile boolean opened;
	
	/**
	 * Calling it on an open link only logs. Readers start before the writer, and with
	 * rcvBufferSize < 0 no reader starts and the writer opens the connection itself.
	 */
	public synchronized void open() { 
		if (opened) {
			if (debugLevel > 1) debug("opened", null, this);
			return;
		}
		opened = true;
		//先启动读
		if (rcvBufferSize >= 0) { 
			synchronized (readThreads) { 
				if (readWithUDP) {
					Thread oneThread=new UdpReadThread();
					oneThread.start();
					readThreads.add(oneThread);
				} else if (clientsLimit>1) {
					// Each of the clientsLimit readers opens or accepts its own connection; the
					// writer sends on whichever socket was opened last.
					readThreads=new ArrayList<Thread>(clientsLimit);
					for (int i = 1; i<=clientsLimit; ++i) {
						Thread oneThread=new ReadThread(i);
						oneThread.start();
						debug(oneThread.getName()+".start();");
						readThreads.add(oneThread);
					}
				} else {
					Thread oneThread=new ReadThread();
					oneThread.start();
					readThreads.add(oneThread);
				}
			}
		}
		// AckWriteThread when ack is on, otherwise WriteThread; both drain messagePacketsToWrite.
		writeThread=ack?new AckWriteThread():new WriteThread();
		writeThread.start();
	}
	
	/**
	 * Owns its socket s across loop passes; any loss sets s to null so the next pass reconnects
	 * through openSocket.
	 */
	class ReadThread extends Thread {
		boolean valid = true;
		Socket s = null;
		ReadThread () {
			super("SocketComm.read@" + host);
			setDaemon(true);
		}
		ReadThread (int i) {
			super("SocketComm.read."+i+"@" + host);
			setDaemon(true);
		}
		
		/**
		 * Sets valid false first so the read loop treats the resulting exception as a normal exit.
		 */
		@Override
		public void interrupt() {
			valid = false;
			//先关闭再中断。读易挂住，如此可确保socket返回异常
			if (s != null) { 
				try { s.close(); } catch (Exception e1) { }
			}
			super.interrupt();
		}
		
		@Override
		public void run() {
			try { 
				if (instanceIndex > 1)
					Thread.sleep(instanceIndex <= 10 ? instanceIndex<<1 : 200);
			} catch (InterruptedException e) { 
				return;
			}
			// Framing settings are copied once here, so later setParameter calls affect only
			// threads started by the next open().
			int n = rcvBufferSize;
			byte[] buf = new byte[n > 0 ? n : 512];
			byte[] lastBuf = new byte[buf.length];
			int cntReaded = 0;
			int start = 0;
			InputStream ins = null;
			int readErrorTimes = 0;
			byte terminal = terminalByte;
			byte first = firstByte;
			int lenStartingByte = startByteOfLength;
			int len=0;
			// Four modes: a positive length or no markers (fixed or length-field); first plus
			// terminal byte; terminal only; first only.
			boolean 固定长度 = n > 0 ? true : (first<=0 && terminal<=0);
			boolean 固定首尾标识=!固定长度 && terminal>0 && first>0;
			boolean 单独终止标识=!固定长度 && !固定首尾标识 && terminal>0;
			while (valid) { 
				int debugLevel = SocketComm.this.debugLevel;
				try { 
					// Each connect failure tells handlers with a null message; its length is the
					// error type (0 no route, 4 socket, 1 timeout, 2 other) when sendErrorType is
					// set, else rcvBufferSize. lastBuf is cleared so the first message after
					// reconnect is never dropped as a duplicate.
					if (s == null || !s.isConnected()) { 
						try { 
							ins = null;
							s=this.s = openSocket();
							ins = s.getInputStream();
							start = 0;
						} catch (NoRouteToHostException e) {
							if (debugLevel > 0)
								debug("connect", e, this);
							if (lastBuf[0] != 0) {
								Arrays.fill(lastBuf, (byte) 0);
							}
							handleMessage(null, 0, sendErrorType ? 0 : n);//错误类型0：无路由
							// Retries no sooner than 10 s: checkStopDelay 3000 sleeps max(15000,
							// 10000) = 15000 ms, while 10000 or more retries at once.
							if (checkStopDelay < 10000)
								Thread.sleep(Math.max(5 * checkStopDelay, 10000) );
							continue;
						} catch (SocketException e) {
							if (debugLevel > 0)
								debug("connect", e, this);
							if (lastBuf[0] != 0) {
								Arrays.fill(lastBuf, (byte) 0);
							}
							handleMessage(null, 0, sendErrorType ? 4 : n);//错误类型4：连接异常
							// Alternates between main and backup port on each socket error.
							if (portBackup>0) connectBackupPort=!connectBackupPort;
							if (checkStopDelay < 10000)
								Thread.sleep(Math.max(5 * checkStopDelay, 10000) );
							continue;
						} catch (SocketTimeoutException e) {
							if (debugLevel > 0)
								debug("connect", e, this);
							if (lastBuf[0] != 0) {
								Arrays.fill(lastBuf, (byte) 0);
							}
							// No extra sleep, since the connect or accept already waited for its
							// timeout.
							handleMessage(null, 0, sendErrorType ? 1 : n);//错误类型1：连接超时
							continue;
						} catch (Exception ex) { 
							// valid false means close() interrupted this thread, so the loop ends
							// quietly.
							if (!valid)
								break;//正常退出
							debug("open", ex, this);
							if (portBackup>0) {
								connectBackupPort=!connectBackupPort;
							}
							try { 
								if (lastBuf[0] != 0) {
									Arrays.fill(lastBuf, (byte) 0);
								}
								handleMessage(null, 0, sendErrorType ? 2 : n);
							} catch (Exception e) {}
							if (valid)
								Thread.sleep(500);
							continue;
						}
					}
					// The pause before every read leaves time for handlers to decode the previous
					// batch.
					Thread.sleep(sleepTime);
					if (ins==null) {
						ins=s.getInputStream();
						if (debugLevel>2) debug("重新获取输入流，此时start=" + start, null, s);
					}
					cntReaded = 0;
					int len1;
					/**
					 * 缓冲区已满时扩容，然后在已有数据之后读取。
					 */
					{ 
						// When kept partial data fills the buffer, the buffer doubles with the
						// data kept in place; from 512 KB on the data is discarded instead.
						// lastBuf is resized with it, so the duplicate check starts over.
						len1=buf.length;
						if (start>0) {
							if (len1<=start) {
								if (start<(1<<19)) {//最大512K
									byte[] tmp = new byte[len1 << 1];
									System.arraycopy(buf, 0, tmp, 0, start);//原有数据被保留--Pos不变
									buf = tmp;
									lastBuf = new byte[buf.length];
								} else {
									debug("Buffer is full", null, s);
									start = 0;
								}
							}
							len1-=start;
						}
						// Length-field mode: the big-endian 16-bit count at lenStartingByte is the
						// full message length. If leftover data already holds a whole message, no
						// read happens; e.g. bytes 0x00 0x10 give 16, so 20 kept bytes are enough.
						if (固定长度 && n<=0 && lenStartingByte>=0 && start>lenStartingByte+1
								&& start>=(((buf[lenStartingByte]&0xFF)<<8) | (buf[lenStartingByte+1]&0xFF))) {
							cntReaded=start;//缓冲区中已有完整报文，不再读取
							start=0;
						} else
							cntReaded = ins.read(buf, start, len1);//此时cntReaded为新读取的
						// A zero-byte read just loops; end of stream (-1) closes this connection
						// so the next pass reconnects.
						if (cntReaded <= 0) {
							if (debugLevel > 1) { 
								debug("cntReaded=" + cntReaded, null, s);
							}
							if (cntReaded<0) {
								if (debugLevel > 1) {
									debug("cntReaded < 0", null, s);
								}
								try { 
									s.close();
								} catch (Exception e) {
								}
								if (s==socket)
									socket=null;
								s=null;
								
							}
							continue;
						}
						latestReadedTime=System.currentTimeMillis();
						readErrorTimes = 0;
						//一定要含terminalByte(下一批数据读取)
						if (terminal>0 && terminal!=buf[start+cntReaded-1]) {
							start+=cntReaded;
							continue;//一次读取，不很完整
						}
					}
				} catch (IOException ex) { //连接中断、超时
					if (!valid) 
						break;
					try {
						if (lastBuf[0] != 0) {
							Arrays.fill(lastBuf, (byte) 0);
						}
						handleMessage(null, 0, sendErrorType ? 3 : n);//错误类型3：读异常
					} catch (Exception e1) {}
					if (debugLevel > 0)
						debug("read", ex, s);
					++readErrorTimes;
					// A socket error always drops the connection.
					if (ex instanceof SocketException) {
						try { s.close(); } catch (Exception e1) { }
						if (s==socket)
							socket=null;
						s=null;
						continue;
					}
					// A read timeout drops the connection only after 5 in a row, on an already
					// closed socket, or when the timeout is 60 s or more. In server mode the count
					// is not reset, so it stays high until data actually arrives.
					if (ex instanceof SocketTimeoutException
							&& (readErrorTimes >= 5 || s.isClosed() || checkStopDelay >= 60000)) {
						if (readErrorTimes > 5)
							debug("重建连接后，居然出现" + readErrorTimes + "次套接字超时异常", null, this);
						try { s.close(); } catch (Exception e1) { }
						if (s==socket)
							socket=null;
						s=null;
						if (!serverSocketMode)
							readErrorTimes = 0;
					}
					continue;
				} catch (InterruptedException ex) { 
					if (valid)
						debug("read", ex, s);
					return;
				} catch (Throwable ex) {
					if (!valid) {
						break;
					}
					if (debugLevel > 0)
						debug("read", ex, s);
					continue;
				}
				// Total bytes now in buf: earlier leftover plus this read.
				int len1 = start==0?cntReaded:cntReaded+start;
				// Fixed-length mode waits until n bytes are buffered; more than n is logged, and
				// all len1 bytes are still passed on as one message.
				if (n > 0) {
					if (len1 < n) {
						if (debugLevel > 2)
							debug(start+"后读取了"+cntReaded+"个字节，len=" + len1 + " < " + (n), null, s);
						start=len1;
						continue;
					} else if (len1!=n) {
						debug(start+"后读取了"+cntReaded+"个字节，len=" + len1 + " != " + (n), null, s);
					}
				} else if (lenStartingByte>=0) {//按长度字节判断报文是否读完整
					len = ((buf[lenStartingByte]&0xFF)<<8)
						| (buf[lenStartingByte + 1]&0xFF);
					if (len1 < len) {
						if (debugLevel > 0)
							debug(start+"后读取了"+cntReaded+"个字节，len=" + len1 + " < " + len, null, s);
						start+=cntReaded;
						continue;
					}
				}
				// Each parser below sets start again for any leftover bytes.
				if (start>0)
					start=0;
				/**处理报文*/
				try { 
					if (固定长度) {
						// A message equal byte for byte to the previous one is skipped.
						if (ignoreSameMessage) {
							int i=0;
							for (; i<len1;++i) {
								if (lastBuf[i]==buf[i])
									continue;
								if (debugLevel > 2) { 
									debug("新电报"+SocketComm.this.toString(buf)+"与上次电报"+SocketComm.this.toString(lastBuf)+"在第"+(i+1)+"个字节处不同。线程标识 " 
										+ Thread.currentThread().hashCode(), null, s);
								}
								break;
							}
							if (i==len1) {//相同
								if (debugLevel>1) 
									debug("不转发相同电报" + SocketComm.this.toString(buf,0,len1), null, s);
								continue;
							}
						}
						try {
							// Without a length field the whole buffer is one message. Otherwise
							// exactly len bytes go out and any surplus moves to the front: len 16
							// with 20 read leaves start 4, which the check at 493 may process
							// without reading.
							if (len<=0) {
								handleMessage(buf, 0, len1);
								if (ignoreSameMessage) {
									System.arraycopy(buf, 0, lastBuf, 0, len1);
								}
								continue;
							}
							handleMessage(buf, 0, len);
							if (ignoreSameMessage) {
								System.arraycopy(buf, 0, lastBuf, 0, len);
							}
							if (len1>len) {
								debug("实际读取字节数 " + len1 + " 超过报文应有长度 " + len, null, s);
								System.arraycopy(buf, len, buf, 0, len1-len);
								start=len1-len;
							}
							continue;
						} catch (InvalidMessageException e) {
							if (debugLevel > 0)
								debug("call handleMessage", e, s);
							// The handler says how many bytes to discard. A count smaller than
							// this batch is skipped from the stream, not the buffer; otherwise the
							// link restarts, and because close() sets valid false on this thread,
							// it ends after open() starts replacement threads.
							int discardBytesSize = e.getBytesCountDiscard();
							if (discardBytesSize > 0) {
								if (discardBytesSize < len1) {
									ins.skip(discardBytesSize);
									continue;
								}
							}
							if (valid) { //重建连接
								close();
								open();
							}
							continue;
						}
					} else if (固定首尾标识) {//first-end报文头尾
						// Only bytes after a first byte and before the next terminal form a
						// message, both markers excluded; bytes before any first byte are ignored.
						// For F a b T with F at 0, the call gets offset 1, length 2.
						int begin =0, i, cnt=0;
						for (i=0; i<len1;++i) {
							byte x=buf[i];
							if (x==first) {
								begin=i+1;
							} else if (x==terminal){
								if (i>begin && begin>0) {
									if (ignoreSameMessage) {
										int j=begin, k=0;
										// The duplicate check compares begin..i, terminal byte
										// included, with the copy saved in lastBuf.
										for (; j<=i && buf[j]==lastBuf[k]; ++j,++k);
										if (j<=i) {
											handleMessage(buf, begin, i-begin);
											System.arraycopy(buf, begin, lastBuf, 0, i-begin+1);
										} else if (debugLevel>1) {
											debug("不转发相同电报" + SocketComm.this.toString(buf,0,len1), null, s);
										}
										++cnt;
									} else if (valid) {
										handleMessage(buf, begin, i-begin);
										++cnt;
									}
								}
								begin=i+1;
							}
						}
						// An unfinished message is kept from its start marker on: for T x F a, the
						// pair F a moves to the front and start becomes 2.
						if (begin<len1) {
							--begin;
							System.arraycopy(buf, begin, buf, 0, len1-begin);
							start=len1-begin;
							if (debugLevel>1) debug("Read.second。下一批字节附加到"+start+"，此次读取字节"+new String(buf,0,len1)+"，其中处理批数 " + cnt, null, s);
							continue;
						}
						if (cnt>1 && debugLevel>1)
							debug("Read.second。处理批数 " + cnt, null, s);
						continue;
					} else if (单独终止标识) {
						// Each run of bytes before a terminal byte is one message, terminal
						// excluded, and empty runs are skipped; "ab\ncd\n" with terminal '\n'
						// gives "ab" at 0 and "cd" at 3.
						int begin =0, i;
						for (i=0; i<len1;++i) {
							byte x=buf[i];
							if (x==terminal){
								if (i>begin) {
									if (ignoreSameMessage) {
										int j=begin, k=0;
										for (; j<=i && buf[j]==lastBuf[k]; ++j,++k);
										if (j<=i && valid) {
											handleMessage(buf, begin, i-begin);
											System.arraycopy(buf, begin, lastBuf, 0, i-begin+1);
										} else if (debugLevel>1) {
											debug("不转发相同电报" + SocketComm.this.toString(buf,0,len1), null, s);
										}
									} else if (valid) {
										handleMessage(buf, begin, i-begin);
									}
								}
								begin=i+1;
							}
						}
						// Bytes after the last terminal move to the front so the next read
						// completes them.
						if (begin<len1) {
							if (begin>0)
								System.arraycopy(buf, begin, buf, 0, len1-begin);
							start=len1-begin;
						}
						continue;
					} else if (first>0) {//仅有起始标识，以起始字节分隔报文
						// begin starts past the end, so nothing before the first marker is sent.
						// Each message is the bytes between two markers, and the tail is kept with
						// its marker: F a b F c sends "ab" and keeps F c with start 2.
						int begin = len1;
						for (int i = 0; i < len1; ++i) {
							if (buf[i] == first) {
								if (i>begin && valid) {
									handleMessage(buf, begin, i-begin);
								}
								begin = i + 1;
							}
						}
						if (begin<len1) {
							--begin;
							if (begin>0)
								System.arraycopy(buf, begin, buf, 0, len1-begin);
							start=len1-begin;
						}
					}
				} catch (Throwable ex) {
					debug("call handleMessage", ex, s);
				}
				// Closes the connection after a processed batch, so the next pass opens a new one.
				if (useSocketOnce) {
					try { s.close(); ins.close(); } catch (Throwable e1) { }
					if (s==socket)
						socket=null;
					s=null;
					if (debugLevel > 1)
						debug("close socket after read once", null, s);
				}
			}//while
		}//run
	}
	
	
	
	/**
	 * Receives datagrams on the shared socketRcvUDP and frames them with the same rules as
	 * ReadThread, except the length field.
	 */
	class UdpReadThread extends Thread {
		boolean valid = true;
		UdpReadThread () {
			super("SocketComm.read2@" + host);
			setDaemon(true);
		}
		
		@Override
		public void interrupt() {
			valid = false;
			super.interrupt();
		}
		
		@Override
		public void run() {
			try { 
				if (instanceIndex > 1)
					Thread.sleep(instanceIndex <= 10 ? instanceIndex<<1 : 200);
			} catch (InterruptedException e) { 
				return;
			}
			byte[] bufOne=null;
			DatagramPacket rp=null;
			byte terminal = terminalByte;
			byte first = firstByte;
			int n = rcvBufferSize;
			int start=0, cnt=0;
			byte[] buf = new byte[n>0?n:512], lastBuf = new byte[buf.length];
			boolean 固定长度 = n > 0 ? true : (first<=0 && terminal<=0);
			boolean 固定首尾标识=!固定长度 && terminal>0 && first>0;
			boolean 单独终止标识=!固定长度 && !固定首尾标识 && terminal>0;
			while (valid) { 
				try { 
					// openSocket only creates the UDP socket; the datagram buffer is sized to the
					// OS receive buffer it reports.
					if (socketRcvUDP==null) {
						openSocket();
						bufOne=new byte[socketRcvUDP.getReceiveBufferSize()];
					}
				} catch (Exception e) {
					debug("open", e, this);
					// A failed open closes any half-made socket and retries after 1 s.
					try { if (socketRcvUDP != null) { socketRcvUDP.close(); socketRcvUDP=null; } } catch (Exception e1) { }
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						return;
					}
					continue;
				}
				int len1;
				try {
					Thread.sleep(sleepTime);
					if (rp==null) rp=new DatagramPacket(bufOne, bufOne.length);
					socketRcvUDP.receive(rp);
					cnt=rp.getLength();
					if (cnt<=0) {
						debug("接收到空数据");
						continue;
					}
					latestReadedTime=System.currentTimeMillis();
					int offset=rp.getOffset();
					byte[]buf2=rp.getData();
					if (debugLevel>1) {
						debug("接收到数据 "+new String(buf2,offset,cnt).trim());
					}
					// Grows buf so the leftover plus the new datagram fits, to at least start +
					// cnt bytes.
					if (start > 0 || cnt > buf.length) {
						len1=buf.length;
						if (len1<=start+cnt) {
							if (start<(1<<19)) {//最大512K
								byte[] tmp = new byte[Math.max(len1 << 1, start+cnt)];
								System.arraycopy(buf, 0, tmp, 0, start);//原有数据被保留--Pos不变
								buf = tmp;
								lastBuf = new byte[buf.length];
							} else {
								debug("Buffer is full", null, this);
								start = 0;
							}
						}
						len1-=start;
					}
					// The datagram is appended after any bytes kept from the previous one.
					System.arraycopy(buf2, offset, buf, start, cnt);
					len1 = start==0?cnt:cnt+start;
					if (n > 0) {
						if (len1 < n) {
							if (debugLevel > 2)
								debug(start+"后读取了"+cnt+"个字节，len=" + len1 + " < " + (n), null, this);
							start=len1;
							continue;
						} else if (len1!=n) {
							debug(start+"后读取了"+cnt+"个字节，len=" + len1 + " != " + (n), null, this);
						}
					}
					if (start>0)
						start=0;
					/**处理报文*/
					try { 
						if (固定长度) {
							if (ignoreSameMessage) {
								int i=0;
								for (; i<len1;++i) {
									if (lastBuf[i]==buf[i])
										continue;
									if (debugLevel > 2) { 
										debug("新电报"+SocketComm.this.toString(buf)+"与上次电报"+SocketComm.this.toString(lastBuf)+"在第"+(i+1)+"个字节处不同。线程标识 " 
											+ Thread.currentThread().hashCode(), null, this);
									}
									break;
								}
								if (i==len1) {//相同
									if (debugLevel>1) 
										debug("不转发相同电报" + SocketComm.this.toString(buf,0,len1), null, this);
									continue;
								}
							}
							// Fixed-length mode always passes all buffered bytes, with no
							// length-field split.
							handleMessage(buf, 0, len1);
							if (ignoreSameMessage) {
								System.arraycopy(buf, 0, lastBuf, 0, len1);
							}
						} else if (固定首尾标识) {//first-end报文头尾
							int begin =0, i, cnt2=0;
							for (i=0; i<len1;++i) {
								byte x=buf[i];
								if (x==first) {
									begin=i+1;
								} else if (x==terminal){
									if (i>begin && begin>0) {
										if (ignoreSameMessage) {
											int j=begin, k=0;
											for (; j<=i && buf[j]==lastBuf[k]; ++j,++k);
											if (j<=i) {
												handleMessage(buf, begin, i-begin);
												System.arraycopy(buf, begin, lastBuf, 0, i-begin+1);
											} else if (debugLevel>1) {
												debug("不转发相同电报" + SocketComm.this.toString(buf,0,len1), null, this);
											}
											++cnt2;
										} else if (valid) {
											handleMessage(buf, begin, i-begin);
											++cnt2;
										}
									}
									begin=i+1;
								}
							}
							if (begin<len1) {
								--begin;
								System.arraycopy(buf, begin, buf, 0, len1-begin);
								start=len1-begin;
								if (debugLevel>1) debug("Read.second。下一批字节附加到"+start+"，此次读取字节"+new String(buf,0,len1)+"，其中处理批数 " + cnt2, null, this);
							} else if (cnt2>1 && debugLevel>1)
								debug("Read.second。处理批数 " + cnt2, null, this);
						} else if (单独终止标识) {
							int begin =0, i;
							for (i=0; i<len1;++i) {
								byte x=buf[i];
								if (x==terminal){
									if (i>begin) {
										if (ignoreSameMessage) {
											int j=begin, k=0;
											for (; j<=i && buf[j]==lastBuf[k]; ++j,++k);
											if (j<=i && valid) {
												handleMessage(buf, begin, i-begin);
												System.arraycopy(buf, begin, lastBuf, 0, i-begin+1);
											} else if (debugLevel>1) {
												debug("不转发相同电报" + SocketComm.this.toString(buf,0,len1), null, this);
											}
										} else if (valid) {
											handleMessage(buf, begin, i-begin);
										}
									}
									begin=i+1;
								}
							}
							if (begin<len1) {
								if (begin>0)
									System.arraycopy(buf, begin, buf, 0, len1-begin);
								start=len1-begin;
							}
						} else if (first>0) {//仅有起始标识，以起始字节分隔报文
							int begin = len1;
							for (int i = 0; i < len1; ++i) {
								if (buf[i] == first) {
									if (i>begin && valid) {
										handleMessage(buf, begin, i-begin);
									}
									begin = i + 1;
								}
							}
							if (begin<len1) {
								--begin;
								if (begin>0)
									System.arraycopy(buf, begin, buf, 0, len1-begin);
								start=len1-begin;
							}
						}
					
					} catch (Throwable ex) {
						debug("call handleMessage", ex, this);
					}
					
				} catch (Exception ex) { //连接中断、超时
					debug("read", ex, this);
					continue;
				}
			}//while
		}
	}
	
	final public boolean isOpened() {
		return opened;
	}

	/**
	 * Lowers the counter only if this is the newest instance, then closes an open link.
	 */
	protected void finalize() {
		try { 
			if (cntInstrances==instanceIndex)
				--cntInstrances;
			handlers.clear();
			super.finalize();
			if (opened)
				close();
		} catch (Throwable e) { 
		}
	}

	/**
	 * Interrupting readers closes their own sockets; the shared sockets are then closed, the
	 * backup-port flag reset, and the queue and pending acknowledgement dropped, so nothing queued
	 * before close is sent after a later open().
	 */
	public void close() { 
		synchronized (readThreads) { 
			int n = readThreads.size();
			if (n>0) {
				Thread t;
				for (int i=n-1;i>=0;--i) {
					t=readThreads.get(i);
					if (t.isAlive()) {t.interrupt();}
				}
				readThreads.clear();
			}
		}
		Thread t;
		if ((t=writeThread)!=null) { 
			if (t.isAlive())
				t.interrupt();
			writeThread = null;
		}
		try { 
			if (socket!=null) { 
				if (socket.isConnected())
					socket.close();
				socket=null;
			}
		} catch (Exception ex) { 
			debug("close", ex, this);
		}
		if (serverSocket!=null) { 
			try { 
				serverSocket.close();
			} catch (Exception e) { 
				debug("close", e, this);
			}
			serverSocket=null;
		}
		if (socketRcvUDP!=null) { 
			socketRcvUDP.close();
			socketRcvUDP=null;
		}
		connectBackupPort=false;
		if (messagePacketsToWrite.size()>0) { 
			messagePacketsToWrite.clear();
		}
		待应答电报=null;
		opened = false;
	}
	/**
	 * The same handler may be added twice; more than one handler is only logged.
	 */
	public void addMessageHandler(MessageHandler handler) { 
		if (debugLevel>0 && handlers.size()>0) { 
			debug("Added message handlers more than "+handlers.size(), null, this);
		}
		handlers.add(handler);
	}
	/**
	 * Removes every equal entry; the index advances only when nothing was removed.
	 */
	public void removeMessageHandler(MessageHandler handler) { 
		for (int i = 0; i<handlers.size();) { 
			if (handler.equals(handlers.get(i))) handlers.remove(i);
			else ++i;
		}
	}
	/**
	 * Calls handlers from the last added to the first. A null message with length = error type, or
	 * = rcvBufferSize, signals a failure.
	 */
	private void handleMessage(byte[] message, int start, int len) { 
		int n=handlers.size();
		for (int i = n-1; i>= 0;--i) { 
			handlers.get(i).handleMessage(this, message, start, len);
		}
	}
	/**将电报加入待发送队列<code>messagePacketsToWrite</code>，由写线程发送。
	 * 未打开时不加入，只记录。*/
	public void sendMessage(byte[] bytes) { 
		if (opened) {
			synchronized (messagePacketsToWrite) {
				messagePacketsToWrite.add(bytes);
				messagePacketsToWrite.notify();
			}
		} else {
			debug("通讯未建立，不能往待发送队列中加入待发送数据 " + toString(bytes), null, this);
		}
	}
	
	/**
	 * Sends at most one queued message per loop, sleeping first, so sendInterval 26 allows roughly
	 * 38 messages a second at most.
	 */
	class WriteThread extends Thread {
		boolean valid = true;
		WriteThread () {
			super("SocketComm.wrte@" + host);
			setDaemon(true);
		}
		
		@Override
		public void interrupt() {
			valid = false;
			synchronized (messagePacketsToWrite) {
				messagePacketsToWrite.notifyAll();
			}
			super.interrupt();
		}
		
		@Override
		public void run() {
			final List<byte[]> list = messagePacketsToWrite;
			// Loop period: sendInterval, else heartbeatInterval, else 1000 ms.
			int sleepTimeToRead = sendInterval>0 ? sendInterval : heartbeatInterval;
			if (sleepTimeToRead<=0)	sleepTimeToRead = 1000;//以防死循环
			// Without readers nobody else connects, so the writer opens the connection first.
			if (rcvBufferSize < 0) {//无读线程时由写线程建立连接
				try { 
					openSocket();
				} catch (Throwable e) {
					if (valid) {
						if (debugLevel > 0)
							debug("open", e, this);
						if (portBackup>0) {
							connectBackupPort=!connectBackupPort;
						}
					}
					socket = null;
				}
			}
			while (valid) { 
				try {
					Thread.sleep(sleepTimeToRead);
				} catch (InterruptedException e1) {
					if (valid)
						debug("write", e1, this);
					return;
				}
				byte[] bytesToWrite;
				if (list.isEmpty()) {
					// In server mode a heartbeat is sent only after something has been read;
					// latestReadedTime is reset so the next one waits a full interval.
					if (heartbeatBytes!=null && (latestReadedTime>0 || !serverSocketMode)
							&& System.currentTimeMillis()-latestReadedTime>=heartbeatInterval) {
						synchronized (list) { list.add(heartbeatBytes); }
						latestReadedTime=System.currentTimeMillis();
					} else if (heartbeatBytes==null) {
						// With no heartbeat, an empty queue waits up to 60 s for sendMessage or
						// interrupt() to notify.
						try { 
							synchronized (list) {
								list.wait(60000);
							}
						} catch (InterruptedException e) { }
					}
				}
				if (!valid)
					break;
				synchronized (list) {
					if (list.isEmpty())
						continue;
					bytesToWrite = list.remove(0);
				}
				if (socket==null || socket.isClosed()) {
					// A server with readers leaves reconnecting to them: it skips this message
					// and, unless autoResend, drops the whole queue.
					if (rcvBufferSize >= 0 && serverSocketMode) { //服务器监测连接情况。不发送和重发
						if (debugLevel > 1) {
							debug("因网路连接未打开，取消发送电报 "+SocketComm.this.toString(bytesToWrite), null, this);
						}
						if (!autoResend) { 
							synchronized (list) {
								list.clear();
							}
						}
						continue;
					}
					try { 
						openSocket();
					} catch (Exception ex) {
						socket = null;
						if (!valid)//正常退出
							return;
						if (autoResend) { 
							synchronized (list) { 
								list.add(0, bytesToWrite);
							}
						}
						debug("open", ex, this);
						if (portBackup>0) {
							connectBackupPort=!connectBackupPort;
						}
						continue;
					}
					// After a reconnect without autoResend, the current message and the rest of
					// the queue are dropped.
					if (!autoResend) { //不自动重发时，重连后丢弃待发送电报
						if (debugLevel > 1) {
							debug("因网路断开重连，取消发送电报 "+SocketComm.this.toString(bytesToWrite), null, this);
						}
						synchronized (list) {
							list.clear();
						}
						continue;
					}
				}
				try { 
					OutputStream os = socket.getOutputStream();
					os.write(bytesToWrite);
					os.flush();
					if (debugLevel > 1) 
						debug("发送 "+SocketComm.this.toString(bytesToWrite), null, this);
				} catch (Exception e) { 
					// autoResend puts the failed message back at the head; otherwise the whole
					// queue is cleared.
					if (autoResend) {
						synchronized (list) { 
							list.add(0, bytesToWrite);
						}
					}else { 
						synchronized (list) {
							list.clear();
						}
					}
					debug("write "+SocketComm.this.toString(bytesToWrite), e, this);
					//软超时不能关闭。否则接收线程也没有了
					if (rcvBufferSize < 0 || checkStopDelay == 0) { 
						try { socket.close(); } catch (Exception e1) { }
					}
				}
			}
		}
	}
	/**
	 * Monitor on which AckWriteThread waits and notifyMessageAcknowledged notifies.
	 */
	public Object ackLock=new Object();
	/**将新电报加入待发送队列<code>messagePacketsToWrite</code>。
	 * 队列中若有等长且在[start,end]区间内字节相同的电报，则丢弃之，改发新电报。*/
	public void sendNewMessage(byte[] newBytes, int start, int end) { 
		final List<byte[]> list = messagePacketsToWrite;
		synchronized (list) { 
			if (!list.isEmpty() && newBytes.length>end) {//电报数据要求长度end
				Iterator<byte[]> it = list.iterator();
				for (byte[] ones; it.hasNext();) { 
					ones=it.next();
					if (ones.length != newBytes.length) {
						continue;
					}
					int i=start;
					for (; i<=end; ++i) {
						if (ones[i]!=newBytes[i])
							break;
					}
					if (i>end) {//相同，删掉
						if (debugLevel>0) debug("丢弃" + toString(ones) + "，改发" + toString(newBytes), null, this);
						it.remove();
						break;
					}
				}
			}
			list.add(newBytes);
			list.notifyAll();//唤醒等待中的写线程
		}
	}
	/**
	 * Message sent by AckWriteThread and not yet acknowledged; null when none is pending.
	 */
	private volatile byte[] 待应答电报;
	public byte[] get待应答电报() {
		return this.待应答电报;
	}
	
	/**
	 * Any call clears the pending message whatever msg holds; msg is only logged.
	 */
	public void notifyMessageAcknowledged(byte[] msg, int start, int len) {
		byte[] 待应答电报2=待应答电报;
		if (待应答电报2!=null) { 
			if (debugLevel>1) debug("应答 " + toString(待应答电报2) + "的电报为" + toString(msg, start, len), null, this);
			synchronized (this.ackLock) {
				待应答电报=null;
				ackLock.notify();
			}
		}
	}
	/**
	 * Sends one message at a time and resends it until it is acknowledged; unlike WriteThread it
	 * never opens a connection.
	 */
	class AckWriteThread extends Thread {
		boolean valid = true;
		AckWriteThread () {
			super("SocketComm.writ@" + host);
			setDaemon(true);
		}
		
		@Override
		public void interrupt() {
			valid = false;
			synchronized (messagePacketsToWrite) {
				messagePacketsToWrite.notifyAll();
			}
			super.interrupt();
		}
		
		@Override
		public void run() {
			final List<byte[]> list = messagePacketsToWrite;
			byte[] bytesToWrite;
			// Loop period: sendInterval, else half the read timeout, else 1000 ms.
			int retry=0, cntLost=0, sleepTimeToRead = sendInterval>0 ? sendInterval : checkStopDelay/2;
			if (sleepTimeToRead<=0)	sleepTimeToRead = 1000;//以防死循环
			while (valid) { 
				try {
					Thread.sleep(sleepTimeToRead);
				} catch (InterruptedException e1) {
					if (valid)
						debug("write", e1, this);
					return;
				}
				if (list.isEmpty()) {
					// With an empty queue, a heartbeat is added only under the same rule as in
					// WriteThread.
					if (heartbeatBytes==null || latestReadedTime<=0 && serverSocketMode
							|| System.currentTimeMillis()-latestReadedTime<heartbeatInterval) {
						continue;
					}
					synchronized (list) { list.add(heartbeatBytes); }
					latestReadedTime=System.currentTimeMillis();
				}
				if (!valid)
					break;
				// No open socket means nothing is sent; readers are left to reconnect.
				if (socket==null || socket.isClosed() || !socket.isConnected()) {
					continue;
				}
				bytesToWrite = 待应答电报;//收到正确应答后，就设为null
				// Waits on ackLock up to ackTimeout (or the period) for the pending message. If it
				// is still pending, it is resent, at most 3 times, then dropped; every third
				// dropped message closes the socket.
				if (bytesToWrite!=null) {
					synchronized (ackLock) {
						if ((bytesToWrite=待应答电报)!=null) {
							try {
								if (debugLevel>0) debug("等待 " + SocketComm.this.toString(bytesToWrite) + " 的应答", null, this);
								ackLock.wait(ackTimeout>0?ackTimeout:sleepTimeToRead);
							} catch (InterruptedException e) {}
						}
					}
					if (!valid) { 
						return;
					}
					bytesToWrite = 待应答电报;
					if (bytesToWrite!=null) {
						if (retry>=3) {//重发三次后丢弃
							if (debugLevel>0) debug("丢弃 " + SocketComm.this.toString(bytesToWrite), null, this);
							bytesToWrite = null;
							++cntLost;
							if (cntLost%3==0)	{
								try { 
									synchronized (this) {
										debug("连续丢包3次后，关闭连接", null, this);
										socket.close();
									}
								} catch (Exception e) { }
								continue;
							}
						} else {
							if (debugLevel>0) debug("重发 " + SocketComm.this.toString(bytesToWrite) + " 第 " + retry + " 次", null, this);
							++retry;
						}
					} else {
						if (debugLevel>0)
							debug("等待应答有效", null, this);
						// An acknowledged message resets the lost count.
						cntLost=0;
					}
				}
				if (bytesToWrite==null) { 
					synchronized (list) {
						try {
							// An empty queue throws here; the error is logged and the loop tries
							// again.
							bytesToWrite = list.remove(0);
						} catch (Exception e1) {
							debug(this.getName(), e1, this);
							continue;
						}
					}
					retry=0;
					// Recorded as pending before writing, so an acknowledgement arriving right
					// after the write is not missed.
					待应答电报=bytesToWrite;
					if (debugLevel > 1) 
						debug("发送 "+SocketComm.this.toString(bytesToWrite), null, this);
				}
				try {
					if (valid) {
						OutputStream os = socket.getOutputStream();
						os.write(bytesToWrite);
						os.flush();
					}
				} catch (Exception e) { 
					debug("发送失败 "+SocketComm.this.toString(bytesToWrite), e, this);
					//软超时不能关闭。否则接收线程也没有了
					if (checkStopDelay == 0) { 
						try { socket.close(); } catch (Exception e1) { }
					}
				}
			}
		}
	}
	private String toString(byte[] raw) { 
		return raw == null ? null : toString(raw, 0, raw.length);
	}
	private String toString(byte[] raw, int start, int len) { 
		// Log text for messages: plain text, or hex when messageAllAscii is false.
		return messageAllAscii? new String(raw, start, len) : toHexString(raw, start, len);
	}
	/**
	 * Renders each byte as two upper-case hex digits separated by spaces, stopping at the array
	 * end: {0x0A, (byte)0xFF} gives "0A FF". The buffer is sized to three characters per byte.
	 */
	public static String toHexString(byte[] raw, int start, int len) { 
		if (raw == null)
			return null;
		if (len==0)
			return "";
		StringBuffer x = new StringBuffer((len<<1)+len);
		int end = start+len;
		if (end>raw.length)
			end = raw.length;
		int b;
		while (start < end) { 
			// Masks negative bytes to 128..255; the high nibble is then written and b keeps only
			// the low one.
			if ((b = raw[start++]) < 0)
				b &= 0xff;
			if (b > 0xf) {
				x.append(toHexChar(b >> 4));
				b %= 0x10;
			} else { 
				x.append('0');
			}
			x.append(toHexChar(b));
			x.append(' ');
		}
		return (x.deleteCharAt(x.length() - 1)).toString();
	}
	/**
	 * Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F'.
	 */
	public static char toHexChar(int dig) { 
	    if (dig < 10)
	    	return (char) ('0' + dig);
	    return (char) ('A' + dig - 10);
	}
	void debug(String msg) { 
		debug(msg, null, this);
	}
	/**
	 * With an exception, logs thread name, y, method and the exception at level 1, printing the
	 * stack trace to stdout only when the message is null. Without one, it logs thread name, this
	 * and method at level 3.
	 */
	private void debug(String method, Throwable ex, Object y) { 
		if (ex != null) { 
			String msg = Thread.currentThread().getName() + "-" 
				+ y + "-" + method + " " + ex.toString();
			if (logger==null) { 
				System.out.println(msg);
				if (ex.getMessage() == null) {
					ex.printStackTrace(System.out);
				}
			} else { 
				logger.log(ex, msg, 1);
			}
		} else { 
			String msg = Thread.currentThread().getName() + "-" 
				+ this + "-" + method;
			if (logger== null) { 
				System.out.println(msg);
			} else { 
				logger.log(msg, 3);
			}
		}
	}
	/**
	 * Sets the read timeout and connect-timeout base for sockets opened afterwards; 0 makes reads
	 * never time out. When heartbeat bytes are set, the heartbeat interval is reset to half the
	 * delay.
	 */
	public void setCheckRcvStopDelay(int delay) {
		if (delay<0) {
			throw new IllegalArgumentException();
		}
		checkStopDelay=delay;
		if (heartbeatBytes !=null)
			heartbeatInterval=delay/2;
	}

	/**
	 * A positive interval also becomes ackTimeout if none is set.
	 */
	public void setWriteInterval(int interval) {
		if (interval<0) {
			throw new IllegalArgumentException();
		}
		sendInterval = interval;
		if (interval>0 && ackTimeout==0)
			ackTimeout=interval;
	}
	public int getWriteInterval() { 
		return sendInterval;
	}
	public void setDebug(int level) {
		this.debugLevel = level;
	}
	public int getDebug() { 
		return debugLevel;
	}
	/**
	 * Server mode shows the local port, and the bound IP only when a local address was set; client
	 * mode shows host and the port now in use.
	 */
	public String toString() {
		if (serverSocketMode) {
			int localport=(bindedLocalPort>0?bindedLocalPort:(connectBackupPort?portBackup:port));
			return serverSocket!=null?"[local="+(bindedLocalAddress!= null?(serverSocket.getInetAddress() + ":" +localport):"]")
					: "listen on " + localport;
		} else {
			return host + ":" + (connectBackupPort?portBackup:port);
		}
	}
	public void setLogWriter(LogWriter log) {
		logger = log;
	}
	public LogWriter getLogWriter() {
		return logger;
	}

}
