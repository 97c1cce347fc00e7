/*
 * Wraps android.util.Log at four levels, printing only while CustomCameraAgent.isShowLog is true.
 * The flag is read on every call, so calling openLog takes effect for all later messages. A null
 * or empty owner falls back to the tag "fox.device.camera".
 */
package fox.device.camera.utils;

import android.text.TextUtils;

import fox.device.camera.CustomCameraAgent;

public class Logger {

	public static void debug(String owner, String message){
		
		if(CustomCameraAgent.isShowLog){
			// TextUtils.isEmpty treats both null and "" as empty, so either gives the default tag.
			android.util.Log.d(TextUtils.isEmpty(owner) ? "fox.device.camera" : owner, message);
		}
	}
	
	public static void info(String owner, String message){
		
		if(CustomCameraAgent.isShowLog){
			android.util.Log.i(TextUtils.isEmpty(owner) ? "fox.device.camera" : owner, message);
			
		}
	}
	
	public static void warning(String owner, String message){
		
		if(CustomCameraAgent.isShowLog){
			android.util.Log.w(TextUtils.isEmpty(owner) ? "fox.device.camera" : owner, message);
		}
	}
	
	public static void error(String owner, String message){
		
		if(CustomCameraAgent.isShowLog){
			android.util.Log.e(TextUtils.isEmpty(owner) ? "fox.device.camera" : owner, message);
		}
	}
}
