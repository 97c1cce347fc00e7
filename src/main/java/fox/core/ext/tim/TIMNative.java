/*
 * Handles the instant-messaging plugin actions that arrive as an action name plus a JSON parameter
 * string. "timLogin" reads an id and signature and passes them to TUIKit.login. "timLogout" ends
 * the session and always tears the kit down. "timLog" only writes to the error log. The login and
 * logout outcomes reach the caller through ICallback with SUCCESS or ERROR.
 */
package fox.core.ext.tim;

import android.util.Log;

import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;

import org.json.JSONException;
import org.json.JSONObject;

public class TIMNative implements INative {
	@Override
	public void call(String action, String params, final ICallback callback) {
		Log.i("TIM", "插件，action：" + action + "," + "参数：" + params);
		if (action.equals("timLogin")) {
			JSONObject jobj;
			try {
				jobj = new JSONObject(params);
				// Both keys are required; if either is missing, getString throws and the catch
				// below answers the error.
				String userId = jobj.getString("timId");
				String userSig = jobj.getString("timSig");
				TUIKit.login(userId, userSig, new IUIKitCallBack() {
					public void onSuccess(Object data) {
						Log.i("TIM", "imLogin success = " + data);
						callback.callback(ICallback.SUCCESS, data);

					}

					public void onError(String module, int code, String desc) {
						Log.i("TIM", "imLogin errorCode = " + code + ", errorInfo = " + desc);
						// The SDK error code and description are packed into one readable string,
						// because the callback carries a single payload.
						callback.callback(ICallback.ERROR, "imLogin errorCode = " + code + ", errorInfo = " + desc);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed JSON or a missing key ends here, so the caller still gets exactly one
				// ERROR answer.
				callback.callback(ICallback.ERROR, e.getMessage());
			}

		} else if (action.equals("timLogout")) {
			TUIKit.logout(new IUIKitCallBack() {
				@Override
				public void onSuccess(Object data) {
					// unInit runs before the callback on both outcomes, so the kit is released
					// even when logout fails.
					TUIKit.unInit();
					callback.callback(ICallback.SUCCESS, data);
				}

				@Override
				public void onError(String module, final int errCode, String errMsg) {
					TUIKit.unInit();
					callback.callback(ICallback.ERROR, "imLogout errorCode = " + errCode + ", errorInfo = " + errMsg);
				}
			});
		} else if (action.equals("timLog")) {
			// This action and any unrecognised action send no callback, so a caller must not wait
			// for one.
			Log.e("TIM", params);
		}

	}
}
