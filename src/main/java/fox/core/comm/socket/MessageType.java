/*
 * Message kinds with the short codes carried in msgT; only rsp and req also start a frame's first
 * line.
 */
package fox.core.comm.socket;

/**
 * 消息类型
 * 
 */
public enum MessageType {
	/**
	 * 响应消息
	 */
	Response("rsp"),
	/**
	 * 请求消息
	 */
	Request("req"),
	/**
	 * 跟踪消息
	 */
	Trace("trc"),
	/**
	 * 通知消息
	 */
	Notify("ntf"),
	/**
	 * 重定向消息
	 */
	Redirect("red"),
	/**
	 * 心跳消息
	 */
	Heart("hrt");

	private final String val;

	private MessageType(String val) {
		this.val = val;
	}

	public String value() {
		return val;
	}
}
