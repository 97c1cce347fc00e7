package fox.core.plugins.natives;

import fox.core.ICallback;

/**
 * Implemented per action; NativeManager creates implementations by class name and scope.
 */
public interface INative {

	/**
	 * method for native call
	 * @param action
	 * @param param
	 * @param callbackContext
	 */
	public void call(String action,String param, ICallback callbackContext);
	
}
