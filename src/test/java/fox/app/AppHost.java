package fox.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.xwalk.core.XWalkView;

/**
 * The host's part, as Android and the page would do it: starts the launcher activity, runs the main
 * looper while the app works on its own threads, and makes bridge calls on the interface that the
 * app registered on its web view, collecting every script the app sends back to the page.
 */
public class AppHost {
    public static final String BRIDGE = "_FOX_SYS_BRIDGE";

    private final List<String> scripts = new ArrayList<String>();
    private final Handler bridgeThread = startBridgeThread();
    private ActivityController<MainActivity> controller;
    private String splashText;
    private Set<String> granted;
    private ShadowActivity.PermissionsRequest answered;
    private Location fix;
    private final List<ShadowActivity.IntentForResult> screens = new ArrayList<ShadowActivity.IntentForResult>();
    private final List<ActivityController<?>> screenControllers = new ArrayList<ActivityController<?>>();

    public AppHost() {
        XWalkView.addScriptWatcher(script -> {
            synchronized (scripts) {
                scripts.add(script);
            }
        });
    }

    /** Starts the launcher activity and runs until the main web view has loaded and the splash is gone. */
    public MainActivity boot(long timeoutMillis) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        runUntil(() -> {
            Dialog splash = ShadowDialog.getLatestDialog();
            if (splash != null && splash.isShowing()) {
                TextView tip = splash.findViewById(R.id.load_tip);
                if (tip != null && tip.getText().length() > 0) {
                    splashText = tip.getText().toString();
                }
            }
            return mainWebView() != null && mainWebView().getUrl() != null && !splashShowing();
        }, timeoutMillis);
        return controller.get();
    }

    public MainActivity activity() {
        return controller.get();
    }

    public boolean splashSeen() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof fox.app.view.Splash) {
                return true;
            }
        }
        return false;
    }

    /** The last text the splash showed while the app booted. */
    public String splashText() {
        return splashText;
    }

    public boolean splashShowing() {
        Dialog splash = ShadowDialog.getLatestDialog();
        return splash != null && splash.isShowing() && splash.findViewById(R.id.load_tip) != null;
    }

    /** The first web view on the screen: the main one. */
    public XWalkView mainWebView() {
        List<XWalkView> views = webViews();
        return views.isEmpty() ? null : views.get(0);
    }

    public List<XWalkView> webViews() {
        List<XWalkView> found = new ArrayList<XWalkView>();
        collect(controller.get().getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<XWalkView> found) {
        if (view instanceof XWalkView) {
            found.add((XWalkView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    /**
     * Calls exec(service, action, args, callbackId) on the bridge of the view, from a bridge thread
     * as the engine would, and returns its sync result. With a callbackId it then waits, at most
     * timeoutMillis, for the app's final callback to that id.
     */
    public Object exec(XWalkView view, String service, String action, String args, String callbackId,
            long timeoutMillis) throws Exception {
        final Object bridge = view.getJavascriptInterface(BRIDGE);
        if (bridge == null) {
            throw new IllegalStateException("no bridge on " + view.getUrl());
        }
        final Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        exec.setAccessible(true);
        FutureTask<Object> result = new FutureTask<Object>(() -> exec.invoke(bridge, service, action, args, callbackId));
        bridgeThread.post(result);
        runUntil(result::isDone, timeoutMillis);
        Object ret = result.get(1, TimeUnit.MILLISECONDS);
        if (callbackId != null && callbackId.length() > 0 && !"undefined".equals(callbackId)) {
            final String done = "callbackFromNative(false,\"" + callbackId + "\"";
            runUntil(() -> lastScriptContaining(done) != null, timeoutMillis);
        }
        idle();
        return ret;
    }

    /** Takes the scripts the app has sent to the page since the last call. */
    public List<String> takeScripts() {
        synchronized (scripts) {
            List<String> copy = new ArrayList<String>(scripts);
            scripts.clear();
            return copy;
        }
    }

    public String lastScriptContaining(String part) {
        synchronized (scripts) {
            for (int i = scripts.size() - 1; i >= 0; i--) {
                if (scripts.get(i).contains(part)) {
                    return scripts.get(i);
                }
            }
        }
        return null;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's bridge thread is a looper thread, so what runs on it may post and listen there. */
    private static Handler startBridgeThread() {
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        return new Handler(thread.getLooper());
    }

    /**
     * From now on the user answers the app's permission requests: these granted, any other declined;
     * and the app's own screens that it starts for a result are shown, their result handed back.
     */
    public void grantOnRequest(Set<String> permissions) {
        granted = permissions;
    }

    /** The fix that the device's GPS and network providers report to the app. */
    public void locateAt(double latitude, double longitude) {
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(locationManager()).setLastKnownLocation(provider, new Location(fix));
        }
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** What Android, the user and the device do while the app waits. */
    private void answerDevice() throws Exception {
        ShadowActivity.PermissionsRequest request = controller == null ? null : shadowOf(controller.get()).getLastRequestedPermission();
        if (granted != null && request != null && request != answered) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                boolean grant = granted.contains(request.requestedPermissions[i]);
                if (grant) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
                }
                results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            // Android hands the answer back as the result of the permission screen it started.
            Intent asked = controller.get().getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions);
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            try {
                shadowOf(controller.get()).receiveResult(asked, android.app.Activity.RESULT_OK, answer);
                answered = request;
            } catch (NullPointerException notYetStarted) {
                // The app's thread has not yet started the permission screen; answer on the next turn.
            }
        }
        ShadowActivity.IntentForResult next;
        while (granted != null && (next = shadowOf(controller.get()).getNextStartedActivityForResult()) != null) {
            android.content.ComponentName component = next.intent.getComponent();
            if (component != null && component.getPackageName().equals(controller.get().getPackageName())) {
                Class<? extends android.app.Activity> screen = Class.forName(component.getClassName()).asSubclass(android.app.Activity.class);
                screenControllers.add(Robolectric.buildActivity(screen, next.intent).setup());
                screens.add(next);
            }
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            android.app.Activity screen = (android.app.Activity) screenControllers.get(i).get();
            if (screen.isFinishing()) {
                shadowOf(controller.get()).receiveResult(screens.get(i).intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                screenControllers.remove(i).destroy();
                screens.remove(i);
            }
        }
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (fix != null && !shadowOf(locationManager()).getLocationRequests(provider).isEmpty()) {
                Location location = new Location(fix);
                location.setProvider(provider);
                location.setTime(System.currentTimeMillis());
                shadowOf(locationManager()).simulateLocation(location);
            }
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                answerDevice();
                idle();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
