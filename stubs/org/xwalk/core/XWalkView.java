/*
 * Stand-in for the Crosswalk web engine (org.xwalk.core), which renders pages and is not rebuilt
 * here: only the members the app calls, with no rendering.
 */
package org.xwalk.core;

import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the URL it was told to load, its JavaScript interfaces and clients, and hands every script
 * that the app evaluates to the watchers. A load reports start, the request to the resource
 * client, progress 100 and finish, since nothing is rendered.
 */
public class XWalkView extends FrameLayout {
    private static final List<ValueCallback<String>> scriptWatchers = new ArrayList<ValueCallback<String>>();

    private final XWalkSettings settings = new XWalkSettings();
    private final Map<String, Object> interfaces = new HashMap<String, Object>();
    private XWalkUIClient uiClient;
    private XWalkResourceClient resourceClient;
    private String url;
    private String originalUrl;

    public XWalkView(Context context) {
        super(context);
    }

    /** Every script any view evaluates goes to each watcher. */
    public static void addScriptWatcher(ValueCallback<String> watcher) {
        synchronized (scriptWatchers) {
            scriptWatchers.add(watcher);
        }
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void setUIClient(XWalkUIClient client) {
        this.uiClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        this.resourceClient = client;
    }

    public String getUrl() {
        return url;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void load(String url, String content) {
        load(url, content, Collections.<String, String>emptyMap());
    }

    public void load(final String url, String content, final Map<String, String> headers) {
        if ((url == null || url.isEmpty()) && content == null) {
            return; // nothing to load: the page stays
        }
        // Set on the first load only; Crosswalk gives the current page's URL before redirects.
        if (originalUrl == null) {
            originalUrl = url;
        }
        this.url = url;
        if (resourceClient != null) {
            resourceClient.onLoadStarted(this, url);
            // The returned response is ignored and nothing is fetched, unlike Crosswalk.
            resourceClient.shouldInterceptLoadRequest(this, new XWalkWebResourceRequest() {
                public Uri getUrl() {
                    return Uri.parse(url);
                }

                public boolean isForMainFrame() {
                    return true;
                }

                public boolean hasGesture() {
                    return false;
                }

                public String getMethod() {
                    return "GET";
                }

                public Map<String, String> getRequestHeaders() {
                    return headers == null ? Collections.<String, String>emptyMap() : headers;
                }
            });
            resourceClient.onProgressChanged(this, 100);
            resourceClient.onLoadFinished(this, url);
        }
    }

    public void addJavascriptInterface(Object object, String name) {
        interfaces.put(name, object);
    }

    public void removeJavascriptInterface(String name) {
        interfaces.remove(name);
    }

    /** The object that script would reach under the name, or null. */
    public Object getJavascriptInterface(String name) {
        return interfaces.get(name);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        List<ValueCallback<String>> watchers;
        synchronized (scriptWatchers) {
            watchers = new ArrayList<ValueCallback<String>>(scriptWatchers);
        }
        for (ValueCallback<String> watcher : watchers) {
            watcher.onReceiveValue(script);
        }
        if (callback != null) {
            // Always null here, where Crosswalk passes the script's result as JSON.
            callback.onReceiveValue(null);
        }
    }
}
