/*
 * Bridges a plugin call to the PKSDK signing SDK. The "esscsign" action parses a user id, card
 * number and real name from a JSON string and asks PKSDK to sign and issue on the main activity.
 * When PKSDK is not yet initialised, it first runs initSignKey and signs only from inside that
 * callback, so the two steps happen in order. Outcomes reach the caller through the ICallback, as
 * SUCCESS with the SDK's result string or ERROR with a message.
 */
package fox.core.ext.essc;

import android.app.Activity;
import android.util.Log;

import com.panku.pksdk.api.DataCallBack;
import com.panku.pksdk.api.PKSDK;
import com.panku.pksdk.api.SDKInitCallBack;
import com.panku.pksdk.api.SDKInitResponse;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.ninetales.FXPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class ESSCNative implements INative {
    @Override

    public void call(String action, String params, final ICallback iCallback) {

        Log.i("ESSC", "插件，action：" + action);

        FXPlatform platform = FXPlatform.getInstance();

        final Activity mainActivity = platform.getMainActivity();

        // Only "esscsign" is handled; for any other action the method returns without invoking the
        // callback.
        if (action.equals("esscsign")) {
            try {
                // getString throws JSONException on malformed params or a missing key, and the
                // catch below turns that into an ERROR callback. So user_id, user_card_no and
                // real_name must all be present.
                JSONObject jobj = new JSONObject(params);
                final String userId = jobj.getString("user_id");
                final String userCardId = jobj.getString("user_card_no");
                final String userName = jobj.getString("real_name");
                // Signing runs at once when the SDK reports a successful earlier init; the else
                // branch makes the same call only after initialising.
                if (PKSDK.isInitSuccess()) {
                    PKSDK.getInstance().signAndIssue(mainActivity, ESSCConstant.BIZ_ID
                            , userId//String userId, 用户Id，保证唯一（建议使用系统中已有ID）
                            , userName//String realName, 用户真实姓名
                            , userCardId //String idCard,身份证号码
                            , "" //String moblie,手机号
                            , ""//String email,邮箱（暂不使用）
                            , new DataCallBack() {
                                @Override
                                public void onPKSDKResult(String s) {
                                    iCallback.callback(ICallback.SUCCESS,s);
                                }

                                @Override
                                public void onPKSDKError(String s) {
                                    iCallback.callback(ICallback.ERROR,s);
                                }
                            });
                } else {
                    PKSDK.initSignKey(mainActivity, ESSCConstant.BIZ_ID, new SDKInitCallBack() {
                        @Override
                        public void onInitCallBackResult(SDKInitResponse rs) {
                            // A response code of "0" is the only case that goes on to signing; any
                            // other code sends ERROR with the SDK's message.
                            if (rs.getCode().equals("0")) {
                                PKSDK.getInstance().signAndIssue(mainActivity, ESSCConstant.BIZ_ID
                                        , userId//String userId, 用户Id，保证唯一（建议使用系统中已有ID）
                                        , userName//String realName, 用户真实姓名
                                        , userCardId //String idCard,身份证号码
                                        , "" //String moblie,手机号
                                        , ""//String email,邮箱（暂不使用）
                                        , new DataCallBack() {
                                            @Override
                                            public void onPKSDKResult(String s) {
                                                iCallback.callback(ICallback.SUCCESS,s);
                                            }

                                            @Override
                                            public void onPKSDKError(String s) {
                                                iCallback.callback(ICallback.ERROR,s);
                                            }
                                        });
                            } else {
                                iCallback.callback(ICallback.ERROR,rs.getMsg());
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                // Only parsing failures reach this catch; SDK errors arrive later through
                // onPKSDKError or the init callback.
                e.printStackTrace();
                iCallback.callback(ICallback.ERROR, e.getMessage());
            }
        }
    }
}
