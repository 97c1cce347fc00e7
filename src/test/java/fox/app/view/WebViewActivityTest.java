/*
 * Starts WebViewActivity from an intent with url and appName extras after booting the main app. It
 * then checks that the page is loaded, that plugin calls work on the activity's own view, that
 * navigate to stays in that view, and that back finishes the activity.
 */
package fox.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import fox.app.AppHost;
import fox.app.MainActivity;
import fox.app.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void anIntentWithItsExtrasOpensTheUrlOnABridgedViewAndBackClosesIt() throws Exception {
        AppHost host = new AppHost();
        // The main app is booted first, because the check on the main web view below depends on
        // it.
        MainActivity main = host.boot(15000);
        Intent intent = new Intent(main, WebViewActivity.class)
                .putExtra("url", "file:///android_asset/help.html").putExtra("appName", "help");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // main_container holds the engine's view, which wraps the XWalkView.
        ViewGroup engine = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_container)).getChildAt(0);
        XWalkView view = (XWalkView) engine.getChildAt(0);
        assertEquals("file:///android_asset/help.html", view.getUrl());
        // The bus plugin answers type "02" with true, so plugin calls work on this view.
        assertEquals("{\"type\":\"02\",\"data\":true}", host.exec(view, "bus", "put", "[\"a\",1]", "", 5000));
        // navigate to loads into the calling page's own view, not the main one.
        host.exec(view, "navigate", "to", "[\"help\",\"web_app\",{\"path\":\"file:///android_asset/faq.html\"}]", "t1", 5000);
        assertEquals("file:///android_asset/faq.html", view.getUrl());
        // The main web view still shows the app's index page.
        assertEquals("file://" + new File(main.getFilesDir(), "apps/main/index.html"), host.mainWebView().getUrl());

        // A single back key press finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
