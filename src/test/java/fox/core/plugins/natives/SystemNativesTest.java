/*
 * Runs the app's system natives end to end under Robolectric, the way the page reaches them. Each
 * test boots an AppHost and sends a "native"/"call" bridge request carrying an action name and a
 * parameter string. It then reads the final callback the host keeps for that request's id. The
 * call helpers give each request a fresh id, answer every permission prompt the app raises until
 * none is left, and unwrap the nested JSON reply. A few tests drive LocationNative,
 * LocationService or BitmapUtil directly, to check timeouts and output formats that a bridge reply
 * alone does not show.
 */
package fox.core.plugins.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import fox.app.AppHost;
import fox.core.location.LocationService;
import fox.core.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system natives as the page calls them: native call(action, param), async. */
@RunWith(RobolectricTestRunner.class)
public class SystemNativesTest {
    /**
     * Replaced in boot before every test, so each test starts from a freshly booted app and sees
     * no earlier test's callbacks.
     */
    private AppHost host;
    /**
     * JUnit makes a new instance per test method, so this counter restarts at zero in each test
     * and ids run "n1", "n2", and so on within it.
     */
    private int calls;

    @Before
    public void boot() {
        host = new AppHost();
        host.boot(15000);
    }

    /** Calls the action and returns the native's reply: status ("0" or "2") then {code, message, data}. */
    private Object[] call(String action, String param) throws Exception {
        return call(action, param, true);
    }

    /** As above; the user answers the app's permission requests with allow. */
    private Object[] call(String action, String param, boolean allow) throws Exception {
        // A distinct id per call lets finalCallback pick out this call's reply rather than one
        // from an earlier call in the same test.
        String id = "n" + (++calls);
        // The bridge arguments are a JSON array of exactly [action, param], sent as text; param
        // stays a string, so a JSON parameter travels as encoded text inside it.
        host.exec(host.mainWebView(), "native", "call", new JSONArray(Arrays.asList(action, param)).toString(), id, 10000);
        // Answering one request can lead the native to ask for another permission, so the loop
        // answers and settles until nothing more is asked; with allow false, each request is
        // declined in turn.
        while (host.asked() != null) {
            host.answer(allow);
            host.settle(10000);
        }
        // The callback is a JSON array whose index 2 holds the status and index 3 a JSON object;
        // its "data" field is itself a JSON string of {code, message, data}, which is why it is
        // parsed twice.
        JSONArray callback = host.finalCallback(id);
        assertTrue("no reply to " + action, callback != null);
        JSONObject reply = new JSONObject(new JSONObject(callback.getString(3)).getString("data"));
        // Status and reply are returned together; reply() below casts the second element back.
        return new Object[] {callback.getString(2), reply};
    }

    private static JSONObject reply(Object[] answer) {
        return (JSONObject) answer[1];
    }

    @Test
    public void platformAnswersTheVersionFromTheManifest() throws Exception {
        Object[] answer = call("getAppVersionName", "");
        assertEquals("0", answer[0]);
        assertEquals("5.0.0", reply(answer).getString("data"));
        // getApkInfo's own data field is a JSON string too, so it is parsed once more to reach
        // versionCode and packageName.
        JSONObject info = new JSONObject(reply(call("getApkInfo", "")).getString("data"));
        assertEquals(5, info.getInt("versionCode"));
        assertEquals("fox.app.zyjkly", info.getString("packageName"));
    }

    @Test
    public void anUnregisteredActionAnswersUnknownAction() throws Exception {
        // Action names match by exact case: the lower-case spelling is not registered, so the
        // native replies with status "2".
        Object[] answer = call("getappversionname", "");
        assertEquals("2", answer[0]);
        assertEquals("unknown action", reply(answer).getString("message"));
    }

