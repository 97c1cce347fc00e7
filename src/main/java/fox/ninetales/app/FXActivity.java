/*
 * Hosts the web app in a single activity. onCreate builds a full-screen container, the fragment
 * manager, the FXInterface and the platform setup, then loads the boot steps on a background
 * thread. When the boot steps report, the result is handled on the UI thread: a failure finishes
 * the activity, a restart status relaunches it, and otherwise a web view fragment is added. Once
 * that fragment's FXWebView exists, the plugin manager and bridge are installed and later
 * lifecycle events are forwarded to an ActivityHandler. Request codes map activity and permission
 * results back to their listeners under one lock.
 */
package fox.ninetales.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import fox.ninetales.FXIntentInvoker;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPermissionListener;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXPluginManager;
import fox.ninetales.FXProgressContext;
import fox.ninetales.FXThreadExecutor;
import fox.ninetales.R;
import fox.ninetales.app.handler.ActivityHandler;
import fox.ninetales.app.handler.BootHandler;
import fox.ninetales.app.handler.WebViewFragmentHandler;
import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.engine.FXWebStateListener;
import fox.ninetales.engine.FXWebView;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FXActivity extends Activity implements FXIntentInvoker, BootHandler, WebViewFragmentHandler
{
    /**
     * Default fragment that hands web view creation to the handler set through
     * setWebViewFragmentHandler; the handler must be set before the web view is created, as
     * makeWebViewFragment does.
     */
    public static class DefaultWebViewFragment extends FXWebViewFragment
    {
        private WebViewFragmentHandler handler;

        public void setWebViewFragmentHandler(WebViewFragmentHandler handler)
        {
            this.handler= handler;
        }

        @Override
        public void onCreatedWebView(FXWebView webView, FXProgressView progressView)
        {
            this.handler.onCreatedWebView(webView, progressView);
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            FXWebView webView = this.getWebView();
            if(webView != null)
            {
                // Removes the web view from the shared bridge set when the fragment is destroyed,
                // if it ever got one.
                FXBridgeSet bridgeSet = FXBridgeSet.getInstance();
                bridgeSet.unInstall(webView);
            }
        }
    }

    protected SparseArray<FXIntentListener> intentListenerRegister = new SparseArray<FXIntentListener>();

    private SparseArray<FXPermissionListener> permissionListenerRegister = new SparseArray<FXPermissionListener>();

    /**
     * Guards the seed and both listener registries; subclasses share it through the protected
     * field.
     */
    protected Lock lock = new ReentrantLock();

    private int seed = 0;

    @Override
    public int getRequestCode()
    {
        this.lock.lock();
        try
        {
            // Codes start at 1 and count up. Past Integer.MAX_VALUE the increment wraps to a
            // negative value, which is reset so that 0 is returned, keeping every code
            // non-negative.
            this.seed++;
            if(this.seed < 0)
            {
                this.seed = 0;
            }
            return this.seed;
        }
        finally
        {
            this.lock.unlock();
        }
    }

    @Override
    public void invoke(Intent action)
    {
        this.startActivity(action);
    }

    @Override
    public void invoke(int requestCode, Intent action, FXIntentListener actionListener)
    {
        this.lock.lock();
        try
        {
            // The listener is registered before the activity starts so the result can find it; the
            // lock is released before startActivityForResult.
            intentListenerRegister.put(requestCode, actionListener);
        }
        finally
        {
            this.lock.unlock();
        }
        this.startActivityForResult(action, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        FXIntentListener intentListener;
        this.lock.lock();
        try
        {
            // Lookup and removal happen together under the lock, so each listener receives at most
            // one result; codes with no listener are ignored.
            intentListener = intentListenerRegister.get(requestCode);
            intentListenerRegister.remove(requestCode);
        }
        finally
        {
            this.lock.unlock();
        }
        if(intentListener != null)
        {
            try
            {
                // Any Throwable from the listener is logged and swallowed.
                intentListener.handleResult(requestCode, resultCode, data);
            }
            catch (Throwable e)
            {
                Log.e("fox", e.getMessage(), e);
            }
        }
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, FXPermissionListener permissionListener)
    {
        this.lock.lock();
        try
        {
            this.permissionListenerRegister.put(requestCode, permissionListener);
        }
        finally
        {
            this.lock.unlock();
        }
        try
        {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
        catch(Throwable e)
        {
            // If the request itself throws, the registration is dropped and the error swallowed,
            // so that listener is never called.
            this.lock.lock();
            try
            {
                this.permissionListenerRegister.remove(requestCode);
            }
            finally
            {
                this.lock.unlock();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        this.lock.lock();
        FXPermissionListener permissionListener;
        try
        {
            permissionListener = this.permissionListenerRegister.get(requestCode);
            this.permissionListenerRegister.remove(requestCode);
        }
        finally
        {
            this.lock.unlock();
        }
        if(permissionListener != null)
        {
            // Unlike activity results, exceptions from this listener are not caught here.
            permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private ActivityHandler activityHandler;

    private FXInterface fxInterface;

    private FXFragmentManager fragmentManager;

    private BootManager bootManager;

    private FXWebView webView;

    private FXPluginManager pluginManager;

    private int contentViewId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.boot();
    }

    @Override
    public void onBackPressed()
    {
        // The top fragment is popped only when it allows going back; the platform's default back
        // handling is not invoked.
        FXFragment fragment = this.fragmentManager.peek();
        boolean canBack = fragment.isCanBack();
        if(canBack)
        {
            this.fragmentManager.poll(true);
        }
    }

    private final void boot()
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout layout = new RelativeLayout(this);
        this.contentViewId = LinearLayout.generateViewId();
        layout.setId(this.contentViewId);
        this.addContentView(layout, layoutParams);
        // FXFragmentManager takes the container id, so the container is created and added first.
        // FXInterface in turn takes the fragment manager, and the platform is initialized with it
        // before any boot step starts.
        this.fragmentManager = new FXFragmentManager(this, this.contentViewId);
        this.fxInterface = new FXInterface(this, this, this.fragmentManager);
        FXPlatform fxPlatform = FXPlatform.getInstance();
        fxPlatform.privateInitialize(this.fxInterface);
        this.onBootStart();
        FXThreadExecutor executor = FXThreadExecutor.getInstance();
        // BootManager is built and loaded on a pool thread, so onBootException and the boot
        // handler callbacks can arrive off the UI thread.
        executor.runOnThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // bootManager is assigned from this worker thread and stays null if the
                    // constructor throws, in which case onDestroy skips unload.
                    bootManager = new BootManager(FXActivity.this);
                    bootManager.load(fxInterface, FXActivity.this);
                }
                catch(Exception e)
                {
                    String errorMsg = e.getMessage();
                    Log.e("fox", errorMsg, e);
                    onBootException(errorMsg);
                }
            }
        });
    }

    /**
     * Empty hooks for subclasses; onBootStart runs on the UI thread, from onCreate, before the
     * worker starts.
     */
    @Override
    public void onBootStart()
    {

    }

    @Override
    public void onBootProcess(String message, double rate)
    {

    }

    /**
     * May be called on the pool thread that ran the boot, so an override that touches views must
     * switch to the UI thread.
     */
    @Override
    public void onBootException(String message)
    {

    }

    @Override
    public void onBootFinished(final FXProgressContext.Status[] status, final double rate)
    {
        // Switches to the UI thread because the boot thread may call this, and the fragment
        // changes that follow belong on the UI thread.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                FXActivity.this.onBootFinishedOnUIThread(status, rate);
            }

        });
    }

    protected void onBootFinishedOnUIThread(final FXProgressContext.Status[] status, final double rate)
    {
        // The first FAIL or restart status in array order decides, and SUCCESS entries are
        // skipped. For example, [SUCCESS, FAIL_RESTART, FAIL] reboots at index 1; only an
        // all-SUCCESS array reaches the fragment below.
        for(int i = 0 ; i < status.length; i++)
        {
            if(FXProgressContext.Status.FAIL.equals(status[i]))
            {
                this.cancelBoot();
                return;
            }
            else if(FXProgressContext.Status.SUCCESS_RESTART.equals(status[i]))
            {
                this.reBoot();
                return;
            }
            else if(FXProgressContext.Status.FAIL_RESTART.equals(status[i]))
            {
                this.reBoot();
                return;
            }
        }
        FXWebViewFragment webViewFragment = this.makeWebViewFragment();
        this.fragmentManager.add(webViewFragment, false);
    }

    @Override
    public void onCreatedWebView(FXWebView webView, final FXProgressView progressView)
    {
        try
        {
            this.webView = webView;
            // The plugin manager is made before the ActivityHandler and the bridge that use it. If
            // a step throws before activityHandler is set, the error is only logged and lifecycle
            // events are never forwarded.
            this.pluginManager = new FXPluginManager();
            this.pluginManager.init(this.fxInterface, this.webView);
            this.activityHandler = new ActivityHandler(this.pluginManager);
            FXBridgeSet bridgeSet = FXBridgeSet.getInstance();
            bridgeSet.init(this.fxInterface, this.pluginManager);
            String startURL = this.getStartURL();
            // Installs the web view under the name "main" as an H5 app at the start URL. The
            // listener moves the progress bar from 0 at page start to 100 at finish, then hides
            // it.
            bridgeSet.install("main", FXAppType.H5_APP, this.webView, startURL, new FXWebStateListener()
            {
                @Override
                public void onProgressChanged(FXWebView view, int newProgress)
                {
                    progressView.setProgress(newProgress);
                }

                @Override
                public void onPageStarted(FXWebView view, String url)
                {
                    progressView.setProgress(0);
                }

                @Override
                public void onPageFinished(FXWebView view, String url)
                {
                    progressView.setProgress(100);
                    progressView.setVisibility(View.INVISIBLE);
                }
            });
        }
        catch(Exception e)
        {
            Log.e("fox", e.getMessage(), e);
        }
    }

    /**
     * Subclasses override this to supply the URL loaded into the main web view.
     */
    protected String getStartURL()
    {
        return "";
    }

    protected FXWebViewFragment makeWebViewFragment()
    {
        Resources resources = this.getResources();
        String appName = resources.getString(R.string.fox_ninetales_main_app_name);

        DefaultWebViewFragment webViewFragment = new DefaultWebViewFragment();
        webViewFragment.setName(appName);
        webViewFragment.setTitle("");
        // The fragment shows no title bar and reports its web view back to this activity through
        // the handler.
        webViewFragment.setTitleBarVisible(false);
        webViewFragment.setWebViewFragmentHandler(this);
        return webViewFragment;
    }

    protected void cancelBoot()
    {
        this.finish();
    }

    protected void reBoot()
    {
        // Finishes this instance and starts the package's launch intent with CLEAR_TOP, so the app
        // starts over from its launcher activity.
        this.finish();
        Context baseContext = this.getBaseContext();
        Intent intent = baseContext.getPackageManager().getLaunchIntentForPackage(baseContext.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // activityHandler exists only after onCreatedWebView, so lifecycle events before the web
        // view is ready are not forwarded.
        if(this.activityHandler != null)
        {
            this.activityHandler.handleStart();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(this.activityHandler != null)
        {
            this.activityHandler.handleResume(true);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(this.activityHandler != null)
        {
            this.activityHandler.handlePause(true);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if(this.activityHandler != null)
        {
            this.activityHandler.handleStop();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(this.activityHandler != null)
        {
            this.activityHandler.handleDestroy();
        }
        // The boots started for this activity stop with it, also when it reboots.
        if(this.bootManager != null)
        {
            this.bootManager.unload(this.fxInterface);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if(this.activityHandler != null)
        {
            this.activityHandler.handleNewIntent(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if(this.activityHandler != null)
        {
            this.activityHandler.handleSaveInstanceState(outState);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(this.activityHandler != null)
        {
            this.activityHandler.handleConfigurationChanged(newConfig);
        }
    }
}
