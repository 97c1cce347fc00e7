/*
 * Finds the device's IPv4 address and MAC address on Android. getLocalMac picks a source by asking
 * checkWifi which network type is connected: on WIFI it resolves the address from getLocalIP back
 * to its network interface and reads the hardware bytes, otherwise it asks the WifiManager for its
 * connection info. When that gives null or the fixed value 02:00:00:00:00:00, it falls back to
 * getLocalMacFormFile, which reads the wlan0 address through a shell command and then the eth0
 * sysfs file through loadFileAsString. Failures inside the MAC readers are logged to the shared
 * logger rather than thrown.
 */
package fox.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 网络工具类
 * 
 * 
 */
public class NetworkUtil {

	private static Logger logger = LoggerFactory
			.getLogger(NetworkUtil.class);

	/**
	 * Checks whether the connected network is WIFI rather than mobile.
	 * 
	 * @param context
	 *            the current context
	 * @return true, if WIFI is connected or no mobile connection was found
	 */
	public static boolean checkWifi(Context context){
		// Starts true, so when no network is connected, or only types other than mobile and WIFI
		// are, the result counts as WIFI.
		boolean isWifiConnect = true;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo net[] = cm.getAllNetworkInfo();
		// Each connected mobile or WIFI entry overwrites the flag, so if both are connected the
		// one listed last decides; for example mobile then WIFI gives true.
		for (int i = 0; i < net.length; i++) {
			if (net[i].getState() == NetworkInfo.State.CONNECTED){
				if (net[i].getType() == ConnectivityManager.TYPE_MOBILE) {
					isWifiConnect = false;
				}
				if (net[i].getType() == ConnectivityManager.TYPE_WIFI) {
					isWifiConnect = true;
				}
			}
		}
		return isWifiConnect;
		
	}
	
	
	/**
	 * 优先返回公网IPv4地址，否则返回局域网IPv4地址
	 */
	public static String getLocalIP() throws IOException {
		String localIP=null; 
		String netIP = null;  

		Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces(); 
		boolean finded = false; 
		// The outer loop stops after the first interface holding a public IPv4 address, and that
		// address wins over any site-local one already stored.
		while (netInterfaces.hasMoreElements() && !finded) { 
		    NetworkInterface ni = netInterfaces.nextElement(); 
		    Enumeration<InetAddress> address = ni.getInetAddresses(); 
		    while (address.hasMoreElements()) { 
		        InetAddress ip = address.nextElement(); 
		        // An address counts as IPv4 when its text has no colon. A public one ends the
		        // inner loop; each site-local one overwrites localIP, so the last one seen is
		        // kept.
		        if (!ip.isSiteLocalAddress() && !ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) { 
		            netIP = ip.getHostAddress(); 
		            finded = true; 
		            break; 
		        } else if (ip.isSiteLocalAddress() && !ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) { 
		        	localIP = ip.getHostAddress(); 
		        } 
		    } 
		} 

		// Returns null when no interface has any non-loopback IPv4 address.
		if (netIP != null) { 
		    return netIP; 
		} else { 
		    return localIP; 
		} 

	}
	

	/**
	 * 根据网络接口获取物理地址 -- 
	 * 
	 * @return 物理硬件地址
	 */
	public static String getLocalMac(Context context) {
		String mac = null;
		boolean isWifi = NetworkUtil.checkWifi(context);
		if(isWifi){
			mac = NetworkUtil.getLocalMacForWifi();
		}else{
			mac = NetworkUtil.getLocalMacForGPS(context);
		}
		
		if (mac == null || "02:00:00:00:00:00".equals(mac)) {
			mac = NetworkUtil.getLocalMacFormFile();
		}
		return mac;
	}
	
	private static String getLocalMacForGPS(Context context) {
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// The service or its connection info may be absent; either case gives null here.
		WifiInfo info = (null == wifiMgr ? null : wifiMgr
				.getConnectionInfo());
		
		String mac =null;
		if (null != info) {
			mac = info.getMacAddress();
		}
		return mac;
	}

	private static String getLocalMacForWifi()  {
		// Stays empty rather than null when any step throws, since the catch only logs.
		String mac = "";

		try {
			// The interface is looked up from the address getLocalIP prefers, so with both a
			// public and a site-local address present, the public one's interface is read.
			String localIP = getLocalIP();
			InetAddress ipAddress = InetAddress.getByName(localIP);
			NetworkInterface ne = NetworkInterface.getByInetAddress(ipAddress);
			byte[] macs = ne.getHardwareAddress();
			if(macs ==null)
				return null;
			mac =ByteUtil.bytes2Hex(macs);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return mac;
	}

	/**
	 * 功能: 返回Linux下的Mac地址
	 * 
	 * @return MAC
	 */
	public static String getLocalMacFormFile() {
		String macSerial = "";
		LineNumberReader input = null;
		
		try {
			// The first non-empty output line of the command is taken, trimmed and lower-cased; if
			// the output ends first, macSerial stays empty.
			String command = "cat /sys/class/net/wlan0/address ";
			Process p = Runtime.getRuntime().exec(command);
			
			input = new LineNumberReader(new InputStreamReader(p.getInputStream()));
			String line ="";
			while (null != line) {
				line = input.readLine();
				if (null != line && line.length()>0) {
					macSerial = line.toLowerCase().trim();
					break;
				}
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}finally{
			if(input!=null){
				try {
					input.close();
				} catch (Exception e2) {
				}
			}
		}
		// Only when the wlan0 read gave nothing is eth0 tried; its text is upper-cased and cut to
		// 17 characters, the length of six two-digit hex pairs joined by five colons, which also
		// drops a trailing newline.
		if (macSerial == null || macSerial.length() == 0) {
			try {
				macSerial = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return macSerial;
	}

	private static String loadFileAsString(String filePath)
			throws IOException {
		// Reads the whole file in 1024-character chunks; the reader is closed in the finally block
		// and any IOException reaches the caller.
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(filePath));
			char[] buf = new char[1024];
			int numRead = 0;
			while ((numRead = reader.read(buf)) != -1) {
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
		} finally {
			if(reader != null){
				reader.close();
			}
		}
		return fileData.toString();
	}

}
