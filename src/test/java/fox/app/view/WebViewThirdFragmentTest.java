/*
 * Opens an outside web page as a "third_app" screen through the navigate plugin and drives its
 * WebChromeClient by hand. Each test expects the ready answer after progress 100 and then
 * exercises the file chooser. A picked image must come back to the page as a data URL through
 * afterSelect, and a declined permission must still answer the page's file request once.
 */
package fox.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import fox.app.AppHost;
import fox.app.MainActivity;
import fox.ninetales.FXPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A third-party page in the system web view: it answers ready, and its file chooser hands the picked image to
 * afterSelect; each file request of the page is answered, so the page can ask again.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewThirdFragmentTest {
    /** What the page's file requests were answered, in order (null for none chosen). */
    private final List<Uri[]> answers = new ArrayList<Uri[]>();
    /**
     * Appends each answer to answers; the tests require exactly one answer per request.
     */
    private final ValueCallback<Uri[]> fileInput = answers::add;

    private WebView open(AppHost host, String url) throws Exception {
        Object alias = host.exec(host.mainWebView(), "navigate", "open",
                "[\"gov\",\"third_app\",{\"path\":\"" + url + "\"}]", "t1", 200);
        // The immediate answer is {"type":"00","data":"win-<n>"}, an alias used to look up the
        // screen's fragment.
        assertTrue(alias.toString(), alias.toString().matches("\\{\"type\":\"00\",\"data\":\"win-\\d+\"}"));
        WebViewThirdFragment fragment = (WebViewThirdFragment) FXPlatform.getInstance().getInterface()
                .getFragment(new org.json.JSONObject(alias.toString()).getString("data"));
        assertEquals(url, fragment.webView.getUrl());
        return fragment.webView;
    }

    @Test
    public void thePickedImageReachesThePageAsADataUrl() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.boot(15000);
        // Granted here so the chooser does not stop to ask for permission, as it does in the next
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        WebView webView = open(host, "https://example.org/form");

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Progress 100 makes the screen send its kept-open answer on t1.
        chrome.onProgressChanged(webView, 100);
        assertNotNull(host.lastScriptContaining("callbackFromNative(true,\"t1\",\"0\""));

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Writes a real 4x4 image to photo.jpg, the path the picker returns below.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(chrome.onShowFileChooser(webView, fileInput, null));
        host.idle();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(picked.getAbsolutePath());
        // The picker's result lists the chosen paths under "select_result".
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        host.idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The page gets afterSelect with an array of data URLs and the file name photo.jpg.
        assertTrue(js, js.startsWith("javascript:afterSelect('[\"data:image/jpg;base64,"));
        assertTrue(js, js.endsWith("\"]',\"photo.jpg\")"));
        // The request is answered exactly once, so the page can ask again.
        assertEquals(1, answers.size());
    }

    @Test
    public void aDeclinedPermissionAnswersTheFileRequestOfTheVideoHost() throws Exception {
        AppHost host = new AppHost();
        host.boot(15000);
        WebView webView = open(host, "https://si.mohrss.gov.cn/video");
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        chrome.onProgressChanged(webView, 100);
        assertTrue(chrome.onShowFileChooser(webView, fileInput, null));
        // Without granted storage permissions the chooser asks first; the test then declines.
        host.runUntil(() -> host.asked() != null, 5000);
        host.answer(false);
        host.runUntil(() -> !answers.isEmpty(), 5000);
        // The declined request is still answered exactly once.
        assertEquals(1, answers.size());
    }
}
