package fox.core.plugins.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.util.Base64;
import android.view.ViewGroup;

import fox.app.AppHost;
import fox.app.R;
import fox.device.system.view.camera.CameraActivity;
import fox.device.system.view.camera.RecordActivity;
import fox.device.system.view.writepad.WritePad;
import fox.device.system.view.writepad.WritePadActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device plugin as the page calls it: device call(type, action, param) through DeviceProxy and
 * DeviceManager to the registered camera and signature pad, their screens used as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProxyTest {
    private static final long WAIT = 15000;
    private AppHost host;

    @Before
    public void boot() {
        host = new AppHost();
        host.boot(WAIT);
    }

    /** The wrapped answer {code, message, data} that the page gets for the call. */
    private JSONObject call(String id, String type, String param) throws Exception {
        host.exec(host.mainWebView(), "device", "call",
                new org.json.JSONArray().put(type).put("").put(param).toString(), id, WAIT);
        return answer(id);
    }

    private JSONObject answer(String id) throws Exception {
        host.settle(WAIT);
        org.json.JSONArray callback = host.finalCallback(id);
        if (callback == null) {
            return null;
        }
        assertEquals("0", callback.getString(2));
        return new JSONObject(callback.getString(3)).getJSONObject("data");
    }

    @Test
    public void writePadAnswersTheSavedSignatureOrTheSaveError() throws Exception {
        assertNull(call("w1", "writepad", "{\"format\":\"png\"}"));
        WritePadActivity screen = (WritePadActivity) host.top();
        WritePad pad = (WritePad) ((ViewGroup) screen.findViewById(R.id.tablet_view)).getChildAt(0);
        host.stroke(40, 60, 80, 80, 120, 100, 160, 120);
        Bitmap saved = pad.getCacheBitmap();
        host.click("tablet_ok");
        JSONObject answer = answer("w1");
        assertEquals(0, answer.getInt("code"));
        File file = new File(answer.getString("data"));
        assertTrue(file.getName().endsWith(".png") && file.length() > 0);
        // The saved image holds the stroke, drawn where the pad was touched (the pad sits 16 px
        // inside the window).
        assertTrue(shadowOf(saved).getDescription().contains("Path [Point(24.0,44.0,MOVE_TO)"));

        // A folder can't be written as the image: an error, not a saved path.
        File folder = host.activity().getCacheDir();
        call("w2", "writepad", new JSONObject().put("path", folder.getAbsolutePath()).toString());
        host.click("tablet_ok");
        JSONObject failed = answer("w2");
        assertEquals(2, failed.getInt("code"));
        assertEquals(folder.getAbsolutePath() + " (Is a directory)", failed.getString("message"));
    }

    @Test
    public void cameraAnswersTheShotWithItsBase64() throws Exception {
        assertNull(call("c1", "camera", "{\"base64\":true}"));
        assertEquals("android.permission.CAMERA", host.asked()[0]);
        host.answer(true);
        host.settle(WAIT);
        assertTrue(host.top() instanceof CameraActivity);
        host.click("take");
        JSONObject answer = answer("c1");
        assertEquals(0, answer.getInt("code"));
        JSONObject shot = new JSONObject(answer.getString("data"));
        assertTrue(new File(shot.getString("path")).isFile());
        byte[] jpeg = Base64.decode(shot.getString("base64Data"), Base64.NO_WRAP);
        assertArrayEquals(Files.readAllBytes(new File(shot.getString("path")).toPath()), jpeg);
        // The camera's 800x600 picture size (the largest, at scale 1), turned upright for the portrait screen.
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(600, picture.getWidth());
        assertEquals(800, picture.getHeight());
    }

    @Test
    public void sysCameraAnswersThePathOfTheCameraAppsShot() throws Exception {
        call("s1", "sys-camera", "");
        host.answer(true);
        host.settle(WAIT);
        host.click("take");
        JSONObject answer = answer("s1");
        assertEquals(0, answer.getInt("code"));
        File shot = new File(new JSONObject(answer.getString("data")).getString("path"));
        assertEquals(new File(host.activity().getCacheDir(), "device/camera"), shot.getParentFile());
        assertNotNull(ImageIO.read(shot));
    }

    @Test
    public void burstAnswersEveryShotInTheCameraFolder() throws Exception {
        call("b1", "camera", "{\"mode\":\"burstShot\",\"maxNum\":2}");
        host.answer(true);
        host.settle(WAIT);
        host.click("take");
        host.click("take");
        host.click("take");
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
    public void recorderAnswersTheRecordingsPathCancelOrTheDeclinedPermission() throws Exception {
        String path = new File(host.activity().getCacheDir(), "clip.mp4").getAbsolutePath();
        String param = new JSONObject().put("path", path).put("quality", 1).toString();
        call("r0", "recorder", param);
        host.answer(false);
        assertEquals(2, answer("r0").getInt("code"));

        call("r1", "recorder", param);
        assertArrayEquals(new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, host.asked());
        host.answer(true);
        host.settle(WAIT);
        assertTrue(host.top() instanceof RecordActivity);
        host.click("start");
        host.click("start");
        JSONObject answer = answer("r1");
        assertEquals(0, answer.getInt("code"));
        assertEquals(path, answer.getString("data"));

        call("r2", "recorder", param);
        host.top().onBackPressed();
        assertEquals(1, answer("r2").getInt("code"));
    }

    @Test
    public void cancelAnswersCancelAndADeclinedCameraAnError() throws Exception {
        call("c1", "camera", "");
        host.answer(false);
        JSONObject declined = answer("c1");
        assertEquals(2, declined.getInt("code"));
        assertEquals("无权限访问相机", declined.getString("message"));

        call("w1", "writepad", "");
        host.click("tablet_cancel");
        assertEquals(1, answer("w1").getInt("code"));

        call("c2", "camera", "");
        host.answer(true);
        host.settle(WAIT);
        host.click("back");
        assertEquals(1, answer("c2").getInt("code"));
    }

    @Test
    public void unknownTypeAnswersTheManagersError() throws Exception {
        JSONObject answer = call("u1", "scanner", "");
        assertEquals(2, answer.getInt("code"));
        assertEquals("the device type[scanner] no exist", answer.getString("message"));
    }
}
