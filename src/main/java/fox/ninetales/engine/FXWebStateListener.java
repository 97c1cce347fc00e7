/*
 * An optional observer of page start, page finish and load progress, set on an FXBridge.
 */
package fox.ninetales.engine;

public interface FXWebStateListener {
    void onPageStarted(FXWebView webView, String url);
    void onPageFinished(FXWebView webView, String url);
    void onProgressChanged(FXWebView webView, int newProgress);
}
