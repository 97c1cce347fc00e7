/*
 * Maps device types to display names, layering a writable custom FileMap over defaults loaded once
 * from the bundled devicetype_mapping raw resource. get consults the custom file first, put and
 * putAll write only the custom file, and getAll merges both with custom names winning.
 * DeviceManager fills in missing names through put while loading extensions.
 */
package fox.core.plugins.device;

import android.content.Context;
import android.content.res.Resources;

import fox.core.R;
import fox.core.resource.FileAccessor;
import fox.core.util.FileMap;
import fox.core.util.PropertiesUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceTypeMap {
	private static Logger logger = LoggerFactory
			.getLogger(DeviceTypeMap.class);

	private String encoding = "UTF-8";

	private Map<String, String> devTypeMap;
	private FileMap customDevTypeMap;

	public DeviceTypeMap(final Context context) {
		
		final Resources res = context.getResources();
		InputStream in = null;
		// If the raw resource cannot be read, the defaults become an empty map so get and getAll
		// still work; the stream is closed in every case.
		try {
			in = res.openRawResource(R.raw.devicetype_mapping);
			devTypeMap = PropertiesUtil.load(in, encoding);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			devTypeMap = new HashMap<String, String>();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

		// Exceptions while locating the custom file are not caught here and propagate out of the
		// constructor.
		final String deviceTypeFileName = res.getString(R.string.fox_core_deviceType_mapping);
		final FileAccessor fileAccessor = FileAccessor.getInstance();
		final File deviceTypeFile = fileAccessor.getFile(deviceTypeFileName);
		customDevTypeMap = new FileMap(
				deviceTypeFile.getAbsolutePath(), encoding);
	}

	/**
	 * Returns null when the type is in neither table.
	 */
	public String get(final String type) {
		String typeName = null;
		try {
			typeName = customDevTypeMap.get(type);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		if (typeName == null) {
			typeName = devTypeMap.get(type);
		}
		return typeName;
	}

	public void put(final String type, final String typeName) {
		try {
			customDevTypeMap.put(type, typeName);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void putAll(final Map<String, String> map) {
		try {
			customDevTypeMap.putAll(map);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public Map<String, String> getAll() {
		final Map<String, String> resMap = new HashMap<String, String>();
		resMap.putAll(devTypeMap);

		try {
			final Map<String, String> map = customDevTypeMap
					.getAll();
			resMap.putAll(map);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return resMap;
	}

	/**
	 * Produces a flat JSON object of type to name from the merged map.
	 */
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
