/*
 * Tests incoming-call handling over IM. Each test boots the app, logs a second IM user, "doctor",
 * into the same manager, and logs the app in as "patient" through the page's native plugin. The
 * doctor sends custom JSON messages to the patient, and a listener registered in setUp collects
 * the app's replies in doctorGot. The tests then inspect the invite dialog, press its buttons and
 * check which reply, if any, came back.
 */
package fox.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.liteav.login.ProfileManager;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.base.IMEventListener;
import com.tencent.rtc.RTCActivity;


import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The IM jobs: login and logout through the native plugin, and the call invite that MainActivity.initTIM handles. */
@RunWith(RobolectricTestRunner.class)
public class TIMCallTest {
    private AppHost host;
    /** What reaches the doctor, the second IM user, who calls the app's user. */
    private final List<JSONObject> doctorGot = new ArrayList<>();
    /**
     * Source of tim()'s callback IDs; each test instance starts at 0, so the IDs run t1, t2 and so
     * on.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        // The IM kit lives as long as the process: drop the listeners of earlier tests' activities.
        TUIKit.unInit();
        TUIKit.init(RuntimeEnvironment.getApplication(), 0, TUIKit.getConfigs());
        host = new AppHost();
        host.boot(15000);
        // The doctor logs in and the listener is added before the app's own login, so both users
        // exist when a test starts sending.
        V2TIMManager.getInstance().login("doctor");
        TUIKit.addIMEventListener(new IMEventListener() {
            @Override
            public void onNewMessage(V2TIMMessage message) {
                // Keeps only messages with user ID "doctor" and decodes their payload as UTF-8
                // JSON; a payload that is not JSON throws rather than being skipped.
                if ("doctor".equals(message.getUserID())) {
                    try {
                        doctorGot.add(new JSONObject(new String(message.getCustomElem().getData(), StandardCharsets.UTF_8)));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        // The literal yields {\"timId\":\"patient\",...}, which tim() places as a JSON string
        // inside the ["timLogin", ...] array; "0" is success.
        assertEquals("0", tim("timLogin", "{\\\"timId\\\":\\\"patient\\\",\\\"timSig\\\":\\\"sig-1\\\"}"));
        assertEquals("patient", ProfileManager.getInstance().getUserModel().userId);
    }

    @After
    public void tearDown() {
        V2TIMManager.getInstance().logout("doctor");
        V2TIMManager.getInstance().logout("patient");
    }

    /** The page calls the IM action through the native plugin; the status of its answer. */
    private String tim(String action, String params) throws Exception {
        // Example: a test's first call gets "t1" and its second "t2"; finalCallback uses the ID to
        // find this call's closing answer.
        String id = "t" + (++calls);
        host.exec(host.mainWebView(), "native", "call", "[\"" + action + "\",\"" + params + "\"]", id, 5000);
        org.json.JSONArray reply = host.finalCallback(id);
        assertNotNull(reply);
        // Element 2 of the final reply is the status: "0" when a login or logout worked, "2" for a
        // login without timSig.
        return reply.getString(2);
    }

    /** The doctor sends a custom message to the app's user. */
    private void doctorSends(String json) {
        V2TIMManager.getInstance().sendC2CCustomMessage(json.getBytes(StandardCharsets.UTF_8), "patient",
                new V2TIMValueCallback<V2TIMMessage>() {
                    @Override
                    public void onError(int code, String desc) {
                        throw new AssertionError(desc);
                    }

                    @Override
                    public void onSuccess(V2TIMMessage message) {
                    }
                });
        // Lets the delivery and the app's reaction, such as showing the invite dialog, run before
        // the caller checks the screen.
        host.idle();
    }

