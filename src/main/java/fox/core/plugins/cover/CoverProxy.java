/*
 * Gives script code two calls to show and hide the loading cover: open shows LoadingDialog on the
 * platform's main activity, close dismisses it.
 */
package fox.core.plugins.cover;

import android.content.Context;

import fox.core.loading.LoadingDialog;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

/**
 * <code>CoverProxy</code>类用于打开和关闭载入遮蔽层
 * <p>
 * 
 * @see fox.core.loading.LoadingDialog
 */
public class CoverProxy extends FXProxy {
    
    @JavascriptInterface
    public void open() {
        // The dialog needs the main activity as its context.
        final FXPlatform platform = FXPlatform.getInstance();
        final Context context = platform.getMainActivity();
        LoadingDialog.open(context, -1);
    }

    @JavascriptInterface
    public void close() {
        LoadingDialog.close();
    }
}
