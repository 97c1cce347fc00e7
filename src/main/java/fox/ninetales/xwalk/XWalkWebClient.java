/*
 * Adapts Crosswalk's resource-client callbacks to the engine-neutral FXWebClient, handing it the
 * FXWebView given at construction in place of the XWalkView. Page start, page finish, URL
 * overriding and load errors are forwarded as they come. Request interception wraps the Crosswalk
 * request in XWebResourceRequest, and wraps any non-null Android response in XWebResourceResponse
 * on the way back. SSL errors, client certificate requests and HTTP auth requests are wrapped in
 * anonymous adapters whose methods call into the Crosswalk objects, so the FXWebClient's answer
 * reaches Crosswalk. Progress does not go to FXWebClient; it is published through
 * NotificationManager for the XWalkWebUIClient of the same view.
 */
package fox.ninetales.xwalk;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import fox.ninetales.engine.FXHttpAuthHandler;
import fox.ninetales.engine.FXSslError;
import fox.ninetales.engine.FXWebClient;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.notification.NotificationManager;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.xwalk.core.ClientCertRequest;
import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public class XWalkWebClient extends XWalkResourceClient {
    /**
     * Engine-neutral view passed to every FXWebClient callback instead of the XWalkView that
     * Crosswalk supplies.
     */
    private FXWebView webView;
    /**
     * Receives every forwarded callback except progress.
     */
    private FXWebClient webClient;

    public XWalkWebClient(XWalkView view, FXWebView fxWebView, FXWebClient fxWebClient) {
        super(view);
        webView = fxWebView;
        webClient = fxWebClient;
    }

    @Override
    public void onProgressChanged(XWalkView view, int progressInPercent) {
        // Progress is not sent to webClient here; it is published under "XWalk_Progress" and the
        // view's identity so that the XWalkWebUIClient of this view forwards it to the UI client.
        NotificationManager.getSubject().notifyObserver("XWalk_Progress" + System.identityHashCode(view), progressInPercent);
    }

    @Override
    public void onLoadStarted(XWalkView view, String url) {
        webClient.onPageStarted(webView, url);
    }

    @Override
    public void onLoadFinished(XWalkView view, String url) {
        webClient.onPageFinished(webView, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return webClient.shouldOverrideUrlLoading(webView, url);
    }
    
    @Override
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        // FXWebClient works with android.webkit.WebResourceRequest, so the Crosswalk request is
        // adapted first.
        XWebResourceRequest xWalkWebResourceRequest = new XWebResourceRequest(request);
        WebResourceResponse response = webClient.shouldInterceptRequest(webView, xWalkWebResourceRequest);
        // A null response means the client did not intercept, and null is passed back to Crosswalk
        // in that case.
        if(response != null){
            // Crosswalk reads the intercepted response through this wrapper, whose getters and
            // setters act on the Android response.
            return new XWebResourceResponse(view, response);
        }
        return null;
    }

    @Override
    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
        webClient.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        // The Crosswalk callback is wrapped in an XSslErrorHandler, which is the handler
        // FXWebClient gets to answer the error.
        XSslErrorHandler sslErrorHandler = new XSslErrorHandler(callback);
        // Read-through view of the Android SslError; addError changes the underlying error object
        // rather than a copy held here.
        FXSslError fxSslError = new FXSslError() {

            @Override
            public SslCertificate getCertificate() {
                return error.getCertificate();
            }

            @Override
            public boolean addError(int errorVal) {
                return error.addError(errorVal);
            }

            @Override
            public boolean hasError(int errorVal) {
                return error.hasError(errorVal);
            }

            @Override
            public int getPrimaryError() {
                return error.getPrimaryError();
            }
        };
        webClient.onReceivedSslError(webView, sslErrorHandler, fxSslError);
    }

    @Override
    public void onReceivedClientCertRequest(XWalkView view, final ClientCertRequest request) {
        // android.webkit.ClientCertRequest is implemented anonymously so that each query and each
        // decision made by FXWebClient goes straight to the Crosswalk request.
        android.webkit.ClientCertRequest clientCertRequest = new android.webkit.ClientCertRequest() {
            @Override
            public String[] getKeyTypes() {
                return request.getKeyTypes();
            }

            @Override
            public Principal[] getPrincipals() {
                return request.getPrincipals();
            }

            @Override
            public String getHost() {
                return request.getHost();
            }

            @Override
            public int getPort() {
                return request.getPort();
            }

            @Override
            public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
                // Crosswalk's proceed takes a List, so the chain array is copied into one in its
                // original order.
                List<X509Certificate> x509Certificates = new ArrayList<X509Certificate>();
                // A null chain is passed on as an empty list, not as null.
                if(chain != null){
                    for(int i = 0;i<chain.length;i++){
                        x509Certificates.add(chain[i]);
                    }
                }
                request.proceed(privateKey, x509Certificates);
            }

            @Override
            public void ignore() {
                request.ignore();
            }

            @Override
            public void cancel() {
                request.cancel();
            }
        };
        webClient.onReceivedClientCertRequest(webView, clientCertRequest);
    }

    @Override
    public void onReceivedHttpAuthRequest(XWalkView xWalkView, XWalkHttpAuthHandler xWalkHttpAuthHandler, String host, String realm) {
        // Copied into a final local so that the anonymous handler below can capture it.
        final XWalkHttpAuthHandler handler = xWalkHttpAuthHandler;
        // Both flag methods are fixed at false; only cancel and proceed reach the Crosswalk
        // handler.
        FXHttpAuthHandler httpAuthHandler = new FXHttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return false;
            }

            @Override
            public void cancel() {
                handler.cancel();
            }

            @Override
            public void proceed(String username, String password) {
                handler.proceed(username, password);
            }

            @Override
            public boolean suppressDialog() {
                return false;
            }
        };
        webClient.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
    }
}
