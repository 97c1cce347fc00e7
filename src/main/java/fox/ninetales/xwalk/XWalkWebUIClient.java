/*
 * Adapts Crosswalk's UI-client callbacks to FXWebUIClient, handing it the FXWebView instead of the
 * XWalkView. The constructor subscribes to a key built from "XWalk_Progress" and the view's
 * identity hash. Progress that XWalkWebClient publishes for the same view therefore arrives in the
 * observer and goes through onProgressChanged to the UI client. Console messages are rebuilt as
 * Android ConsoleMessage objects with their level mapped. JavaScript alert, confirm and prompt
 * results are wrapped in FXJsResult adapters that forward each call to the Crosswalk result.
 */
package fox.ninetales.xwalk;

import android.webkit.ConsoleMessage;

import fox.ninetales.engine.FXJsResult;
import fox.ninetales.engine.FXWebUIClient;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.notification.IObserver;
import fox.ninetales.notification.NotificationManager;

import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class XWalkWebUIClient extends XWalkUIClient {
    /**
     * Engine-neutral view passed to the FXWebUIClient in place of the XWalkView.
     */
    private FXWebView webView;
    private FXWebUIClient webUIClient;

    public XWalkWebUIClient(XWalkView view, FXWebView fxWebView, FXWebUIClient fxWebUIClient) {
        super(view);
        webView = fxWebView;
        webUIClient = fxWebUIClient;
        // Progress of this view is reported by XWalkWebClient through the notification subject
        NotificationManager.getSubject().addObserver("XWalk_Progress" + System.identityHashCode(view), new IObserver() {
            @Override
            public void onMessage(String identifier, Object obj) {
                // The published value is the autoboxed int from XWalkWebClient; any non-Integer
                // value would throw ClassCastException here, and null would throw
                // NullPointerException on unboxing.
                int progress = (Integer)obj;
                // Uses the view captured from the constructor, not anything carried in the
                // notification.
                XWalkWebUIClient.this.onProgressChanged(view, progress);
            }
        });
    }

    /**
     * Reached from the progress observer and forwards the percentage unchanged.
     */
    public void onProgressChanged(XWalkView view, int newProgress) {
        webUIClient.onProgressChanged(webView,  newProgress);
    }

    @Override
    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
        // LOG is the default, so LOG and any type not matched below both map to LOG.
        ConsoleMessage.MessageLevel msgLevel = ConsoleMessage.MessageLevel.LOG;
        if(messageType == ConsoleMessageType.DEBUG) {
            msgLevel = ConsoleMessage.MessageLevel.DEBUG;
        }else if(messageType == ConsoleMessageType.INFO) {
            // MessageLevel has no INFO value, so INFO is reported as TIP.
            msgLevel = ConsoleMessage.MessageLevel.TIP;
        }else if(messageType == ConsoleMessageType.WARNING) {
            msgLevel = ConsoleMessage.MessageLevel.WARNING;
        }else if(messageType == ConsoleMessageType.ERROR) {
            msgLevel = ConsoleMessage.MessageLevel.ERROR;
        }
        // Source id and line number are passed through as received.
        ConsoleMessage msg = new ConsoleMessage(message, sourceId, lineNumber, msgLevel);
        return webUIClient.onConsoleMessage(msg);
    }

    @Override
    public boolean onJsAlert(XWalkView view, String url, String message, final XWalkJavascriptResult result) {
        // Every method forwards to the Crosswalk result, so whichever one the UI client calls
        // settles the dialog.
        FXJsResult fxJsResult = new FXJsResult() {
            @Override
            public void confirmWithResult(String res) {
                result.confirmWithResult(res);
            }

            @Override
            public void cancel() {
                result.cancel();
            }

            @Override
            public void confirm() {
                result.confirm();
            }
        };
        // The UI client's boolean is returned to Crosswalk unchanged.
        return webUIClient.onJsAlert(webView, url, message, fxJsResult);
    }

    @Override
    public boolean onJsConfirm(XWalkView view, String url, String message, final XWalkJavascriptResult result) {
        FXJsResult fxJsResult = new FXJsResult() {
            @Override
            public void confirmWithResult(String res) {
                result.confirmWithResult(res);
            }

            @Override
            public void cancel() {
                result.cancel();
            }

            @Override
            public void confirm() {
                result.confirm();
            }
        };
        return webUIClient.onJsConfirm(webView, url, message, fxJsResult);
    }

    @Override
    public boolean onJsPrompt(XWalkView view, String url, String message, String defaultValue, final XWalkJavascriptResult result) {
        FXJsResult fxJsResult = new FXJsResult() {
            @Override
            public void confirmWithResult(String res) {
                result.confirmWithResult(res);
            }

            @Override
            public void cancel() {
                result.cancel();
            }

            @Override
            public void confirm() {
                result.confirm();
            }
        };
        // The prompt's default value is passed through so the UI client can prefill it; it answers
        // through confirmWithResult.
        return webUIClient.onJsPrompt(webView, url, message, defaultValue, fxJsResult);
    }
}
