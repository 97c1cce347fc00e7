package fox.device.camera.utils;

import android.util.DisplayMetrics;

import fox.device.camera.CustomCameraAgent;

/**
 * Size of the camera area: the screen of the agent's context after init(), unless the caller sets
 * it with setWidthAndHeight.
 */
public class UIUtils {

	public static int width;
	public static int height;

	/**
	 * CustomCameraAgent.mContext must be set first, otherwise this throws NullPointerException. A
	 * later init() overwrites sizes set by setWidthAndHeight.
	 */
	public static void init() {
		DisplayMetrics metrics = CustomCameraAgent.mContext.getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
	}

	public static void setWidthAndHeight(int w, int h) {
		width = w;
		height = h;
	}
}
