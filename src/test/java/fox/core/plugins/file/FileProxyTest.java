/*
 * Drives the file plugin through the booted app's bridge under Robolectric. sync returns the
 * plugin's immediate {type, data}. async numbers a callback id c1, c2, … from the calls counter
 * and reads the final callback for it. opens starts a screen and checks that it is on top, and
 * returns then waits, once that screen finishes, for the script naming the current id. reply turns
 * a callback into [status, data], and result checks the status: "0" for success, "2" for an error.
 * Because returns rebuilds the id from the counter, each opens must be followed by its returns
 * with no other async or opens call in between.
 */
package fox.core.plugins.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

import fox.app.AppHost;
import fox.app.Gallery;
import fox.core.ext.image.activity.PhotoPickerActivity;
import fox.core.ext.image.activity.PhotoPreviewActivity;
import fox.core.security.SecurityManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file plugin as the page calls it, through the bridge of the booted app. */
@RunWith(RobolectricTestRunner.class)
public class FileProxyTest {
    /**
     * The two storage permissions, granted up front by the tests that pick files or images.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private AppHost host;
    /**
     * Counter behind the callback ids; async and opens each take the next number.
     */
    private int calls;

    @Before
    public void setUp() {
        host = new AppHost();
        host.boot(15000);
    }

