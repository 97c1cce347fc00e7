package fox.ninetales;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.ninetales.engine.FXSslError;
import fox.ninetales.engine.FXSslErrorHandler;
import fox.ninetales.engine.FXWebView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 플러그인 상위 클래스.
 *
 */
public class FXPlugin {

    protected FXInterface fxInterface;
    private String serviceName;
    protected FXWebView rootWebView;
    protected FXWebView webView;
    protected FXPreferences preferences;

    /**
     * 플러그인의 기본 정보를 설정하고 초기화 함수들을 호출한다.
     */
    public final void privateInitialize(String serviceName, FXInterface fxInterface, FXWebView rootWebView, FXPreferences preferences) {
        this.serviceName = serviceName;
        this.fxInterface = fxInterface;
        this.rootWebView = rootWebView;
        // webView starts out as the root view. This overwrites any view set through setWebView
        // before initialization.
        this.webView = rootWebView;
        this.preferences = preferences;

        // initialize runs before pluginInitialize, and both see every field already assigned.
        initialize(fxInterface, rootWebView);
        pluginInitialize();
    }

    /**
     * fxInterface 초기화
     * 
     * @param fxInterface fox interface 값을 제공한다.
     * @param rootWebView 초기 제공 webView 값을 제공한다.
     */
    public void initialize(final FXInterface fxInterface, FXWebView rootWebView) {
    }

    /**
     * Webview, Preferences 등이 init된 상태에서 오버라이드할 함수.
     */
    protected void pluginInitialize() {
    }

    public FXWebView getRootWebView() {
        return rootWebView;
    }

    public void setWebView(FXWebView webView) {
        this.webView = webView;
    }

    public FXWebView getWebView() {
        return webView;
    }

    /**
     * 플러그인 이름.
     * <p>
     * Ex. Console, FileStorage
     */
    public String getServiceName() {
        return serviceName;
    }

    public Object execute(String action, String encodedArgs, FXCallbackContext callbackContext) throws JSONException {
        // encodedArgs must be JSON array text such as [1,"a"]; anything else throws JSONException.
        JSONArray args = new JSONArray(encodedArgs);
        return execute(action, args, callbackContext);
    }

    public Object execute(String action, JSONArray jsonArgs, FXCallbackContext callbackContext) {
        FXArgs args = new FXArgs(jsonArgs);
        return execute(action, args, callbackContext);
    }

    /**
     * 어떤 plugin method가 action으로 지정된다.
     * 
     * @param action 행동 문자열
     * @param args args from js
     * @param callbackContext 콜백 전송을 위한 context
     * @return 실행되어 리턴값이 필요한 경우 처리를 위함
     */
    public Object execute(String action, FXArgs args, FXCallbackContext callbackContext) {
        // The context, not the action, picks the path. Async contexts go to asyncExecute; all
        // others go to syncExecute, and its return value is passed back.
        if (callbackContext.isAsync()) {
            return asyncExecute(action, args, callbackContext);
        } else {
            return syncExecute(action, args);
        }
    }

    /**
     * execute() 함수에서 동기 호출일 때 실행된다.
     * 
     * @param action 실행할 action 문자열
     * @param args action에서 사용되어야 할 argument
     * @return js에서 동기적으로 실행하기 위해서 syncExecute 함수는 결과를 전달할 수 있다.
     */
    public Object syncExecute(String action, FXArgs args) {
        // Default returns true, and a synchronous caller receives this value as the result.
        return true;
    }

    /**
     * execute() 함수에서 비동기 호출일 때 실행된다.
     * 
     * @param action 실행할 action 문자열
     * @param argsWrapper action에서 사용되어야 할 argument
     * @param callbackContext 콜백 id를 가진 컨택스트
     * @return 결과는 callbackContext를 통해 전달한다.
     */
    public boolean asyncExecute(String action, FXArgs argsWrapper, FXCallbackContext callbackContext) {
        // Default returns true without sending any callback. Overrides deliver results through
        // callbackContext.
        return true;
    }

