package fox.ninetales.engine;

import android.webkit.ValueCallback;

import java.util.Map;

/**
 * Operations every engine must provide, so that the bridge and plugins do not depend on a
 * particular web view.
 */
public interface FXWebViewEngine {

    /*****************************************************
     * web view
     *****************************************************/
    // return a web setting object. this object can set some normal setting, like javascript, domStorage, database and so on.
    FXWebSettings getSettings();

    // load url
    void loadUrl(String url);
    /**
     * Same as loadUrl(url), but sends the given extra request headers.
     */
    void loadUrl(String url, Map<String, String> additionalHttpHeaders);

    // evaluateJavascript
    void evaluateJavascript(String script, ValueCallback<String> result);

    // add/remove javascript interface
    void addJavascriptInterface(FXJsInterface bridge, String name);
    /**
     * Removes the interface added under the same name.
     */
    void removeJavascriptInterface(String name);

    // return current url or original url
    String getUrl();
    String getOriginalUrl();

    // set a javascript debugger-switch
    void setWebContentsDebuggingEnabled(boolean debug);

    /*****************************************************
     * web client
     *****************************************************/
    // callback for web state. like page started, finished, even http error.
    void setWebClient(FXWebClient webClient);

    /*****************************************************
     * web view ui client
     *****************************************************/
    // callback for some action by web view, include alert message, progress changed.
    void setWebUIClient(FXWebUIClient webUIClient);
}
