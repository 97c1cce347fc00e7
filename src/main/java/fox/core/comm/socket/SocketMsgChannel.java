/*
 * Carries byte messages over one TCP or SSL socket, each framed as a 4-byte length followed by the
 * payload. connect opens the socket and reads a length-prefixed metadata map for the logical
 * addresses. It then starts a reader thread that passes frames to the message listener, and an
 * idle thread that sends a one-byte heartbeat when neither direction has moved data for idleTime.
 * A read or send I/O failure fires EXCEPTION to the state listeners and calls disconnect, which
 * stops both loops and fires DISCONNECTED.
 */
package fox.core.comm.socket;

import fox.core.util.ByteUtil;
import fox.core.util.NetworkUtil;
import fox.core.util.http.CustomTrustManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定义Socket消息管道
 * 
 */
public class SocketMsgChannel implements IMessageChannel {

	/**
	 * Heartbeats are one-byte frames: 0 is sent when idle, and an incoming 1 is dropped by read
	 * instead of reaching the listener.
	 */
	private final static byte HEART_REQUEST_MARK = 0;
	private final static byte HEART_RESPONSE_MARK = 1;

	private static Logger logger = LoggerFactory.getLogger(SocketMsgChannel.class);

	private Socket socket;
	private String remoteAddress;
	private String localAddress;
	private String remoteLogicalAddr;
	private String localLogicalAddr;
	private OutputStream output;
	private InputStream input;
	private IMessageListener messageListener;
	/**
	 * Guarded by listenerLock; dispatch works on a copy, so listeners can be added or removed
	 * while events are delivered.
	 */
	private List<IConnectionStateListener> connectionStateListeners = new ArrayList<IConnectionStateListener>();
	private ReentrantReadWriteLock listenerLock = new ReentrantReadWriteLock();
	private int timeout = 60000;
	/**
	 * Set at connect and updated by read and send; handleIdleEvent measures idleness from both.
	 */
	private long lastReadTime;
	private long lastWriteTime;
	private Thread readThead;
	private Thread idleThread;
	/**
	 * Set true at the end of connect and false by disconnect; both worker loops run only while it
	 * is true.
	 */
	private boolean alive = false;
	/**
	 * 持久连接空闲时间(毫秒),10s
	 */
	private long idleTime = 10000L;

	@Override
	public void setMessagetListener(IMessageListener messageListener) {
		this.messageListener = messageListener;
	}

	@Override
	public IMessageListener getMessageListener() {
		return messageListener;
	}

	@Override
	public void addConnectionStateListener(IConnectionStateListener connectionStateListener) {
		this.addConnectionStateListener(-1, connectionStateListener);
	}

	/**
	 * An index of -1 appends; any other value inserts at that position, and List.add throws if it
	 * is out of range.
	 */
	@Override
	public void addConnectionStateListener(int index, IConnectionStateListener connectionStateListener) {
		if (connectionStateListener == null) {
			return;
		}

		this.listenerLock.writeLock().lock();
		try {
			if (index == -1) {
				this.connectionStateListeners.add(connectionStateListener);
			} else {
				this.connectionStateListeners.add(index, connectionStateListener);
			}
		} finally {
			this.listenerLock.writeLock().unlock();
		}
	}

	@Override
	public void removeConnectionStateListener(IConnectionStateListener connectionStateListener) {
		if (connectionStateListener == null) {
			return;
		}

		this.listenerLock.writeLock().lock();
		try {
			this.connectionStateListeners.remove(connectionStateListener);
		} finally {
			this.listenerLock.writeLock().unlock();
		}
	}

	/**
	 * The new value is used as the idle threshold at once, but the check interval is fixed when
	 * the idle thread starts.
	 */
	public void setIdleTime(long idleTime) {
		this.idleTime = idleTime;
	}

	public long getIdleTime() {
		return idleTime;
	}

	/**
	 * Listeners run outside the lock, and a throwable from one is logged so the rest still get the
	 * event.
	 */
	private void fireConnectionStateListener(ConnectionState state, String remoteAddress, Object data) {
		//复制一份监听器列表用于事件的分发
		List<IConnectionStateListener> listeners = new ArrayList<IConnectionStateListener>();
		this.listenerLock.readLock().lock();
		try {
			listeners.addAll(this.connectionStateListeners);
		} finally {
			this.listenerLock.readLock().unlock();
		}

		for (int i = 0, size = listeners.size(); i < size; i++) {
			IConnectionStateListener listener = listeners.get(i);
			try {
				listener.onMessage(state, remoteAddress, data);
			} catch (Throwable cause) {
				logger.error(cause.getMessage(), cause);
			}
		}
	}

