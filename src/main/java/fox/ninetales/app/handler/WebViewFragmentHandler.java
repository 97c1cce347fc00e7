/*
 * Callback that receives a newly created web view together with its progress view.
 */
package fox.ninetales.app.handler;

import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXWebView;

public interface WebViewFragmentHandler {
    void onCreatedWebView(FXWebView webView, FXProgressView progressView);
}
