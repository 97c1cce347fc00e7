/*
 * Tests the "navigate" plugin as a page would call it. Each test boots the app, sends open,
 * change, close, sendMessage or command through the top web view, and reads back the scripts the
 * app evaluated. Opening a screen keeps its callback open with a "ready" answer and closes that
 * callback, with the screen's name, only when the screen goes away. Counting matching scripts is
 * how the tests show that answers and events reach only their targets.
 */
package fox.app.plugins.navigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import fox.app.AppHost;
import fox.app.MainActivity;
import fox.core.loading.LoadingDialog;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.xwalk.core.XWalkView;

/** The page opens, switches, closes and messages other screens through the navigate plugin. */
@RunWith(RobolectricTestRunner.class)
public class NavigatePluginTest {
    private static final String SHOP = "file:///android_asset/shop.html";
    private AppHost host;

    @Before
    public void boot() {
        host = new AppHost();
        host.boot(15000);
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Always targets whichever web view is on top, so after an open the next call comes from the
     * new screen; returns exec's immediate answer.
     */
    private Object call(String action, String args, String callbackId, long wait) throws Exception {
        return host.exec(host.topWebView(), "navigate", action, args, callbackId, wait);
    }

    /** Opens a screen; its callback stays open (until it closes), so only its "ready" is awaited. */
    private void open(String args, String callbackId) throws Exception {
        // The wait is only 200 ms because the callback stays open; the real check is the kept-open
        // "ready" answer, code 3 with data 100, within 5000 ms.
        call("open", args, callbackId, 200);
        assertTrue(host.runUntil(() -> host.lastScriptContaining(
                "callbackFromNative(true,\"" + callbackId + "\",\"0\",\"{\\\"type\\\":\\\"03\\\",\\\"data\\\":{\\\"code\\\":3,\\\"message\\\":\\\"ready\\\",\\\"data\\\":100}}\")") != null, 5000));
    }

    /**
     * Counts scripts, not occurrences: a script containing the part twice still adds 1.
     */
    private static int count(List<String> scripts, String part) {
        int n = 0;
        for (String script : scripts) {
            if (script.contains(part)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void opensAWebAppOnTopSwitchesBackToMainAndClosesIt() throws Exception {
        XWalkView main = host.mainWebView();
        open("[\"shop\",\"web_app\",{\"path\":\"" + SHOP + "\",\"title\":\"Shop\"}]", "o1");
        assertEquals(2, host.webViews().size());
        assertEquals(SHOP, host.topWebView().getUrl());
        assertFalse(main.isShown());

        // A second screen's progress is its own: the first one is not told "ready" again.
        host.takeScripts();
        open("[\"p\",\"page\",{\"path\":\"file:///android_asset/p.html\"}]", "o2");
        assertEquals(0, count(host.takeScripts(), "\"o1\""));

        // An empty name switches back to the main screen and hides the one above it.
        call("change", "[\"\"]", "c1", 5000);
        assertTrue(main.isShown());
        assertFalse(host.webViews().get(1).isShown());

        call("close", "[\"shop\"]", "c2", 5000);
        List<String> scripts = host.takeScripts();
        // Closing shop answers twice: the close call c2 and the open call o1 each get a final
        // (false) answer whose data is "shop".
        assertEquals(1, count(scripts, "callbackFromNative(false,\"c2\",\"0\",\"{\\\"type\\\":\\\"03\\\",\\\"data\\\":{\\\"code\\\":0,\\\"message\\\":\\\"\\\",\\\"data\\\":\\\"shop\\\"}}\")"));
        assertEquals(1, count(scripts, "callbackFromNative(false,\"o1\",\"0\",\"{\\\"type\\\":\\\"03\\\",\\\"data\\\":{\\\"code\\\":0,\\\"message\\\":\\\"\\\",\\\"data\\\":\\\"shop\\\"}}\")"));
        for (XWalkView view : host.webViews()) {
            assertFalse(SHOP.equals(view.getUrl()));
        }
    }

    @Test
    public void closingTheOnlyScreenAnswersItsCaller() throws Exception {
        call("close", "[\"main\"]", "c1", 5000);
        assertEquals(1, count(host.takeScripts(), "callbackFromNative(false,\"c1\",\"0\",\"{\\\"type\\\":\\\"03\\\",\\\"data\\\":{\\\"code\\\":0,\\\"message\\\":\\\"\\\",\\\"data\\\":\\\"main\\\"}}\")"));
        // Even the last screen can close; its caller is still answered and no web view is left.
        assertEquals(0, host.webViews().size());
    }

    @Test
    public void backClosesTheTopScreenUnlessItCannotGoBack() throws Exception {
        MainActivity activity = host.activity();
        open("[\"shop\",\"web_app\",{\"path\":\"" + SHOP + "\"}]", "o1");
        open("[\"kiosk\",\"web_app\",{\"path\":\"file:///android_asset/kiosk.html\",\"canBack\":false}]", "o2");
        // The top screen was opened with canBack false, so back leaves all three screens.
        back(activity);
        assertEquals(3, host.webViews().size());
        // Uses an empty callback ID; the answer is discarded by the takeScripts that follows.
        host.exec(host.topWebView(), "navigate", "close", "[\"kiosk\"]", "", 5000);
        host.takeScripts();
        back(activity);
        assertEquals(1, count(host.takeScripts(), "callbackFromNative(false,\"o1\",\"0\",\"{\\\"type\\\":\\\"03\\\",\\\"data\\\":{\\\"code\\\":0,\\\"message\\\":\\\"\\\",\\\"data\\\":\\\"shop\\\"}}\")"));
        assertEquals(1, host.webViews().size());
        assertTrue(host.mainWebView().isShown());
        // With shop closed by back, main shows again at the app's own index page under the files
        // directory.
        assertEquals("file://" + new File(activity.getFilesDir(), "apps/main/index.html"), host.mainWebView().getUrl());
    }

    /**
     * Sends a full key press, down then up, and idles so the close runs before the assertions.
     */
    private void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.idle();
    }

    @Test
    public void messagesReachOnlyTheNamedAppsAndCommandsTheNamedScreen() throws Exception {
        open("[\"shop\",\"web_app\",{\"path\":\"" + SHOP + "\"}]", "o1");
        host.takeScripts();

        call("sendMessage", "[\"shop\",\"hello\",\"{\\\"a\\\":1}\"]", "m1", 5000);
        // An empty name is the main app's (web/mainApp).
        call("sendMessage", "[\"\",\"toMain\",\"d\"]", "m2", 5000);
        // An unknown app name delivers nothing, yet m3 is still answered with code 0 like the
        // others.
        call("sendMessage", "[\"nobody\",\"lost\",\"d\"]", "m3", 5000);
        // command relays a sendMessage to shop, whose eventType becomes the triggered event.
        call("command", "[\"shop\",\"sendMessage\",\"{\\\"eventType\\\":\\\"ping\\\",\\\"appName\\\":\\\"shop\\\"}\"]", "m4", 5000);
        List<String> scripts = host.takeScripts();
        assertEquals(1, count(scripts, "window.fxBridge.triggerEvent(\"hello\",\"{\\\"a\\\":1}\")"));
        // (main screens that other tests left open may hear it too)
        assertTrue(count(scripts, "window.fxBridge.triggerEvent(\"toMain\",\"d\")") >= 1);
        assertEquals(0, count(scripts, "\"lost\""));
        assertEquals(1, count(scripts, "window.fxBridge.triggerEvent(\"ping\","));
        for (String id : new String[]{"m1", "m2", "m3", "m4"}) {
            assertEquals(1, count(scripts, "callbackFromNative(false,\"" + id + "\",\"0\",\"{\\\"type\\\":\\\"03\\\",\\\"data\\\":{\\\"code\\\":0,"));
        }
    }

    @Test
    public void badCallsAnswerErrorsAndOpenNothing() throws Exception {
        // An open without its options object and an unknown action both answer
        // {"type":"00","data":""} at once, then fail with code 2.
        assertEquals("{\"type\":\"00\",\"data\":\"\"}", call("open", "[\"x\",\"web_app\"]", "e1", 5000));
        assertEquals("{\"type\":\"00\",\"data\":\"\"}", call("jump", "[]", "e2", 5000));
        // ".." is refused as an invalid app name; e4 and e5 use an unknown view type and an
        // unknown screen type.
        call("open", "[\"..\",\"h5_app\",{\"checkUpdate\":false}]", "e3", 5000);
        call("open", "[\"x\",\"no_such_view\",{}]", "e4", 5000);
        call("to", "[\"x\",\"no_such_type\",{}]", "e5", 5000);
        Dialog cover = ShadowDialog.getLatestDialog();
        // Failed opens leave no cover up: the latest dialog is a LoadingDialog that is no longer
        // showing.
        assertTrue(cover instanceof LoadingDialog && !cover.isShowing());
        List<String> scripts = host.takeScripts();
        // Each error is answered with status "2" and code 2, and only the main screen remains.
        for (String id : new String[]{"e1", "e2", "e3", "e4", "e5"}) {
            assertEquals(1, count(scripts, "callbackFromNative(false,\"" + id + "\",\"2\",\"{\\\"type\\\":\\\"03\\\",\\\"data\\\":{\\\"code\\\":2,"));
        }
        assertEquals(1, count(scripts, "unknown action"));
        assertEquals(1, count(scripts, "invalid app name"));
        assertEquals(1, host.webViews().size());
    }

    @Test
    public void aScreenOpenedWithoutCoverLeavesAnotherCoverUp() throws Exception {
        LoadingDialog.open();
        host.idle();
        Dialog cover = ShadowDialog.getLatestDialog();
        assertTrue(cover instanceof LoadingDialog && cover.isShowing());
        open("[\"shop\",\"web_app\",{\"path\":\"" + SHOP + "\",\"cover\":false}]", "o1");
        // The open with cover false leaves the earlier cover showing; only LoadingDialog.close()
        // takes it down.
        assertTrue(cover.isShowing());
        LoadingDialog.close();
        host.idle();
        assertFalse(cover.isShowing());
    }
}
