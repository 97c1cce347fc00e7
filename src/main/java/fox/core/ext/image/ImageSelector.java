/*
 * Lets a user pick images once the needed permissions are granted. open asks PermissionHelper for
 * storage access, plus camera access when the camera option is on, and calls select only on
 * approval. select launches PhotoPickerActivity through FXInterface with the count, mode and
 * preselected paths as extras. Its listener reports the chosen paths to the ICallback as a JSON
 * array string, and failures at either stage are logged and sent as ERROR.
 */
package fox.core.ext.image;

import android.app.Activity;
import android.content.Intent;

import fox.core.ICallback;
import fox.core.delegate.ImagePicker;
import fox.core.ext.image.activity.PhotoPickerActivity;
import fox.core.ext.image.base.SelectModel;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageSelector implements ImagePicker {

	private static Logger logger = LoggerFactory.getLogger(ImageSelector.class);

	@Override
	public void open(final boolean showCamera, final int maxNum, final boolean multiSelect, final ArrayList<String> selectPaths, final ICallback callbackContext) {
		// The tip grows with each extra permission. With the camera it becomes "访问扩展存储,访问相机"
		// inside the prompt built below.
		String tip = "访问扩展存储";
		// 需要的安全授权
		List<String> permissions = new ArrayList<>();
		permissions.add("android.permission.READ_EXTERNAL_STORAGE");
		permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
		try {
			if (showCamera) {
				permissions.add("android.permission.CAMERA");
				tip += ",访问相机";
			}
			// 请求授权
			PermissionCallback permissionCallback =new PermissionCallback() {
				@Override
				public void onPermissionGranted(String[] permissions) {
					try {
						// select runs inside the grant callback, so exceptions it throws are
						// caught here and not by the outer try.
						select(showCamera, maxNum, multiSelect, selectPaths, callbackContext);
					} catch (Exception e) {
						String errorMsg = e.getMessage();
						logger.error(errorMsg, e);
						callbackContext.callback(ICallback.ERROR, errorMsg);
					}

				}

				@Override
				public void onPermissionDeclined(String[] permissions) {
					// The same storage message is sent whatever permissions are in the declined
					// array.
					callbackContext.callback(ICallback.ERROR, "无权限访问存储");
				}
			};
			PermissionHelper.requestPermissions(permissions.toArray(new String[0]), "APP需要赋予" + tip + "的权限，不开启将无法正常工作！", permissionCallback);
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			callbackContext.callback(ICallback.ERROR, errorMsg);
		}
	}

	private void select(boolean showCamera, int maxNum, boolean multiSelect, ArrayList<String> selectPaths, final ICallback callbackContext) {
		FXPlatform platform = FXPlatform.getInstance();
		FXInterface fxInterface = platform.getInterface();
		int requestCode = fxInterface.getRequestCode();
		FXIntentListener intentListener = new FXIntentListener() {
			@Override
			public void handleResult(int requestCode, int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					final List<String> selectedPaths;
					// The selected paths come back as a list under "select_result". For example, a
					// list of a.jpg and b.jpg is sent as the String ["a.jpg","b.jpg"], not as a
					// List.
					selectedPaths = data.getStringArrayListExtra("select_result");
					JSONArray jsonArray = new JSONArray();
					for (String path : selectedPaths) {
						jsonArray.put(path);
					}
					String res = jsonArray.toString();
					callbackContext.callback(ICallback.SUCCESS, res);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					callbackContext.callback(ICallback.CANCEL, "");
				} else {
					callbackContext.callback(ICallback.ERROR, "");
				}
			}
		};
		Activity mainActivity = platform.getMainActivity();
		Intent intent = new Intent(mainActivity, PhotoPickerActivity.class);
		// 是否显示拍照
		intent.putExtra("show_camera", showCamera);
		// 最大可选择图片数量
		intent.putExtra("max_select_count", maxNum);
		// 设置单选或多选
		if (!multiSelect) {
			// The mode extra is an int parsed from the SelectModel constant's toString, so that
			// string must be numeric. Otherwise parseInt throws NumberFormatException, which open
			// reports as ERROR.
			intent.putExtra("select_count_mode", Integer.parseInt(SelectModel.SINGLE.toString()));
		} else {
			intent.putExtra("select_count_mode", Integer.parseInt(SelectModel.MULTI.toString()));
		}
		// 设置默认选择路径
		if (selectPaths != null && selectPaths.size() > 0) {
			// Preselected paths are sent only when the list is non-null and non-empty; otherwise
			// the extra is left out entirely.
			intent.putExtra("default_result", selectPaths);
		}
		fxInterface.invoke(requestCode, intent, intentListener);
	}
}
