/*
 * Dispatches platform actions, matched without regard to case. These are closing or relaunching
 * the main activity, reading the app's version name or code, and reading version details for any
 * installed package. Every branch answers through the callback. Exceptions are logged and returned
 * as errors with their message, and unknown actions get an error.
 */
package fox.core.plugins.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.ninetales.FXPlatform;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformNative implements INative {

	private Logger logger = LoggerFactory.getLogger(PlatformNative.class);
	
	@Override
	public void call(String action, String param, ICallback callbackContext) {
		try{
			if("shutdown".equalsIgnoreCase(action)){
				Activity mainActivity = FXPlatform.getInstance().getMainActivity();
				// The activity is asked to finish, and success is reported right after the
				// request.
				mainActivity.finish();
				callbackContext.callback(ICallback.SUCCESS, "");
			}else if("restart".equalsIgnoreCase(action)){
				Activity mainActivity = FXPlatform.getInstance().getMainActivity();
				// The activity finishes first, and then the launch intent is started from the same
				// activity with CLEAR_TOP so the app opens fresh. If no launch intent exists, the
				// resulting NullPointerException is reported as an error.
				mainActivity.finish();
				Context baseContext = mainActivity.getBaseContext();
				Intent intent = baseContext.getPackageManager().getLaunchIntentForPackage(baseContext.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainActivity.startActivity(intent);
				callbackContext.callback(ICallback.SUCCESS, "");
			}else if("getAppVersionName".equalsIgnoreCase(action)){
				Context context = FXPlatform.getInstance().getMainActivity();
				PackageManager pm = context.getPackageManager();
				String mainPkgName = context.getPackageName();
				// Flags 0 request only the basic package data needed for the version fields.
				PackageInfo mainPkgInfo = pm.getPackageInfo(mainPkgName, 0);
				String versionName = mainPkgInfo.versionName;
				callbackContext.callback(ICallback.SUCCESS, versionName);
			}else if("getAppVersionCode".equalsIgnoreCase(action)){
				Context context = FXPlatform.getInstance().getMainActivity();
				PackageManager pm = context.getPackageManager();
				String mainPkgName = context.getPackageName();
				PackageInfo mainPkgInfo = pm.getPackageInfo(mainPkgName, 0);
				int versionCode = mainPkgInfo.versionCode;
				callbackContext.callback(ICallback.SUCCESS, versionCode);
			}else if("getApkInfo".equalsIgnoreCase(action)){
				getApkInfo(param, callbackContext);
			}else{
				callbackContext.callback(ICallback.ERROR, "unknown action");
			}
		}catch(Exception error){
			String errorMsg = error.getMessage();
			logger.error(errorMsg, error);
			callbackContext.callback(ICallback.ERROR, errorMsg);
		}
	}
	
	/**
	 * get apk info
	 * @param packageName
	 * @param callbackContext
	 */
	public void getApkInfo(String packageName, ICallback callbackContext){
		try {
			Context context = FXPlatform.getInstance().getMainActivity();
			PackageManager pm = context.getPackageManager();
			// A null or blank package name falls back to this app's own package.
			if(packageName == null || packageName.trim().length() == 0){
				packageName = context.getPackageName();
			}
			// PackageManager throws NameNotFoundException for a package that is not installed, so
			// that case reaches the catch block with the exception's message rather than the else
			// branch.
			PackageInfo mainPkgInfo = pm.getPackageInfo(packageName, 0);
			if (mainPkgInfo != null) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("versionCode", mainPkgInfo.versionCode);
				jsonObject.put("versionName", mainPkgInfo.versionName);
				jsonObject.put("packageName", packageName);
				callbackContext.callback(ICallback.SUCCESS, jsonObject);
			} else {
				callbackContext.callback(ICallback.ERROR, "package not found");
			}
		} catch (Exception error) {
			String errorMsg = error.getMessage();
			logger.error(errorMsg, error);
			callbackContext.callback(ICallback.ERROR, errorMsg);
		}
	}
	
}
