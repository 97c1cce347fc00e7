package fox.core.plugins.device;

import fox.core.ICallback;

/**
 * Entry point for device calls; results come back through the callback.
 */
public interface IDevice {

	/**
	 * method of native call
	 * @param type
	 * @param action
	 * @param param
	 * @param callback
	 */
	void call(String type, String action, String param, ICallback callback);
	
}
