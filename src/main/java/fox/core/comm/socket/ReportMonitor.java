/*
 * Sends progress reports back to the sender of a request: report builds an rsp message with status
 * 100, addressed to the stored source and carrying the original message id, and hands it to the
 * MessageDispatcher.
 */
package fox.core.comm.socket;

import java.util.HashMap;
import java.util.Map;

/**
 *	报告跟踪 
 *
 */
public class ReportMonitor implements ProtocolConstants{
	private String source;
	private String destination;
	private String messageId;
	private MessageDispatcher messageDispatcher;
	public ReportMonitor(String source,String destination,String messageId,MessageDispatcher messageDispatcher){
		this.source = source;
		this.destination = destination;
		this.messageId = messageId;
		this.messageDispatcher = messageDispatcher;
	}
	
	/**
	 * Each call builds a fresh header map and message, reusing the same id and status 100 every
	 * time.
	 */
	public void report(Object content,ContentType contentType) throws Exception{
		Map<String,String> headers = new HashMap<String,String>();
		headers.put(MESSAGE_TYPE, MessageType.Response.value());
		headers.put(DESTINATION, source);
		headers.put(MESSAGE_ID, messageId);
		headers.put(CONTENT_TYPE, contentType.value());
		headers.put(STATUS_CODE, "100");
		Message res = new Message(headers,content);
		messageDispatcher.sendMessage(res);
	}
	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}
	/**
	 * @return the destination
	 */
	public String getDestination() {
		return destination;
	}
	
}
