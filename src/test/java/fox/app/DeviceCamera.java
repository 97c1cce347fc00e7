package fox.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stands in for the device's camera sensor: Robolectric's camera shadow, whose shots are empty,
 * with a JPEG frame of the picture size and quality the app set as each shot (registered for all
 * runs in robolectric.properties).
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /**
     * The Camera this shadow stands for, handed back with each shot as the camera that took it.
     */
    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // The JPEG callback is held back from the shadow, whose shot is empty, and gets the
        // generated frame below instead.
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            Camera.Parameters parameters = getParameters();
            Camera.Size size = parameters.getPictureSize();
            // One ARGB_8888 frame of the set picture size, e.g. 640x480 takes 640 * 480 * 4 =
            // 1,228,800 bytes before compression.
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(90, 120, 150));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The quality the app set, else a device's default.
            int quality = parameters.get("jpeg-quality") == null ? 95 : parameters.getJpegQuality();
            frame.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // The JPEG bytes are already in out, so the bitmap's pixels can go.
            frame.recycle();
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
