/*
 * Holds the source, content and content type of a request; the values are set once in the
 * constructor and only read back through getters.
 */
package fox.core.comm.socket;

/**
 * request消息
 * 
 *
 */
public class RequestMessage {
	
	private String source;
	private Object content;
	private ContentType contentType;
	public RequestMessage(String source, Object content, ContentType contentType) {
		super();
		this.source = source;
		this.content = content;
		this.contentType = contentType;
	}
	
	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}
	
	/**
	 * @return the content
	 */
	public Object getContent() {
		return content;
	}
	
	/**
	 * @return the contentType
	 */
	public ContentType getContentType() {
		return contentType;
	}
	
	
}
