/*
 * Engine-neutral callbacks for script dialogs, console output and load progress.
 */
package fox.ninetales.engine;

import android.webkit.ConsoleMessage;

public interface FXWebUIClient {
    boolean onJsAlert(FXWebView view, java.lang.String url, java.lang.String message, FXJsResult result);
    boolean onJsConfirm(FXWebView view, java.lang.String url, java.lang.String message, FXJsResult result);
    boolean onJsPrompt(FXWebView view, java.lang.String url, java.lang.String message, java.lang.String defaultValue, FXJsResult result);
    /**
     * FXBridge returns true here after handing the message to the plugin manager.
     */
    boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage);
    void onProgressChanged(FXWebView view, int newProgress);
}
