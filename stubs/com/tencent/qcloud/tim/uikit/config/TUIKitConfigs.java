/*
 * Stand-in for the Tencent IM SDK and its UI kit (a messaging and sign-in service, not rebuilt
 * here): an in-process IM. Login keeps the user; a custom message sent to a user who is logged in
 * here reaches the registered IMEventListeners.
 */
package com.tencent.qcloud.tim.uikit.config;

import com.tencent.imsdk.v2.V2TIMSDKConfig;

public class TUIKitConfigs {
    public void setSdkConfig(V2TIMSDKConfig config) {
    }

    public void setCustomFaceConfig(CustomFaceConfig config) {
    }

    public void setGeneralConfig(GeneralConfig config) {
    }
}
