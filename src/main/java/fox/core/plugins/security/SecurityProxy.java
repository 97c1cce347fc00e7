/*
 * Encrypts and decrypts text for JavaScript with the public cipher from the shared
 * SecurityManager, so callers supply no key or algorithm. encrypt turns UTF-8 text into cipher
 * bytes and then into hex, and decrypt reverses these steps. Each result is wrapped by JsonResult
 * as code, message and data. In async mode it is sent through the plugin callback and an empty
 * object is returned. Otherwise the result is returned directly.
 */
package fox.core.plugins.security;

import fox.core.ICallback;
import fox.core.security.ICipher;
import fox.core.util.ByteUtil;
import fox.core.util.JsonResult;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityProxy extends FXProxy {

	private static Logger logger = LoggerFactory.getLogger(SecurityProxy.class);
	
	private String encoding = "UTF-8";

	/**
	 * encrypt some text content
	 * @param content
	 * @return
	 */
	@JavascriptInterface
	public JSONObject encrypt(String content) {
		// The mode is read before any work, so failures are delivered the same way as success.
		boolean async = isAsync();
		try {
			fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
			ICipher cipher = securityManager.getPublicCipher();
			// A null content throws here and is reported through the error path.
			byte[] srcBytes = content.getBytes(encoding);
			byte[] resBytes = cipher.encrypt(srcBytes);
			String hex = ByteUtil.bytes2Hex(resBytes);
			JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", hex);
			if (async) {
				callback(FXPluginResult.Status.SUCCESS, jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		} catch (Exception error) {
			String errorMsg = error.getMessage();
			logger.error(errorMsg, error);
			JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg,"");
			if (async) {
				callback(FXPluginResult.Status.ERROR, jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		}
	}

	/**
	 * decrypt some text content
	 * @param content
	 * @return
	 */
	@JavascriptInterface
	public JSONObject decrypt(String content) {
		boolean async = isAsync();
		try {
			fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
			ICipher cipher = securityManager.getPublicCipher();
			// The input must be hex as produced by encrypt. Malformed hex or the wrong ciphertext
			// ends in the catch block.
			byte[] srcBytes = ByteUtil.hex2Bytes(content);
			byte[] resBytes = cipher.decrypt(srcBytes);
			String str = new String(resBytes, encoding);
			JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", str);
			if (async) {
				callback(FXPluginResult.Status.SUCCESS, jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		} catch (Exception error) {
			String errorMsg = error.getMessage();
			logger.error(errorMsg, error);
			JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
			if (async) {
				callback(FXPluginResult.Status.ERROR, jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		}
	}

}
