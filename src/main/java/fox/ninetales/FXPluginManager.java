/*
 * Keeps one cached plugin instance per service name, creates instances lazily from the entries
 * PluginExtension reads, and routes bridge calls and lifecycle or webview events to them. init
 * must run first: it tears down plugins from any earlier run, reloads both extensions and eagerly
 * creates the entries marked onload. execute looks up the entry, checks the caller's scope and
 * bridge access, then hands the call to the plugin. Errors come back as JSON for synchronous calls
 * or through the callback for asynchronous ones. Event methods walk the cache, point each plugin
 * at the webview that raised the event, and for yes/no questions stop at the first plugin that
 * answers.
 */
package fox.ninetales;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXSslError;
import fox.ninetales.engine.FXSslErrorHandler;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.extension.PluginEntry;
import fox.ninetales.extension.PluginExtension;
import fox.ninetales.extension.PrefsExtension;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plugin(Action)의 관리.
 *
 */
public class FXPluginManager {

    private boolean isInitialized;

    private FXInterface fxInterface;

    /**
     * Filled only by getPlugin, so it holds just the plugins created at startup or on demand;
     * iteration follows HashMap order, which is unspecified, so the order in which plugins are
     * asked is not fixed.
     */
    private Map<String, FXPlugin> pluginMap; // serviceName -> plugin cache
    private PluginExtension pluginExtension;
    private PrefsExtension prefsExtension;

    private FXWebView rootWebView;

    public FXPluginManager() {
        pluginMap = new HashMap<>();
    }

    /**
     * 초기화 작업
     * 
     * @param fxInterface fox interface
     * @param rootWebView 초기에 만들어진 webview 정보
     */
    public void init(FXInterface fxInterface, FXWebView rootWebView) throws Exception {
        Log.i(FXGlobal.TAG, "Fox init()");
        this.isInitialized = true;

        // Lets plugins cached by an earlier init pause and destroy themselves before the cache is
        // cleared below; on the first call the map is empty and both loops do nothing.
        this.onPause(false);
        this.onDestroy();

        Context context = fxInterface.getContext();
        this.fxInterface = fxInterface;
        this.rootWebView = rootWebView;

        // 단말에서 가져오기
        this.pluginExtension = new PluginExtension(context);
        this.prefsExtension = new PrefsExtension(context);

        // Dropped instances are re-created on demand, so plugins keep no in-memory state across a
        // second init.
        this.pluginMap.clear();

        this.startupPlugins();
    }

