/*
 * Stand-in for the Tencent IM SDK and its UI kit (a messaging and sign-in service, not rebuilt
 * here): an in-process IM. Login keeps the user; a custom message sent to a user who is logged in
 * here reaches the registered IMEventListeners.
 */
package com.tencent.qcloud.tim.uikit.config;

public class GeneralConfig {
    public void enableLogPrint(boolean enable) {
    }
}
