/*
 * Receives source, status code and content for normal messages, reports and exceptions.
 */
package fox.core.comm.socket;

/**
 * 消息回调接口
 */
public interface IMessageCallback {
    void onMessage(String source, String statusCode, Object content);

    void onReport(String source, String statusCode, Object content);

    void onException(String source, String statusCode, Object content);
}
