/*
 * Implements the engine's FXWebView on top of a Crosswalk XWalkView. The constructor creates the
 * XWalkView and adds it as a child that fills this layout, and the other methods forward to it.
 * Engine clients passed to setWebUIClient and setWebClient are wrapped in XWalkWebUIClient and
 * XWalkWebClient, which receive both the inner view and this outer view. JavaScript bridges pass
 * through WrapJsInterface, which exposes its single annotated exec method to page scripts.
 */
package fox.ninetales.xwalk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import fox.ninetales.engine.FXJsInterface;
import fox.ninetales.engine.FXWebClient;
import fox.ninetales.engine.FXWebSettings;
import fox.ninetales.engine.FXWebUIClient;
import fox.ninetales.engine.FXWebView;

import java.util.Map;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

public class XWebView extends FXWebView {
    private XWalkView webView;

    public XWebView(Context context) {
        this(context, null);
    }

    public XWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The view is built with the context only, so XML attributes in attrs go to this outer
        // layout and not to the inner view.
        webView = new XWalkView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        addView(webView, layoutParams);
    }

    @Override
    public FXWebSettings getSettings() {
        // Each call wraps whatever webView.getSettings() returns in a fresh adapter, which keeps
        // no state of its own.
        return new XWebSettings(webView.getSettings());
    }

    @Override
    public void setWebUIClient(FXWebUIClient uiClient) {
        // Replaces any earlier UI client on the inner view; the engine client is reached only
        // through this wrapper.
        XWalkWebUIClient xUIClient = new XWalkWebUIClient(webView, this, uiClient);
        webView.setUIClient(xUIClient);
    }

    @Override
    public void setWebClient(FXWebClient client) {
        XWalkWebClient xWalkWebClient = new XWalkWebClient(webView, this, client);
        webView.setResourceClient(xWalkWebClient);
    }

    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    @Override
    public String getOriginalUrl() {
        return webView.getOriginalUrl();
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Null is passed as the content argument, so only the URL and the extra headers are handed
        // to the inner view.
        webView.load(url, null, additionalHttpHeaders);
    }

    @Override
    public void loadUrl(String url) {
        webView.load(url, null);
    }

    @Override
    public void addJavascriptInterface(FXJsInterface jsInterface, String name) {
        WrapJsInterface wrapJsInterface = new WrapJsInterface(jsInterface);
        webView.addJavascriptInterface(wrapJsInterface, name);
    }

    @Override
    public void removeJavascriptInterface(String name) {
        webView.removeJavascriptInterface(name);
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        webView.evaluateJavascript(script, resultCallback);
    }

    /**
     * XWalkPreferences is process-wide, so this switches remote debugging for every XWalkView
     * rather than just this one.
     */
    @Override
    public void setWebContentsDebuggingEnabled(boolean enable) {
        XWalkPreferences.setValue("remote-debugging", enable);
    }

    /**
     * Lets the page see only exec rather than the methods of the engine object; each call is
     * passed on unchanged and its return value goes back to the script.
     */
    private class WrapJsInterface {
        private FXJsInterface fxJsInterface;

        public WrapJsInterface(FXJsInterface fxJsInterface) {
            this.fxJsInterface = fxJsInterface;
        }

        @JavascriptInterface
        public Object exec(String service, String action, String rawArgs, String callbackId){
            return fxJsInterface.exec(service,action,rawArgs,callbackId);
        }
    }
}
