/*
 * Routes messages between one socket channel and handlers named by module, through a shared
 * instance. After init wires a parser, a channel and a state listener, outgoing messages connect
 * lazily, get the session id header, and are encoded and sent. Incoming bytes are decoded and
 * routed by the module segment of their destination header, and failures are answered with a 400
 * response. Connection exceptions are broadcast to every registered handler. One lock guards
 * handler creation and removal, the registry snapshot, and connect and disconnect.
 */
package fox.core.comm.socket;

import fox.core.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDispatcher implements IMessageListener, ProtocolConstants {
	final static int IN = 0;
	final static int OUT = 1;
	private static Logger logger = LoggerFactory.getLogger(MessageDispatcher.class);
	private static MessageDispatcher messageDispatcher = new MessageDispatcher();

	private String address;
	private Lock lock = new ReentrantLock();
	private IMessageChannel messageChannel;
	private MessageParser messageParser;
	/**
	 * Handlers keyed by module name, which is the segment handleMessage routes on.
	 */
	private Map<String, MessageHandler> messageHandlerRegister = new ConcurrentHashMap<>();
	private String sessionId;

	private int timeout = 60000;

	public static MessageDispatcher getInstance() {
		return messageDispatcher;
	}

	/**
	 * Must run before any other call, because until then the parser and channel are null.
	 */
	public void init() {
		this.messageParser = new MessageParser();
		this.messageChannel = new SocketMsgChannel();
		messageChannel.setMessagetListener(this);

		ConnectionStateListener connectionStateListener = new ConnectionStateListener();
		messageChannel.addConnectionStateListener(connectionStateListener);
	}

	public void destroy() {
		this.messageChannel.disconnect();
	}

	public MessageHandler getMessageHandler(String name) {
		// The lock makes lookup-then-create atomic, so concurrent callers asking for one name get
		// the same handler. Any name gets a handler created on demand.
		lock.lock();
		MessageHandler messageHandler;
		try {
			messageHandler = this.messageHandlerRegister.get(name);
			if (messageHandler == null) {
				messageHandler = new MessageHandler(name, this);
				this.messageHandlerRegister.put(name, messageHandler);
			}
		} finally {
			lock.unlock();
		}
		return messageHandler;
	}

	public MessageHandler removeMessageHandler(String name) {
		lock.lock();
		try {
			return this.messageHandlerRegister.remove(name);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Connects first, reusing a live link to the same address. The message's header map must be
	 * mutable for the session id stamp.
	 */
	public void sendMessage(Message message) throws Exception {
		boolean connected = this.connect();
		if (!connected) {
			throw new Exception("can not construct connection");
		}

		message.setHeader(SESSION_ID, getSessionId());

		byte[] bytes = this.messageParser.encodeMessage(message);
		this.messageChannel.send(bytes);
	}

	@Override
	public void handleMessage(String remoteAddress, byte[] content) {
		Message message = null;
		MessageHandler messageHandler = null;
		try {
			// If decoding throws, message stays null and the error reply below carries no message
			// id.
			message = this.messageParser.decodeMessage(content);
			String target = message.getHeader(DESTINATION);

			String module = null;
			// The module is the text between the first '/' and the next one, or the end. For
			// example, "/chat/room" gives sIndex 1, eIndex 5 and module "chat". With no '/',
			// indexOf returns -1, sIndex is 0, and no handler is looked up.
			int sIndex = 1 + target.indexOf('/');
			if (sIndex > 0) {
				int eIndex = target.indexOf('/', sIndex);
				if (eIndex == -1) {
					eIndex = target.length();
				}
				module = target.substring(sIndex, eIndex);
				// The register is a concurrent map, so this lookup needs no lock.
				messageHandler = this.messageHandlerRegister.get(module);
			}
			if (messageHandler == null) {
				String statusCode = message.getHeader(STATUS_CODE);
				// An unroutable reply whose status starts with 4 is only logged, never answered,
				// so the 400 replies built below do not get error replies of their own.
				if (statusCode != null && statusCode.startsWith("4")) {// 不提示模块不存在错误
					String text = String.valueOf(message.getContent());
					logger.error("远端返回错误:" + text);
					return;
				}
				String errorMsg = "the module[" + module + "],not exist";
				throw new Exception(errorMsg);
			}

			String source = message.getHeader(SOURCE);
			messageHandler.handleMessage(source, message);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				String errorMsg = e.getMessage();

				// The reply goes to the sender's transport address with status 400 and the
				// exception text as UTF-8 content. The message id is copied when decoding
				// succeeded, so the peer can match it to its request.
				Map<String, String> headers = new HashMap<>();
				headers.put(MESSAGE_TYPE, MessageType.Response.value());
				headers.put(DESTINATION, remoteAddress);
				headers.put(SOURCE, this.getLocalLogicalAddr());
				headers.put(STATUS_CODE, "400");// 默认40X

				if (message != null) {
					String messageId = message.getHeader(MESSAGE_ID);
					headers.put(MESSAGE_ID, messageId);
				}

				headers.put(CONTENT_TYPE, ContentType.String_UTF8.value());
				Message exceptionMsg = new Message(headers, errorMsg);
				this.sendMessage(exceptionMsg);
			} catch (Exception ex) {
				// Failures while reporting are only logged, so they do not propagate to the
				// channel.
				logger.error(ex.getMessage(), ex.getCause());
			}
		}
	}

	public void handleException(String source, Throwable exception) {
		// Handlers are copied under the lock and notified outside it, so a slow handler does not
		// block registration, and one handler's exception does not stop the rest.
		Map<String, MessageHandler> map = new HashMap<>();
		lock.lock();
		try {
			map.putAll(this.messageHandlerRegister);
		} finally {
			lock.unlock();
		}
		for (String name : map.keySet()) {
			MessageHandler messageHandler = map.get(name);
			try {
				messageHandler.handleException(source, exception);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Turns EXCEPTION state events into a handler broadcast; other states are ignored. A
	 * non-Exception payload is wrapped by its String.valueOf text, so null becomes "null".
	 */
	private class ConnectionStateListener implements IConnectionStateListener {
		@Override
		public void onMessage(ConnectionState state, String address, Object data) {
			if (ConnectionState.EXCEPTION == state) {
				Exception ex;
				if (data instanceof Exception) {
					ex = (Exception) data;
				} else {
					String msg = String.valueOf(data);
					ex = new Exception(msg);
				}
				MessageDispatcher.this.handleException(address, ex);
			}
		}
	}

	public boolean connect() throws Exception {
		// Reconnects to the last address that connected successfully; before any success that is
		// null, and it is passed to the channel as is.
		return this.connect(this.address);
	}

	public boolean connect(String address) throws Exception {
		lock.lock();
		try {
			// A live link to the same address returns at once; a live link elsewhere is closed
			// first. If not connected, a new connect is tried even for the same address.
			if (this.address != null) {
				boolean connectedNow = this.messageChannel.isConnected();
				if (connectedNow) {
					if (this.address.equals(address)) {
						return true;
					}
				}
				if (connectedNow) {
					this.messageChannel.disconnect();
				}
			}
			// The timeout is the fixed 60000 from the field. The address is stored only on
			// success, so after a failed attempt connect() still targets the previous one.
			boolean connected = this.messageChannel.connect(address, timeout);
			if (connected) {
				this.address = address;
			}
			return connected;
		} finally {
			lock.unlock();
		}
	}

	public boolean disconnect() {
		lock.lock();
		try {
			return this.messageChannel.disconnect();
		} finally {
			lock.unlock();
		}
	}

	public String getCurrentRemoteAddress() throws Exception {
		boolean connected = this.connect();
		if (!connected) {
			throw new Exception("can not construct connection");
		}
		String remoteAddress = this.messageChannel.getRemoteAddress();
		return remoteAddress;
	}

	/**
	 * Unlike the neighbouring getters, this does not connect first, so it reflects the channel's
	 * current state.
	 */
	public String getLocalAddress() {
		String localAddress = this.messageChannel.getLocalAddress();
		return localAddress;
	}

	public String getLocalLogicalAddr() throws Exception {
		boolean connected = this.connect();
		if (!connected) {
			throw new Exception("can not construct connection");
		}
		String localLogicalAddr = this.messageChannel.getLocalLogicalAddr();
		return localLogicalAddr;
	}

	public String getRemoteLogicalAddr() throws Exception {
		boolean connected = this.connect();
		if (!connected) {
			throw new Exception("can not construct connection");
		}
		String remoteLogicalAddr = this.messageChannel.getRemoteLogicalAddr();
		return remoteLogicalAddr;
	}

	/**
	 * Computed once from the local logical address and cached, even across later reconnects to
	 * another address.
	 */
	public String getSessionId() throws Exception {
		if (this.sessionId == null) {
			String logicalAddr = this.getLocalLogicalAddr();
			String[] parts = StringUtil.split(logicalAddr, "|");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				String[] octets = StringUtil.split(parts[i], ".");
				for (int j = 0; j < octets.length; j++) {
					if (j == 3) {
						sb.append(octets[j]);
					} else {
						int value = Integer.parseInt(octets[j]);
						String item = Integer.toHexString(value);
						if (item.length() == 1) {
							sb.append("0");
						}
						sb.append(item);
					}
				}
			}
			this.sessionId = sb.toString().toUpperCase(Locale.CHINA);
		}
		return this.sessionId;
	}

	public IMessageChannel getMessageChannel() {
		return messageChannel;
	}
}
