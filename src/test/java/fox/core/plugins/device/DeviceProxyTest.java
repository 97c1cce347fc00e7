/*
 * Drives the device plugin end to end under Robolectric, the way the page uses it. Each test boots
 * an AppHost and posts a device call through the main web view under a callback id. It then works
 * the opened screen by clicking views by their id name, stroking, pressing back or answering
 * permission prompts. call sends the request and reads the immediate answer, which is null while a
 * screen is still open. answer settles the host and reads the final callback for the same id. In
 * these tests code 0 is a result, 1 a cancel and 2 an error.
 */
package fox.core.plugins.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.ViewGroup;

import fox.app.AppHost;
import fox.app.R;
import fox.core.util.TempFileGenerator;
import fox.device.system.view.camera.CameraActivity;
import fox.device.system.view.camera.RecordActivity;
import fox.device.system.view.writepad.WritePad;
import fox.device.system.view.writepad.WritePadActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device plugin as the page calls it: device call(type, action, param) through DeviceProxy and
 * DeviceManager to the registered camera and signature pad, their screens used as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProxyTest {
    /**
     * Timeout in milliseconds, shared by booting, each bridge exec and each settle.
     */
    private static final long WAIT = 15000;
    private AppHost host;

    @Before
    public void boot() {
        // A new host for each test, so no callback id or open screen from an earlier test is seen
        // here.
        host = new AppHost();
        host.boot(WAIT);
    }

    /** The wrapped answer {code, message, data} that the page gets for the call. */
    private JSONObject call(String id, String type, String param) throws Exception {
        // The bridge arguments are the JSON array [type, "", param], with param passed as a JSON
        // string rather than a nested object.
        host.exec(host.mainWebView(), "device", "call",
                new org.json.JSONArray().put(type).put("").put(param).toString(), id, WAIT);
        // A call that opens a screen has no final callback yet, so this returns null; tests assert
        // that null to show the call is still pending.
        return answer(id);
    }

    /**
     * Lets queued work run first, then reads the final callback for id; null when none has been
     * posted.
     */
    private JSONObject answer(String id) throws Exception {
        host.settle(WAIT);
        org.json.JSONArray callback = host.finalCallback(id);
        if (callback == null) {
            return null;
        }
        // Index 2 is the bridge status, "0" even when the plugin reports a cancel or an error;
        // those are carried by the code inside index 3.
        assertEquals("0", callback.getString(2));
        // Index 3 is JSON whose data member is the plugin's {code, message, data}; a result's data
        // is itself a string, either a path or JSON to parse again.
        return new JSONObject(callback.getString(3)).getJSONObject("data");
    }

    @Test
    public void writePadAnswersTheSavedSignatureOrTheSaveError() throws Exception {
        // Null: the pad screen is open and nothing has answered yet.
        assertNull(call("w1", "writepad", "{\"format\":\"png\"}"));
        WritePadActivity screen = (WritePadActivity) host.top();
        // The pad view is the first child of the tablet_view container, and its cache bitmap holds
        // what was drawn.
        WritePad pad = (WritePad) ((ViewGroup) screen.findViewById(R.id.tablet_view)).getChildAt(0);
        // Arguments are x,y pairs in window pixels, from (40,60) to (160,120); with the pad 16 px
        // inside the window, the first point lands at (24,44) on the pad.
        host.stroke(40, 60, 80, 80, 120, 100, 160, 120);
        Bitmap saved = pad.getCacheBitmap();
        host.click("tablet_ok");
        JSONObject answer = answer("w1");
        assertEquals(0, answer.getInt("code"));
        // On success data is the absolute path of the written file, in the png format the param
        // asked for.
        File file = new File(answer.getString("data"));
        assertTrue(file.getName().endsWith(".png") && file.length() > 0);
        // The saved image holds the stroke, drawn where the pad was touched (the pad sits 16 px
        // inside the window).
        assertTrue(shadowOf(saved).getDescription().contains("Path [Point(24.0,44.0,MOVE_TO)"));

        // A folder can't be written as the image: an error, not a saved path.
        File folder = host.activity().getCacheDir();
        // The path is the cache directory itself, so writing the image to it fails.
        call("w2", "writepad", new JSONObject().put("path", folder.getAbsolutePath()).toString());
        host.click("tablet_ok");
        JSONObject failed = answer("w2");
        assertEquals(2, failed.getInt("code"));
        // The message is the I/O error's text passed through unchanged: the path followed by " (Is
        // a directory)".
        assertEquals(folder.getAbsolutePath() + " (Is a directory)", failed.getString("message"));
    }

    @Test
    public void cameraAnswersTheShotWithItsBase64() throws Exception {
        // The camera needs a runtime permission first, so no screen opens until the prompt is
        // answered.
        assertNull(call("c1", "camera", "{\"base64\":true}"));
        assertEquals("android.permission.CAMERA", host.asked()[0]);
        // Granting lets the plugin go on and start CameraActivity once the main loop settles.
        host.answer(true);
        host.settle(WAIT);
        assertTrue(host.top() instanceof CameraActivity);
        host.click("take");
        JSONObject answer = answer("c1");
        assertEquals(0, answer.getInt("code"));
        // With base64 requested, data is a JSON string holding the file path and base64Data, which
        // must decode to the file's exact bytes.
        JSONObject shot = new JSONObject(answer.getString("data"));
        assertTrue(new File(shot.getString("path")).isFile());
        byte[] jpeg = Base64.decode(shot.getString("base64Data"), Base64.NO_WRAP);
        assertArrayEquals(Files.readAllBytes(new File(shot.getString("path")).toPath()), jpeg);
        // The camera's 320x240 picture size (the first of the preview's ratio at scale 1), turned
        // upright for the portrait screen.
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(240, picture.getWidth());
        assertEquals(320, picture.getHeight());

        // Switched to the front camera, the shot is set up as the back camera's was.
        call("c2", "camera", "{\"base64\":true}");
        // change switches to the front camera before the shot is taken.
        host.click("change");
        host.click("take");
        jpeg = Base64.decode(new JSONObject(answer("c2").getString("data")).getString("base64Data"), Base64.NO_WRAP);
        BufferedImage front = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(240, front.getWidth());
        assertEquals(320, front.getHeight());
    }

    @Test
    public void portraitShotHasThePreviewsRatio() throws Exception {
        // A camera with a 3:2 preview size and a square and a 3:2 picture size.
        Camera device = Camera.open(0);
        // The sizes are written as the raw lists the camera reports, and the device is released so
        // the plugin can open it.
        device.getParameters().set("preview-size-values", "720x480");
        device.getParameters().set("picture-size-values", "960x960,1440x960");
        device.release();
        call("p1", "camera", "{\"base64\":true}");
        host.answer(true);
        host.settle(WAIT);
        host.click("take");
        byte[] jpeg = Base64.decode(new JSONObject(answer("p1").getString("data")).getString("base64Data"), Base64.NO_WRAP);
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg));
        // Of the two picture sizes only 1440x960 has the preview's 3:2 ratio, so it wins over the
        // square one and is rotated upright: 960 wide, 1440 high.
        assertEquals(960, picture.getWidth());
        assertEquals(1440, picture.getHeight());
    }

    @Test
    public void cameraWritesTheFixAsExifGpsTags() throws Exception {
        // A fixed location for the host; the EXIF GPS tags must match it to within 1e-4 degrees.
        host.locateAt(31.2304, 121.4737);
        call("g1", "camera", "{\"location\":true}");
        host.answer(true);
        host.settle(WAIT);
        host.click("take");
        host.settle(WAIT);
        // A second permission prompt comes only after the shot, and it is granted too.
        host.answer(true);
        String shot = new JSONObject(answer("g1").getString("data")).getString("path");
        // No prompt is answered for this call, because the grants given to the first call still
        // hold.
        call("g2", "sys-camera", "{\"location\":true}");
        host.settle(WAIT);
        host.click("take");
        String sysShot = new JSONObject(answer("g2").getString("data")).getString("path");
        for (String path : new String[] {shot, sysShot}) {
            ExifInterface exif = new ExifInterface(path);
            float[] latLng = new float[2];
            assertTrue(exif.getLatLong(latLng));
            assertEquals(31.2304, latLng[0], 1e-4);
            assertEquals(121.4737, latLng[1], 1e-4);
            // The GPS date-time has to lie within 60 s of the test's clock.
            assertTrue(Math.abs(new java.util.Date().getTime() - exif.getGpsDateTime()) < 60000);
        }
    }

    @Test
    public void sysCameraAnswersThePathOfTheCameraAppsShot() throws Exception {
        // An empty param leaves the plugin to its default folder.
        call("s1", "sys-camera", "");
        host.answer(true);
        host.settle(WAIT);
        host.click("take");
        JSONObject answer = answer("s1");
        assertEquals(0, answer.getInt("code"));
        File shot = new File(new JSONObject(answer.getString("data")).getString("path"));
        // By default a system-camera shot lands in device/camera under the app's cache directory.
        assertEquals(new File(host.activity().getCacheDir(), "device/camera"), shot.getParentFile());
        assertNotNull(ImageIO.read(shot));
    }

    @Test
    public void burstAnswersEveryShotInTheCameraFolder() throws Exception {
        // maxNum 2 caps the burst, so the third take is past the limit and the answer holds two
        // shots.
        call("b1", "camera", "{\"mode\":\"burstShot\",\"maxNum\":2}");
        host.answer(true);
        host.settle(WAIT);
        host.click("take");
        host.click("take");
        host.click("take");
        // In a burst, back ends shooting and answers the shots taken with code 0; it is not a
        // cancel.
        host.click("back");
        JSONObject answer = answer("b1");
        assertEquals(0, answer.getInt("code"));
        org.json.JSONArray shots = new org.json.JSONArray(answer.getString("data"));
        assertEquals(2, shots.length());
        File folder = new File(host.activity().getCacheDir(), "device/camera");
        for (int i = 0; i < shots.length(); i++) {
            File shot = new File(shots.getJSONObject(i).getString("path"));
            assertEquals(folder, shot.getParentFile());
            assertTrue(shot.isFile());
        }
    }

    @Test
    public void burstKeepsEachShotAfterAnEarlierOneIsDeleted() throws Exception {
        // pathList names the files the burst writes, in order a, b, c, so the first two takes fill
        // a.jpg and b.jpg.
        File folder = new File(host.activity().getCacheDir(), "shots");
        org.json.JSONArray pathList = new org.json.JSONArray();
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            pathList.put(new File(folder, name).getAbsolutePath());
        }
        call("b2", "camera", new JSONObject().put("mode", "burstShot").put("maxNum", 3).put("pathList", pathList).toString());
        host.answer(true);
        host.settle(WAIT);
        host.click("take");
        host.click("take");
        // The preview opens on b; the user pages back to a and deletes it.
        host.click("display");
        host.settle(WAIT);
        ((ViewPager) host.top().findViewById(R.id.preview_pager)).setCurrentItem(0);
        // preview_delete removes the shown shot, a, from the burst and frees its path.
        host.click("preview_delete");
        // Leaving the preview returns to the camera screen so shooting can go on.
        host.top().onBackPressed();
        host.settle(WAIT);
        // The next shot takes the first free path, a.jpg again, and is appended after b, so the
        // answer lists b then a.
        host.click("take");
        host.click("back");
        org.json.JSONArray shots = new org.json.JSONArray(answer("b2").getString("data"));
        assertEquals(2, shots.length());
        assertEquals(new File(folder, "b.jpg").getAbsolutePath(), shots.getJSONObject(0).getString("path"));
        assertEquals(new File(folder, "a.jpg").getAbsolutePath(), shots.getJSONObject(1).getString("path"));
    }

    @Test
    public void recorderAnswersTheRecordingsPathCancelOrTheDeclinedPermission() throws Exception {
        String path = new File(host.activity().getCacheDir(), "clip.mp4").getAbsolutePath();
        String param = new JSONObject().put("path", path).put("quality", 1).toString();
        // Declining the prompt answers an error, code 2, without opening the recorder.
        call("r0", "recorder", param);
        host.answer(false);
        assertEquals(2, answer("r0").getInt("code"));

        call("r1", "recorder", param);
        // The recorder asks for the camera and audio permissions together, camera first.
        assertArrayEquals(new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, host.asked());
        host.answer(true);
        host.settle(WAIT);
        assertTrue(host.top() instanceof RecordActivity);
        // The first start begins recording and the second stops it, which answers with the path
        // given in the param.
        host.click("start");
        host.click("start");
        JSONObject answer = answer("r1");
        assertEquals(0, answer.getInt("code"));
        assertEquals(path, answer.getString("data"));

        // No prompt this time, because the permissions granted for r1 still hold.
        call("r2", "recorder", param);
        host.top().onBackPressed();
        // Back on the recorder screen answers a cancel, code 1.
        assertEquals(1, answer("r2").getInt("code"));

        // Without a quality it records too; the front camera it switches to is set up as the back one.
        call("r3", "recorder", new JSONObject().put("path", path).toString());
        // The recorder's private camera field is read so its setup can be compared before and
        // after the switch.
        Camera.Size size = ((Camera) ReflectionHelpers.getField(host.top(), "camera")).getParameters().getPictureSize();
        host.click("change");
        Camera.Parameters front = ((Camera) ReflectionHelpers.getField(host.top(), "camera")).getParameters();
        assertEquals(size, front.getPictureSize());
        // With no quality given, the switched camera's JPEG quality is 100.
        assertEquals(100, front.getJpegQuality());
        host.click("start");
        host.click("start");
        assertEquals(0, answer("r3").getInt("code"));
    }

    @Test
    public void cancelAnswersCancelAndADeclinedCameraAnError() throws Exception {
        call("c1", "camera", "");
        // A declined camera permission is an error, code 2, carrying the message asserted below.
        host.answer(false);
        JSONObject declined = answer("c1");
        assertEquals(2, declined.getInt("code"));
        assertEquals("无权限访问相机", declined.getString("message"));

        call("w1", "writepad", "");
        // Cancel on the signature pad answers code 1.
        host.click("tablet_cancel");
        assertEquals(1, answer("w1").getInt("code"));

        call("c2", "camera", "");
        host.answer(true);
        host.settle(WAIT);
        // Back on a single-shot camera screen is a cancel, unlike in a burst.
        host.click("back");
        assertEquals(1, answer("c2").getInt("code"));
    }

    @Test
    public void unknownTypeAnswersTheManagersError() throws Exception {
        // An unknown type opens nothing, so the immediate answer already holds the manager's
        // error.
        JSONObject answer = call("u1", "scanner", "");
        assertEquals(2, answer.getInt("code"));
        assertEquals("the device type[scanner] no exist", answer.getString("message"));
    }

    @Test
    public void theShotsFileAtTheGivenPathIsCreatedAndThenReused() throws Exception {
        // The camera's generator with the page's path list: a shot's file is the first path with the format.
        TempFileGenerator generator = new TempFileGenerator("localCache://device", 10, new String[] {"localCache://device/shot"});
        File shot = generator.createTimeStampTmpFile("jpeg");
        assertEquals(new File(host.activity().getCacheDir(), "device/shot.jpeg"), shot);
        assertTrue(shot.isFile());
        // A second call from another thread gets back the same existing file rather than a new
        // one, and the 5 s bound turns a block into a failure.
        FutureTask<File> again = new FutureTask<>(() -> generator.createTimeStampTmpFile("jpeg"));
        new Thread(again).start();
        assertEquals(shot, again.get(5, TimeUnit.SECONDS));
    }
}
