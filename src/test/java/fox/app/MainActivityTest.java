package fox.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    }

    @Test
    public void bridgeCallsReachThePluginsByServiceName() throws Exception {
        AppHost host = new AppHost();
        host.boot(15000);
        assertEquals("{\"type\":\"02\",\"data\":true}",
                host.exec(host.mainWebView(), "bus", "put", "[\"a\",\"b\",1]", "", 5000));
        assertEquals("{\"type\":\"01\",\"data\":1}",
                host.exec(host.mainWebView(), "bus", "get", "[\"a\",\"b\"]", "", 5000));
        assertEquals("{\"type\":\"03\",\"data\":{\"status\":2,\"data\":\"plugin[nope] cannot found or cannot access\"}}",
                host.exec(host.mainWebView(), "nope", "get", "[]", "", 5000));
    }
}