    private void grantStorage() {
        // Grants the permissions on the shadow application, so the pickers open at once with no
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /** Sync call: the returned {type, data}. */
    private JSONObject sync(String action, String args) throws Exception {
        // A sync call passes an empty callback id, and the exec's return value is the answer
        // itself.
        return new JSONObject((String) host.exec(host.mainWebView(), "file", action, args, "", 5000));
    }

    /** Async call that waits for its callback: [status, {code, message, data}]. */
    private Object[] async(String action, String args) throws Exception {
        // Pre-increment, so the first call's id is c1.
        String id = "c" + (++calls);
        host.exec(host.mainWebView(), "file", action, args, id, 5000);
        return reply(id);
    }

    /** Async call that opens a screen: the screen, which the host started for the app. */
    private <T extends Activity> T opens(Class<T> screen, String action, String args) throws Exception {
        host.exec(host.mainWebView(), "file", action, args, "c" + (++calls), 5000);
        // The message names the action, so a failure shows which call opened the wrong screen or
        // none.
        assertEquals(action + " opened no screen", screen, host.top().getClass());
        return screen.cast(host.top());
    }

    /** The screen has finished: the host hands its result back to the app, which answers the page. */
    private Object[] returns(Activity screen) throws Exception {
        // The screen must already be finishing, since its result reaches the app only after the
        // host delivers it.
        assertTrue(screen.isFinishing());
        String id = "c" + calls;
        // Polls until a script sent to the page mentions the quoted id, which marks the final
        // callback as posted, or until 5 s run out.
        host.runUntil(() -> host.lastScriptContaining("\"" + id + "\"") != null, 5000);
        return reply(id);
    }

    private Object[] reply(String id) throws Exception {
        JSONArray args = host.finalCallback(id);
        assertNotNull("no callback for " + id, args);
        Object data = new JSONObject(args.getString(3)).get("data");
        // Data arrives either as a JSON string, which is parsed into an object, or already as an
        // object or array.
        return new Object[] {args.getString(2), data instanceof String ? new JSONObject((String) data) : data};
    }

    private static JSONObject result(Object[] reply, String status) {
        // On a status mismatch the failure message shows the whole data object.
        assertEquals(reply[1].toString(), status, reply[0]);
        return (JSONObject) reply[1];
    }

    private File local(String path) {
        return new File(host.activity().getFilesDir(), path);
    }

    @Test
    public void textAndBase64ContentRoundTrip() throws Exception {
        // Arguments are [path, content, charset]; the missing parent folder a is created by the
        // write.
        assertEquals(0, result(async("setContentAsString", "[\"local://a/b.txt\",\"你好, 文件\",\"UTF-8\"]"), "0").getInt("code"));
        assertEquals("你好, 文件", new String(Files.readAllBytes(local("a/b.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("你好, 文件", result(async("getContentAsString", "[\"local://a/b.txt\",\"UTF-8\"]"), "0").getString("data"));
        // length counts bytes of the UTF-8 encoding, which differs here from the string's char
        // count.
        assertEquals("你好, 文件".getBytes(StandardCharsets.UTF_8).length, sync("length", "[\"local://a/b.txt\"]").getLong("data"));

        // setContentAsBase64 answers the absolute path it wrote, and the decoded bytes are 0, 1,
        // 2, 3, 4 and 0xFF (-1 as a signed byte).
        String written = result(async("setContentAsBase64", "[\"localCache://x/y.bin\",\"AAECAwT/\"]"), "0").getString("data");
        assertEquals(new File(host.activity().getCacheDir(), "x/y.bin").getAbsolutePath(), written);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, -1}, Files.readAllBytes(new File(written).toPath()));
        assertEquals("AAECAwT/", result(async("getContentAsBase64", "[\"localCache://x/y.bin\"]"), "0").getString("data"));
    }

    @Test
    public void readingAMissingFileAnswersAnError() throws Exception {
        // A missing file answers status "2" with code 2, and the message names the file.
        JSONObject error = result(async("getContentAsString", "[\"local://nope.txt\",\"UTF-8\"]"), "2");
        assertEquals(2, error.getInt("code"));
        assertTrue(error.getString("message"), error.getString("message").contains("nope.txt"));
        assertEquals(2, result(async("getContentAsBase64", "[\"local://nope.txt\"]"), "2").getInt("code"));
        // exists is a sync call that answers false rather than an error.
        assertFalse(sync("exists", "[\"local://nope.txt\"]").getBoolean("data"));
    }

    @Test
    public void pathSchemesResolveUnderTheirRoots() throws Exception {
        Activity app = host.activity();
        assertEquals(new File(app.getFilesDir(), "a/b").getAbsolutePath(), sync("getAbsolutePath", "[\"local://a\\\\b/\"]").getString("data"));
        // Extra slashes after the scheme are dropped.
        assertEquals(new File(app.getCacheDir(), "c").getAbsolutePath(), sync("getAbsolutePath", "[\"localCache:///c\"]").getString("data"));
        assertEquals(new File(app.getExternalFilesDir(""), "e").getAbsolutePath(), sync("getAbsolutePath", "[\"localExt://e\"]").getString("data"));
        assertEquals(new File(app.getExternalCacheDir(), "e").getAbsolutePath(), sync("getAbsolutePath", "[\"localExtCache://e\"]").getString("data"));
        assertEquals("/sdcard/z.txt", sync("getAbsolutePath", "[\"file:///sdcard/z.txt\"]").getString("data"));
        assertEquals("/abs/z.txt", sync("getAbsolutePath", "[\"/abs/z.txt\"]").getString("data"));
        // fox_core_default_origin is local://
        assertEquals(new File(app.getFilesDir(), "r/q.txt").getAbsolutePath(), sync("getAbsolutePath", "[\"r/q.txt\"]").getString("data"));
        // A path that climbs out of its root is refused.
        JSONObject refused = sync("getAbsolutePath", "[\"local://a/../../x\"]");
        // A sync error comes back as type "03", with code 2 inside its data.
        assertEquals("03", refused.getString("type"));
        assertEquals(2, refused.getJSONObject("data").getInt("code"));
    }

    @Test
    public void listCopyMoveAndDeleteChangeTheTree() throws Exception {
        async("setContentAsString", "[\"local://t/a.txt\",\"A\",\"UTF-8\"]");
        result(async("copy", "[\"local://t/a.txt\",\"local://t/b.txt\"]"), "0");
        JSONArray listed = result(async("list", "[\"local://t\"]"), "0").getJSONArray("data");
        assertEquals(2, listed.length());
        // List entries hold absolute paths; JSON escapes each / as \/, so the searched string is
        // escaped the same way.
        assertTrue(listed.toString().contains(local("t/b.txt").getAbsolutePath().replace("/", "\\/")));
        assertEquals("A", new String(Files.readAllBytes(local("t/b.txt").toPath()), StandardCharsets.UTF_8));

        result(async("move", "[\"local://t/b.txt\",\"local://u/c.txt\"]"), "0");
        assertFalse(local("t/b.txt").exists());
        assertTrue(sync("isFile", "[\"local://u/c.txt\"]").getBoolean("data"));
        // After the move, t holds only a.txt.
        assertEquals(1, result(async("list", "[\"local://t\"]"), "0").getJSONArray("data").length());

        // Deleting a folder removes it together with its contents and answers true.
        assertTrue(result(async("delete", "[\"local://u\"]"), "0").getBoolean("data"));
        assertFalse(local("u").exists());
        assertTrue(sync("isDirectory", "[\"local://t\"]").getBoolean("data"));
    }

    @Test
    public void encryptFileChangesTheBytesAndDecryptFileRestoresThem() throws Exception {
        // The key is set on the shared security manager before either call, and both calls depend
        // on it.
        SecurityManager.getInstance().setZMK("00112233445566778899AABBCCDDEEFF");
        byte[] plain = "病历 record 42".getBytes(StandardCharsets.UTF_8);
        Files.write(local("plain.txt").toPath(), plain);

        String target = result(async("encryptFile", "[\"local://plain.txt\",\"local://enc.bin\"]"), "0").getString("data");
        assertEquals(local("enc.bin").getAbsolutePath(), target);
        byte[] encrypted = Files.readAllBytes(local("enc.bin").toPath());
        // Compared as ISO-8859-1 strings, which map each byte to one char, so unequal strings mean
        // unequal bytes.
        assertNotEquals(new String(plain, StandardCharsets.ISO_8859_1), new String(encrypted, StandardCharsets.ISO_8859_1));
        // The cipher text is a whole number of 16-byte blocks.
        assertEquals(0, encrypted.length % 16);

        result(async("decryptFile", "[\"local://enc.bin\",\"local://dec.txt\"]"), "0");
        assertArrayEquals(plain, Files.readAllBytes(local("dec.txt").toPath()));
        // Bytes that are not a cipher text of the key answer an error.
        assertEquals(2, result(async("decryptFile", "[\"local://plain.txt\",\"local://bad.txt\"]"), "2").getInt("code"));
    }

    @Test
    public void openFileViewsItAsItsMimeType() throws Exception {
        Files.write(local("report.pdf").toPath(), new byte[] {1});
        result(async("openFile", "[\"local://report.pdf\"]"), "0");
        // openFile starts a viewer from the app activity, and the started intent is read off the
        // shadow.
        Intent view = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The MIME type follows from the .pdf extension.
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().getPath().endsWith(local("report.pdf").getCanonicalPath()));
        // The intent leaves the app as Android sends it for an app that targets 7.0 or later, where a
        // file:// URI may not; the viewer may read what it is given.
        StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        try {
            Intent.class.getMethod("prepareToLeaveProcess", Context.class).invoke(view, host.activity());
        } finally {
            // The earlier VM policy is restored even if the check throws, so later tests don't run
            // under it.
            StrictMode.setVmPolicy(policy);
        }
        // After preparing to leave the process, the intent carries the read grant flag.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void imagePickerReturnsThePickedPathsUpToTheMaximum() throws Exception {
        grantStorage();
        List<String> images = new ArrayList<>();
        for (String name : new String[] {"1.png", "2.png", "3.png"}) {
            // Three one-byte files in the external DCIM folder serve as the images, and the grid
            // below lists all three.
            File image = new File(host.activity().getExternalFilesDir("DCIM"), name);
            Files.write(image.toPath(), new byte[] {1});
            images.add(image.getAbsolutePath());
        }
        Gallery.install();

        // The options are a JSON string inside the args array, hence the double escaping;
        // selectPaths preselects the third image.
        PhotoPickerActivity picker = opens(PhotoPickerActivity.class, "openImagePicker",
                "[\"{\\\"maxNum\\\":2,\\\"selectPaths\\\":\\\"" + images.get(2) + "\\\"}\"]");
        GridView grid = picker.findViewById(fox.core.ext.image.R.id.photo_grid);
        assertEquals(3, grid.getAdapter().getCount());
        // The preselected third one is dropped, then the first two are picked; a third pick is over the maximum.
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        picker.findViewById(fox.core.ext.image.R.id.photo_commit).performClick();

        JSONArray paths = new JSONArray(result(returns(picker), "0").getString("data"));
        // Paths return in pick order: the first two images.
        assertEquals(new JSONArray(images.subList(0, 2)).toString(), paths.toString());
    }

