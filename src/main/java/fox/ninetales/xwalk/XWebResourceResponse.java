/*
 * Crosswalk response type backed by an Android WebResourceResponse, built by XWalkWebClient when
 * FXWebClient intercepts a request. Each getter and setter shown is overridden to read or write
 * the wrapped Android response. A value set through this object can therefore be read back from
 * the Android one, and the reverse.
 */
package fox.ninetales.xwalk;

import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.Map;

import org.xwalk.core.XWalkWebResourceResponse;

public class XWebResourceResponse extends XWalkWebResourceResponse {

    /**
     * Holds every value the overrides expose.
     */
    private WebResourceResponse webResourceResponse;

    /**
     * obj goes unchanged to the Crosswalk superclass; XWalkWebClient passes the XWalkView here.
     */
    public XWebResourceResponse(Object obj, WebResourceResponse response) {
        super(obj);
        webResourceResponse = response;
    }

    @Override
    public void setMimeType(String mimeType) {
        webResourceResponse.setMimeType(mimeType);
    }

    @Override
    public String getMimeType() {
        return webResourceResponse.getMimeType();
    }

    @Override
    public void setEncoding(String encoding) {
        webResourceResponse.setEncoding(encoding);
    }

    @Override
    public String getEncoding() {
        return webResourceResponse.getEncoding();
    }

    @Override
    public void setData(InputStream data) {
        // The stream is handed on without being read or wrapped.
        webResourceResponse.setData(data);
    }

    @Override
    public InputStream getData() {
        return webResourceResponse.getData();
    }

    @Override
    public void setStatusCodeAndReasonPhrase(int statusCode, String reasonPhrase) {
        // Status code and reason phrase are set together in one call to the Android response.
        webResourceResponse.setStatusCodeAndReasonPhrase(statusCode, reasonPhrase);
    }

    @Override
    public int getStatusCode() {
        return webResourceResponse.getStatusCode();
    }

    @Override
    public String getReasonPhrase() {
        return webResourceResponse.getReasonPhrase();
    }

    @Override
    public void setResponseHeaders(Map<String, String> headers) {
        webResourceResponse.setResponseHeaders(headers);
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return webResourceResponse.getResponseHeaders();
    }
}
