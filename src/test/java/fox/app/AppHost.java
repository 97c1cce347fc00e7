package fox.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.xwalk.core.XWalkView;

/**
 * The host's part, as Android and the page would do it: starts the launcher activity, runs the main
 * looper while the app works on its own threads, and makes bridge calls on the interface that the
 * app registered on its web view, collecting every script the app sends back to the page.
 */
public class AppHost {
    /**
     * The name under which the app registers its script interface on a web view.
     */
    public static final String BRIDGE = "_FOX_SYS_BRIDGE";

    /**
     * Guarded by its own lock because the watcher may add scripts from threads other than the
     * test's.
     */
    private final List<String> scripts = new ArrayList<String>();
    /**
     * A field initializer, so the bridge thread is running before the constructor body runs.
     */
    private final Handler bridgeThread = startBridgeThread();
    private ActivityController<MainActivity> controller;
    private String splashText;
    private int launches;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Intent> screenIntents = new ArrayList<Intent>();
    private ShadowActivity.PermissionsRequest asked;
    private ShadowActivity.PermissionsRequest answered;
    private String pending;
    private boolean started;
    private Location fix;
    private String call;

    public AppHost() {
        // The device has been on for a while when the app starts: its clock does not start at zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        XWalkView.addScriptWatcher(script -> {
            synchronized (scripts) {
                scripts.add(script);
            }
        });
        // Without this, an implicit IMAGE_CAPTURE intent resolves to nothing and poll ignores it.
        installCameraApp();
    }

    /**
     * Starts the launcher activity and runs until the main web view has loaded and the splash is
     * gone, the app has closed, or it asks the user in a dialog. When the app finishes and starts
     * itself again (a restart), the new activity is started as Android would.
     */
    public MainActivity boot(long timeoutMillis) {
        // The device has a back camera and a front one (Robolectric's camera shadow).
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Each camera records at the camcorder qualities every device has: low (QCIF) and high (720p).
        for (int camera = 0; camera < 2; camera++) {
            // Arguments follow CamcorderProfile's fields: duration, quality, file format, video
            // codec, video bit rate, frame rate, width, height, audio codec, audio bit rate,
            // channels, sample rate.
            ShadowCamcorderProfile.addProfile(camera, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(30,
                    CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.VideoEncoder.H263,
                    192000, 30, 176, 144, MediaRecorder.AudioEncoder.AMR_NB, 12200, 1, 8000));
            ShadowCamcorderProfile.addProfile(camera, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30,
                    CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                    12000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 1, 48000));
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Counted here, so any restart that settleApp follows adds to this count.
        launches++;
        settleApp(timeoutMillis);
        return controller.get();
    }

    /** Runs the app on as boot does: until its main web view is up, it closes, or it asks in a dialog. */
    public void settleApp(long timeoutMillis) {
        runUntil(() -> {
            if (controller.get().isFinishing()) {
                // Only peeked: anything that is not a restart of MainActivity stays queued for
                // poll and otherPrograms.
                Intent next = shadowOf(controller.get()).peekNextStartedActivity();
                if (next == null || next.getComponent() == null
                        || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                    // Finishing without starting MainActivity again means the app has closed.
                    return true;
                }
                shadowOf(controller.get()).getNextStartedActivity();
                // The old activity is destroyed before the new one is built, as Android does on a
                // restart.
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(MainActivity.class, next).setup();
                launches++;
                // Keeps running on the new activity until it settles in turn.
                return false;
            }
            // An alert dialog stops the run so the test can read it with dialog() and press a
            // button with answer().
            if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
                return true;
            }
            Dialog splash = ShadowDialog.getLatestDialog();
            if (splash != null && splash.isShowing()) {
                TextView tip = splash.findViewById(R.id.load_tip);
                // Only non-empty text is kept, so splashText still holds the last tip after the
                // tip is cleared or the splash is dismissed.
                if (tip != null && tip.getText().length() > 0) {
                    splashText = tip.getText().toString();
                }
            }
            return mainWebView() != null && mainWebView().getUrl() != null && !splashShowing();
        }, timeoutMillis);
    }

    /** The dialog the app shows, as "title: message [button|button]", or null. */
    public String dialog() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        ShadowAlertDialog shadow = shadowOf(dialog);
        // For example "Title: Message [OK|Cancel]", with buttons in positive, neutral, negative
        // order.
        StringBuilder sb = new StringBuilder().append(shadow.getTitle()).append(": ").append(shadow.getMessage()).append(" [");
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                // A separator goes in front of every button but the first.
                sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : "|").append(button.getText());
            }
        }
        return sb.append("]").toString();
    }

    /** Presses the button of the app's dialog that shows the text, then lets the app run on as boot does. */
    public void answer(String buttonText, long timeoutMillis) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog == null ? null : dialog.getButton(which);
            if (button != null && buttonText.contentEquals(button.getText())) {
                button.performClick();
                settleApp(timeoutMillis);
                return;
            }
        }
        // Also reached when no alert dialog exists at all.
        throw new IllegalArgumentException("no button " + buttonText + " on the screen");
    }

    /** Ends the activity as Android does when the app is left; its screens are destroyed. */
    public void close() {
        controller.pause().stop().destroy();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Closes the app, if it is open, and starts it again from the launcher. */
    public MainActivity relaunch(long timeoutMillis) {
        // Skipped when close() or a restart has already destroyed it, so the same activity is
        // never destroyed twice.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        return boot(timeoutMillis);
    }

    /** How many times the app's launcher activity was started, restarts included. */
    public int launches() {
        return launches;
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
        // The load_tip view is what tells the splash apart from any other dialog.
        return splash != null && splash.isShowing() && splash.findViewById(R.id.load_tip) != null;
    }

    /** The first web view on the screen: the main one. */
    public XWalkView mainWebView() {
        List<XWalkView> views = webViews();
        // First in depth-first order from the decor view.
        return views.isEmpty() ? null : views.get(0);
    }

    /** The last web view that is shown (the page the user sees), else the last one. */
    public XWalkView topWebView() {
        List<XWalkView> views = webViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).isShown()) {
                return views.get(i);
            }
        }
        // With no web view at all, get(-1) throws IndexOutOfBoundsException.
        return views.get(views.size() - 1);
    }

    public List<XWalkView> webViews() {
        List<XWalkView> found = new ArrayList<XWalkView>();
        collect(controller.get().getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<XWalkView> found) {
        // The children of a web view are not searched.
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
        // The bridge's class need not be public; without this, invoking its method from here can
        // fail with an access error.
        exec.setAccessible(true);
        FutureTask<Object> result = new FutureTask<Object>(() -> exec.invoke(bridge, service, action, args, callbackId));
        // The call runs on the bridge thread while runUntil keeps the main looper going, so an
        // exec that waits on main-thread work can still finish.
        bridgeThread.post(result);
        runUntil(result::isDone, timeoutMillis);
        // If runUntil timed out first, this throws TimeoutException. An exception thrown by exec
        // itself comes out as ExecutionException.
        Object ret = result.get(1, TimeUnit.MILLISECONDS);
        pending = null;
        // A callbackId of "undefined" is treated like no callback, so nothing is awaited.
        if (callbackId != null && callbackId.length() > 0 && !"undefined".equals(callbackId)) {
            // The start of the app's final callback script for this id; settle waits for a script
            // containing it.
            pending = "callbackFromNative(false,\"" + callbackId + "\"";
            settle(timeoutMillis);
        }
        if (controller.get().isFinishing()) {
            settleApp(timeoutMillis); // a restart (native call restart) boots the app again
        }
        idle();
        return ret;
    }

    /** Runs until the awaited callback has come, or the user is asked for something, or the time is up. */
    public void settle(long timeoutMillis) {
        final String done = pending;
        // Reset so that only a screen started during this wait can end it.
        started = false;
        // A permission request or a newly started screen also ends the wait, since the callback
        // may only come after the user acts on it.
        runUntil(() -> done == null || lastScriptContaining(done) != null || asked != null || started,
                timeoutMillis);
    }

    /** The activity on top: the last screen started for a result, or the main one. */
    public Activity top() {
        return screens.isEmpty() ? controller.get() : screens.get(screens.size() - 1).get();
    }

    /** The permissions the app asks for and the user has not answered yet, or null. */
    public String[] asked() {
        return asked == null ? null : asked.requestedPermissions;
    }

    /**
     * As Android would: starts the activity that the top one started for a result, hands the
     * result of a screen that finished to the one below, and notes a permission request.
     */
    private void poll() {
        if (controller == null) {
            return;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        // The shadow keeps returning its last request; skipping the answered one stops it from
        // being asked again.
        if (request != null && request != answered) {
            asked = request;
        }
        // A finished screen is popped, and its result goes back with the intent it was started
        // with, by which receiveResult finds the request code.
        if (!screens.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = screens.remove(screens.size() - 1);
            Intent intent = screenIntents.remove(screenIntents.size() - 1);
            ShadowActivity shadow = shadowOf(done.get());
            shadowOf(top()).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
            // Its surfaces go away before the activity is destroyed, as they would when it leaves
            // the display.
            surfaces(done.get().getWindow().getDecorView(), false);
            done.pause().stop().destroy();
        }
        ShadowActivity.IntentForResult next = shadowOf(top()).peekNextStartedActivityForResult();
        // An implicit intent goes to the activity that Android resolves it to, e.g. the camera app.
        ResolveInfo resolved = next == null || next.intent.getComponent() != null ? null
                : top().getPackageManager().resolveActivity(next.intent, 0);
        // A screen of another program is that program's (see otherPrograms); the app's own start of
        // MainActivity, without a request code, is its restart: settleApp follows it.
        if (next == null || next.intent.getComponent() == null && resolved == null
                || next.intent.getComponent() != null
                && (!top().getPackageName().equals(next.intent.getComponent().getPackageName())
                || next.requestCode < 0 && MainActivity.class.getName().equals(next.intent.getComponent().getClassName()))) {
            return;
        }
        // Consumed only now that it is known to be started here.
        shadowOf(top()).getNextStartedActivityForResult();
        try {
            Class<? extends Activity> type = Class.forName(resolved != null ? resolved.activityInfo.name
                    : next.intent.getComponent().getClassName()).asSubclass(Activity.class);
            // A copy: the controller names the class on an implicit intent, and the result goes back by the app's own.
            screens.add(Robolectric.buildActivity(type, new Intent(next.intent)).setup());
            // The app's own intent is kept, because receiveResult must be given the intent the app
            // started.
            screenIntents.add(next.intent);
            // Surfaces are created after setup, so surfaceChanged gets the laid-out size of each
            // view.
            surfaces(top().getWindow().getDecorView(), true);
            // Ends a running settle: the new screen is the user's now.
            started = true;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The display creates (or destroys) the surface of each SurfaceView on a screen. */
    private static void surfaces(View view, boolean create) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
            // Iterates over a copy because a callback may add or remove callbacks on the holder.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (create) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), create);
            }
        }
    }

    /** The user answers the permission request; Android hands the answer back as the result of its permission screen. */
    public void answer(boolean allow) {
        ShadowActivity.PermissionsRequest request = asked;
        if (request == null) {
            throw new IllegalStateException("the app asks for no permission");
        }
        asked = null;
        answered = request;
        // A new int array is all zeros, which is PERMISSION_GRANTED, so an allowed request needs
        // no fill.
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            // Granting the permissions too means that a later permission check agrees with the
            // answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The app started the permission screen with this intent; receiveResult needs the same
        // intent to match it.
        Intent screen = top().getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Tries about a hundred times, with a short run of the app between tries, before giving
        // up.
        for (int tries = 0; ; tries++) {
            try {
                shadowOf(top()).receiveResult(screen, Activity.RESULT_OK, answer);
                return;
            } catch (NullPointerException notYetStarted) {
                // The app's thread has noted the request but not yet started the permission screen.
                if (tries > 100) {
                    throw notYetStarted;
                }
                runUntil(() -> false, 10);
            }
        }
    }

    /** The device's camera app (CameraApp) takes the system camera's intent, IMAGE_CAPTURE. */
    private static void installCameraApp() {
        ComponentName cameraApp = new ComponentName("com.android.camera", CameraApp.class.getName());
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(cameraApp);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // Without CATEGORY_DEFAULT, an implicit intent does not resolve to the activity.
        packages.addIntentFilterForActivity(cameraApp, capture);
    }

    /** The engine's bridge thread is a looper thread, so what runs on it may post and listen there. */
    private static Handler startBridgeThread() {
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        return new Handler(thread.getLooper());
    }

    /** The fix that the device's GPS and network providers report to the app. */
    public void locateAt(double latitude, double longitude) {
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Each provider gets its own copy of the fix.
            shadowOf(locationManager()).setLastKnownLocation(provider, new Location(fix));
        }
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device's providers report the fix to each request for updates. */
    private void reportFix() {
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Only providers that the app asked for updates hear the fix, and they hear it again
            // on every pass of runUntil.
            if (fix != null && !shadowOf(locationManager()).getLocationRequests(provider).isEmpty()) {
                Location location = new Location(fix);
                location.setProvider(provider);
                // Each report carries the current time.
                location.setTime(System.currentTimeMillis());
                shadowOf(locationManager()).simulateLocation(location);
            }
        }
    }

    /**
     * The phone's other programs take what the app starts for them: a request to WeChat goes to its
     * stand-in (whose answer starts the app's screen, which poll starts as any other); a call makes
     * the phone go off hook with the number until the user hangs up.
     */
    private void otherPrograms() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        boolean toWeChat = next != null && next.getComponent() != null
                && WeChat.PACKAGE.equals(next.getComponent().getPackageName());
        // Any other started intent stays queued for poll and settleApp.
        if (!toWeChat && (next == null || !Intent.ACTION_CALL.equals(next.getAction()))) {
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (toWeChat) {
            WeChat.receive(next);
        } else {
            // For "tel:123" the number is "123".
            call = next.getData().getSchemeSpecificPart();
            callState(TelephonyManager.CALL_STATE_OFFHOOK);
            // The phone's call screen is the user's now.
            started = true;
        }
    }

    /** The number the phone is calling, or null. */
    public String call() {
        return call;
    }

    /** The user hangs up: the phone goes idle with the call's number. */
    public void hangUp() {
        if (call == null) {
            throw new IllegalStateException("the phone is in no call");
        }
        callState(TelephonyManager.CALL_STATE_IDLE);
        // Cleared only after the listener has heard the call's number.
        call = null;
    }

    /**
     * The phone's call state changes: its listener hears it with the call's number (Robolectric's
     * setCallState hands on no number but a ringing one).
     */
    private void callState(int state) {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        if (shadowOf(phone).getListener() != null) {
            shadowOf(phone).getListener().onCallStateChanged(state, call);
        }
    }

    /** The user taps the view with this id name on the top screen. */
    public void click(String idName) {
        Activity top = top();
        // An unknown name gives id 0, which matches no view, so the call ends in the exception
        // below.
        View view = top.findViewById(top.getResources().getIdentifier(idName, "id", top.getPackageName()));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getName());
        }
        view.performClick();
    }

    /** The user draws one stroke through these window points (x0, y0, x1, y1, ...) on the top screen. */
    public void stroke(float... points) {
        Activity top = top();
        long downTime = SystemClock.uptimeMillis();
        // Each pair is one point. A single pair sends only ACTION_DOWN, and an odd count of values
        // throws when it reads the missing y.
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares the stroke's down time, while its event time is the time it was
            // sent.
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                    points[i], points[i + 1], 0);
            top.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Takes the scripts the app has sent to the page since the last call. */
    public List<String> takeScripts() {
        synchronized (scripts) {
            // The copy and the clear happen under one lock, so no script arrives in between and is
            // lost.
            List<String> copy = new ArrayList<String>(scripts);
            scripts.clear();
            return copy;
        }
    }

    /** The arguments of the app's last final callback to this id, [false, id, status, reply], or null. */
    public org.json.JSONArray finalCallback(String callbackId) throws org.json.JSONException {
        String script = lastScriptContaining("callbackFromNative(false,\"" + callbackId + "\"");
        // For the script callbackFromNative(false,"cb1",1,{"a":2}) this gives
        // [false,"cb1",1,{"a":2}].
        return script == null ? null
                : new org.json.JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]");
    }

    public String lastScriptContaining(String part) {
        synchronized (scripts) {
            // The newest script is checked first.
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

    /** Runs the main looper until the condition holds or the time is up. */
    public boolean runUntil(Callable<Boolean> condition, long timeoutMillis) {
        // Timed by the wall clock, because the looper's clock is moved forward on every pass.
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                idle();
                // Each pass first runs what is due on the main thread, then lets other programs
                // and the screen stack take what was started, then reports locations, before
                // testing the condition.
                otherPrograms();
                poll();
                reportFix();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                // Moves the looper's clock forward so delayed posts come due, and sleeps so the
                // app's own threads get real time to work.
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // The wrapping includes InterruptedException and any exception the condition throws.
            throw new RuntimeException(e);
        }
    }
}
