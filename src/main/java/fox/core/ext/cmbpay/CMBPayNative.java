/*
 * Exposes the "cmbPay" action to the platform. It starts CMBPayActivity through FXInterface.invoke
 * with the caller's JSON string as REQUEST_DATA. When the activity returns, the listener turns the
 * result into a callback. For result -1 (Activity.RESULT_OK, set only by onResp), the code and
 * message extras become a JSON object with the keys errCode and msg, sent as SUCCESS. Any other
 * result, such as 0 from the activity's early exits, gives ERROR "unknown result". Any other
 * action gives ERROR "unknown action" at once.
 */
package fox.core.ext.cmbpay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>
 * 一网通支付能力的Native调用桥接
 * </p>
 */

public class CMBPayNative implements INative {
    @Override
    public void call(String action, String param, ICallback iCallback) {
        Log.e("payNative appid:","一网通支付");
        if("cmbPay".equals(action)){
            FXPlatform platform = FXPlatform.getInstance();
            FXInterface fxInterface = platform.getInterface();
            Activity mainActivity = platform.getMainActivity();
            Intent mIntent = new Intent(mainActivity, CMBPayActivity.class);
            Log.e("payNative param:",param);
            mIntent.putExtra(CMBPayActivity.REQUEST_DATA, param);
            // The request code 10010 passed here is the same one the listener checks, so results
            // for other request codes are ignored.
            fxInterface.invoke(10010, mIntent, new FXIntentListener() {
                @Override
                public void handleResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == 10010) {
                        // Only this branch reads the extras; the cancel paths send no Intent data.
                        if (resultCode == -1) {
                            Map<String,String> mParams = new HashMap<>();
                            Log.e("payNative param:",data.getStringExtra(CMBPayActivity.RESULT_CODE));
                            Log.e("payNative param:",data.getStringExtra(CMBPayActivity.RESULT_MSG));
                            mParams.put("errCode",data.getStringExtra(CMBPayActivity.RESULT_CODE));
                            mParams.put("msg",data.getStringExtra(CMBPayActivity.RESULT_MSG));
                            iCallback.callback(ICallback.SUCCESS,new JSONObject(mParams).toString());
                        } else {
                            iCallback.callback(ICallback.ERROR,"unknown result");
                        }
                    }
                }
            });
        }else{
            iCallback.callback(ICallback.ERROR,"unknown action");
        }
    }
}
