/*
 * Connects one web view to the plugin manager. The constructor configures the view and installs a
 * web client and a UI client, which pass page events first to an optional state listener and then
 * to the plugin manager. Except for OTHER-scope apps, it also registers a JavaScript proxy whose
 * exec runs plugin calls and returns their immediate value. Results and events go back to the page
 * as script strings, which are evaluated on the UI thread. The view, the plugin manager and the
 * owning bridge set are held weakly, and fireEvent reaches the bridges of other apps through that
 * set.
 */
package fox.ninetales.engine;

import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.ninetales.FXCallbackContext;
import fox.ninetales.FXPluginManager;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXThreadExecutor;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class FXBridge {

    /**
     * The name under which page scripts see the proxy; only scopes other than OTHER get it.
     */
    private static final String BridgeProxyName = "_FOX_SYS_BRIDGE";
    /**
     * These are page-side functions that the generated callback and event scripts call, so the
     * page has to define them.
     */
    private static final String CallbackName = "window.fxBridge.callbackFromNative";
    private static final String TriggerName = "window.fxBridge.triggerEvent";

    /**
     * Held weakly so the bridge does not keep these objects alive; get() returns null after they
     * are collected.
     */
    private WeakReference<FXWebView> weakWebView;
    private WeakReference<FXPluginManager> weakPluginManager;
    private WeakReference<FXBridgeSet> weakBridgeSet;
    /**
     * Optional; while it is null, page events go only to the plugin manager.
     */
    private FXWebStateListener webStateListener;
    private String appName;
    private FXAppType appScope;


    /**
     * Package-private, so bridges come from FXBridgeSet.install, which passes itself as the set.
     * The view is fully configured here, before install loads the first URL.
     */
    FXBridge(String appName, FXAppType appScope, FXWebView webView, FXPluginManager pluginManager, FXBridgeSet bridgeSet){
        this.appName = appName;
        this.appScope = appScope;
        this.weakWebView = new WeakReference<FXWebView>(webView);
        this.weakPluginManager = new WeakReference<FXPluginManager>(pluginManager);
        this.weakBridgeSet = new WeakReference<FXBridgeSet>(bridgeSet);
        this.init(webView, pluginManager);
    }

    private void init(FXWebView webView, FXPluginManager pluginManager){
        // OTHER scope only enables JavaScript and gets no proxy, so its pages cannot call exec.
        // Every other scope gets the full settings and the proxy.
        if(this.appScope == FXAppType.OTHER){
            FXWebSettings settings = webView.getSettings();
            this.initSimpleWebSetting(settings);
            FXWebClient webClient = this.initWebClient(pluginManager);
            webView.setWebClient(webClient);
            FXWebUIClient webUIClient = this.initWebUIClient(webView, pluginManager);
            webView.setWebUIClient(webUIClient);
        }else{
            FXWebSettings settings = webView.getSettings();
            this.initWebSetting(settings);
            FXWebClient webClient = this.initWebClient(pluginManager);
            webView.setWebClient(webClient);
            FXWebUIClient webUIClient = this.initWebUIClient(webView, pluginManager);
            webView.setWebUIClient(webUIClient);
            webView.addJavascriptInterface(new FXBridge.JSBridgeProxy(), FXBridge.BridgeProxyName);
        }
    }

    /**
     * Turns caching off and allows file URLs, but without cross-file or universal access from file
     * pages; DOM storage and databases are turned on.
     */
    private void initWebSetting(FXWebSettings settings){
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(FXWebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
    }

    private void initSimpleWebSetting(FXWebSettings settings){
        settings.setJavaScriptEnabled(true);
    }

    private FXWebClient initWebClient(final FXPluginManager pluginManager){
        final FXBridge self = this;
        FXWebClient webClient = new FXWebClient() {
            @Override
            public void onPageStarted(FXWebView view, String url) {
                // The listener runs first. Its exceptions are logged and swallowed, so the plugin
                // manager is still told about the page.
                if(self.webStateListener != null){
                    try {
                        self.webStateListener.onPageStarted(view, url);
                    }catch (Exception e){
                        Log.e("fox", e.getMessage(), e);
                    }
                }
                pluginManager.onPageStarted(view, url);
            }

            @Override
            public void onPageFinished(FXWebView view, String url) {
                // Same order and error handling as onPageStarted.
                if(self.webStateListener != null){
                    try {
                        self.webStateListener.onPageFinished(view, url);
                    }catch (Exception e){
                        Log.e("fox", e.getMessage(), e);
                    }
                }
                pluginManager.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(FXWebView view, String url) {
                // The plugin manager decides, and an allowed URL is then loaded into this same
                // view.
                boolean res = pluginManager.shouldAllowNavigation(view, url);
                if(res == true){
                    view.loadUrl(url);
                    return true;
                }
                // Handled here too, so the web view does not load a refused URL itself.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(FXWebView view, WebResourceRequest request) {
                // Whatever the plugin manager returns is passed back to the engine unchanged.
                return pluginManager.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(FXWebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onReceivedHttpAuthRequest(FXWebView view, FXHttpAuthHandler handler, String host, String realm) {

            }

            @Override
            public void onReceivedSslError(FXWebView view, FXSslErrorHandler handler, FXSslError error) {
                // The handler is passed on, so the plugin manager decides whether to proceed or
                // cancel.
                pluginManager.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedClientCertRequest(FXWebView view, ClientCertRequest request) {
                pluginManager.onReceivedClientCertRequest(view, request);
            }
        };
        return webClient;
    }

    private FXWebUIClient initWebUIClient(final FXWebView webView, final FXPluginManager pluginManager){
        final FXBridge self = this;
        FXWebUIClient webUIClient = new FXWebUIClient() {
            @Override
            public boolean onJsAlert(FXWebView view, String url, String message, FXJsResult result) {
                return false;
            }

            @Override
            public boolean onJsConfirm(FXWebView view, String url, String message, FXJsResult result) {
                return false;
            }

            @Override
            public boolean onJsPrompt(FXWebView view, String url, String message, String defaultValue, FXJsResult result) {
                return false;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Uses the web view captured when this client was built, since no view is passed
                // in; returning true reports the message as handled.
                pluginManager.onConsoleMessage(webView, consoleMessage);
                return true;
            }

            @Override
            public void onProgressChanged(FXWebView view, int newProgress) {
                if(self.webStateListener != null){
                    try {
                        // Reports progress for the captured web view, with the same
                        // log-and-continue handling as the page callbacks.
                        self.webStateListener.onProgressChanged(webView, newProgress);
                    }catch (Exception e){
                        Log.e("fox", e.getMessage(), e);
                    }
                }
            }
        };
        return webUIClient;
    }

    public String getAppName() {
        return this.appName;
    }

    public FXAppType getAppScope() { return this.appScope; }

    public FXWebView getWebView(){
        return this.weakWebView.get();
    }

    public void setWebStateListener(FXWebStateListener webStateListener) {
        this.webStateListener = webStateListener;
    }

    /**
     * Posted to the UI thread, so callers on any thread may use it; the view is read from the weak
     * reference only when the task runs.
     */
    public void loadURL(final String url){
        FXThreadExecutor executor = FXThreadExecutor.getInstance();
        executor.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                FXWebView webView = FXBridge.this.getWebView();
                webView.loadUrl(url);
            }
        });
    }

    public void callback(FXPluginResult result){
        // The script is built on the calling thread, and only its evaluation is posted to the UI
        // thread. Any value the script returns is ignored because the result callback is null.
        String js = this.generateCallbackJS(result);
        FXThreadExecutor executor = FXThreadExecutor.getInstance();
        executor.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                FXWebView webView = FXBridge.this.getWebView();
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * If appName is this bridge's own name, the event script runs in this view. Otherwise each
     * bridge in the set with that name gets the call, and since the name then matches, it
     * evaluates directly. For example, a "home" bridge firing to "mail" with two mail views runs
     * the trigger in both; with no match, only a warning is logged.
     */
    public void fireEvent(String eventType, String eventData, String appName){
        if(this.appName.equals(appName)){
            final String js = this.generateTriggerJS(eventType, eventData);
            FXThreadExecutor executor = FXThreadExecutor.getInstance();
            executor.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    FXWebView webView = FXBridge.this.getWebView();
                    webView.evaluateJavascript(js, null);
                }
            });
        }else{
            FXBridgeSet bridgeSet = weakBridgeSet.get();
            List<FXBridge> bridges= bridgeSet.getByName(appName);
            int size = bridges.size();
            if(size > 0){
                for(int i= 0; i < size; i ++){
                    FXBridge bridge = bridges.get(i);
                    bridge.fireEvent(eventType, eventData, appName);
                }
            }else{
                String errorMsg = String.format("can not find the bridge[%s]", appName);
                Log.w("fox", errorMsg);
            }
        }
    }

    /**
     * Targets this bridge's own app.
     */
    public void fireEvent(String eventType, String eventData){
        this.fireEvent(eventType, eventData, this.appName);
    }

    /**
     * Empty data makes the trigger script carry only the event type.
     */
    public void fireEvent(String eventType){
        this.fireEvent(eventType, "");
    }

    /**
     * NO_RESULT still reports the SUCCESS status but passes no data. For example, keepCallback
     * true and id cb7 give window.fxBridge.callbackFromNative(true,"cb7","<SUCCESS value>"). Other
     * statuses add result.getEncodeData() as a fourth argument, inserted as raw script text.
     */
    private String generateCallbackJS(FXPluginResult result){
        FXPluginResult.Status status = result.getStatus();
        if(FXPluginResult.Status.NO_RESULT.equals(status)){
            return FXBridge.CallbackName + "(" + result.isKeepCallback() + ",\"" + result.getCallbackId() +"\",\"" + FXPluginResult.Status.SUCCESS.value() +"\")";
        }else{
            return FXBridge.CallbackName + "(" + result.isKeepCallback() + ",\"" + result.getCallbackId() +"\",\"" + result.getStatus().value() +"\"," + result.getEncodeData() + ")";
        }
    }

    /**
     * The event type is placed between quotes as given, while JSONObject.quote turns the data into
     * a JavaScript string literal. For example, type resume and data a"b give
     * window.fxBridge.triggerEvent("resume","a\"b").
     */
    private String generateTriggerJS(String eventType, String eventData){
        if(eventData == null || eventData.length() == 0){
            return FXBridge.TriggerName + "(\"" + eventType + "\")";
        }
        return FXBridge.TriggerName + "(\"" + eventType + "\"," + JSONObject.quote(eventData) + ")" ;
    }

    /**
     * Returns the plugin manager's immediate result for the call. When the callback id is missing,
     * the context gets only this bridge; a real id is passed into the context together with this
     * bridge.
     */
    private Object onExecute(String serviceName, String action, String rawArgs, String callbackId){
        FXWebView fromWebView = getWebView();
        FXAppType fromScope = appScope;
        FXPluginManager pluginManager = weakPluginManager.get();
        if(this.isNull(callbackId)){
            FXCallbackContext callbackContext = new FXCallbackContext(this);
            return pluginManager.execute(serviceName, action,  rawArgs, callbackContext, fromWebView, fromScope);
        }else{
            FXCallbackContext callbackContext = new FXCallbackContext(this, true, callbackId);
            return pluginManager.execute(serviceName, action,  rawArgs, callbackContext, fromWebView, fromScope);
        }
    }

    private boolean isNull(String s){
        // The text undefined, in any letter case, counts as absent, the same as null or empty.
        return s == null || s.length() == 0 || "undefined".equalsIgnoreCase(s);
    }

    /**
     * An inner class, so exec reaches this bridge's state; it is registered only for scopes other
     * than OTHER.
     */
    private class JSBridgeProxy implements FXJsInterface {

        public String exec(String serviceName, String action, String rawArgs, String callbackId) {
            Object res = FXBridge.this.onExecute(serviceName, action, rawArgs, callbackId);
            // The immediate value is wrapped by FXPluginResult.wrapData and serialized, so the
            // page receives a JSON string.
            JSONObject jsonPkg = FXPluginResult.wrapData(res);
            return jsonPkg.toString();
        }
    }

}
