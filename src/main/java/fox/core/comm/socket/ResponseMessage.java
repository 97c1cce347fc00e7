/*
 * A reply body paired with its ContentType, set only in the constructor and returned by an
 * IMessageService.
 */
package fox.core.comm.socket;

/**
 * response消息
 */
public class ResponseMessage {

	private Object content;
	private ContentType contentType;

	public ResponseMessage(Object content, ContentType contentType) {
		this.content = content;
		this.contentType = contentType;
	}

	public Object getContent() {
		return content;
	}

	public ContentType getContentType() {
		return contentType;
	}
}
