/*
 * Dispatches two bridge actions, matched case-insensitively, to the location service singleton.
 * "setAutoUpdateLocation" switches continuous updates on or off. "getLocation" reads an optional
 * JSON parameter for a timeout, waits for a fix, and returns latitude, longitude and address as a
 * JSON string. Other action names return without calling the callback. Both success and failure
 * are reported through the caller's callback.
 */
package fox.core.ext.map.baidu;

import com.baidu.location.BDLocation;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.util.JsonHelper;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 百度定位服务
 * 提供设置自动更新定位信息的开关，以及返回定位信息
 * 返回的定位坐标是bd09ll类型。
 */
public class BaiduLocationNative implements INative {

    private static Logger logger = LoggerFactory.getLogger(BaiduLocationNative.class);

    @Override
    public void call(String action, String param, ICallback callbackContext) {

        if ("setAutoUpdateLocation".equalsIgnoreCase(action)) {
            // Any value other than "true" in any letter case, including null, turns auto-update
            // off.
            boolean enabled = "true".equalsIgnoreCase(param);
            BaiduLocationService.getInstance().setAutoUpdateLocation(enabled, callbackContext);
        } else if("getLocation".equalsIgnoreCase(action)){
            try {
                JSONObject jsonObj;
                // A null or blank parameter becomes an empty object, so the default timeout
                // applies.
                if (param==null||param.trim().length()==0) {
                    jsonObj = JsonHelper.parser("{}");
                } else {
                    jsonObj = JsonHelper.parser(param);
                }

                // Milliseconds, 60000 when the key is absent; the value is read as an int and
                // widened to long.
                long timeout = JsonHelper.getValueAsInt(jsonObj,"timeout",60000);

                final BaiduLocationService locationService = BaiduLocationService.getInstance();

                ICallback locationCallback = new ICallback() {
                    @Override
                    public void callback(int code, Object obj) {
                        try {
                            if (code == SUCCESS) {

                                // On SUCCESS the service delivers the location object itself,
                                // either from its cache or after waiting.
                                BDLocation location = (BDLocation)obj;

                                String desc = location.getLocTypeDescription();
                                // Success is judged by whether the description text contains
                                // "success" in any case; otherwise the description itself is sent
                                // as the error. A null description throws and is reported by the
                                // catch below.
                                if (desc.toLowerCase().indexOf("success") == -1) {
                                    logger.debug("baidu desc:" + desc);
                                    callbackContext.callback(ERROR, desc);
                                } else {
                                    double latitude = location.getLatitude();
                                    double longitude = location.getLongitude();
                                    logger.info("baidu loc:" + latitude + "," + longitude + "," + location.getAddrStr());
                                    JSONObject json = new JSONObject();
                                    json.put("latitude", latitude);
                                    json.put("longitude", longitude);
                                    json.put("addrStr", location.getAddrStr());
                                    callbackContext.callback(SUCCESS, json.toString());
                                }
                            } else {
                                // Every non-success code, whether a timeout or a refused
                                // permission, is replaced by this fixed text, and the service's
                                // own message is dropped.
                                String msg = "can not get location information";

                                    callbackContext.callback(ERROR, msg);

                            }
                        } catch (Exception e) {
                            String msg = e.getMessage();
                            logger.error(msg, e);
                            callbackContext.callback(ERROR,msg);
                        }
                    }
                };

                locationService.getLocation(locationCallback,timeout);

            } catch (Exception e) {
                // A JSON parse error ends the call with ERROR, and the service is never asked.
                String msg = e.getMessage();
                logger.error(msg, e);
                callbackContext.callback(ICallback.ERROR,msg);
            }
        }
    }
}