    @Test
    public void imageIsCompressedUnderMaxSizeAndWatermarked() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.jpg");
        // Random noise from the fixed seed 7 is reproducible and compresses badly, so the
        // quality-100 JPEG comes out above 200 KB (checked below) and the compression has real
        // work to do.
        Bitmap noise = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < 900; y++) {
            for (int x = 0; x < 1200; x++) {
                noise.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        long before = file.length();
        // maxSize 200 is checked against 200 * 1024 bytes below, so the test reads it as
        // kilobytes.
        Object[] answer = call("compressImage", "{\"path\":\"" + file.getAbsolutePath() + "\",\"maxSize\":200}");
        assertEquals("0", answer[0]);
        // The image is rewritten in place: the reply's data is the same path that was passed in.
        assertEquals(file.getAbsolutePath(), reply(answer).getString("data"));
        assertTrue(before > 200 * 1024);
        assertTrue(file.length() < 200 * 1024);

        answer = call("addWatermark", "{\"path\":\"" + file.getAbsolutePath() + "\",\"watermarks\":[\"fox\"]}");
        assertEquals("0", answer[0]);
        // After watermarking, the file still decodes at the original width of 1200.
        assertEquals(1200, BitmapFactory.decodeFile(file.getAbsolutePath()).getWidth());
        // A path with no file behind it answers with the message "file not exist".
        assertEquals("file not exist", reply(call("compressImage", "{\"path\":\"/nowhere/a.jpg\"}")).getString("message"));
    }

    @Test
    public void anImageIsSavedInTheFormatAndQualityGiven() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        Bitmap noise = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int i = 0; i < 200 * 200; i++) {
            noise.setPixel(i % 200, i / 200, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ByteArrayOutputStream best = new ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.JPEG, 100, best);
        // The PNG is overwritten in place as a JPEG at quality 30.
        BitmapUtil.compressImage(file.getAbsolutePath(), Bitmap.CompressFormat.JPEG, 0, 0, 30);
        byte[] saved = Files.readAllBytes(file.toPath());
        // The two leading bytes are joined big-endian and masked with 0xFF because Java bytes are
        // signed; 0xFFD8 is the JPEG start-of-image marker.
        assertEquals(0xFFD8, (saved[0] & 0xFF) << 8 | saved[1] & 0xFF);
        // Coming out under half the size of a quality-100 JPEG of the same pixels shows that the
        // quality of 30 was honoured.
        assertTrue(saved.length < best.size() / 2);
    }

    @Test
    public void callPhoneAnswersWhenTheCallEndsAndWithoutANumberOpensTheDialer() throws Exception {
        host.exec(host.mainWebView(), "native", "call", new JSONArray(Arrays.asList("callPhone", "{\"number\":\"10086\"}")).toString(), "call", 5000);
        host.answer(true);
        host.settle(5000);
        // With a number given and the permission allowed, the host records the dialed number, but
        // no final reply comes until the call ends.
        assertEquals("10086", host.call());
        assertNull(host.finalCallback("call"));
        host.hangUp();
        // Hanging up completes the request with status "0".
        assertEquals("0", host.finalCallback("call").getString(2));

        // With no number, the native opens the dialer; runUntil polls until an ACTION_DIAL intent
        // has been started.
        host.exec(host.mainWebView(), "native", "call", new JSONArray(Arrays.asList("callPhone", "")).toString(), "dial", 2000);
        assertTrue(host.runUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && Intent.ACTION_DIAL.equals(next.getAction());
        }, 5000));
        // The user calls from the dialer and hangs up; the system reports no number, as for outgoing calls.
        PhoneStateListener phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).getListener();
        // Off-hook followed by idle is the sequence that marks a finished call; the reply comes
        // only after the idle state.
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        host.settle(5000);
        assertEquals("0", host.finalCallback("dial").getString(2));
    }

    @Test
    public void aDeclinedPermissionAnswersAnError() throws Exception {
        // A declined phone permission gives status "2" and a fixed message about having no access
        // to the phone module.
        Object[] answer = call("getIMEI", "", false);
        assertEquals("2", answer[0]);
        assertEquals("无权限访问电话模块", reply(answer).getString("message"));
        // A declined location permission also ends in status "2".
        answer = call("getLocation", "", false);
        assertEquals("2", answer[0]);

        // The permission screen closes without an answer: Android hands back no results.
        host.exec(host.mainWebView(), "native", "call", new JSONArray(Arrays.asList("callPhone", "{\"number\":\"10086\"}")).toString(), "c", 5000);
        // The request intent is rebuilt from the permissions the app asked for, so the activity
        // shadow can deliver a cancelled result with no data to that pending request.
        shadowOf(host.top()).receiveResult(host.top().getPackageManager().buildRequestPermissionsIntent(host.asked()),
                Activity.RESULT_CANCELED, null);
        assertTrue(host.runUntil(() -> host.finalCallback("c") != null, 5000));
        assertEquals("2", host.finalCallback("c").getString(2));
    }

    @Test
    public void systemLocationAnswersTheDevicesFix() throws Exception {
        // The XML gives getLocation to the Baidu native; this is the system one behind it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        host.locateAt(31.2304, 121.4737);
        final Object[] answer = new Object[2];
        // Called directly, not through the bridge, with a callback that takes a code and data.
        new fox.core.plugins.system.LocationNative().call("getLocation", "", (code, data) -> {
            // Data is stored before code because runUntil polls answer[0]; the coordinates are
            // therefore in place by the time the loop sees a code.
            answer[1] = data;
            answer[0] = code;
        });
        host.runUntil(() -> answer[0] != null, 5000);
        assertEquals(fox.core.ICallback.SUCCESS, answer[0]);
        // The fix given to locateAt comes back unchanged, to within 1e-9.
        assertEquals(31.2304, ((JSONObject) answer[1]).getDouble("latitude"), 1e-9);
        assertEquals(121.4737, ((JSONObject) answer[1]).getDouble("longitude"), 1e-9);
    }

    @Test
    public void aLocationRequestWithoutAFixTimesOutAndStopsListening() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // LocationService is a shared singleton, so its maximum valid time is saved and restored
        // in the finally block for the other tests.
        LocationService service = LocationService.getInstance();
        long valid = service.getMaxValidTime();
        service.setMaxValidTime(-1); // no fix of an earlier test is valid
        final Object[] answer = new Object[1];
        try {
            // No fix is set here, so the request must end with a code and no location.
            service.getLocation((code, data) -> answer[0] = code, 200);
            assertTrue(host.runUntil(() -> answer[0] != null, 5000));
        } finally {
            service.setMaxValidTime(valid);
        }
        assertEquals(fox.core.ICallback.ERROR, answer[0]);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // After the failure, the location manager must be left with no update listeners.
        assertTrue(host.runUntil(() -> shadowOf(manager).getLocationUpdateListeners().isEmpty(), 1000));
    }

    @Test
    public void networkTellsWifiFromMobile() throws Exception {
        // Under Robolectric's default connectivity, the test expects checkWifi to report false.
        assertEquals(false, reply(call("checkWifi", "")).getBoolean("data"));
    }
}
