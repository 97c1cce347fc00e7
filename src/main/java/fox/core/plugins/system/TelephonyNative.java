/*
 * Takes calls from the plugin layer, asks for the matching Android permission, and then either
 * starts a phone call or dial screen, or reads one line identifier from TelephonyManager. Results
 * go back through the given ICallback. Read actions answer at once. A placed call answers only
 * after the phone returns to idle. callPhone records the target number and the caller's callback
 * in static fields. The single static PhoneListener reads those fields on each call-state change
 * and fires the stored callback once the call has gone off hook and then back to idle.
 */
package fox.core.plugins.system;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.util.JsonHelper;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 打电话、监听电话
 */
public class TelephonyNative implements INative {

    /**
     * Number read from the last callPhone param; null or empty when the dial screen was opened
     * without one. PhoneListener compares it against reported numbers.
     */
    private static String phoneNumber;

    /**
     * Created and registered with TelephonyManager on the first callPhone only. Being static, one
     * listener serves every instance and stays registered afterwards.
     */
    private static PhoneListener phoneListener;

    /**
     * Callback of the last placed call that is still waiting for its result; a newer callPhone
     * replaces it. PhoneListener sets it back to null before calling it.
     */
    private static ICallback callback;

    private Logger logger = LoggerFactory.getLogger(TelephonyNative.class);

    @Override
    public void call(String action, final String param, final ICallback callbackContext) {
        final FXInterface fxInterface = FXPlatform.getInstance().getInterface();
        if ("callPhone".equalsIgnoreCase(action)) {
            PermissionHelper.requestPermissions(new String[]{
                    Manifest.permission.CALL_PHONE
            }, "无权限访问电话模块", new PermissionCallback() {
                @Override
                public void onPermissionGranted(String[] permissions) {
                    // The current activity serves as the Context for system services and for the
                    // permission check in invoke.
                    Context context = fxInterface.getActivity();
                    callPhone(action, param, context, callbackContext);
                }

                @Override
                public void onPermissionDeclined(String[] permissions) {
                    callbackContext.callback(ICallback.ERROR, "无权限打电话");
                }
            });
        } else {
            PermissionHelper.requestPermissions(new String[]{
                    Manifest.permission.READ_PHONE_STATE
            }, "无权限访问电话模块", new PermissionCallback() {
                @Override
                public void onPermissionGranted(String[] permissions) {
                    Context context = fxInterface.getActivity();
                    invoke(action, param, context, callbackContext);
                }

                @Override
                public void onPermissionDeclined(String[] permissions) {
                    callbackContext.callback(ICallback.ERROR, "无权限访问电话模块");
                }
            });
        }
    }

