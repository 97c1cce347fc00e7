/*
 * Stand-in for the social-security-card signing SDK (a sign-in service, not rebuilt here): init and
 * sign answer through the callbacks passed; nothing is signed for real.
 */
package com.panku.pksdk.api;

import android.app.Activity;
import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

public class PKSDK {
    private static final PKSDK instance = new PKSDK();
    private static String appId;
    private static boolean debug;
    private static boolean initSuccess;

    public static PKSDK getInstance() {
        return instance;
    }

    public static void setTime_out(int seconds) {
    }

    public static void init(Application application, String id, boolean isDebug) {
        appId = id;
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    /** Succeeds once init has named an app and a business id is given. */
    public static void initSignKey(Activity activity, String bizId, SDKInitCallBack callBack) {
        if (appId == null || bizId == null || bizId.length() == 0) {
            callBack.onInitCallBackResult(new SDKInitResponse("1", "SDK not initialized"));
            return;
        }
        initSuccess = true;
        callBack.onInitCallBackResult(new SDKInitResponse("0", "success"));
    }

    /** Answers the user's data back as issued, or an error when a required field is empty. */
    public void signAndIssue(Activity activity, String bizId, String userId, String realName, String idCard,
            String mobile, String email, DataCallBack callBack) {
        if (!initSuccess) {
            callBack.onPKSDKError("SDK not initialized");
            return;
        }
        if (isEmpty(userId) || isEmpty(realName) || isEmpty(idCard)) {
            callBack.onPKSDKError("userId, realName and idCard are required");
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("code", "0");
            result.put("bizId", bizId);
            result.put("userId", userId);
            result.put("realName", realName);
            result.put("idCard", idCard);
            callBack.onPKSDKResult(result.toString());
        } catch (JSONException e) {
            callBack.onPKSDKError(e.getMessage());
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