    /**
     * plugin이 시작된다.
     */
    public void onStart() {
    }

    /**
     * 활동이 다시 시작될 때 plugin을 재개한다(resume).
     *
     * @param multitasking 다른 activity와 함께 다중 작업 환경중에 있으면 true, 아니면 false
     */
    public void onResume(boolean multitasking) {
    }

    /**
     * 활동이 일시 정지될 때 plugin에게 알린다.
     * 
     * @param multitasking 다른 activity와 함께 다중 작업 환경중에 있으면 true 아니면 false
     */
    public void onPause(boolean multitasking) {
    }

    /**
     * plugin이 정지된다.
     */
    public void onStop() {
    }

    /**
     * 새로운 intent가 시작되었을 때 사용되는 함수.
     * 
     * @param intent 시작된 intent
     */
    public void onNewIntent(Intent intent) {
    }

    /**
     * plugin이 소멸된다
     */
    public void onDestroy() {
    }

    /**
     * 상태 저장시 plugin의 상태를 얻어온다.
     * 
     * @return 저장되어야 할 instance state (nullable)
     */
    public Bundle onSaveInstanceState() {
        // null means nothing is saved, and FXPluginManager skips null bundles.
        return null;
    }

    /**
     * 환경설정(configuration) 변경시 호출됨.
     * 
     * @param newConfig 변경된 환경설정 정보
     */
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * 메시지가 전달될 때 호출된다(onMessage(id, data)).
     * 
     * @param id 메시지 id
     * @param data 데이터
     * @return 반환할 object, 혹은 null
     */
    public Object onMessage(String id, Object data) {
        // Returning non-null claims the message, because FXPluginManager.sendMessage(id, data)
        // stops at the first non-null answer.
        return null;
    }

    /**
     * webview가 URL을 로드하기 시작할 때 호출됨
     * 
     * @param url 그 URL
     */
    public void onPageStarted(String url) {
    }

    /**
     * webview가 URL 로드를 마쳤을 때 호출됨
     * 
     * @param url 그 URL
     */
    public void onPageFinished(String url) {
    }

    /**
     * 요청을 허락할 것인지 판단
     * 
     * @param url 요청되는 url
     * 
     * @return 허가되어야 하면 true
     */
    public Boolean shouldAllowRequest(String url) {
        // null means no opinion.
        return null;
    }

    /**
     * 페이지에서 resource 요청이 있었을 때.
     * 
     * @param request 요청
     * @return 사용할 WebResourceResponse 혹은 null
     */
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return null;
    }

    /**
     * 특정 URL을 navigate할 것인지 판단
     * 
     * @param url 요청되는 url
     * @return 허가되어야 하면 true
     */
    public Boolean shouldAllowNavigation(String url) {
        // null means no opinion. FXPluginManager asks plugins in turn and allows the URL when all
        // of them return null.
        return null;
    }

    /**
     * Plugin API로 접근을 허가할 것인지 판단
     * 
     * @param url 요청되는 url
     * @return 허가되어야 하면 true
     */
    public Boolean shouldAllowBridgeAccess(String url) {
        // Defaults to the navigation rule, so a URL allowed for navigation also gets bridge access
        // unless this is overridden.
        return shouldAllowNavigation(url);
    }

    /**
     * ssl 관련 error를 처리할 수 있다.
     * 
     * @param handler SslErrorHandler
     * @param error SslError
     * @return error가 처리되었다면 true
     */
    public boolean onReceivedSslError(FXSslErrorHandler handler, FXSslError error) {
        // Returning true stops other plugins from being asked about this error.
        return false;
    }

    public boolean onReceivedClientCertRequest(ClientCertRequest request) {
        // Same rule as onReceivedSslError: true ends the search.
        return false;
    }

    public void onConsoleMessage(ConsoleMessage consoleMessage) {
    }

}
