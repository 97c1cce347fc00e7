/*
 * MessageHandler sends messages through a MessageDispatcher and routes incoming ones either to
 * services registered by name or to callbacks waiting for a reply. Each outgoing message carries
 * headers for destination ("addr/module/service"), source, message type and content type. A
 * message that expects a reply gets a numeric id and a CallbackRecord in msgCallbackMap, which is
 * guarded by callbackLock. syncSend blocks on a Condition of that lock until handleResponse or one
 * of the handleException methods removes the record and signals it. Incoming messages are routed
 * by type and, for responses, by the first digit of the status code.
 */
package fox.core.comm.socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHandler implements ProtocolConstants{
	/**
	 * Caps how many stack frames getStackTrace appends to an error reply body.
	 */
	private static final int EXCEPTION_STACK_LEVEL=15;
	/**
	 * Separates the error text from the stack frames in an error reply body.
	 */
	public static final String SPLIT="><";
	private static Logger logger = LoggerFactory.getLogger(MessageHandler.class);

	private String name;
	private MessageDispatcher messageDispatcher;

	/**
	 * Keyed by the service segment of the destination; a concurrent map, so services can be
	 * registered while messages are being handled.
	 */
	private Map<String, IMessageService> messageServiceMap = new ConcurrentHashMap<String, IMessageService>();

	/**
	 * Ids are unique only within this handler; the first id produced is "1".
	 */
	private AtomicLong messageIdSeed = new AtomicLong(0);

	/**
	 * Guards msgCallbackMap, which is a plain HashMap, and owns every Condition syncSend waits on,
	 * so signals must be sent while holding it.
	 */
	private Lock callbackLock = new ReentrantLock();

	private Map<String, CallbackRecord> msgCallbackMap = new HashMap<String, CallbackRecord>();

	MessageHandler(String name, MessageDispatcher messageDispatcher) {
		this.name = name;
		this.messageDispatcher = messageDispatcher;
	}

	public String getName() {
		return name;
	}

	public MessageDispatcher getMessageDispatcher() {
		return messageDispatcher;
	}
	
	/**
	 * incrementAndGet gives each concurrent sender a distinct id; e.g. a seed of 4 yields "5".
	 */
	private String generateMessageId(){
		long id=this.messageIdSeed.incrementAndGet();
		String msgId=String.valueOf(id);
		return msgId;
	}

	/**
	 * Every type except Notify counts as expecting a reply, Redirect included.
	 */
	private boolean isNeedResponse(String requestType) {
		boolean res = !MessageType.Notify.value().equals(requestType);
		return res;
	}

	public void asyncSend(MessageType requestType, String destination, String destinationModule, String destinationService, Object content,
	        ContentType contentType) throws Exception {
		asyncSend(requestType, destination, destinationModule, destinationService, content, contentType, null);
	}

	/**
	 * With a null callback or a Notify type, no MESSAGE_ID header is set and nothing is
	 * registered, so any reply cannot be matched. The record has no Condition, so a reply only
	 * runs the callback.
	 */
	public void asyncSend(MessageType requestType, String destination, String destinationModule, String destinationService, Object content,
	        ContentType contentType, IMessageCallback callback) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		// The receiver's handleRequest/handleNotify take the service name from the third segment
		// of this string.
		String target = destination + "/" + destinationModule + "/" + destinationService;
		headers.put(DESTINATION, target);
		headers.put(SOURCE, getLocalLogicalAddr() + "/" + getName());
		headers.put(MESSAGE_TYPE, requestType.value());
		headers.put(CONTENT_TYPE, contentType.value());
		String messageId = null;

		if (callback != null) {
			if (isNeedResponse(requestType.value())) {
				messageId = generateMessageId();
				headers.put(MESSAGE_ID, messageId);
				CallbackRecord record = new CallbackRecord(callback, null);
				this.callbackLock.lock();
				try {
					this.msgCallbackMap.put(messageId, record);
				} finally {
					this.callbackLock.unlock();
				}
			}
		}
		Message message = new Message(headers, content);
		try {
			this.messageDispatcher.sendMessage(message);
		} catch (Exception e) {
			// The record is dropped before rethrowing so a failed send leaves nothing pending.
			if (messageId != null)
				this.msgCallbackMap.remove(messageId);
			throw e;
		}
	}

	/**
	 * Waits in two phases: up to connectedTimeout for a report or a result, then up to timeout for
	 * the result. A value of -1 means waiting without limit.
	 */
	public Object syncSend(MessageType requestType, String destination, String destinationModule, String destinationService, Object content,
	        ContentType contentType, long connectedTimeout, long timeout) throws Exception {

		// A null destination falls back to the dispatcher's remote logical address.
		if (destination == null)
			destination = getRemoteLogicalAddr();
		
		// A Notify gets no reply, so it is sent without a callback and an empty byte array is
		// returned at once.
		if (!isNeedResponse(requestType.value())) {
			asyncSend(requestType, destination, destinationModule, destinationService, content, contentType);
			byte[] result=new byte[0];
			return result;
		}

		// When both are limited, the connect wait never exceeds the whole timeout; e.g. 5000 and
		// 3000 gives a connect wait of 3000.
		if(timeout!=-1&&connectedTimeout!=-1&&connectedTimeout>timeout)
			connectedTimeout=timeout;
		

		Map<String, String> headers = new HashMap<String, String>();
		String target = destination + "/" + destinationModule + "/" + destinationService;
		headers.put(DESTINATION, target);
		headers.put(SOURCE, getLocalLogicalAddr() + "/" + getName());
		headers.put(MESSAGE_TYPE, requestType.value());
		headers.put(CONTENT_TYPE, contentType.value());

		String messageId = generateMessageId();
		headers.put(MESSAGE_ID, messageId);

		Message message = new Message(headers, content);

		// The record carries this Condition so reply handlers on other threads can wake exactly
		// this caller.
		final Condition con = this.callbackLock.newCondition();

		// One-element arrays let the anonymous callback store values that this thread reads after
		// the waits, under the same lock.
		final Object[] res = new Object[1];
		final Boolean[] connectedMark = new Boolean[]{false};
		

		IMessageCallback callback = new IMessageCallback() {

			@Override
            public void onMessage(String source, String statusCode, Object content) {
				res[0] = content;
	        }

			@Override
            public void onException(String source, String statusCode, Object content) {
				// An error reply is stored as an Exception result, which is thrown to the caller
				// after the waits.
				res[0] = new Exception("statusCode[" + statusCode + "],errorInformation[" + content + "]");
	        }

			@Override
			public void onReport(String source, String statusCode, Object content) {
				// A report only marks the request as connected; it supplies no result.
				connectedMark[0]=true;
			}
		};

		// Registering before sending ensures an early reply already finds its record.
		CallbackRecord record = new CallbackRecord(callback, con);
		this.callbackLock.lock();
		try {
			this.msgCallbackMap.put(messageId, record);
		} finally {
			this.callbackLock.unlock();
		}

		try {
			this.messageDispatcher.sendMessage(message);
		} catch (Exception e) {
			// A send that fails leaves no record behind for a reply that will not come.
			this.callbackLock.lock();
			try {
				this.msgCallbackMap.remove(messageId);
			} finally {
				this.callbackLock.unlock();
			}
			throw e;
		}
		// The check and the await happen under the lock; await releases it, and handlers signal
		// under the same lock, so a signal cannot slip in between the check and the wait.
		this.callbackLock.lock();
		try {
			if (!connectedMark[0] && res[0] == null) {
				if (connectedTimeout == -1L)
					con.await();
				else
					con.await(connectedTimeout, TimeUnit.MILLISECONDS);
				// Neither a report nor a result after the connect wait counts as a connect
				// timeout.
				if (!connectedMark[0]&&res[0] == null) {
					TimeoutException timeoutException = new TimeoutException("message[destinationtModule=" + destinationModule
					        + ",destinationtService=" + destinationService + ",messageId=" + messageId + "] have not connected in "
					        + timeout + "ms");
					throw timeoutException;
				}
			}
			// This is reached either right after a report, or when a result already arrived before or
			// during the connect wait. In the second case the response wait is skipped.
			if (res[0] == null) {
				if (timeout == -1L)
					con.await();
				else
					con.await(timeout, TimeUnit.MILLISECONDS);
				if (res[0] == null) {
					TimeoutException timeoutException = new TimeoutException("message[destinationtModule=" + destinationModule
					        + ",destinationtService=" + destinationService + ",messageId=" + messageId + "] have not response in "
					        + timeout + "ms");
					throw timeoutException;
				}
			}
		} catch (Exception e) {
			// On timeout or interrupt the record is removed, so a late reply finds nothing and
			// handleResponse returns without calling back.
			this.msgCallbackMap.remove(messageId);
			throw e;
		} finally {
			this.callbackLock.unlock();
		}
		// An Exception stored by onException is rethrown rather than returned.
		if (res[0] instanceof Exception)
			throw (Exception) res[0];
		return res[0];
	}
	
	/**
	 * The connect wait becomes half the timeout; e.g. 3000 gives 1500, while 1 gives 0, which
	 * falls back to 1. A timeout of -1 leaves both waits unlimited.
	 */
	public Object syncSend(MessageType requestType, String destination, String destinationModule, String destinationService, Object content, ContentType contentType,
			long timeout) throws Exception {
		long connectedTimeout=-1;
		if(timeout!=-1){
			connectedTimeout=timeout/2;
			if(connectedTimeout==0)
				connectedTimeout=timeout;
		}
		Object res=syncSend(requestType,destination,destinationModule,destinationService,content,contentType,connectedTimeout,timeout);
		return res;
	}

	/**
	 * Both waits are unlimited.
	 */
	public Object syncSend(MessageType requestType, String destination, String destinationModule, String destinationService, Object content, ContentType contentType) throws Exception {
		 Object res= syncSend(requestType, destination, destinationModule,  destinationService,  content,  contentType, -1);
		 return res;
	}
	

	/**
	 * Redirect is handled the same way as Notify. The code reads the first character of
	 * STATUS_CODE, so a response needs a non-empty status.
	 */
	void handleMessage(String source, Message message) {
		String messageType = message.getHeader(MESSAGE_TYPE);
		if (MessageType.Request.value().equals(messageType)) {
			handleRequest(source, message);
		} else if (MessageType.Redirect.value().equals(messageType)) {
			handleNotify(source, message);
		} else if (MessageType.Notify.value().equals(messageType)) {
			handleNotify(source, message);
		} else if (MessageType.Response.value().equals(messageType)) {
			String statusCode = message.getHeader(STATUS_CODE);
			// E.g. "200" goes to handleResponse, "100" to handleReport, and "404" or "500" to
			// handleException.
			if (statusCode.charAt(0) == '2') {
				handleResponse(source, statusCode, message);
			} else if (statusCode.charAt(0) == '1') {
				handleReport(source, statusCode, message);
			} else {
				handleException(source, statusCode, message);
			}
		} else {
			logger.error("unsupport message type[" + messageType + "] from " + source);
		}
	}

	/**
	 * Fails every pending call at once with status "400", using the exception message, or
	 * toString() when the message is null.
	 */
	void handleException(String source, Throwable exception) {
		List<CallbackRecord> recList = new ArrayList<CallbackRecord>();
		this.callbackLock.lock();
		try {
			// This takes the pending records out of the map so callbacks run without holding the
			// lock; each waiter sees the error through its callback once.
			recList.addAll(this.msgCallbackMap.values());
			this.msgCallbackMap.clear();
		} finally {
			this.callbackLock.unlock();
		}
		String statusCode = "400";
		String errMsg = exception.getMessage();
		if (errMsg == null){
			errMsg = exception.toString();
		}
		int size = recList.size();
		for (int i = 0; i < size; i++) {
			CallbackRecord rec = recList.get(i);
			try {
				rec.callback.onException(source, statusCode, errMsg);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				// Only records from syncSend have a Condition; asynchronous records just get the
				// callback.
				if (rec.condition != null) {
					this.callbackLock.lock();
					try {
						rec.condition.signalAll();
					} finally {
						this.callbackLock.unlock();
					}
				}
			}
		}
	}

	private void handleRequest(String source, Message message) {
		String destination = message.getHeader(DESTINATION);
		// destination is "address/module/service[/...]"; take the service part
		int index = destination.indexOf('/');
		// E.g. "host/mod/svc/x": index is 4, sIndex is 9, eIndex is 12, giving "svc";
		// "host/mod/svc" has no later slash, so eIndex becomes the length.
		int sIndex = destination.indexOf('/', index + 1) + 1;
		int eIndex = destination.indexOf('/', sIndex);
		if (eIndex == -1)
			eIndex = destination.length();
		String serviceName = destination.substring(sIndex, eIndex);

		IMessageService messageService = this.messageServiceMap.get(serviceName);
		if (messageService != null) {
			String messageId = message.getHeader(MESSAGE_ID);
			ResponseMessage responseMsg = null;
			try {
				Object content = message.getContent();
				String type = message.getHeader(CONTENT_TYPE);
				ContentType contentType = ContentType.parse(type);
				RequestMessage requestMsg = new RequestMessage(source, content, contentType);
				// The monitor carries the caller, destination and message id; a "connected" report
				// is sent through it before the service runs.
				ReportMonitor monitor = new ReportMonitor(source, destination, messageId, this.messageDispatcher);
				monitor.report("connected", ContentType.String_UTF8);
				responseMsg = messageService.run(source, requestMsg, monitor);
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
				responseException(source, messageId, "500", e);
				return;
			}
			// A null result is answered with an empty binary body, so the caller still gets a 200.
			if (responseMsg == null)
				responseMsg = new ResponseMessage(new byte[0], ContentType.Binary_Array);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(MESSAGE_TYPE, MessageType.Response.value());
			headers.put(DESTINATION, source);
			headers.put(MESSAGE_ID, messageId);
			headers.put(CONTENT_TYPE, responseMsg.getContentType().value());
			headers.put(STATUS_CODE, "200");
			Message res = new Message(headers, responseMsg.getContent());
			try {
				this.messageDispatcher.sendMessage(res);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

		} else {
			// An unknown service name is answered with a "400" error reply.
			Exception e = new Exception("the message service[" + serviceName + "],not exist");
			String messageId = message.getHeader(MESSAGE_ID);
			responseException(source, messageId, "400", e);
		}
	}

	/**
	 * Uses the same service lookup as handleRequest, but discards the result and sends no success
	 * reply. Failures are still answered, using the incoming message id, which a notification may
	 * not carry.
	 */
	private void handleNotify(String source, Message message) {
		String destination = message.getHeader(DESTINATION);
		int index = destination.indexOf('/');
		int sIndex = destination.indexOf('/', index + 1) + 1;
		int eIndex = destination.indexOf('/', sIndex);
		if (eIndex == -1)
			eIndex = destination.length();
		String serviceName = destination.substring(sIndex, eIndex);

		IMessageService messageService = this.messageServiceMap.get(serviceName);
		if (messageService != null) {
			String messageId = message.getHeader(MESSAGE_ID);
			try {
				Object content = message.getContent();
				String type = message.getHeader(CONTENT_TYPE);
				ContentType contentType = ContentType.parse(type);
				RequestMessage requestMsg = new RequestMessage(source, content, contentType);
				ReportMonitor monitor = new ReportMonitor(source, destination, messageId, this.messageDispatcher);
				messageService.run(source, requestMsg, monitor);
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
				responseException(source, messageId, "500", e);
				return;
			}
		} else {
			Exception e = new Exception("the message service[" + serviceName + "],not exist");
			String messageId = message.getHeader(MESSAGE_ID);
			responseException(source, messageId, "400", e);
		}
	}

	/**
	 * The record is read but not removed, so it stays registered for the final response or error.
	 */
	private void handleReport(String source, String statusCode, Message message) {
		String messageId = message.getHeader(MESSAGE_ID);
		if (messageId == null) {
			return;
		}
		CallbackRecord rec = null;
		this.callbackLock.lock();
		try {
			rec = this.msgCallbackMap.get(messageId);
		} finally {
			this.callbackLock.unlock();
		}
		if (rec == null)
			return;
		try {
			rec.callback.onReport(source, statusCode, message.getContent());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} 
	}

	/**
	 * Removing the record makes a second response with the same id a no-op. The callback runs
	 * outside the lock, and the signal in finally wakes syncSend even if the callback throws.
	 */
	private void handleResponse(String source, String statusCode, Message message) {
		String messageId = message.getHeader(MESSAGE_ID);
		if (messageId == null) {
			return;
		}
		CallbackRecord rec = null;
		this.callbackLock.lock();
		try {
			rec = this.msgCallbackMap.remove(messageId);
		} finally {
			this.callbackLock.unlock();
		}
		if (rec == null)
			return;
		try {
			rec.callback.onMessage(source, statusCode, message.getContent());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (rec.condition != null) {
				this.callbackLock.lock();
				try {
					rec.condition.signalAll();
				} finally {
					this.callbackLock.unlock();
				}
			}
		}
	}

	/**
	 * Same removal and signalling as handleResponse, but for any status that starts with neither
	 * '1' nor '2'.
	 */
	private void handleException(String source, String statusCode, Message message) {
		String messageId = message.getHeader(MESSAGE_ID);
		if (messageId == null) {
			return;
		}
		CallbackRecord rec = null;
		this.callbackLock.lock();
		try {
			rec = this.msgCallbackMap.remove(messageId);
		} finally {
			this.callbackLock.unlock();
		}
		if (rec == null)
			return;
		try {
			rec.callback.onException(source, statusCode, message.getContent());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (rec.condition != null) {
				this.callbackLock.lock();
				try {
					rec.condition.signalAll();
				} finally {
					this.callbackLock.unlock();
				}
			}
		}
	}

	/**
	 * The body is the error message, or toString() when it is null, followed by SPLIT and at most
	 * EXCEPTION_STACK_LEVEL frames. A failed send is only logged.
	 */
	private void responseException(String destination, String messageId, String statusCode, Throwable e) {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(MESSAGE_TYPE, MessageType.Response.value());
			headers.put(DESTINATION, destination);
			headers.put(SOURCE, getLocalLogicalAddr() + "/" + getName());
			headers.put(STATUS_CODE, statusCode);
			headers.put(MESSAGE_ID, messageId);
			headers.put(CONTENT_TYPE, ContentType.String_UTF8.value());
			String errorMsg = e.getMessage();
			if(errorMsg==null)
				errorMsg=e.toString();
			errorMsg+=getStackTrace(e);
			Message message = new Message(headers, errorMsg);
			this.messageDispatcher.sendMessage(message);
		} catch (Exception ex) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns "" for a null throwable; otherwise SPLIT, then each frame followed by a newline and
	 * a tab. E.g. 40 frames yields only the first 15.
	 */
	private String getStackTrace(Throwable e) {
		if(e==null||e.getStackTrace()==null)
			return "";
		StackTraceElement[] stes = e.getStackTrace();
		StringBuilder sb = new StringBuilder();
		sb.append(SPLIT);
		int size=Math.min(EXCEPTION_STACK_LEVEL, stes.length);
		for (int i =0; i <size; i++) {
			sb.append(stes[i].toString());
			sb.append("\n\t");
		}
		return sb.toString();
	}

	/**
	 * Replaces any service already registered under the same name.
	 */
	public void addMessageService(String serviceName, IMessageService messageService) {
		this.messageServiceMap.remove(serviceName);
		this.messageServiceMap.put(serviceName, messageService);
	}

	public IMessageService removeMessageService(String serviceName) {
		return this.messageServiceMap.remove(serviceName);
	}

	public IMessageService getMessageService(String serviceName) {
		IMessageService msgService = this.messageServiceMap.get(serviceName);
		return msgService;
	}

	/**
	 * Matches by identity and removes only the first record found. A syncSend waiter is signalled,
	 * finds no result and throws a timeout.
	 */
	public boolean removeMessageCallback(IMessageCallback callback) {
		String id = null;
		this.callbackLock.lock();
		try {
			for (Map.Entry<String, CallbackRecord> entry : this.msgCallbackMap.entrySet()) {
				if (entry.getValue().callback == callback) {
					id = entry.getKey();
					break;
				}
			}
			if (id != null) {
				CallbackRecord rec = this.msgCallbackMap.remove(id);
				if (rec != null) {
					if (rec.condition != null)
						rec.condition.signalAll();
				}
				return true;
			} else
				return false;
		} finally {
			this.callbackLock.unlock();
		}
	}
	
	public String getRemoteAddress() throws Exception {
		return this.messageDispatcher.getCurrentRemoteAddress();
	}
	
	public String getLocalAddress() {
		return this.messageDispatcher.getLocalAddress();
	}
	
	public String getLocalLogicalAddr() throws Exception {
		return this.messageDispatcher.getLocalLogicalAddr();
	}
	
	public String getRemoteLogicalAddr() throws Exception {
		return this.messageDispatcher.getRemoteLogicalAddr();
	}
	/**
	 * condition is null for records from asyncSend and set for records from syncSend.
	 */
	private class CallbackRecord {

		public IMessageCallback callback;
		public Condition condition;

		public CallbackRecord(IMessageCallback callback, Condition condition) {
			this.callback = callback;
			this.condition = condition;
		}
	}
}
