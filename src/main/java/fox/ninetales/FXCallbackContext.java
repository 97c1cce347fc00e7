package fox.ninetales;

import fox.ninetales.engine.FXBridge;

/**
 * 플러그인 실행 결과를 FXBridge를 통해 callback으로 전달하는 컨텍스트.
 */
public class FXCallbackContext {

    private FXBridge bridge;
    private boolean async;
    private String callbackId;

    /**
     * Constructor.
     *
     * @param bridge    The webview bridge
     */
    public FXCallbackContext(FXBridge bridge) {
        // Synchronous context with an empty callback id; results sent through it carry that empty
        // id.
        this(bridge, false, "");
    }

    /**
     * Constructor.
     *
     * @param bridge    The webview bridge
     */
    public FXCallbackContext(FXBridge bridge, boolean async, String callbackId) {
        this.bridge = bridge;
        this.async = async;
        this.callbackId = callbackId;
    }
    
    public boolean isAsync() {
        return async;
    }

    /**
     * 연결된 callback을 실행
     */
    public void callback(boolean keepCallback, FXPluginResult.Status status, Object args) {
        // Every helper ends here. keepCallback false marks the final result for this callbackId;
        // true allows more results to follow.
        FXPluginResult pluginResult = new FXPluginResult(keepCallback, callbackId, status, args);
        bridge.callback(pluginResult);
    }

    /**
     * Helper for success callbacks; returns Status.SUCCESS, or Status.NO_RESULT when args is null
     */
    public void success(Object args) {
        // A null payload is reported as NO_RESULT rather than SUCCESS, while an empty string still
        // counts as SUCCESS.
        FXPluginResult.Status status = FXPluginResult.Status.NO_RESULT;
        if (args != null) {
            status = FXPluginResult.Status.SUCCESS;
        }
        callback(false, status, args);
    }

    /**
     * Helper for success callbacks without data; returns Status.NO_RESULT
     */
    public void success() {
        // Sends an empty string, not null, as the payload.
        callback(false, FXPluginResult.Status.NO_RESULT, "");
    }
    
    /**
     * Helper for error callbacks; returns Status.ERROR
     */
    public void error(Object args) {
        callback(false, FXPluginResult.Status.ERROR, args);
    }
    
    /**
     * Helper for error callbacks without data; returns Status.ERROR
     */
    public void error() {
        callback(false, FXPluginResult.Status.ERROR, "");
    }

    /**
     * Helper for process callbacks that keep the callback; returns Status.SUCCESS, or Status.NO_RESULT when args is null
     */
    public void process(Object args) {
        // Same null rule as success(), but keepCallback stays true so further results may follow
        // on this callbackId.
        FXPluginResult.Status status = FXPluginResult.Status.NO_RESULT;
        if (args != null) {
            status = FXPluginResult.Status.SUCCESS;
        }
        callback(true, status, args);
    }
    
    /**
     * Helper for process callbacks without data that keep the callback; returns Status.NO_RESULT
     */
    public void process() {
        callback(true, FXPluginResult.Status.NO_RESULT, "");
    }

    /**
     * webview로 이벤트 전달
     * @param eventType 이벤트 종류
     * @param eventData 상세 데이터
     */
    public void fireEvent(String eventType, String eventData) {
        bridge.fireEvent(eventType, eventData);
    }
    
    /**
     * fireEvent 함수의 쉬운 버전(데이터는 갖지 않는다)
     * @param eventType 이벤트 종류
     */
    public void fireEvent(String eventType) {
        bridge.fireEvent(eventType);
    }
    
}
