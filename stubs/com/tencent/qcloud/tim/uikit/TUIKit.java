/*
 * Stand-in for the Tencent IM SDK and its UI kit (a messaging and sign-in service, not rebuilt
 * here): an in-process IM. Login keeps the user; a custom message sent to a user who is logged in
 * here reaches that user's IMEventListeners: a listener belongs to the user logged in when it was
 * added or, if none was, to the user logged in when the message comes.
 */
package com.tencent.qcloud.tim.uikit;

import android.content.Context;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.liteav.login.ProfileManager;
import com.tencent.qcloud.tim.uikit.base.IMEventListener;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TUIKit {
    private static final TUIKitConfigs configs = new TUIKitConfigs();
    private static final Map<IMEventListener, String> listeners = new LinkedHashMap<IMEventListener, String>();
    private static Context appContext;

    public static TUIKitConfigs getConfigs() {
        return configs;
    }

    public static void init(Context context, int appId, TUIKitConfigs configs) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void addIMEventListener(IMEventListener listener) {
        if (!listeners.containsKey(listener)) {
            listeners.put(listener, V2TIMManager.getInstance().getLoginUser());
        }
    }

    public static synchronized void removeIMEventListener(IMEventListener listener) {
        listeners.remove(listener);
    }

    /** Hands a message sent to a user logged in here to that user's listeners. */
    public static void dispatch(V2TIMMessage message) {
        String current = V2TIMManager.getInstance().getLoginUser();
        List<IMEventListener> to = new ArrayList<IMEventListener>();
        synchronized (TUIKit.class) {
            for (Map.Entry<IMEventListener, String> listener : listeners.entrySet()) {
                if (message.getUserID().equals(listener.getValue() != null ? listener.getValue() : current)) {
                    to.add(listener.getKey());
                }
            }
        }
        for (IMEventListener listener : to) {
            listener.onNewMessage(message);
        }
    }

    public static void login(String userId, String userSig, IUIKitCallBack callback) {
        if (appContext == null) {
            callback.onError("TUIKit", 6013, "not initialized");
            return;
        }
        if (userId == null || userId.length() == 0 || userSig == null || userSig.length() == 0) {
            callback.onError("TUIKit", 70001, "userID or userSig is empty");
            return;
        }
        V2TIMManager.getInstance().login(userId);
        ProfileManager.getInstance().getUserModel().userId = userId;
        callback.onSuccess(null);
    }

    public static void logout(IUIKitCallBack callback) {
        String user = V2TIMManager.getInstance().getLoginUser();
        if (user == null) {
            callback.onError("TUIKit", 6014, "not logged in");
            return;
        }
        V2TIMManager.getInstance().logout(user);
        callback.onSuccess(null);
    }

    public static void unInit() {
        synchronized (TUIKit.class) {
            listeners.clear();
        }
        appContext = null;
    }
}
