/*
 * Engine-neutral page callbacks for load start and finish, errors, auth, navigation, request
 * interception, and certificate and client-certificate requests. FXBridge supplies the
 * implementation and forwards most of these calls to the plugin manager.
 */
package fox.ninetales.engine;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public interface FXWebClient {
    void onPageStarted(FXWebView view, String url);
    void onPageFinished(FXWebView view, String url);
    void onReceivedError(FXWebView webView,int errorCode, java.lang.String description, java.lang.String failingUrl);
    void onReceivedHttpAuthRequest(FXWebView view,
                                   FXHttpAuthHandler handler, java.lang.String host, java.lang.String realm);
    /**
     * FXBridge's version returns true for every URL and loads the allowed ones itself.
     */
    boolean shouldOverrideUrlLoading(FXWebView view, String url);
    WebResourceResponse shouldInterceptRequest(FXWebView view, WebResourceRequest request);
    void onReceivedSslError(FXWebView webView, FXSslErrorHandler handler, FXSslError error);
    void onReceivedClientCertRequest(FXWebView view, ClientCertRequest request);
}