	/**
	 * 从指定输入流读取数据
	 * 
	 * @param in
	 *            输入流
	 * @param data
	 *            接收数据的缓冲区
	 * @param offset
	 *            起始下标
	 * @param len
	 *            读取长度
	 * @return 缓冲区长度，缓冲区为空时返回最后一次读取的结果
	 * @throws IOException
	 */
	public static int readFromInputStream(InputStream in, byte[] data, int offset, int len) throws IOException {
		// Loops until len bytes have arrived, advancing offset by each partial read; end of stream
		// throws EOFException and a zero-byte read waits 100 ms before retrying. Example: 4 bytes
		// arriving as 3 then 1 take two passes and return data.length, not len.
		int count;
		do {
			count = in.read(data, offset, len);
			if (count == -1) {
				throw new EOFException("end of stream");
			}
			if (count == 0) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {

				}
			}

			len -= count;
			offset += count;

		} while (len > 0);

		if (data.length == 0) {
			return count;
		}
		return data.length;
	}

	/**
	 * Reader thread body: reads a 4-byte length, then exactly that many bytes, and passes the
	 * frame to read.
	 */
	private void handleReadEvent() {
		while (this.alive) {
			try {
				byte[] lenBytes = new byte[4];
				readFromInputStream(this.input, lenBytes, 0, 4);
				int len = ByteUtil.byteArray2Int(lenBytes, 0);

				byte[] content = new byte[len];
				readFromInputStream(this.input, content, 0, len);

				read(content);
			} catch (IOException cause) {
				// A stream failure ends the loop, since disconnect clears alive.
				logger.error(cause.getMessage(), cause);
				fireConnectionStateListener(ConnectionState.EXCEPTION, this.remoteAddress, cause);
				this.disconnect();
			} catch (Exception cause) {
				// Any other exception is reported but leaves the loop reading the same stream.
				logger.error(cause.getMessage(), cause);
				fireConnectionStateListener(ConnectionState.EXCEPTION, this.remoteAddress, cause);
			}
		}
	}

	private void handleIdleEvent() {
		// The interval is a quarter of idleTime, falling back to half and then to idleTime itself.
		// Example: 10000 ms gives 2500, 3 gives 1, 1 gives 1.
		long idleTime = this.idleTime;
		long checkInteval = idleTime / 4;
		if (checkInteval == 0) {
			checkInteval = idleTime / 2;
		}
		if (checkInteval == 0) {
			checkInteval = this.idleTime;
		}

		long time, readIdleTime, writedleTime, curIdleTime;
		while (this.alive) {
			try {
				Thread.sleep(checkInteval);
				time = System.currentTimeMillis();

				readIdleTime = time - this.lastReadTime;
				writedleTime = time - this.lastWriteTime;

				// Taking the smaller gap means a heartbeat goes out only when both directions have
				// been quiet longer than idleTime. Example: read 12 s ago, written 4 s ago,
				// idleTime 10 s gives 4 s, so no heartbeat.
				if (readIdleTime > writedleTime) {
					curIdleTime = writedleTime;
				} else {
					curIdleTime = readIdleTime;
				}

				if (curIdleTime > this.idleTime) {
					// The heartbeat send resets lastWriteTime, so the next one waits at least
					// another idleTime.
					this.idle();
				}
			} catch (Exception cause) {
				logger.error(cause.getMessage(), cause);
			}
		}

	}

	@Override
	public boolean connect(String address, int timeout) throws Exception {
		if (address.startsWith("sslsocket://")) {
			X509TrustManager xtm = new CustomTrustManager();

			TrustManager[] tms = { xtm };
			SSLContext ctx = SSLContext.getInstance("SSL");
			ctx.init(null, tms, null);

			SSLSocketFactory factory = ctx.getSocketFactory();
			this.socket = factory.createSocket();
		} else {
			this.socket = new Socket();
		}

		int index = address.lastIndexOf("/");
		if (index != -1) {
			address = address.substring(index + 1);
		}
		this.remoteAddress = address;

		index = address.lastIndexOf(":");
		String host = address.substring(0, index);
		int port = Integer.parseInt(address.substring(index + 1), 10);

		if (timeout == -1) {
			timeout = this.timeout;
		}

		SocketAddress socketAddress = new InetSocketAddress(host, port);
		this.socket.connect(socketAddress, timeout);
		if (this.socket instanceof SSLSocket) {
			// 校验服务端证书是否属于所连接的主机
			SSLSession session = ((SSLSocket) this.socket).getSession();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
				this.socket.close();
				this.socket = null;
				throw new SSLPeerUnverifiedException("host[" + host + "] not verified");
			}
		}

		// Buffered output sends nothing until flushed, which send does after each frame.
		this.input = new BufferedInputStream(this.socket.getInputStream());
		this.output = new BufferedOutputStream(this.socket.getOutputStream());

		// 读取对端发来的逻辑地址信息
		byte[] lenBytes = new byte[4];
		// This first frame arrives before the reader thread exists, so it is read here and never
		// reaches the message listener.
		readFromInputStream(this.input, lenBytes, 0, 4);
		int len = ByteUtil.byteArray2Int(lenBytes, 0);

		byte[] bytes = new byte[len];
		readFromInputStream(this.input, bytes, 0, len);
		Map<String, String> metadata = ByteUtil.bytes2Map(bytes);
		this.remoteLogicalAddr = metadata.get("toAddress");

		String fromAddress = metadata.get("fromAddress");
		// Uses the raw toAddress, before the fallback below replaces a missing one.
		this.localLogicalAddr = this.remoteLogicalAddr + "|" + fromAddress;

		// 本地地址：本机IP加远端端口
		String host_ip = NetworkUtil.getLocalIP();

		StringBuilder localSb = new StringBuilder();
		localSb.append(host_ip);
		localSb.append(":");
		localSb.append(port);
		this.localAddress = localSb.toString();
		// 对端未给出逻辑地址时以其网络地址代替
		if (this.remoteLogicalAddr == null) {
			this.remoteLogicalAddr = this.remoteAddress;
		}
		// alive and both timestamps are set before the threads start, so the reader loop runs and
		// the idle check starts from now.
		this.alive = true;
		this.lastWriteTime = this.lastReadTime = System.currentTimeMillis();

		this.readThead = new Thread() {
			@Override
			public void run() {
				handleReadEvent();
			}
		};
		this.readThead.start();

		this.idleThread = new Thread() {
			@Override
			public void run() {
				handleIdleEvent();
			}
		};
		this.idleThread.start();

		// The reader is already running, so a message may be handled before listeners see
		// CONNECTED.
		this.fireConnectionStateListener(ConnectionState.CONNECTED, this.remoteAddress, null);

		return true;

	}

	@Override
	public boolean isConnected() {
		// disconnect nulls the socket after closing it, which makes this false; Socket.isConnected
		// alone stays true after close.
		if (this.socket == null) {
			return false;
		}

		boolean connected = this.socket.isConnected();
		return connected;
	}

	@Override
	public boolean disconnect() {
		// Clearing alive first stops both worker loops at their next check; DISCONNECTED is fired
		// on every call, even if nothing was open.
		this.alive = false;

		if (this.input != null) {
			try {
				this.input.close();
			} catch (Exception cause) {
				logger.error(cause.getMessage(), cause);
			}
		}

		if (this.output != null) {
			try {
				this.output.close();
			} catch (Exception cause) {
				logger.error(cause.getMessage(), cause);
			}
		}

		if (this.socket != null) {
			if (this.socket.isConnected()) {
				try {
					this.socket.close();
					this.socket = null;
				} catch (Exception cause) {
					logger.error(cause.getMessage(), cause);
				}
			}

		}

		this.fireConnectionStateListener(ConnectionState.DISCONNECTED, this.remoteAddress, null);
		return true;
	}

	@Override
	public String getLocalAddress() {
		return this.localAddress;
	}

	@Override
	public String getRemoteAddress() {
		return this.remoteAddress;
	}

	@Override
	public String getLocalLogicalAddr() {
		return this.localLogicalAddr;
	}

	@Override
	public String getRemoteLogicalAddr() {
		return this.remoteLogicalAddr;
	}

	/**
	 * send has already logged, reported and disconnected on failure, so nothing more is done here.
	 */
	public void idle() {
		try {
			this.send(new byte[] { HEART_REQUEST_MARK });
		} catch (Exception cause) {

		}
	}

	public void read(byte[] data) {
		// Every frame, heartbeat replies included, counts as read activity for the idle check.
		this.lastReadTime = System.currentTimeMillis();
		if (data.length == 1 && data[0] == HEART_RESPONSE_MARK) {
			return;
		}

		try {
			this.messageListener.handleMessage(remoteAddress, data);
		} catch (Exception cause) {
			logger.error(cause.getMessage(), cause);
		}
	}

	@Override
	public void send(byte[] message) throws Exception {
		try {
			this.lastWriteTime = System.currentTimeMillis();
			byte[] lenBytes = ByteUtil.int2byteArray(message.length);

			// 心跳线程与业务线程共用输出流，长度与内容须连续写出
			synchronized (this) {
				this.output.write(lenBytes);
				this.output.write(message);
				this.output.flush();
			}

		} catch (Exception cause) {
			// Any failure, a null stream before connect included, closes the channel and is
			// rethrown to the caller.
			logger.error(cause.getMessage(), cause);
			fireConnectionStateListener(ConnectionState.EXCEPTION, this.remoteAddress, cause);
			this.disconnect();
			throw cause;
		}
	}

}
