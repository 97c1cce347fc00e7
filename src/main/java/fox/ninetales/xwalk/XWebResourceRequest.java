package fox.ninetales.xwalk;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

import org.xwalk.core.XWalkWebResourceRequest;

/**
 * Presents a Crosswalk request through the android WebResourceRequest interface, reading each
 * value from the wrapped request on every call.
 */
public class XWebResourceRequest implements WebResourceRequest {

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
        // Derived rather than read: a request is reported as a redirect exactly when it is not for
        // the main frame, so a sub-frame or subresource request returns true.
        return !xWalkWebResourceRequest.isForMainFrame();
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
