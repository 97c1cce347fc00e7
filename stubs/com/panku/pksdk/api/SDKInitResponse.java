/*
 * Stand-in for the social-security-card signing SDK (a sign-in service, not rebuilt here): init and
 * sign answer through the callbacks passed; nothing is signed for real.
 */
package com.panku.pksdk.api;

public class SDKInitResponse {
    private final String code;
    private final String msg;

    public SDKInitResponse(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