    /**
     * On API 23 and later it checks READ_PHONE_STATE again itself, so a direct call without the
     * grant returns an error instead of reading. Below 23 permissions are granted at install, so
     * it reads directly. The value read is passed on unchanged and can be null when the system has
     * none.
     */
    public void invoke(String action, final String param, final Context context, ICallback callbackContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    // 6.0
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if ("getIMEI".equalsIgnoreCase(action)) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String imei = tm.getDeviceId();
                    callbackContext.callback(ICallback.SUCCESS, imei);
                } else if ("getIMSI".equalsIgnoreCase(action)) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String imsi = tm.getSubscriberId();
                    callbackContext.callback(ICallback.SUCCESS, imsi);
                } else if ("getNumber".equalsIgnoreCase(action)) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String number = tm.getLine1Number();
                    callbackContext.callback(ICallback.SUCCESS, number);
                } else {
                    // E.g. "getimei" matches getIMEI because of the case-insensitive test, but
                    // "imei" falls through to here.
                    callbackContext.callback(ICallback.ERROR, "unknown action");
                }
            } else {
                callbackContext.callback(ICallback.ERROR, "无权限访问电话模块");
            }
        } else {
            // Same dispatch as above without the run-time permission check.
            if ("getIMEI".equalsIgnoreCase(action)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = tm.getDeviceId();
                callbackContext.callback(ICallback.SUCCESS, imei);
            } else if ("getIMSI".equalsIgnoreCase(action)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String imsi = tm.getSubscriberId();
                callbackContext.callback(ICallback.SUCCESS, imsi);
            } else if ("getNumber".equalsIgnoreCase(action)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String number = tm.getLine1Number();
                callbackContext.callback(ICallback.SUCCESS, number);
            } else {
                callbackContext.callback(ICallback.ERROR, "unknown action");
            }
        }
    }

    private void callPhone(String action, final String param, final Context context, ICallback callbackContext) {
        // Registration comes before the callback is stored, so the idle state reported at
        // registration finds either no callback or no off-hook mark and fires nothing.
        if (phoneListener == null) {
            phoneListener = new PhoneListener();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        String paramJson = param;
        // A null or empty param becomes "{}", which has no number and so opens the dial screen.
        if (paramJson == null || paramJson.length() == 0) {
            paramJson = "{}";
        }
        try {
            JSONObject json = JsonHelper.parser(paramJson);
            // E.g. {"number":"123"} gives ACTION_CALL with "tel:123", which places the call at
            // once; a missing or empty number gives ACTION_DIAL with no data, which only opens the
            // dialer.
            phoneNumber = JsonHelper.getValue(json, "number", null);
            Intent intent;
            if (phoneNumber == null || phoneNumber.length() == 0) {
                intent = new Intent(Intent.ACTION_DIAL);
            } else {
                intent = new Intent(Intent.ACTION_CALL);
                Uri data = Uri.parse("tel:" + phoneNumber);
                intent.setData(data);
            }
            // Stored just before launching, so a parse failure reports its error at once and
            // leaves any earlier stored callback in place. Success comes later from PhoneListener,
            // not from this method.
            TelephonyNative.callback = callbackContext;
            FXInterface fxInterface = FXPlatform.getInstance().getInterface();
            fxInterface.invoke(intent);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);
            callbackContext.callback(ICallback.ERROR, errorMsg);
        }
    }

    /**
     * 监听电话
     */
    private class PhoneListener extends PhoneStateListener {
        /** The number of the call off hook ("" when the system reports none), null when there is none. */
        private String incomeNumber;

        /**
         * Fires the stored callback on the change from off hook to idle. Trace: OFFHOOK with "123"
         * sets incomeNumber to "123". The following IDLE finds a callback and a non-null
         * incomeNumber, sends SUCCESS with "{}", and clears both.
         */
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only another number is another call: a dial has none, and the system may report none.
            if (phoneNumber != null && phoneNumber.length() > 0 && incomingNumber != null && incomingNumber.length() > 0
                    && !phoneNumber.equalsIgnoreCase(incomingNumber)) {
                // Returning early leaves incomeNumber untouched, so another call's events cannot
                // end the tracked one.
                return;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    try {
                        // Idle before a call went off hook is the state the listener hears when registered.
                        if (TelephonyNative.callback != null && incomeNumber != null) {
                            ICallback fn = TelephonyNative.callback;
                            // Cleared before the call, so later idle events cannot fire it a
                            // second time, even if it throws.
                            TelephonyNative.callback = null;
                            fn.callback(ICallback.SUCCESS, "{}");
                        }
                    } catch (IllegalStateException e) {
                        String errorMsg = e.getMessage();
                        logger.error(errorMsg, e);
                    }
                    // Reset so the next idle state with no off hook before it fires nothing.
                    incomeNumber = null;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK: // 通话中
                    // A null number becomes "", so the idle check, which only tests for null,
                    // still counts this call.
                    incomeNumber = incomingNumber == null ? "" : incomingNumber;
                    try {
                        Log.e("fox", "incomingNumber:" + incomingNumber);
                    } catch (IllegalStateException e) {
                        String errorMsg = e.getMessage();
                        logger.error(errorMsg, e);
                    }
                    break;
                // Ringing only logs and sets no mark, so a call that rings and then goes idle
                // without being answered fires nothing.
                case TelephonyManager.CALL_STATE_RINGING: // 响铃
                    try {
                        Log.e("fox", "incomingNumber:" + incomingNumber);
                    } catch (IllegalStateException e) {
                        String errorMsg = e.getMessage();
                        logger.error(errorMsg, e);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
