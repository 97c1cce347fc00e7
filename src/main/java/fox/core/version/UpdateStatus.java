/*
 * Result of one update step: a numeric code from the constants below, a message, and a key/value
 * map for extra data that starts empty.
 */
package fox.core.version;

import java.util.HashMap;
import java.util.Map;

/**
 * 更新状态信息
 */
public class UpdateStatus {
	/**
	 * 成功
	 */
	public static final int SUCCESS = 0;
	/**
	 * 未连接
	 */
	public static final int NOT_CONNECT = 1;
	/**
	 * 没有更新
	 */
	public static final int NOT_NEED_UPDATE = 2;
	/**
	 * 更新失败
	 */
	public static final int UPDATE_FAIL = 3;
	/**
	 * 更新失败并且提示用户
	 */
	public static final int UPDATE_FAIL_AND_TIP = 4;
	/**
	 * 更新失败并且退出应用
	 */
	public static final int UPDATE_FAIL_AND_EXIT = 5;
	/**
	 * 删除文件失败
	 */
	public static final int DELETE_FAIL = 6;
	/**
	 * 成功并且重启后生效
	 */
	public static final int SUCCESS_AND_RESTART = 7;
	/**
	 * 成功并且需要退出应用
	 */
	public static final int SUCCESS_AND_EXIT = 8;
	/**
	 * 忽略
	 */
	public static final int IGNORE = 9;
	/**
	 * 表示需要更新
	 */
	public static final int NEED_UPDATE = 10;
	private int code;
	private String message;
	/**
	 * Created in the constructor, so setData never meets a null map; getData returns null for an
	 * unknown key.
	 */
	private Map<String, Object> data;

	public UpdateStatus(int code, String message) {
		this.data = new HashMap<String, Object>();
		this.code = code;
		this.message = message;
	}

	public void setData(String key, Object data) {
		this.data.put(key, data);
	}

	public Object getData(String key) {
		return this.data.get(key);
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