    @Test
    public void imagePickerAnswersAnErrorWhenStorageIsDeclined() throws Exception {
        // Storage is not granted here, so the picker asks, and the read permission is among those
        // requested.
        host.exec(host.mainWebView(), "file", "openImagePicker", "[\"{}\"]", "d1", 5000);
        assertTrue(java.util.Arrays.asList(host.asked()).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        host.answer(false);
        host.runUntil(() -> host.lastScriptContaining("\"d1\"") != null, 5000);
        JSONObject error = result(reply("d1"), "2");
        assertEquals("无权限访问存储", error.getString("message"));
        // After the decline no picker screen is left on top of the app.
        assertEquals(host.activity(), host.top());
    }

    @Test
    public void imageViewerOpensAtTheIndexAndReturnsTheRemainingItems() throws Exception {
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            local("v").mkdirs();
            Files.write(local("v/" + name).toPath(), new byte[] {1});
        }
        // The args are the options JSON string and the event name imageShown; index 1 opens the
        // viewer on the second item.
        PhotoPreviewActivity viewer = opens(PhotoPreviewActivity.class, "openImageViewer", "[\"{\\\"index\\\":1,\\\"canDelete\\\":true,"
                + "\\\"items\\\":[{\\\"image\\\":\\\"local://v/a.png\\\",\\\"text\\\":\\\"A\\\",\\\"time\\\":5},"
                + "{\\\"image\\\":\\\"local://v/b.png\\\",\\\"text\\\":\\\"B\\\"},{\\\"image\\\":\\\"local://v/c.png\\\",\\\"text\\\":\\\"C\\\"}]}\",\"imageShown\"]");
        host.idle();
        TextView title = viewer.findViewById(fox.core.ext.image.R.id.preview_title);
        // The title shows position/total and then the item's text, so index 1 of 3 reads "2/3 B".
        assertEquals("2/3 B", title.getText().toString());
        // The page hears of each image the pager shows, the current one among them.
        String shown = host.lastScriptContaining("triggerEvent(\"imageShown\",\"{\\\"index\\\":1,");
        assertNotNull(shown);
        assertTrue(shown, shown.contains("b.png"));

        View delete = viewer.findViewById(fox.core.ext.image.R.id.preview_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Delete removes the shown item, b, so a and c remain.
        delete.performClick();
        host.idle();
        // The page reloads a changed image by the path the event gave.
        File c = local("v/c.png");
        // A distinct modified time lets the answer show that the reload took effect.
        assertTrue(c.setLastModified(1500000000000L));
        sync("reloadImageViewer", "[\"{\\\"path\\\":\\\"" + c.getAbsolutePath() + "\\\"}\"]");
        // Runs the looper for one second with no exit condition, giving the reload time to finish.
        host.runUntil(() -> false, 1000);

        // Back finishes the viewer, which answers with the remaining items.
        viewer.onBackPressed();

        JSONArray items = new JSONArray(result(returns(viewer), "0").getString("data"));
        assertEquals(2, items.length());
        assertEquals("A", items.getJSONObject(0).getString("text"));
        assertEquals(local("v/a.png").getAbsolutePath(), items.getJSONObject(0).getString("image"));
        assertEquals("C", items.getJSONObject(1).getString("text"));
        // c was given no time, so after the reload its time is the file's modified time set above.
        assertEquals(1500000000000L, items.getJSONObject(1).getLong("time"));
    }

    @Test
    public void chooseReturnsTheFilesPickedInTheFolder() throws Exception {
        grantStorage();
        File folder = local("docs");
        folder.mkdirs();
        Files.write(new File(folder, "a.txt").toPath(), new byte[] {1});
        Files.write(new File(folder, "b.pdf").toPath(), new byte[] {2});
        LFilePickerActivity picker = opens(LFilePickerActivity.class, "choose",
                "[\"" + folder.getAbsolutePath() + "\",\"{\\\"filter\\\":[\\\"txt\\\"],\\\"multiMode\\\":false}\"]");
        ListView list = findList(picker.getWindow().getDecorView());
        // ".." and a.txt: the filter leaves b.pdf out.
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is a.txt, after the parent entry; with multiMode off, one click finishes the
        // picker.
        list.performItemClick(null, 1, 1);

        JSONArray paths = result(returns(picker), "0").getJSONArray("data");
        assertEquals(new File(folder, "a.txt").getAbsolutePath(), paths.getString(0));
        assertEquals(1, paths.length());

        // A null filter is none: the picker lists both files.
        picker = opens(LFilePickerActivity.class, "choose", "[\"" + folder.getAbsolutePath() + "\",\"{\\\"filter\\\":null}\"]");
        // Three rows: the parent entry and both files.
        assertEquals(3, findList(picker.getWindow().getDecorView()).getAdapter().getCount());
    }

    /**
     * Depth-first search of the view tree for the first ListView; null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