    /**
     * Only entries whose isOnload() is true are created here; a failure for one entry is logged
     * and the remaining entries still load.
     */
    private void startupPlugins() {
        Map<String, PluginEntry> entryMap = pluginExtension.getAll();
        for (String key: entryMap.keySet()) {
            PluginEntry entry = entryMap.get(key);
            if (entry.isOnload()) {
                try {
                    getPlugin(key, rootWebView);
                } catch (Exception e) {
                    Log.e(FXGlobal.TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * plugin에서 정한 범위를 지정된 scope와 비교해서 유효한 scope인지 확인한다.
     * 
     * @param scope 접근 검사할 문서의 scope
     * @param entry 검사할 PluginEntry
     * @return 검사 결과
     */
    private boolean checkScope(FXAppType scope, PluginEntry entry) {
        // Linear search over the entry's declared scopes: an empty array admits no caller, and a
        // null scope throws when at least one scope is declared, which execute catches and reports
        // as an error.
        FXAppType[] scopes = entry.getScopes();
        for (int i=0; i<scopes.length; i++) {
            if (scope.equals(scopes[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * serviceName으로 플러그인 인스턴스를 얻는다.
     * 
     * @param serviceName 액션의 이름
     * @param webView 플러그인에 설정할 webview
     * @return 액션 클래스 객체
     */
    private FXPlugin getPlugin(String serviceName, FXWebView webView) throws Exception {
        // A cached instance is reused as is; only its current webview is swapped to the caller's.
        if (this.pluginMap.containsKey(serviceName)) {
            FXPlugin plugin = this.pluginMap.get(serviceName);
            plugin.setWebView(webView);
            return plugin;
        } else {
            PluginEntry entry = this.pluginExtension.get(serviceName);
            // An unknown service name yields null rather than an exception, and callers decide how
            // to report it.
            if (entry == null) {
                return null;
            }
            ObjectFactory factory = ObjectFactory.getInstance();
            // The cast throws ClassCastException if the entry's class does not extend FXPlugin;
            // startupPlugins and execute both catch and log it.
            FXPlugin plugin = (FXPlugin) factory.get(entry.getClazz(), Scope.prototype);
            // Preferences combine the entry's own properties with the values PrefsExtension
            // returns.
            FXPreferences prefs = new FXPreferences(entry.getProperties(), this.prefsExtension.getAll());

            plugin.setWebView(webView);
            // The plugin's name comes from entry.getName(), which getServiceName() returns and
            // onSaveInstanceState uses as its key, while the cache below is keyed by the requested
            // serviceName.
            plugin.privateInitialize(entry.getName(), this.fxInterface, this.rootWebView, prefs); // plugin's entry name

            this.pluginMap.put(serviceName, plugin);

            return plugin;
        }
    }

    private String getURL(final FXWebView webView) {
        // A one-element array lets the anonymous Runnable write the URL back, because a captured
        // local must be effectively final; url[0] stays null if the task has not run by the time
        // this method returns.
        final String[] url = new String[1];
        Runnable task = new Runnable(){
            @Override
            public void run() {
                url[0] = webView.getUrl();
            }
        };
        this.fxInterface.runOnUIThread(task, false);
        return url[0];
    }

    /**
     * @param serviceName 플러그인의 서비스 이름
     * @param action 호출할 sub method 이름
     * @param param argument 배열의 JSON 스트링
     * @param callbackContext 응답을 내고 callback id를 가진 컨택스트
     * @param fromWebView 요청한 webview
     * @param fromScope 요청한 scope
     * @return callback 직접 실행을 위해서 사용됨
     */
    public Object execute(String serviceName, String action, String param, FXCallbackContext callbackContext, FXWebView fromWebView, FXAppType fromScope) {
        // Example: a synchronous call to an unregistered service Foo returns a JSONObject with
        // status 2 (ERROR.value()) and data "plugin[Foo] cannot found or cannot access". An
        // asynchronous call gets the same text through callbackContext.error, and this method then
        // returns true.
        try {
            PluginEntry entry = this.pluginExtension.get(serviceName);
            // Both a registry entry and a matching scope are required before any plugin instance
            // is created or reused.
            if (entry != null && checkScope(fromScope, entry)) {
                FXPlugin plugin = getPlugin(serviceName, fromWebView);
                String url = this.getURL(fromWebView);
                // Access depends on the plugins' shouldAllowNavigation answers for the page's
                // current URL; if no plugin answers, access is allowed.
                if (this.shouldAllowBridgeAccess(fromWebView, url)) {
                    // FXPlugin.execute parses param as a JSON array, so malformed text throws
                    // JSONException, which lands in the catch below.
                    return plugin.execute(action, param, callbackContext);    
                } 
            } 
            // error
            String errorMsg = String.format("plugin[%s] cannot found or cannot access", serviceName);
            Log.w(FXGlobal.TAG, errorMsg);
            if (!callbackContext.isAsync()) {
                JSONObject json = new JSONObject();
                json.put("status", FXPluginResult.Status.ERROR.value());
                json.put("data", errorMsg);
                return json;
            } else {
                callbackContext.error(errorMsg);
            }
        } catch (Exception e) {
            // Any thrown failure is reported the same way as a denied access, with the exception
            // message as data.
            String errorMsg = e.getMessage(); 
            Log.e(FXGlobal.TAG, errorMsg, e);
            if (!callbackContext.isAsync()) {
                // If building the error JSON fails, control falls through to return true.
                try {
                    JSONObject json = new JSONObject();
                    json.put("status", FXPluginResult.Status.ERROR.value());
                    json.put("data", errorMsg);
                    return json;
                } catch(Exception e2) { }
            } else {
                callbackContext.error(errorMsg);
            }
        }
        // Reached after asynchronous errors and whenever the error JSON could not be built.
        return true;
    }

    /**
     * The webview argument is null. An unknown service makes getPlugin return null, the onMessage
     * call then throws NullPointerException, and null is returned.
     */
    public Object sendMessage(String serviceName, String id, Object data) {
        try {
            FXPlugin plugin = getPlugin(serviceName, null);
            return plugin.onMessage(id, data);
        } catch (Exception e) {
            Log.e(FXGlobal.TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Broadcast: the first non-null reply in HashMap order wins, and a plugin that throws is
     * logged and skipped.
     */
    public Object sendMessage(String id, Object data) {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                try {
                    Object obj = plugin.onMessage(id, data);
                    if (obj != null) {
                        return obj;
                    }
                } catch(Exception e) {
                    Log.e(FXGlobal.TAG, e.getMessage(), e);
                }
            }
        }
        return null;    
    }

    /**
     * 활동이 일시 정지될 때 plugin들에게 알린다(pause).
     *
     * @param multitasking 다른 activity와 함께 다중 작업 환경중에 있으면 true, 아니면 false
     */
    public void onPause(boolean multitasking) {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.onPause(multitasking);
            }
        }
    }

    public void onResume(boolean multitasking) {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.onResume(multitasking);
            }
        }
    }

    public void onStart() {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.onStart();
            }
        }
    }

    public void onStop() {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.onStop();
            }
        }
    }

    public void onDestroy() {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.onDestroy();
            }
        }
    }

    public void onNewIntent(Intent intent) {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.onNewIntent(intent);
            }
        }
    }

    /**
     * Each non-null plugin state is nested under that plugin's service name, so an empty Bundle
     * means no plugin had state to save.
     */
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                Bundle pluginState = plugin.onSaveInstanceState();
                if (pluginState != null) {
                    state.putBundle(plugin.getServiceName(), pluginState);
                }
            }
        }
        return state;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.onConfigurationChanged(newConfig);
            }
        }
    }

    /**
     * Each plugin's webview is reassigned before the event, so getWebView() inside the callback
     * returns the window that raised it; the assignment stays in place afterwards.
     */
    public void onPageStarted(FXWebView window, String url) {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.setWebView(window);
                plugin.onPageStarted(url);
            }
        }
    }

    public void onPageFinished(FXWebView window, String url) {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.setWebView(window);
                plugin.onPageFinished(url);
            }
        }
    }

    public Boolean shouldAllowRequest(FXWebView window, String url) {
        // Each plugin is asked through shouldAllowNavigation; the first non-null answer decides,
        // and true is the default.
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.setWebView(window);
                Boolean result = plugin.shouldAllowNavigation(url);
                if (result != null) {  // Best solution would be to determine a precedence somehow.
                    return result;
                }
            }
        }
        return true;
    }

    public WebResourceResponse shouldInterceptRequest(FXWebView window, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // A denied URL gets a 403 text/html response whose body is the UTF-8 bytes of the message,
        // and no plugin is asked to intercept. If building that response throws, the request goes
        // on to the plugins as if allowed.
        if (!shouldAllowRequest(window, url)) {
            try {
                String errorMessage = "not allow access";
                Map<String, String> errorResponseHeaders = new HashMap<>();
                byte[] pageBody = errorMessage.getBytes("UTF-8");
                ByteArrayInputStream inputStream = new ByteArrayInputStream(pageBody);
                return new WebResourceResponse("text/html", "UTF-8", 403, errorMessage, errorResponseHeaders, inputStream);
            } catch (Exception e) {
                Log.e(FXGlobal.TAG, e.getMessage(), e);
            }
        }

        // Otherwise the first plugin that returns a response serves the request; returning null
        // leaves the loading to the webview.
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.setWebView(window);
                WebResourceResponse result = plugin.shouldInterceptRequest(request);
                if (result != null) {  // Best solution would be to determine a precedence somehow.
                    return result;
                }
            }
        }
        return null;
    }

    public Boolean shouldAllowNavigation(FXWebView window, String url) {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.setWebView(window);
                Boolean result = plugin.shouldAllowNavigation(url);
                if (result != null) { // Best solution would be to determine a precedence somehow.
                    return result;
                }
            }
        }
        // With no plugins, or none giving an answer, navigation is allowed.
        return true;
    }

    public Boolean shouldAllowBridgeAccess(FXWebView window, String url) {
        return shouldAllowNavigation(window, url);
    }

    public boolean onReceivedSslError(FXWebView window, FXSslErrorHandler handler, FXSslError error) {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.setWebView(window);
                Boolean result = plugin.onReceivedSslError(handler, error);
                // Only true stops the loop; a plugin returning false leaves later plugins free to
                // handle the error.
                if (result) { // Best solution would be to determine a precedence somehow.
                    return result;
                }
            }
        }
        return false;
    }

    public boolean onReceivedClientCertRequest(FXWebView window, ClientCertRequest request) {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.setWebView(window);
                Boolean result = plugin.onReceivedClientCertRequest(request);
                if (result) { // Best solution would be to determine a precedence somehow.
                    return result;
                }
            }
        }
        return false;
    }

    public void onConsoleMessage(FXWebView window, ConsoleMessage message) {
        for (FXPlugin plugin: pluginMap.values()) {
            if (plugin != null) {
                plugin.setWebView(window);
                plugin.onConsoleMessage(message);
            }
        }
    }

}
