package fox.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import fox.app.AppHost;
import fox.app.MainActivity;
import fox.ninetales.FXPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A third-party page in the system web view: it answers ready, and its file chooser hands the picked image to afterSelect. */
@RunWith(RobolectricTestRunner.class)
public class WebViewThirdFragmentTest {

    @Test
    public void thePickedImageReachesThePageAsADataUrl() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.boot(15000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Object alias = host.exec(host.mainWebView(), "navigate", "open",
                "[\"gov\",\"third_app\",{\"path\":\"https://example.org/form\"}]", "t1", 200);
        assertEquals("{\"type\":\"00\",\"data\":\"win-1\"}", alias);
        WebViewThirdFragment fragment = (WebViewThirdFragment) FXPlatform.getInstance().getInterface().getFragment("win-1");
        WebView webView = fragment.webView;
        assertEquals("https://example.org/form", webView.getUrl());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        chrome.onProgressChanged(webView, 100);
        assertNotNull(host.lastScriptContaining("callbackFromNative(true,\"t1\",\"0\""));

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(chrome.onShowFileChooser(webView, uris -> { }, null));
        host.idle();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(picked.getAbsolutePath());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        host.idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:afterSelect('[\"data:image/jpg;base64,"));
        assertTrue(js, js.endsWith("\"]',\"photo.jpg\")"));
    }
}
