/*
 * Closes the activity's splash dialog, either when a page script calls the plugin or after the
 * first page finishes loading. The shared closeRequested flag, cleared in pluginInitialize, keeps
 * these paths from scheduling more than one close, and every dismissal is posted to the UI thread
 * because the splash is a dialog.
 */
package fox.app.plugins.splash;

import android.app.Activity;

import fox.app.view.Splash;
import fox.ninetales.FXArgs;
import fox.ninetales.FXCallbackContext;
import fox.ninetales.FXPlugin;

/**
 * 页面加载完成或被调用时关闭Splash
 */
public class SplashPlugin extends FXPlugin {
    /**
     * Set once a close has been scheduled, so later calls and page loads schedule nothing more.
     */
    private boolean closeRequested;

    @Override
    protected void pluginInitialize() {
        closeRequested = false;
    }

    /**
     * Ignores action and args: any call requests the close and returns true, even when a close was
     * already scheduled.
     */
    @Override
    public Object syncExecute(String action, FXArgs args) {
        if (!closeRequested) {
            closeRequested = true;
            final Activity activity = fxInterface.getActivity();
            fxInterface.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Splash.close(activity);
                }
            });
        }
        return true;
    }

    @Override
    public boolean asyncExecute(String action, FXArgs args, final FXCallbackContext callbackContext) {
        if (!closeRequested) {
            closeRequested = true;
            final Activity activity = fxInterface.getActivity();
            fxInterface.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Splash.close(activity);
                }
            });
        }
        // The callback succeeds whether this call or an earlier one requested the close.
        callbackContext.success();
        return true;
    }

    @Override
    public void onPageFinished(String url) {
        // Each later page finish returns here, so at most one delayed close thread is started.
        if (closeRequested) {
            return;
        }
        final Activity activity = fxInterface.getActivity();
        // With autoClose false nothing is scheduled and closeRequested stays false, so the splash
        // stays until syncExecute or asyncExecute is called.
        boolean autoClose = preferences.getBoolean("autoClose", true);
        if (autoClose) {
            // With the defaults, the splash closes 2000 ms after the first page finishes.
            final long duration = preferences.getLong("duration", 2000L);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // An interrupted sleep still closes the splash, only sooner.
                    try {
                        Thread.sleep(duration);
                    } catch (Exception ignore) {
                    }

                    fxInterface.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            Splash.close(activity);
                        }
                    });
                }
            };
            thread.start();
            closeRequested = true;
        }

    }

}
