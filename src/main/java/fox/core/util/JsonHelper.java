/*
 * Null-tolerant helpers over org.json. parser and parserArray turn strings into objects or arrays,
 * treating blank, 'null' and 'undefined' input as empty. The getValue methods read one field and
 * fall back to a default when the object or field is missing. toMap flattens a parsed object into
 * string pairs.
 */
package fox.core.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON工具处理类
 */
public class JsonHelper {

	public static boolean isNullObject(String param){
		if(param==null){
			return true;
		}
		// Trimmed first, so ' null ' and a string of only spaces also count as empty.
		String trimmed = param.trim();
		if(trimmed.length()==0){
			return true;
		}
		
		if("undefined".equals(trimmed)){
			return true;
		}
		
		if("null".equals(trimmed)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * 解析字符串为JSONObject对象
	 * @param param
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject parser(String param) throws JSONException{
		if(isNullObject(param)){
			return new JSONObject();
		}
		
		JSONTokener tokener = new JSONTokener(param);
		// Input whose first value is not an object, such as '[1]', makes this cast throw
		// ClassCastException rather than JSONException.
		JSONObject json = (JSONObject)tokener.nextValue();
		return json;
	}

	/**
	 * 解析字符串为JSONArray对象
	 * @param param
	 * @return
	 * @throws JSONException
	 */
	public static JSONArray parserArray(String param) throws JSONException{
		if(isNullObject(param)){
			return new JSONArray();
		}
		
		JSONTokener tokener = new JSONTokener(param);
		// Likewise, input that starts with an object throws ClassCastException here.
		JSONArray jsonArray = (JSONArray)tokener.nextValue();
		return jsonArray;
	}
	
	public static String getValue(JSONObject jsonObj,String name,String defaultValue){
		if(jsonObj!=null){
			String value = jsonObj.optString(name, defaultValue);
			return value;
		}
		return defaultValue;
	}
	public static int getValueAsInt(JSONObject jsonObj,String name,int defaultValue){
		if(jsonObj!=null){
			int value = jsonObj.optInt(name,defaultValue);
			return value;
		}
		return defaultValue;
	}
	public static long getValueAsLong(JSONObject jsonObj,String name,long defaultValue){
		if(jsonObj!=null){
			long value = jsonObj.optLong(name,defaultValue);
			return value;
		}
		return defaultValue;
	}
	public static float getValueAsFloat(JSONObject jsonObj,String name,float defaultValue){
		if(jsonObj!=null){
			// Narrowed from double, so the value keeps only float precision, about seven
			// significant digits.
			float value = (float)jsonObj.optDouble(name,defaultValue);
			return value;
		}
		return defaultValue;
	}
	public static double getValueAsDouble(JSONObject jsonObj,String name,double defaultValue){
		if(jsonObj!=null){
			double value = jsonObj.optDouble(name,defaultValue);
			return value;
		}
		return defaultValue;
	}
	public static boolean getValueAsBoolean(JSONObject jsonObj,String name,boolean defaultValue){
		if(jsonObj!=null){
			boolean value = jsonObj.optBoolean(name,defaultValue);
			return value;
		}
		return defaultValue;
	}
	
	public static String[] getValueAsStringArray(JSONObject jsonObj,String name,String[] defaultValue){
		if(jsonObj!=null){
			if(jsonObj.has(name)){
				// A value that is not an array (a string, null) gives the default.
				JSONArray value = jsonObj.optJSONArray(name);
				if(value == null){
					return defaultValue;
				}
				int len = value.length();
				String[] list = new String[len];
				for(int i=0;i<len;i++){
					// optString(i) turns each element into text, so [1, true] gives {"1", "true"}.
					list[i] = value.optString(i);
				}
				return list;
			}
		}
		return defaultValue;
	}
	
	public static Map<String,String> toMap(String param) throws JSONException{
		JSONObject jsonObject = parser(param);
		
		JSONArray names = jsonObject.names();
		
		Map<String,String> map = new HashMap<String,String>();
		
		// names()对空对象返回null
		int size = names == null ? 0 : names.length();
		for(int i=0;i<size;i++){
			String key = names.getString(i);
			// Values go through getValue with an empty default, so every key maps to text, nested
			// objects included. The HashMap does not keep key order.
			String value = getValue(jsonObject, key, "");
			map.put(key, value);
		}
		return map;
	}
}
