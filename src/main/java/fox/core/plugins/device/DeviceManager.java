/*
 * Maps device types to the Java classes that drive them and dispatches script calls to them. init,
 * run lazily by each public method, builds the type-name table, the type-to-device-id table and a
 * register of DeviceModule entries from the fox.extension.device extension point, grouped by type.
 * call picks one module for a type, obtains its class from ObjectFactory as a singleton or a fresh
 * instance, and forwards the action; results and errors reach the caller through the ICallback.
 * reset only clears the flag, so the next init rebuilds everything.
 */
package fox.core.plugins.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.core.ICallback;
import fox.core.preference.ConfigPreference;
import fox.core.util.JsonHelper;
import fox.ninetales.FXPlatform;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceManager {

	private static Logger logger = LoggerFactory.getLogger(DeviceProxy.class);

	/**
	 * Created eagerly; the private constructor keeps this the only instance.
	 */
	private static DeviceManager instance = new DeviceManager();

	public static DeviceManager getInstance() {
		return instance;
	}

	/**
	 * Builds {code, message, data}, turning a null message or data into an empty string and
	 * storing data as its toString; on failure an empty object is returned.
	 */
	private JSONObject createJsonResult(final int code, final String message,
			final Object data) {
		try {
			final JSONObject jsonObj = new JSONObject();
			jsonObj.put("code", code);
			jsonObj.put("message", message == null ? "" : message);
			jsonObj.put("data", data != null ? data.toString() : "");
			return jsonObj;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return new JSONObject();
		}
	}

	private DeviceManager() {
	}

	private String DEVICE_POINT = "fox.extension.device";

	private DeviceTypeMap deviceTypeMapping;
	private DeviceMap deviceMapping;
	/**
	 * Keyed by the type attribute; each list keeps the order in which the config elements were
	 * read.
	 */
	private Map<String, List<DeviceModule>> deviceRegister = new HashMap<String, List<DeviceModule>>();

	/**
	 * Guards init; init and reset are both synchronized, so a rebuild does not interleave with a
	 * flag change.
	 */
	private boolean initialized = false;

	public synchronized void init() {
		if (initialized) {
			return;
		}

		final Context context = FXPlatform.getInstance().getMainActivity();
		deviceTypeMapping = new DeviceTypeMap(context);
		deviceMapping = new DeviceMap(context);
		deviceRegister = loadDeviceExtension(context, deviceTypeMapping);

		initialized = true;
	}
	
	public synchronized void reset() {
		initialized = false;
	}

	/**
	 * Any exception while reading extensions is logged and the modules gathered so far are
	 * returned; a missing extension point yields an empty map.
	 */
	private Map<String, List<DeviceModule>> loadDeviceExtension(
			final Context context, final DeviceTypeMap deviceTypeMapping) {

		final Map<String, List<DeviceModule>> deviceMap = new HashMap<String, List<DeviceModule>>();

		try {
			final ExtensionLoader extensionLoader = ExtensionLoader
					.getInstance(context);
			final IExtensionPoint point = extensionLoader
					.getExtensionPoint(DEVICE_POINT);
			if (point == null) {
				return deviceMap;
			}

			for (final IExtension e : point.getExtensions()) {
				for (final IConfigElement node : e.getConfigElements()) {
					final String type = node.getAttribute("type");

					// A type with no known name takes the element's typeName attribute, or 未知设备
					// when that is absent too, and the choice is saved into the custom type table
					// so later lookups find it.
					String typeName = deviceTypeMapping.get(type);
					if (typeName == null) {
						typeName = node.getAttribute("typeName");
						if (typeName == null) {
							typeName = "未知设备";
						}
						deviceTypeMapping.put(type, typeName);
					}

					final String devId = node.getAttribute("devId");
					final String devName = node.getAttribute("devName");
					final String className = node.getAttribute("class");
					final String scope = node.getAttribute("scope");
					final String bluetoothName = node
							.getAttribute("bluetoothName");

					final DeviceModule deviceModule = new DeviceModule();
					deviceModule.type = type;
					deviceModule.typeName = typeName;
					deviceModule.deviceId = devId;
					deviceModule.bluetoothName = bluetoothName;
					deviceModule.deviceName = devName;
					deviceModule.className = className;
					deviceModule.scope = scope;

					List<DeviceModule> deviceModules = deviceMap.get(type);
					if (deviceModules == null) {
						deviceModules = new ArrayList<DeviceModule>();
						deviceMap.put(type, deviceModules);
					}
					deviceModules.add(deviceModule);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return deviceMap;
	}

	/**
	 * Returns one entry per known type name, keyed by type, listing the devId and devName of each
	 * registered module; a named type with no modules gets an empty devices array.
	 */
	public JSONObject getDeviceConfig() throws JSONException {
		init();

		final Map<String, String> devTypeMap = deviceTypeMapping.getAll();
		final JSONObject devJson = new JSONObject();
		for (final String type : devTypeMap.keySet()) {
			final String typeName = devTypeMap.get(type);

			final JSONArray jsonArray = new JSONArray();
			final List<DeviceModule> modules = deviceRegister.get(type);
			if (modules != null) {
				final int size = modules.size();
				for (int i = 0; i < size; i++) {
					final JSONObject item = new JSONObject();
					final DeviceModule module = modules.get(i);
					item.put("devId", module.deviceId);
					item.put("devName", module.deviceName);
					jsonArray.put(item);
				}
			}

			final JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", type);
			jsonObject.put("typeName", typeName);
			jsonObject.put("devices", jsonArray);
			devJson.put(type, jsonObject);
		}
		return devJson;
	}

	public JSONObject getDeviceMap() throws JSONException {
		init();
		return deviceMapping.getAllAsJson();
	}

	/**
	 * Every value in the JSON object is read with getString and the pairs go into the custom
	 * device map, overriding defaults for those types; e.g. {"printer":"p2"} makes
	 * findDeviceModule prefer the module with devId p2.
	 */
	public void setDeviceMap(final String data) throws JSONException {
		init();

		final JSONObject jsonObject = JsonHelper.parser(data);
		final Map<String, String> map = new HashMap<String, String>();
		final Iterator<String> it = jsonObject.keys();
		while (it.hasNext()) {
			final String key = it.next();
			final String value = jsonObject.getString(key);
			map.put(key, value);
		}
		deviceMapping.putAll(map);
	}

	/**
	 * An unknown type, or any failure creating or calling the device, reports ICallback.ERROR with
	 * a message through callbackContext; otherwise the device itself calls back.
	 */
	public void call(final String type, final String action, final String param,
			final ICallback callbackContext) {
		init();

		/*
		 * 获取设备类型关联的Java模块信息。
		 */
		final DeviceModule module = findDeviceModule(type);
		if (module == null) {
			final String errorMsg = String.format("the device type[%s] no exist", type);
			callbackContext.callback(ICallback.ERROR, errorMsg);
			return;
		} else {
			final String msg = String.format("call device type[%s],id[%s],name[%s]",
					type, module.deviceId, module.deviceName);
			logger.info(msg);
		}

		// Any scope other than exactly "singleton", including a missing attribute, yields a
		// prototype object.
		Scope scope = Scope.prototype;
		if ("singleton".equals(module.scope)) {
			scope = Scope.singleton;
		}

		try {
			final IDevice device = (IDevice) ObjectFactory.getInstance().get(
					module.className, scope);
			device.call(type, action, param, callbackContext);
		} catch (Exception e) {
			final String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			callbackContext.callback(ICallback.ERROR, errorMsg);
		}
	}

	/**
	 * Chooses among a type's modules: the one whose devId matches the configured device id, else
	 * the first; with no configured id and autoSearch on (default true), the first module whose
	 * bluetoothName prefixes a bonded Bluetooth device's name wins. Returns null when the type has
	 * no register entry or an empty list.
	 */
	private DeviceModule findDeviceModule(final String type) {
		final List<DeviceModule> modules = deviceRegister.get(type);
		if (modules == null) {
			return null;
		}

		String deviceId = null;
		try {
			deviceId = deviceMapping.get(type);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		final int size = modules.size();
		DeviceModule selectedModule = null;
		if (size > 0) {
			selectedModule = modules.get(0);

			// A configured id that matches no module still returns the first module, without
			// trying Bluetooth.
			if (deviceId != null) {
				for (int i = 0; i < size; i++) {
					final DeviceModule module = modules.get(i);
					if (deviceId.equals(module.deviceId)) {
						selectedModule = module;
						break;
					}
				}
				return selectedModule;
			}

			// 没有设置设备类型和设备ID的对应关系，尝试进行自动搜索
			final ConfigPreference pref = ConfigPreference.getInstance();
			final boolean autoSearch = pref.getBoolean("device", "autoSearch",
					true);
			if (autoSearch) {
				final BluetoothAdapter adapter = BluetoothAdapter
						.getDefaultAdapter();
				if (adapter != null) {

					final Set<BluetoothDevice> bondedDevices = adapter
							.getBondedDevices();

					// Modules are tried in register order; e.g. a module with bluetoothName "PRT"
					// is picked when a paired device is named "PRT-01".
					for (int i = 0; i < size; i++) {
						final DeviceModule module = modules.get(i);

						if (module.bluetoothName != null) {
							boolean found = false;
							for (final BluetoothDevice dev : bondedDevices) {
								final String name = dev.getName();
								if (name != null
										&& name.startsWith(module.bluetoothName)) {
									found = true;
									selectedModule = module;
									break;
								}
							}

							if (found) {
								break;
							}
						}
					}
				}
			}
		}

		return selectedModule;
	}

}
