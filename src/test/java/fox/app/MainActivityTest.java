/*
 * Robolectric tests that boot the app through AppHost and check three things: the main web view
 * opens the bundled start page with restricted file access, a blocking UI task from another thread
 * returns only after the main looper ran it, and bridge calls reach plugins by service name,
 * returning typed JSON.
 */
package fox.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fox.ninetales.FXThreadExecutor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void bootsBehindTheSplashToTheMainWebViewAtTheStartUrl() {
        AppHost host = new AppHost();
        host.boot(15000);
        assertTrue(host.splashSeen());
        assertFalse(host.splashShowing());
        // the bundled version's main app, web/mainApp = main
        assertEquals("file://" + new File(host.activity().getFilesDir(), "apps/main/index.html"), host.mainWebView().getUrl());
        // The bridged page reads its own files, but its script reads no other file nor any other origin.
        assertTrue(host.mainWebView().getSettings().getAllowFileAccess());
        assertFalse(host.mainWebView().getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(host.mainWebView().getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void aBlockingUiTaskReturnsToItsCallerOnlyAfterItHasRun() throws Exception {
        // Arrays let the lambdas write results back; slot n belongs only to caller n.
        final boolean[] ran = new boolean[2];
        final boolean[] ranOnReturn = new boolean[2];
        Thread[] callers = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            callers[i] = new Thread(() -> {
                FXThreadExecutor.getInstance().runOnUIThread(() -> ran[n] = true, false);
                // This is read right after the blocking call returns, so it is true only if the
                // task had already run by then.
                ranOnReturn[n] = ran[n];
            });
            callers[i].start();
        }
        // Both callers wait, each for its own task, which the UI thread runs one after the other.
        while (callers[0].getState() != Thread.State.WAITING || callers[1].getState() != Thread.State.WAITING) {
            // Until both callers block, their tasks may not yet be queued on the paused main
            // looper.
            Thread.sleep(5);
        }
        for (int i = 0; i < 2; i++) {
            // Each step runs one queued task, and the pause lets the woken caller record its flag
            // before the next task runs.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(100);
        }
        for (Thread caller : callers) {
            // The join is bounded, so a caller that never wakes fails the assertion instead of
            // hanging the test.
            caller.join(5000);
        }
        assertTrue(ranOnReturn[0] && ranOnReturn[1]);
    }

    @Test
    public void bridgeCallsReachThePluginsByServiceName() throws Exception {
        AppHost host = new AppHost();
        host.boot(15000);
        // A put of a, b and 1 answers type 02 with true; the get that follows reads the stored 1
        // back under type 01.
        assertEquals("{\"type\":\"02\",\"data\":true}",
                host.exec(host.mainWebView(), "bus", "put", "[\"a\",\"b\",1]", "", 5000));
        assertEquals("{\"type\":\"01\",\"data\":1}",
                host.exec(host.mainWebView(), "bus", "get", "[\"a\",\"b\"]", "", 5000));
        // An unknown service still answers, as type 03 carrying status 2 and the lookup message.
        assertEquals("{\"type\":\"03\",\"data\":{\"status\":2,\"data\":\"plugin[nope] cannot found or cannot access\"}}",
                host.exec(host.mainWebView(), "nope", "get", "[]", "", 5000));
    }
}
