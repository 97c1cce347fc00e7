package fox.app;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.liteav.login.ProfileManager;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IMEventListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For ./start: another IM user, as on another device, who sends custom messages to the app's user;
 * what reaches such users, and what the IM answers them, is kept for printing.
 */
public class ImPeer {
    /**
     * Filled from IM callbacks and emptied by take; both go through the class lock.
     */
    private static final List<String> notes = new ArrayList<String>();
    /** Each user's listener: it hears what reaches that user. */
    private static final Map<String, IMEventListener> listeners = new HashMap<String, IMEventListener>();

    /**
     * One listener per user, made on first use, so every send registers the same object for that
     * user.
     */
    private static synchronized IMEventListener listener(String user) {
        return listeners.computeIfAbsent(user, u -> new IMEventListener() {
            @Override
            public void onNewMessage(V2TIMMessage message) {
                // Decoded as UTF-8, the charset send encodes with.
                note("im to " + message.getUserID() + ": " + new String(message.getCustomElem().getData(), StandardCharsets.UTF_8));
            }
        });
    }

    private static synchronized void note(String text) {
        notes.add(text);
    }

    /** The user logs in and sends the JSON to the app's logged-in user; the app's user stays the IM's current one. */
    public static void send(String user, String json) {
        V2TIMManager im = V2TIMManager.getInstance();
        String appUser = ProfileManager.getInstance().getUserModel().userId;
        // Kept before the peer's login replaces it, so the app's user can be logged in again after
        // the send.
        String previous = im.getLoginUser();
        im.login(user);
        TUIKit.addIMEventListener(listener(user));
        im.sendC2CCustomMessage(json.getBytes(StandardCharsets.UTF_8), appUser, new V2TIMValueCallback<V2TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                // Failures only show in the next printout.
                note("im error " + code + ": " + desc);
            }

            @Override
            public void onSuccess(V2TIMMessage message) {
            }
        });
        if (previous != null) {
            im.login(previous);
        } else {
            // With no user of the app's, none can answer: the peer leaves too.
            im.logout(user);
        }
    }

    /**
     * Returns and clears, so each note is printed once.
     */
    public static synchronized List<String> take() {
        List<String> copy = new ArrayList<String>(notes);
        notes.clear();
        return copy;
    }
}
