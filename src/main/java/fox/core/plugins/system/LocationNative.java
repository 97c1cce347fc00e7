/*
 * Serves two location actions. The first switches automatic location updates on or off, and the
 * second fetches the current position from LocationService as latitude and longitude JSON. Any
 * other action is answered with an "unknown action" error.
 */
package fox.core.plugins.system;

import android.location.Location;

import fox.core.ICallback;
import fox.core.location.LocationService;
import fox.core.plugins.natives.INative;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationNative implements INative {

	private static Logger logger = LoggerFactory.getLogger(LocationNative.class);
	
	@Override
	public void call(String action, String param,final ICallback callbackContext) {
		if("setAutoUpdateLocation".equalsIgnoreCase(action)){
			boolean enabled = false;
			// Only "true", in any letter case, enables updates. Any other value, including null,
			// disables them, and the reply is always success with true.
			if("true".equalsIgnoreCase(param)){
				enabled = true;
			}
			LocationService.getInstance().setAutoUpdateLocation(enabled);
			callbackContext.callback(ICallback.SUCCESS, true);
		}else if("getLocation".equalsIgnoreCase(action)){
			// Converts the service's reply into JSON. Any non-success code becomes a fixed
			// message, and a bad cast or a JSON error is reported as an error.
			ICallback locationCallback = new ICallback(){
				@Override
				public void callback(int code, Object data) {
					try{
						if(code == ICallback.SUCCESS){
							Location location = (Location)data;
							double latitude = location.getLatitude();
							double longitude = location.getLongitude();
							JSONObject json = new JSONObject();
							json.put("latitude", latitude);
							json.put("longitude", longitude);
							callbackContext.callback(ICallback.SUCCESS, json);
						}else{
							String msg = "can not get location information";
							callbackContext.callback(ICallback.ERROR, msg);
						}
					}catch(Exception error){
						callbackContext.callback(ICallback.ERROR, error.getMessage());
					}
				}
			};
			LocationService.getInstance().getLocation(locationCallback);
		}else{
			callbackContext.callback(ICallback.ERROR, "unknown action");
		}
	}
	
}
