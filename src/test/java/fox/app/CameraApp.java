package fox.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stands in for the device's camera app (the system camera): AppHost declares it for the implicit
 * MediaStore.ACTION_IMAGE_CAPTURE. Its shutter (id take, as on the app's own camera screen) takes a
 * shot with the device's camera and answers as a camera app does: the JPEG written to EXTRA_OUTPUT,
 * or, without one, a thumbnail Bitmap in "data". Back cancels.
 */
public class CameraApp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button shutter = new Button(this);
        // The id take lets AppHost.click("take") press this shutter just as it presses the one on
        // the app's own camera screen.
        shutter.setId(R.id.take);
        shutter.setText("shutter");
        shutter.setOnClickListener(v -> shoot());
        setContentView(shutter);
    }

    private void shoot() {
        Camera camera = Camera.open();
        // The preview must be running before takePicture is called.
        camera.startPreview();
        camera.takePicture(null, null, (jpeg, shotBy) -> {
            // The camera is released first, so the app can open it again after the shot.
            shotBy.release();
            Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Intent data = new Intent();
            if (output == null) {
                Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                // The thumbnail is an eighth of the shot's size, so a 1280x720 shot gives 160x90.
                data.putExtra("data", Bitmap.createScaledBitmap(shot, shot.getWidth() / 8, shot.getHeight() / 8, true));
            } else {
                // A file URI is written directly; any other URI goes through the content resolver.
                try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                        : getContentResolver().openOutputStream(output)) {
                    out.write(jpeg);
                } catch (IOException e) {
                    // If the JPEG cannot be written, the result is a cancel and no data is
                    // returned.
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
            }
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
