/*
 * Native bridge handler that starts a WeChat Pay request from a JSON parameter string. It serves
 * only "wxPay": it stores the caller's callback in a static field, builds a PayReq from the JSON
 * fields and publishes the app ID through Constants. It then registers that ID with the SDK and
 * sends the request. A parse failure or a failed send is reported through the callback as ERROR.
 */
package fox.app.zyjkly;

import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.util.JsonHelper;
import fox.ninetales.FXPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付
 */
public class WXPayNative implements INative {
	
	private IWXAPI api;
	/**
	 * 支付回调
	 */
	public static ICallback iCallback;

	/**
	 * 交互方法
	 */
	@Override
	public void call(String method, String param, ICallback callback) {
		if("wxPay".equals(method)) {
			// 注册回调
			iCallback = callback;
			try {
				JSONObject json = null;
				// A param that JsonHelper treats as a null object sends nothing and calls no
				// callback.
				if (!JsonHelper.isNullObject(param)) {
					json = JsonHelper.parser(param);
					PayReq req = new PayReq();
					// 微信应用标识
					final String appId = JsonHelper.getValue(json, "appid", "");
					req.appId = appId;
					req.partnerId = JsonHelper.getValue(json, "partnerid", "");
					req.prepayId = JsonHelper.getValue(json, "prepayid", "");
					req.packageValue = JsonHelper.getValue(json, "package", "");
					req.nonceStr = JsonHelper.getValue(json, "noncestr", "");
					req.timeStamp = JsonHelper.getValue(json, "timestamp", "");
					req.sign = JsonHelper.getValue(json, "sign", "");
					// AppRegister reads this same field when it registers the app on a broadcast.
					Constants.APP_ID = appId;
					FXPlatform fx = FXPlatform.getInstance();
					api = WXAPIFactory.createWXAPI(fx.getContext(), Constants.APP_ID, false);
					api.registerApp(Constants.APP_ID);
					// 支付
					if (!api.sendReq(req)) {
						// A successful send makes no callback here.
						callback.callback(ICallback.ERROR, "微信支付请求未能发出");
					}
					Log.e("payNative appid:", appId);
				}
			} catch (JSONException jsonException) {
				// 出错处理回调
				callback.callback(ICallback.ERROR, jsonException.getMessage());
			}
		} else {
			callback.callback(ICallback.ERROR, "无效操作");
		}
	}

}