    private static String invite(String type) {
        // Only msgType varies: every invite is for room "88" from IM ID "doctor".
        return "{\"msgType\":\"" + type + "\",\"roomId\":\"88\",\"tImid\":\"doctor\",\"userName\":\"王医生\"}";
    }

    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so this returns null after a hang-up even though a
        // dialog was created.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static View find(View view, String text) {
        // Depth-first search; the whole text must be equal, and null means no match anywhere below
        // the view.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Idles so the reply arrives, then requires exactly one reply, for room "88", carrying the app
     * user's ID "patient" rather than the doctor's.
     */
    private void assertHangUp(String type) throws Exception {
        host.idle();
        assertEquals(1, doctorGot.size());
        JSONObject hangUp = doctorGot.get(0);
        assertEquals(type, hangUp.getString("msgType"));
        assertEquals("88", hangUp.getString("roomId"));
        assertEquals("patient", hangUp.getString("tImid"));
    }

    @Test
    public void inviteShowsTheCallerAndRejectSendsTheHangUp() throws Exception {
        doctorSends(invite("1"));
        Dialog dialog = shownDialog();
        assertNotNull(dialog);
        assertNotNull(find(dialog.getWindow().getDecorView(), "王医生邀请您进行语音问诊"));

        // Rejecting both dismisses the dialog and sends one reply with msgType "3".
        find(dialog.getWindow().getDecorView(), "挂断").performClick();
        assertFalse(dialog.isShowing());
        assertHangUp("3");
    }

    @Test
    public void answerOpensTheCallScreenAndItsReturnSendsTheHangUp() throws Exception {
        doctorSends(invite("2"));
        Dialog dialog = shownDialog();
        assertNotNull(find(dialog.getWindow().getDecorView(), "王医生邀请您进行视频问诊"));
        find(dialog.getWindow().getDecorView(), "接听").performClick();
        assertFalse(dialog.isShowing());

        host.runUntil(() -> host.top() instanceof RTCActivity, 5000);
        Activity call = host.top();
        assertTrue(call instanceof RTCActivity);
        // The invite's room and msgType reach the call screen as the room_id and msg_type extras.
        assertEquals("88", call.getIntent().getStringExtra("room_id"));
        assertEquals("2", call.getIntent().getStringExtra("msg_type"));
        // Answering sends nothing by itself; the reply waits for the call screen to return.
        assertTrue(doctorGot.isEmpty());

        // The call ends: the screen returns to the app with request code 1.
        call.onBackPressed();
        // The returned call screen produces msgType "4", not the rejection's "3".
        host.runUntil(() -> !doctorGot.isEmpty(), 5000);
        assertHangUp("4");
    }

    @Test
    public void afterTheAppIsStartedAgainAnInviteRingsOnlyOnTheNewScreen() throws Exception {
        host.relaunch(15000);
        doctorSends(invite("1"));
        int ringing = 0;
        // Counts every shown dialog that carries the invite text; a count of one means only the
        // relaunched screen rings.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && find(shown.getWindow().getDecorView(), "王医生邀请您进行语音问诊") != null) {
                ringing++;
            }
        }
        assertEquals(1, ringing);
    }

    @Test
    public void theOtherSideHangingUpClosesTheInviteAndIncompleteMessagesAreIgnored() throws Exception {
        doctorSends(invite("1"));
        Dialog dialog = shownDialog();
        assertNotNull(dialog);
        // A msgType "3" from the doctor closes the ringing invite, and the app sends nothing back
        // for it.
        doctorSends("{\"msgType\":\"3\",\"roomId\":\"88\",\"tImid\":\"doctor\",\"userName\":\"王医生\"}");
        assertFalse(dialog.isShowing());
        assertTrue(doctorGot.isEmpty());

        // An invite that lacks roomId is ignored, so no dialog shows.
        doctorSends("{\"msgType\":\"1\",\"tImid\":\"doctor\",\"userName\":\"王医生\"}");
        assertNull(shownDialog());

        assertEquals("0", tim("timLogout", "{}"));
        assertNull(V2TIMManager.getInstance().getLoginUser());
    }

    @Test
    public void aLoginWithoutItsSignatureAnswersAnError() throws Exception {
        // Without timSig the plugin answers status "2" instead of logging in.
        assertEquals("2", tim("timLogin", "{\\\"timId\\\":\\\"patient\\\"}"));
    }
}
