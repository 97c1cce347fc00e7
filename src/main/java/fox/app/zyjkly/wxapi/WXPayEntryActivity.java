/*
 * Receives WeChat OpenSDK callbacks, whether the activity is newly created or reused with a new
 * intent. A pay response is forwarded to the callback that WXPayNative left in its static field.
 * The handler is created in onCreate, and onNewIntent relies on it.
 */
package fox.app.zyjkly.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import fox.app.zyjkly.Constants;
import fox.app.zyjkly.WXPayNative;
import fox.core.ICallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * WeChat hands the pay result here; it goes to the callback that WXPayNative parked, as
 * {"errCode","msg"} like the other pay natives answer.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent consistent with the intent now being handled.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		ICallback callback = WXPayNative.iCallback;
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && callback != null) {
			// Cleared before answering, so a later response cannot reach the same callback twice.
			WXPayNative.iCallback = null;
			Map<String, String> result = new HashMap<>();
			result.put("errCode", "" + resp.errCode);
			result.put("msg", resp.errStr);
			// Reported as SUCCESS whatever the outcome; the caller tells outcomes apart by the
			// errCode and msg in the JSON.
			callback.callback(ICallback.SUCCESS, new JSONObject(result).toString());
		}
		// Finishes after any response, whether or not it was a pay response or a callback was
		// waiting.
		finish();
	}
}
