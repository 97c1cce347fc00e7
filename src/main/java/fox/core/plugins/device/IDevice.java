package fox.core.plugins.device;

import fox.core.ICallback;

public interface IDevice {

	/**
	 * method of native call
	 * @param action
	 * @param param
	 * @param callback
	 */
	void call(String action, String param, ICallback callback);
	
}
