/*
 * Exposes DeviceManager to script code. The three table methods wrap the manager's result with
 * JsonResult under ICallback.SUCCESS or ERROR; in async mode they deliver it through success or
 * error and return an empty object, otherwise they return it directly. call forwards to
 * DeviceManager.call and reports the callback's outcome asynchronously.
 */
package fox.core.plugins.device;

import fox.core.ICallback;
import fox.core.util.JsonResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceProxy extends FXProxy {

	private static Logger logger = LoggerFactory.getLogger(DeviceProxy.class);

	/**
	 * Calling reset before init makes the manager rebuild its tables each time the plugin is
	 * initialized, instead of keeping those from an earlier start.
	 */
	public void pluginInitialize() {
		final DeviceManager deviceManager = DeviceManager.getInstance();
		deviceManager.reset();
		deviceManager.init();
	}

	@JavascriptInterface
	public JSONObject getDeviceConfig() {
		// isAsync is read before the work is done and decides both the success and the error path.
		final boolean async = isAsync();

		final DeviceManager deviceManager = DeviceManager.getInstance();
		try {
			final JSONObject devConfig = deviceManager.getDeviceConfig();
			final JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", devConfig);
			if (async) {
				success(jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		} catch (Exception e) {
			final String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			final JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
			if (async) {
				error(jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		}
	}

	@JavascriptInterface
	public JSONObject getDeviceMap() {
		final boolean async = isAsync();

		try {
			final DeviceManager deviceManager = DeviceManager.getInstance();
			final JSONObject devJson = deviceManager.getDeviceMap();
			final JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", devJson);
			if (async) {
				success(jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		} catch (Exception e) {
			final String errorMsg = e.getMessage();
			logger.error(e.getMessage(), e);
			final JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
			if (async) {
				error(jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		}
	}

	@JavascriptInterface
	public JSONObject setDeviceMap(final String data) {
		final boolean async = isAsync();

		final DeviceManager deviceManager = DeviceManager.getInstance();
		try {
			deviceManager.setDeviceMap(data);
			final JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", "");
			if (async) {
				success(jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		} catch (JSONException e) {
			final String errorMsg = e.getMessage();
			logger.error(e.getMessage(), e);
			final JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
			if (async) {
				error(jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		}
	}
	
    @JavascriptInterface
    public void call(final String type, final String action, final String param) {
    	final DeviceManager deviceManager = DeviceManager.getInstance();
		// Errors and cancels are also delivered through success(), with the callback's code
		// (ICallback.ERROR or CANCEL) inside the wrapped result, so script code must check the
		// code field.
		final ICallback fn = new ICallback() {
			public void callback(final int code,
					final Object data) {
				final JSONObject jsonObject;
				// On success data is the payload; otherwise the text of data becomes the message
				// and the payload is empty.
				if (code == ICallback.SUCCESS) {
					jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", data);
				} else {
					final String message = data == null ? "" : data.toString();
					jsonObject = JsonResult.wrap(code, message, "");
				}
				DeviceProxy.this.success(jsonObject);
			}
		};
		deviceManager.call(type, action, param, fn);
    }
}
