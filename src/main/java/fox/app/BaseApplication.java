/*
 * Runs once when the application process is created, before any activity, and sets up two SDKs in
 * a fixed order. initTim builds a TUIKitConfigs with default IM SDK and custom-face settings and
 * log printing turned on, then hands it to TUIKit.init. initESSC then sets a timeout of 10 on
 * PKSDK and initializes it with this application.
 */
package fox.app;

import android.app.Application;
import android.util.Log;

import com.panku.pksdk.api.PKSDK;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.config.CustomFaceConfig;
import com.tencent.qcloud.tim.uikit.config.GeneralConfig;
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate runs first. The chat kit is then configured before PKSDK, and nothing
        // later in this method depends on PKSDK.
        initTim();
        initESSC();
    }

    /**
     * tim初始化
     */
    private void initTim() {
        // 初始化 UIKit 配置
        Log.e("TIM", "初始化TIM");
        TUIKitConfigs configs = TUIKit.getConfigs();
        // 设置 imSDK 配置
        configs.setSdkConfig(new V2TIMSDKConfig());
        // 设置是否使用自定义的表情包
        configs.setCustomFaceConfig(new CustomFaceConfig());
        // 设置通用配置
        GeneralConfig generalConfig = new GeneralConfig();
        generalConfig.enableLogPrint(true);
        configs.setGeneralConfig(generalConfig);

        // 腾讯云 IM 应用的 SDKAppID
        TUIKit.init(this, 0, configs);
    }

    private void initESSC() {
        PKSDK.setTime_out(10);
        PKSDK.init(this, "YOUR_APP_ID", false);
        PKSDK.isDebug();
    }
}
