/*
 * Polls a message service over HTTP on its own thread and passes received messages to a subclass.
 * run loops while alive, posting a "get" request and parsing the JSON reply: heartbeats are
 * ignored, an "#info" reply stores its content as the service id, and every non-heartbeat message
 * goes to doInBackground. cancel stops the loop and posts "disconnect".
 */
package fox.core.plugins.comm;

import fox.core.comm.Session;
import fox.core.comm.SessionManager;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.util.JsonHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MsgServiceTask extends Thread {
	private final static Logger logger = LoggerFactory.getLogger(MsgServiceTask.class);

	/**
	 * Volatile so that cancel, called from another thread, stops the run loop.
	 */
	private volatile boolean alive = true;
	private String url;
	private String id;
	private String name;
	private int interval;

	/**
	 * 构造MsgServiceTask任务对象。
	 *
	 * @param address 通讯地址
	 * @param name 通讯模块名称
	 * @param interval 每次执行间隔时间,单位为毫秒
	 */
	public MsgServiceTask(String address, final String name, final int interval) {
		this.url = getMessageURL(address);
		this.name = name;
		// A zero or negative interval falls back to 10000 ms.
		this.interval = interval <= 0?10000:interval;
		this.alive = true;
	}

	public String getMsgServiceId() {
		return id;
	}

	private String getMessageURL(String address) {
		while (address.endsWith("/")) {
			address = address.substring(0, address.length() - 1);
		}
		return address + "/services/webSocketAcceptor";
	}

	/**
	 * Returns the parsed JSON body, or null on a non-200 status or any exception; a current
	 * session's id goes both in the Fox-Session header and in the form data.
	 */
	private JSONObject sendMessage(final String type) {

		final Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");

		final Map<String, String> data = new HashMap<String, String>();
		data.put("_$type", type);
		data.put("_$name", name);

		final Session session = SessionManager.getInstance().get();
		if (session != null) {
			header.put("Fox-Session", session.getId());
			data.put("_$sessionid", session.getId());
		}

		try {
			final HttpResponse response = HttpRequester.post(url, header, data, "UTF-8", -1, true);
			if (response.code == 200) {
				final String text = response.getDataAsString();
				return JsonHelper.parser(text);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;

	}

	public final void run() {

		while (alive) {
			try {
				final JSONObject jsonData = sendMessage("get");
				if (jsonData != null) {
					final String msgType = JsonHelper.getValue(jsonData, "msgType", "");

					if ("#heart".equalsIgnoreCase(msgType)) {
						// 不需要对心跳包作任何处理
					} else if ("#info".equalsIgnoreCase(msgType)) {
						id = JsonHelper.getValue(jsonData, "content", "");
						doInBackground(name, jsonData);
					} else {
						final int remaining = JsonHelper.getValueAsInt(jsonData, "remaining", 0);

						doInBackground(name, jsonData);

						// While the server reports remaining messages the loop polls again at
						// once, skipping the sleep.
						if (remaining > 0) {
							continue;
						}
					}
				}

				Thread.sleep(interval);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	public void cancel() {
		this.alive = false;
		sendMessage("disconnect");
	}

	protected abstract void doInBackground(final String name, final JSONObject jsonObject);

}
