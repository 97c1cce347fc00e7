/*
 * Stand-in for the Tencent IM SDK and its UI kit (a messaging and sign-in service, not rebuilt
 * here): an in-process IM. Login keeps the user; a custom message sent to a user who is logged in
 * here reaches that user's IMEventListeners (see TUIKit).
 */
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;

import com.tencent.qcloud.tim.uikit.TUIKit;

import java.util.LinkedHashSet;
import java.util.Set;

public class V2TIMManager {
    /** The code the service gives for a receiver that is not logged in. */
    public static final int ERR_USER_NOT_LOGGED_IN = 20003;

    private static final V2TIMManager instance = new V2TIMManager();
    private final Set<String> loggedIn = new LinkedHashSet<String>();
    private String loginUser;

    public static V2TIMManager getInstance() {
        return instance;
    }

    public synchronized void login(String userID) {
        loggedIn.add(userID);
        loginUser = userID;
    }

    public synchronized void logout(String userID) {
        loggedIn.remove(userID);
        if (userID.equals(loginUser)) {
            loginUser = null;
        }
    }

    public synchronized String getLoginUser() {
        return loginUser;
    }

    /** Delivers on the main thread to the receiver's listeners, when the receiver is logged in here. */
    public String sendC2CCustomMessage(byte[] customData, final String userID,
            final V2TIMValueCallback<V2TIMMessage> callback) {
        final boolean online;
        final V2TIMMessage message;
        synchronized (this) {
            online = loggedIn.contains(userID);
            message = new V2TIMMessage(userID, new V2TIMCustomElem(customData));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!online) {
                    callback.onError(ERR_USER_NOT_LOGGED_IN, "user " + userID + " is not logged in");
                    return;
                }
                TUIKit.dispatch(message);
                callback.onSuccess(message);
            }
        });
        return String.valueOf(System.identityHashCode(message));
    }
}
