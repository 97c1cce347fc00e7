/*
 * On any broadcast it receives, creates a WeChat Open SDK handle for the app ID currently in
 * Constants and registers that ID.
 */
package fox.app.zyjkly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, Constants.APP_ID, false);
		msgApi.registerApp(Constants.APP_ID);
	}
}
