/*
 * Builds the {code, message, data} response object, using empty strings for a null message or null
 * data.
 */
package fox.core.util;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 返回数据格式包装工具
 *
 */
public class JsonResult {
	private static Logger logger = LoggerFactory.getLogger(JsonResult.class);
	
	/**
	 * 
	 * @param code 状态码
	 * @param message 消息内容
	 * @param data 数据对象
	 * @return
	 */
	public static JSONObject wrap(int code,String message,Object data){
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("code", code);
			jsonObj.put("message", message==null?"":message);
			jsonObj.put("data", data!=null?data:"");
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			// On failure it logs and returns an empty object, so callers always get a non-null
			// result.
			jsonObj = new JSONObject();
		}
		return jsonObj;
	}
}
