package fox.device.system.view.camera;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders camera sizes from the smallest to the largest area.
 */
public class CameraSizeComparator implements Comparator<Camera.Size> {

	public int compare(Camera.Size a, Camera.Size b) {
		// Widening to long before multiplying stops the area product from overflowing int.
		return Long.compare((long) a.width * a.height, (long) b.width * b.height);
	}
}
