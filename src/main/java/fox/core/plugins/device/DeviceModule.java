/*
 * Plain record of one device entry read from the extension configuration.
 */
package fox.core.plugins.device;

public class DeviceModule {
	public String type;
	public String typeName;
	public String deviceId;
	public String deviceName;
	public String bluetoothName;
	public String className;
	public String scope;
}
