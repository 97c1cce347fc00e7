/*
 * Tests the version update flow: the boot-time check, the version bridge plugin and CDN
 * interception, against a FoxServiceServer serving a temporary folder. setUp writes version 1.1.0
 * of app "main" into that store and starts the server on a free port. Each test then writes the
 * user's fox_custom.properties and relaunches, so the app starts with the server's address and
 * update options. Assertions read the files the app writes under its files directory, the dialogs
 * and splash text the host records, and bridge final callbacks. Some tests stop and restart the
 * server mid-test to cut the network; tearDown stops it.
 */
package fox.core.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import fox.app.AppHost;
import fox.core.IProcess;
import fox.core.security.SecurityManager;
import fox.core.security.SecurityScope;
import fox.ninetales.engine.FXAppType;
import fox.server.FoxServiceServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * The version boot step, the version plugin and the CDN, as the app runs them against the stand-in
 * service server, whose store holds version 1.1.0 of the app "main" (the bundle has 1.0.0).
 */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    /**
     * The store folder is removed after each test, so every test begins with only what setUp
     * writes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File store;
    private FoxServiceServer server;
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        store = tmp.newFolder("store");
        write(new File(store, "apps/main/version.json"), "{\"name\":\"main\",\"version\":\"1.1.0\"}");
        write(new File(store, "apps/main/index.html"), "<html><body>main 1.1.0</body></html>");
        write(new File(store, "apps/main/js/app.js"), "var version = '1.1.0';");
        server = new FoxServiceServer(store);
        // Port 0 takes any free port; getAddress supplies the address the settings point the app
        // at.
        server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders so nested paths such as apps/main/js can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static File files(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Installs and starts the app (the bundle is released), sets the user's settings, starts it again. */
    private void launchWith(String... settings) throws Exception {
        // The first boot releases the bundled app; the settings file is written only after it, and
        // takes effect on the relaunch.
        host.boot(15000);
        // One "section/key = value" setting per line.
        write(files("config/fox_custom.properties"), String.join("\n", settings));
        host.relaunch(20000);
    }

    /** Makes an async bridge call and returns the data of its final callback. */
    private Object call(String service, String action, String args) throws Exception {
        host.exec(host.mainWebView(), service, action, args, "c1", 20000);
        JSONArray callback = host.finalCallback("c1");
        assertNotNull("no final callback of " + action, callback);
        // The status at index 2 must be a single digit.
        assertTrue(callback.toString(), callback.getString(2).matches("\\d"));
        JSONObject reply = new JSONObject(callback.getString(3));
        // The reply's data is a JSON string wrapping {code, message, data}; the inner data is
        // returned, which may be an object, a boolean or a string.
        return new JSONObject(reply.get("data").toString()).get("data");
    }

    @Test
    public void bootUpdatesTheResourcesAndRestartsAsTheTaskSays() throws Exception {
        // a large file, the last of the four queued: the three small ones before it go as one batch
        write(new File(store, "apps/main/img/big.bin"), "b".repeat(200));
        launchWith("version/address = " + server.getAddress(), "version/updateEnabled = true",
                "version/updateTasks = {requestPath:apps/main,savePath:local://apps/main,updatedRestart:true,largeFileSize:100}");
        // the update's launch ended in a restart; the next launch found the same version and went on
        assertEquals(3, host.launches());
        assertEquals(host.activity(), host.top());
        // The page now loads from the updated copy in the files directory.
        assertEquals("file://" + files("apps/main/index.html"), host.mainWebView().getUrl());
        // The splash shows the update-complete message.
        assertEquals("资源更新完成", host.splashText());
        assertEquals("{\"name\":\"main\",\"version\":\"1.1.0\"}", read(files("apps/main/version.json")));
        assertEquals("<html><body>main 1.1.0</body></html>", read(files("apps/main/index.html")));
        assertEquals("var version = '1.1.0';", read(files("apps/main/js/app.js")));
        assertEquals("b".repeat(200), read(files("apps/main/img/big.bin")));
    }

    @Test
    public void bootInstallsANewerApkAndTheAppExits() throws Exception {
        // fox.app.zyjkly 5.0.1 (code 6), newer than the installed 5.0.0 (code 5), packed by aapt as the build does
        File manifest = tmp.newFile("AndroidManifest.xml");
        write(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"fox.app.zyjkly\""
                + " android:versionCode=\"6\" android:versionName=\"5.0.1\"/>");
        File apk = new File(store, "apk/fox.app/fox.app.zyjkly-v5.0.1-6.apk");
        apk.getParentFile().mkdirs();
        // aapt must exit with 0; it needs the framework resource APK to resolve the android
        // namespace.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
        // An older APK sits in the same folder; the one offered must be the 5.0.1 build named in
        // version.json.
        write(new File(store, "apk/fox.app/fox.app.zyjkly-v5.0.0-5.apk"), "older");
        write(new File(store, "apk/fox.app/version.json"), "{\"version\":\"5.0.1\"}");

        launchWith("version/address = " + server.getAddress(), "version/updateEnabled = true",
                "version/apkUpdateTasks = [apk/fox.app,apk]");
        // The host renders a dialog as "title: message [buttons]"; the message asks whether to
        // update to the new version.
        assertEquals("提示: 检测到新版本，是否进行更新？ [更新|退出]", host.dialog());
        host.answer("更新", 20000);
        // Choosing update finishes the activity and starts the installer on the downloaded file
        // under files/apk.
        assertTrue(host.activity().isFinishing());
        Intent install = org.robolectric.Shadows.shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(files("apk/fox.app.zyjkly-v5.0.1-6.apk")), install.getData());

        // the user did not install it: the next start offers it again
        host.relaunch(20000);
        assertEquals("提示: 检测到新版本，是否进行更新？ [更新|退出]", host.dialog());
    }

    @Test
    public void aFailedResolveOrListingIsAFailureNotNoUpdate() throws Exception {
        launchWith("version/address = " + server.getAddress());
        // A progress callback that ignores every report.
        IProcess process = (name, rate) -> { };
        // no app "other" on the server
        assertEquals("resolve path fail code[404]",
                VersionLoader.getInstance().checkOnly("other", FXAppType.H5_APP, process).getMessage());
        assertEquals("resolve path fail code[404]",
                VersionLoader.getInstance().update("other", FXAppType.H5_APP, process).getMessage());

        // the server goes away after the APK's path is resolved
        write(new File(store, "apk/fox.app/fox.app.zyjkly-v5.0.1-6.apk"), "apk");
        IUpdateTask task = UpdateTaskParser.parseUpdateTask("[apk/fox.app/fox.app.zyjkly-v5.0.1-6.apk,apk]",
                ApkUpdateTask.class).get(0);
        task.setAddress(server.getAddress());
        // Resolving succeeds while the server is up; stopping it then makes check report
        // UPDATE_FAIL.
        assertEquals(0, task.resolve().getCode());
        server.stop();
        assertEquals(UpdateStatus.UPDATE_FAIL, task.check().getCode());
        // Restarted so tearDown has a running server to stop.
        server.start(0);
    }

    @Test
    public void withTheServerDownTheUserExitsOrGoesOn() throws Exception {
        int closed;
        // The port is taken and its socket closed at once, so connections to it are refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        launchWith("version/address = http://127.0.0.1:" + closed, "version/updateEnabled = true");
        // A network failure offers exit, ignore and retry.
        assertEquals("提示: 更新失败,网络错误 [退出|忽略|重试]", host.dialog());
        host.answer("退出", 10000);
        assertTrue(host.activity().isFinishing());
        // Exit finishes the activity after the second launch.
        assertEquals(2, host.launches());

        host.relaunch(15000);
        // Ignore goes on with the bundled 1.0.0: the page loads, the splash closes and
        // version.json is unchanged.
        host.answer("忽略", 10000);
        assertNotNull(host.mainWebView());
        assertFalse(host.splashShowing());
        assertEquals("{\"name\":\"main\",\"version\":\"1.0.0\"}", read(files("apps/main/version.json")));

        // The user answers while the boot's thread, which has seen no answer yet, waits for the dialog's lock.
        Field field = fox.core.util.AlertDialog.class.getDeclaredField("lock");
        field.setAccessible(true);
        ReentrantLock lock = (ReentrantLock) field.get(null);
        lock.lock();
        try {
            host.relaunch(15000);
            // hasQueuedThreads shows the boot thread is blocked on the lock before the answer is
            // given; the answer must still be seen once the lock is released.
            assertTrue(host.runUntil(lock::hasQueuedThreads, 5000));
            host.answer("忽略", 100);
        } finally {
            lock.unlock();
        }
        assertTrue(host.runUntil(() -> host.mainWebView() != null && !host.splashShowing(), 10000));
    }

    @Test
    public void thePluginChecksUpdatesAndShowsTheVersion() throws Exception {
        launchWith("version/address = " + server.getAddress());
        // Called with an empty name and no callback id, exec returns the result directly, and it
        // carries the main app's version.
        assertEquals("{\"name\":\"main\",\"version\":\"1.0.0\"}",
                new JSONObject(host.exec(host.mainWebView(), "version", "getVersion", "[\"\",\"h5_app\"]", "", 5000)
                        .toString()).getJSONObject("data").getString("data"));

        JSONObject check = (JSONObject) call("version", "checkVersion", "[\"main\",\"h5_app\"]");
        assertTrue(check.getBoolean("needUpdate"));
        // Three files differ, sized as written in setUp: version.json 33 bytes, index.html 36
        // bytes and app.js 22 bytes.
        assertEquals(3, check.getInt("needDownloadCount"));
        assertEquals(33 + 36 + 22, check.getLong("needDownloadSize"));
        // The page must have received a callback for "c1" whose first argument is true.
        assertNotNull(host.lastScriptContaining("callbackFromNative(true,\"c1\""));

        assertEquals(true, call("version", "updateVersion", "[\"main\",\"h5_app\"]"));
        assertEquals("var version = '1.1.0';", read(files("apps/main/js/app.js")));
        assertEquals("{\"name\":\"main\",\"version\":\"1.1.0\"}",
                call("version", "getVersion", "[\"main\",\"h5_app\"]"));
        // After the update, the installed version matches the server, so no update is needed.
        assertEquals(false, ((JSONObject) call("version", "checkVersion", "[\"main\",\"h5_app\"]")).getBoolean("needUpdate"));

        // The single argument is a string that itself holds a JSON array of terms, hence the
        // double escaping.
        call("version", "setScopeTerm", "[\"[\\\"beta\\\",\\\"zh\\\"]\"]");
        assertEquals("[\"beta\",\"zh\"]", call("version", "getScopeTerm", "[]").toString());
        // A term with an equals sign, saved to the user's settings file, is read back by the next start.
        call("version", "setScopeTerm", "[\"[\\\"channel=beta\\\"]\"]");
        host.relaunch(20000);
        assertEquals("channel=beta", VersionScope.get());
    }

    @Test
    public void aCdnUrlIsFetchedOnceThenServedFromTheCacheAlsoUnderTheIoScope() throws Exception {
        write(new File(store, "cdn/workspace/cdn/npm/lib@1/lib.js"), "var lib = 1;");
        write(new File(store, "cdn/workspace/cdn/npm/lib@1/lib.css"), "a { color: red; }");
        // The zmk is set before boot so a manager built later has a key.
        RuntimeEnvironment.getApplication().getSharedPreferences("fox.core.security", 0).edit()
                .putString("zmk", "00112233445566778899AABBCCDDEEFF").commit();
        host.boot(15000);
        // the security manager made before these settings (kept for the other tests), then one made from them
        Field instance = SecurityManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object original = instance.get(null);
        write(files("config/fox_custom.properties"), "version/address = " + server.getAddress() + "\nsecurity/scopes = [IO]");
        host.relaunch(20000);
        Constructor<SecurityManager> constructor = SecurityManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        instance.set(null, constructor.newInstance());
        try {
            // The new manager must have the IO scope from the settings.
            assertTrue(SecurityManager.getInstance().contains(SecurityScope.IO));
            String url = "https://cdn.jsdelivr.net/npm/lib@1/lib.js";
            // The first request is fetched from the server and cached under workspace/cdn in the
            // files directory; the cached copy reads back as the plain text.
            assertEquals("var lib = 1;", load(url));
            assertEquals("var lib = 1;", read(files("workspace/cdn/npm/lib@1/lib.js")));
            // The .css file is served with the MIME type text/css.
            assertEquals("text/css", response("https://cdn.jsdelivr.net/npm/lib@1/lib.css").getMimeType());
            server.stop();
            // With the server stopped, the same URL is still served from the cache.
            assertEquals("var lib = 1;", load(url));
            server.start(0);
        } finally {
            // Puts the earlier manager back even when an assertion fails.
            instance.set(null, original);
        }
    }

    /** Asks the app for a resource of the page, as the web engine does for each one. */
    private String load(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response(url).getData()) {
            // Copies the whole response stream, then decodes it as UTF-8.
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    private XWalkWebResourceResponse response(String url) throws Exception {
        XWalkView view = host.mainWebView();
        // The view's resource client is read through reflection and asked to intercept, as the web
        // engine would.
        Field field = XWalkView.class.getDeclaredField("resourceClient");
        field.setAccessible(true);
        XWalkWebResourceResponse response = ((XWalkResourceClient) field.get(view)).shouldInterceptLoadRequest(view,
                new XWalkWebResourceRequest() {
                    public Uri getUrl() {
                        return Uri.parse(url);
                    }

                    public boolean isForMainFrame() {
                        return false;
                    }

                    public boolean hasGesture() {
                        return false;
                    }

                    public String getMethod() {
                        return "GET";
                    }

                    public Map<String, String> getRequestHeaders() {
                        return Collections.emptyMap();
                    }
                });
        // A null response means the app did not serve the URL.
        assertNotNull(url + " not served", response);
        return response;
    }
}
