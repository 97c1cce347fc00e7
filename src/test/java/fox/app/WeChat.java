package fox.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for WeChat, another program on the phone (a billing service, not rebuilt here): installed
 * under WeChat's package with this class as the pay screen that the WeChat SDK looks up, it takes the
 * pay request that the SDK sends and answers it unpaid, as a user who leaves the cashier (user
 * cancelled), through the SDK's own reply to the app's {@code <app id>.wxapi.WXPayEntryActivity}.
 */
public class WeChat {
    public static final String PACKAGE = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;
    private static final List<String> notes = new ArrayList<String>();

    /** Installs WeChat on the device. */
    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        // The SDK looks up this meta-data key for the pay entry class; it names this class.
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", WeChat.class.getName());
        // Registered under WeChat's package, so the SDK sees WeChat as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Takes a request the phone delivers to WeChat and answers it to the app that sent it. */
    public static void receive(Intent request) {
        PayReq pay = new PayReq();
        // The request's extras are read back into a PayReq, so the answer can echo prepayId,
        // extData and transaction.
        pay.fromBundle(request.getExtras());
        PayResp answer = new PayResp();
        answer.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer.prepayId = pay.prepayId;
        answer.extData = pay.extData;
        answer.transaction = pay.transaction;
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Answered to the package that sent the request, e.g. "a.b" gets
        // "a.b.wxapi.WXPayEntryActivity".
        args.targetPkgName = request.getStringExtra(ConstantsAPI.APP_PACKAGE);
        args.targetClassName = args.targetPkgName + ".wxapi.WXPayEntryActivity";
        args.bundle = new Bundle();
        answer.toBundle(args.bundle);
        // The SDK's own message token, carried as in a reply sent by WeChat.
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // Reports WeChat's package as the sender and is otherwise the application's context.
        Context weChat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        MMessageActV2.send(weChat, args);
        note("WeChat: pay of " + pay.prepayId + " from " + args.targetPkgName + ", the user left the cashier: answered "
                + answer.errCode + " to " + args.targetClassName);
    }

    private static synchronized void note(String text) {
        notes.add(text);
    }

    /** What WeChat did since the last call. */
    public static synchronized List<String> notes() {
        // Returns and clears, so each note is printed once.
        List<String> copy = new ArrayList<String>(notes);
        notes.clear();
        return copy;
    }
}
