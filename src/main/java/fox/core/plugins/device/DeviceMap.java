/*
 * Holds which device id is chosen for each device type, layering a custom FileMap over a default
 * FileMap, both located through FileAccessor by names from string resources. Lookups try the
 * custom map first, writes go only to the custom map, and getAll merges both with custom entries
 * winning. Every FileMap failure is logged and swallowed.
 */
package fox.core.plugins.device;

import android.content.Context;
import android.content.res.Resources;

import fox.core.R;
import fox.core.resource.FileAccessor;
import fox.core.util.FileMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMap {
	private static Logger logger = LoggerFactory.getLogger(DeviceMap.class);
	private String encoding = "UTF-8";
	private FileMap devMap;
	private FileMap customDevMap;

	/**
	 * If either file cannot be set up the exception is logged and that map stays null; later calls
	 * on it then throw inside their own try blocks and are logged.
	 */
	public DeviceMap(final Context context) {
		final FileAccessor fileAccessor = FileAccessor.getInstance();
		try {
			final Resources res = context.getResources();
			
			final String deviceMappingFileName = res.getString(R.string.fox_core_device_mapping);
			final File deviceMappingFile = fileAccessor.getFile(deviceMappingFileName);
			devMap = new FileMap(
					deviceMappingFile.getAbsolutePath(), encoding);

			final String deviceMappingCustomFileName = res.getString(R.string.fox_core_custom_device_mapping);
			final File customDeviceMappingFile = fileAccessor.getFile(deviceMappingCustomFileName);
			customDevMap = new FileMap(
					customDeviceMappingFile.getAbsolutePath(),
					encoding);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns null when neither map has the type or both reads fail.
	 */
	public String get(final String type) {
		String devId = null;
		try {
			devId = customDevMap.get(type);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		if (devId == null) {
			try {
				devId = devMap.get(type);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return devId;
	}

	public void put(final String type, final String deviceId) {
		try {
			customDevMap.put(type, deviceId);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void putAll(final Map<String, String> map) {
		try {
			customDevMap.putAll(map);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Default entries are copied first so custom ones overwrite the same keys, e.g. default
	 * printer=p1 and custom printer=p2 give printer=p2.
	 */
	public Map<String, String> getAll() {
		final Map<String, String> resMap = new HashMap<String, String>();
		try {
			final Map<String, String> map = devMap
					.getAll();
			resMap.putAll(map);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		try {
			final Map<String, String> map = customDevMap
					.getAll();
			resMap.putAll(map);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return resMap;
	}

	public JSONObject getAllAsJson() throws JSONException {
		final Map<String, String> map = getAll();
		final JSONObject json = new JSONObject();
		for (final String key : map.keySet()) {
			final String value = map.get(key);
			json.put(key, value);
		}
		return json;
	}
}
