/*
 * Exposes native actions to JavaScript. It forwards each action and its parameter to NativeManager
 * and turns the handler's callback into a plugin result. pluginInitialize runs reset before init,
 * so every initialization of the plugin reloads the extension declarations.
 */
package fox.core.plugins.natives;

import fox.core.ICallback;
import fox.core.util.JsonResult;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeProxy extends FXProxy {

	private static Logger logger = LoggerFactory.getLogger(NativeProxy.class);

	@Override
	public void pluginInitialize() {
		NativeManager nativeManager = NativeManager.getInstance();
		nativeManager.reset();
		nativeManager.init();
	}

	/**
	 * native method to system
	 * @param action
	 * @param param
	 */
	@JavascriptInterface
	public void call(String action, String param) {
		// On success, data is wrapped with an empty message. On any other code, the data's text
		// moves into the message and data is left empty.
		ICallback fn = new ICallback() {
			@Override
			public void callback(int code, Object data) {
				if (code == ICallback.SUCCESS) {
					JSONObject jsonObject = JsonResult.wrap(code, "", data);
					NativeProxy.this.callback(FXPluginResult.Status.SUCCESS, jsonObject);
				} else {
					String message = data == null ? "" : data.toString();
					JSONObject jsonObject = JsonResult.wrap(code, message, "");
					NativeProxy.this.callback(FXPluginResult.Status.ERROR, jsonObject);
				}
			}
		};
		NativeManager nativeManager = NativeManager.getInstance();
		nativeManager.call(action, param, fn);
	}
	
}
