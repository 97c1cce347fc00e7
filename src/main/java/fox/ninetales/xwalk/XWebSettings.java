/*
 * Adapts a Crosswalk XWalkSettings object to the engine's FXWebSettings interface, so engine code
 * can set JavaScript, DOM storage, cache mode and file-access options without using Crosswalk
 * types. Most methods forward straight to the wrapped settings object; database storage is the
 * exception and is handled locally.
 */
package fox.ninetales.xwalk;

import fox.ninetales.engine.FXWebSettings;

import org.xwalk.core.XWalkSettings;

public class XWebSettings implements FXWebSettings {
    /**
     * Every forwarding method reads or writes this one object, so getters report whatever it
     * currently stores.
     */
    private XWalkSettings settings;

    public XWebSettings(XWalkSettings settings) {
        this.settings = settings;
    }

    @Override
    public void setJavaScriptEnabled(boolean enable) {
        settings.setJavaScriptEnabled(enable);
    }

    @Override
    public boolean getJavaScriptEnabled() {
        return settings.getJavaScriptEnabled();
    }

    @Override
    public void setDomStorageEnabled(boolean enable) {
        settings.setDomStorageEnabled(enable);
    }

    @Override
    public boolean getDomStorageEnabled() {
        return settings.getDomStorageEnabled();
    }

    /**
     * The flag is ignored and the wrapped settings are not touched, so getDatabaseEnabled does not
     * reflect calls made here.
     */
    @Override
    public void setDatabaseEnabled(boolean enable) {

    }

    /**
     * Always reports true, whatever was passed to setDatabaseEnabled.
     */
    @Override
    public boolean getDatabaseEnabled() {
        return true;
    }

    @Override
    public void setCacheMode(int mode) {
        settings.setCacheMode(mode);
    }

    @Override
    public int getCacheMode() {
        return settings.getCacheMode();
    }

    @Override
    public void setAllowFileAccess(boolean allow) {
        settings.setAllowFileAccess(allow);
    }

    @Override
    public boolean getAllowFileAccess() {
        return settings.getAllowFileAccess();
    }

    @Override
    public void setAllowFileAccessFromFileURLs(boolean allow) {
        settings.setAllowFileAccessFromFileURLs(allow);
    }

    @Override
    public boolean getAllowFileAccessFromFileURLs() {
        return settings.getAllowFileAccessFromFileURLs();
    }

    @Override
    public void setAllowUniversalAccessFromFileURLs(boolean allow) {
        settings.setAllowUniversalAccessFromFileURLs(allow);
    }

    @Override
    public boolean getAllowUniversalAccessFromFileURLs() {
        return settings.getAllowUniversalAccessFromFileURLs();
    }
}
