package fox.device.system.view.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round image button of the camera screens; rotate turns its image with the device.
 */
public class CircleButton extends ImageView {

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void rotate(int degrees) {
		// setRotation sets an absolute angle about the view's pivot, which defaults to its center,
		// so the round button stays in place.
		setRotation(degrees);
	}
}
