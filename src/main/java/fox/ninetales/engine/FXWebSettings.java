/*
 * Engine-neutral settings for scripts, storage, file access and caching, reached through
 * getSettings on the web view.
 */
package fox.ninetales.engine;

public interface FXWebSettings {

    void setJavaScriptEnabled(boolean enable);
    boolean getJavaScriptEnabled();

    void setDomStorageEnabled(boolean enable);
    boolean getDomStorageEnabled();

    void setAllowFileAccess(boolean allow);
    boolean getAllowFileAccess();
    void setAllowFileAccessFromFileURLs(boolean allow);
    boolean getAllowFileAccessFromFileURLs();
    void setAllowUniversalAccessFromFileURLs(boolean allow);
    boolean getAllowUniversalAccessFromFileURLs();

    void setDatabaseEnabled(boolean enable);
    boolean getDatabaseEnabled();

    /**
     * Cache modes for setCacheMode; FXBridge uses LOAD_NO_CACHE for every scope except OTHER.
     */
    int LOAD_DEFAULT = -1;
    int LOAD_CACHE_ELSE_NETWORK = 1;
    int LOAD_NO_CACHE = 2;
    int LOAD_CACHE_ONLY = 3;
    void setCacheMode(int mode);
    int getCacheMode();
}
