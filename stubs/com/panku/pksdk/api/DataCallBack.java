/*
 * Stand-in for the social-security-card signing SDK (a sign-in service, not rebuilt here): init and
 * sign answer through the callbacks passed; nothing is signed for real.
 */
package com.panku.pksdk.api;

public interface DataCallBack {
    void onPKSDKResult(String result);

    void onPKSDKError(String error);
}
