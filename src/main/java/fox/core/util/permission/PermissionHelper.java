/*
 * Requests Android runtime permissions through the FXPlatform interface and reports the outcome to
 * a PermissionCallback. Permissions the main activity already holds are filtered out first. If
 * nothing is left, the callback fires at once with the caller's array. Otherwise only the missing
 * ones are requested, and a listener judges the results. On a denial it may show a rationale
 * dialog whose retry button requests the same set again with the same listener, so a retry ends in
 * the same granted or declined callback.
 */
package fox.core.util.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import fox.ninetales.FXInterface;
import fox.ninetales.FXPermissionListener;
import fox.ninetales.FXPlatform;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
	
	/**
	 * Returns true only for a non-empty array whose every entry is PERMISSION_GRANTED; null or
	 * empty counts as not granted.
	 */
	public static boolean isPermissionGranted(int[] grantResults) {
		
		if (grantResults != null && grantResults.length != 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                	return false;
            }
            return true;
        }
        return false;
	}
	
	public static void requestPermissions(String[] permissions, final String rationale, final PermissionCallback permissionCallback) {
		
		if (permissions == null || permissions.length == 0) {
			// A null or empty array is reported as granted at once, with that same null or empty
			// array passed on.
			permissionCallback.onPermissionGranted(permissions);
			return;
		}
		
		FXPlatform platform = FXPlatform.getInstance();
		final FXInterface fxInterface = platform.getInterface();
		final Activity activity = platform.getMainActivity();
		List<String> noGrantedList = new ArrayList<>();
		
		// 获取未授权的权限列表						
        for (int i=0; i < permissions.length; i++) {
            // Checked against the main activity.
            int hasPermission = ContextCompat.checkSelfPermission(activity, permissions[i]);
            if (hasPermission != PackageManager.PERMISSION_GRANTED)
            	noGrantedList.add(permissions[i]);
        }
        
        if (noGrantedList.size() > 0) {
        	// The listener does not look at this code; it only keys the request inside the
        	// interface.
        	int requestCode = fxInterface.getRequestCode();
        	final String[] noGranted = noGrantedList.toArray(new String[noGrantedList.size()]);
        	FXPermissionListener listener = new FXPermissionListener() {
        		
				@Override
				public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
					
					// Kept so the retry button can register this same listener again.
					final FXPermissionListener thisListener = this;
					
					// 过滤出申请失败的列表
					List<String> failedList = new ArrayList<>();
					// Results index the permissions array passed to this listener, which is noGranted,
					// not the caller's list.
					for (int i=0; i < grantResults.length; i++) {
						// Example: results [GRANTED, DENIED] for [A, B] make failedList [B].
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
							failedList.add(permissions[i]);
					}
					
					// An interrupted or cancelled request hands back empty results: declined.
					if (failedList.size() == 0 && grantResults.length > 0) {
						// 通过
						permissionCallback.onPermissionGranted(permissions);
					} else {
						String[] pmsArray = new String[failedList.size()];
						pmsArray = failedList.toArray(pmsArray);
						
						// Ends true only if every failed permission wants a rationale; with [A, B]
						// where A gives true and B false, the loop stops at B with false.
						boolean rationaleEnabled = false;
						for (int i = 0; i < pmsArray.length; i++) {
							rationaleEnabled = ActivityCompat.shouldShowRequestPermissionRationale(activity, pmsArray[i]);
							if (!rationaleEnabled)
								break;
						}
						// The dialog appears only when rationale text is given; otherwise the
						// request ends declined.
						if (rationaleEnabled && rationale != null && rationale.length() > 0) {
							// 弹出对话框提示
							final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(android.R.drawable.btn_dialog).setTitle("警告").setMessage(rationale);
							builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			
						        public void onClick(DialogInterface dialog, int which) {
						        	// Passes the listener's permissions argument, meaning the
						        	// requested set, not just the failed ones.
						        	permissionCallback.onPermissionDeclined(permissions);
						        }
						    });
			
						    builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {
			
						        public void onClick(DialogInterface dialog, int which) {
						        	// Each retry takes a fresh request code.
						        	int requestCode = fxInterface.getRequestCode();
									fxInterface.requestPermissions(noGranted, requestCode, thisListener);//重新申请权限
						        }
						    });
			
							fxInterface.runOnUIThread(new Runnable() {
								
								@Override
								public void run() {
									Dialog dialog = builder.create();
									// Not cancelable, so the dialog closes only through one of the
									// two buttons, each of which leads to a callback or a new
									// request.
									dialog.setCancelable(false);
									dialog.show();
								}
							});
						} else {
							// Declined with the whole requested set, not only the failed subset.
							permissionCallback.onPermissionDeclined(permissions);
						}
					}
				}
			};
		
			fxInterface.requestPermissions(noGranted, requestCode, listener);
        } else {        
        	// 通过
			permissionCallback.onPermissionGranted(permissions);
        }
	}	
}
