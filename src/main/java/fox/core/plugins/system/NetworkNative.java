/*
 * Answers three network queries, matched without regard to case: the local IP, the local MAC and
 * whether Wi-Fi is connected. Each reply is a success carrying the value. The parameter is
 * ignored. Exceptions are logged and returned as errors, and unknown actions get an error.
 */
package fox.core.plugins.system;

import android.content.Context;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.util.NetworkUtil;
import fox.ninetales.FXPlatform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkNative implements INative {

	private Logger logger = LoggerFactory.getLogger(NetworkNative.class);
	
	@Override
	public void call(String action, String param,ICallback callbackContext) {
		try{
			if("getLocalIP".equalsIgnoreCase(action)){
				String ip = NetworkUtil.getLocalIP();
				callbackContext.callback(ICallback.SUCCESS, ip);
			}else if("getLocalMac".equalsIgnoreCase(action)){
				// The MAC and Wi-Fi checks need a context, so they use the main activity.
				Context context = FXPlatform.getInstance().getMainActivity();
				String mac = NetworkUtil.getLocalMac(context);
				callbackContext.callback(ICallback.SUCCESS, mac);
			}else if("checkWifi".equalsIgnoreCase(action)){
				Context context = FXPlatform.getInstance().getMainActivity();
				boolean res = NetworkUtil.checkWifi(context);
				callbackContext.callback(ICallback.SUCCESS, res);
			}else{
				callbackContext.callback(ICallback.ERROR, "unknown action");
			}
		}catch(Exception error){
			String errorMsg = error.getMessage();
			logger.error(errorMsg, error);
			callbackContext.callback(ICallback.ERROR, errorMsg);
		}
	}
	
}
