package fox.core.comm.socket;

/**
 * 消息回调接口
 */
public interface IMessageCallback {
    /**
     * Callbacks for incoming messages, delivery reports and failures.
     */
    void onMessage(String messageId, String errCode, Object resp);

    void onReport(String requestId, String timeout, Object resp);

    void onException(String requestId, String status, Object resp);
}
