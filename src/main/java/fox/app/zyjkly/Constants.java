/*
 * Holds the WeChat app ID; WXPayNative overwrites it on each payment.
 */
package fox.app.zyjkly;

public class Constants {
	
	public static String APP_ID = ""; // 微信APP
	
}
