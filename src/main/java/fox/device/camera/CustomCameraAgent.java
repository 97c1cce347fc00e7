/*
 * Holds process-wide static settings for the camera module: init keeps the context once and
 * initializes UIUtils, and isShowLog switches Logger output on or off.
 */
package fox.device.camera;

import android.content.Context;

import fox.device.camera.utils.UIUtils;

public class CustomCameraAgent {

	public static boolean isShowLog = false;
	public static boolean isInit;
	public static String picFileName = "photos";
	public static Context mContext;
	
	public static void init(Context context) {
		
		// Later calls are ignored, so the first context passed stays in use.
		if (isInit) {
			return;
		}
		mContext = context;

		UIUtils.init();
		
		isInit = true;
	}
	
	public static void setPicFileName(String fileName) {
	}
	
	public static void openLog() {
		
		// Logging stays on for the rest of the process, since nothing here resets the flag.
		isShowLog = true;
	}
	
	public static void setCameraWidthAndHeight(int width, int height) {
		
		UIUtils.setWidthAndHeight(width, height);
	}
}
