/*
 * Encrypts and decrypts text for JavaScript with an algorithm chosen by name and a key derived
 * from a password. encrypt turns UTF-8 text into cipher bytes and then into hex, and decrypt
 * reverses these steps. Both wrap the outcome as code, message and data. In async mode the result
 * is sent through the plugin callback and an empty object is returned. Otherwise the result is
 * returned directly.
 */
package fox.core.plugins.security;

import fox.core.ICallback;
import fox.core.security.CipherFactory;
import fox.core.security.ICipher;
import fox.core.util.ByteUtil;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherProxy extends FXProxy {

	private static Logger logger = LoggerFactory.getLogger(CipherProxy.class);

	/**
	 * The charset for plaintext on both paths, so a round trip gives back the same text.
	 */
	private String encoding = "UTF-8";

	/**
	 * wrap json result
	 * @param code
	 * @param message
	 * @param data
	 * @return
	 */
	private JSONObject createJsonResult(int code, String message, Object data){
		// Data is stored as its toString text, and a null message or null data becomes an empty
		// string.
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("code", code);
			jsonObj.put("message", message == null ? "" : message);
			jsonObj.put("data", data != null ? data.toString() : "");
			return jsonObj;
		} catch (Exception error) {
			logger.error(error.getMessage(), error);
		}
		return new JSONObject();
	}
	
	/**
	 * encrypt some text content
	 * @param algorithm
	 * @param password
	 * @param content
	 * @return
	 */
	@JavascriptInterface
	public JSONObject encrypt(String algorithm, String password, String content) {
		// The mode is read before any work, so both the success path and the error path deliver
		// the result the same way.
		boolean async = isAsync();
		try {
			// Key bytes come from the password in GBK, not from the encoding field, so encrypt and
			// decrypt must use the same password to match. A null password or null content throws
			// here and is reported as an error.
			byte[] keyBytes = password.getBytes("GBK");
			ICipher cipher = CipherFactory.get(algorithm, keyBytes);
			byte[] srcBytes = content.getBytes(encoding);
			byte[] resBytes = cipher.encrypt(srcBytes);
			String res = ByteUtil.bytes2Hex(resBytes);
			JSONObject jsonObject = createJsonResult(ICallback.SUCCESS, "", res);
			if (async) {
				callback(FXPluginResult.Status.SUCCESS, jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		} catch (Exception error) {
			String errorMsg = error.getMessage();
			logger.error(errorMsg, error);
			JSONObject jsonObject = createJsonResult(ICallback.ERROR, errorMsg, "");
			if (async) {
				callback(FXPluginResult.Status.ERROR, jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		}
	}

	/**
	 * decrypt some text content
	 * @param algorithm
	 * @param password
	 * @param content
	 * @return
	 */
	@JavascriptInterface
	public JSONObject decrypt(String algorithm, String password, String content) {
		boolean async = isAsync();
		try {
			byte[] keyBytes = password.getBytes("GBK");
			ICipher cipher = CipherFactory.get(algorithm, keyBytes);
			// The content must be the hex that encrypt produces. Other input fails in the hex
			// conversion or in decryption and goes to the error path.
			byte[] srcBytes = ByteUtil.hex2Bytes(content);
			byte[] resBytes = cipher.decrypt(srcBytes);
			String res = new String(resBytes, encoding);
			JSONObject jsonObject = createJsonResult(ICallback.SUCCESS, "", res);
			if (async) {
				callback(FXPluginResult.Status.SUCCESS, jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		} catch (Exception error) {
			String errorMsg = error.getMessage();
			logger.error(errorMsg, error);
			// The exception message may be null, and createJsonResult turns it into an empty
			// string.
			JSONObject jsonObject = createJsonResult(ICallback.ERROR, errorMsg, "");
			if (async) {
				callback(FXPluginResult.Status.ERROR, jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		}
	}

}
