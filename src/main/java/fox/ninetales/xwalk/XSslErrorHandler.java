package fox.ninetales.xwalk;

import android.webkit.ValueCallback;

import fox.ninetales.engine.FXSslErrorHandler;

/**
 * Answers the engine's SSL error callback: proceed is true, cancel is false.
 */
public class XSslErrorHandler implements FXSslErrorHandler {
    private final ValueCallback<Boolean> callback;

    /**
     * The callback is stored as given, so a null one fails on the first proceed or cancel.
     */
    public XSslErrorHandler(ValueCallback<Boolean> callback) {
        this.callback = callback;
    }

    @Override
    public void proceed() {
        callback.onReceiveValue(true);
    }

    @Override
    public void cancel() {
        callback.onReceiveValue(false);
    }
}
