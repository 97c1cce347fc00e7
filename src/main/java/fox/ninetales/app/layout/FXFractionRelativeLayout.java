package fox.ninetales.app.layout;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The fragment root that the slide animators move by a fraction of its width (xFraction).
 */
public class FXFractionRelativeLayout extends RelativeLayout {

	public FXFractionRelativeLayout(Context context) {
		super(context);
	}

	public float getXFraction() {
		int width = getWidth();
		// Before layout the width is 0, so this returns 0 instead of NaN or infinity.
		return width == 0 ? 0 : getTranslationX() / width;
	}

	public void setXFraction(float xFraction) {
		// Before layout the width is 0, so this sets no offset.
		setTranslationX(getWidth() * xFraction);
	}
}
