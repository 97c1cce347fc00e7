/*
 * Presents a Crosswalk request as an android.webkit.WebResourceRequest, so XWalkWebClient can pass
 * it to FXWebClient.shouldInterceptRequest. Each getter except isRedirect reads straight from the
 * wrapped request.
 */
package fox.ninetales.xwalk;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

import org.xwalk.core.XWalkWebResourceRequest;

public class XWebResourceRequest implements WebResourceRequest {

    /**
     * Source of the URL, frame flag, gesture flag, method and headers.
     */
    private XWalkWebResourceRequest xWalkWebResourceRequest;

    public XWebResourceRequest(XWalkWebResourceRequest webResourceRequest) {
        super();
        xWalkWebResourceRequest = webResourceRequest;
    }

    @Override
    public Uri getUrl() {
        return xWalkWebResourceRequest.getUrl();
    }

    @Override
    public boolean isForMainFrame() {
        return xWalkWebResourceRequest.isForMainFrame();
    }

    @Override
    public boolean isRedirect() {
        // The Crosswalk request does not tell whether it follows a redirect, so none is reported
        // as one.
        return false;
    }

    @Override
    public boolean hasGesture() {
        return xWalkWebResourceRequest.hasGesture();
    }

    @Override
    public String getMethod() {
        return xWalkWebResourceRequest.getMethod();
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return xWalkWebResourceRequest.getRequestHeaders();
    }
}
