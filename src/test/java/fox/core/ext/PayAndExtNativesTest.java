/*
 * Drives the "native" plugin's "call" action through AppHost the way a page would, booting a fresh
 * host for each test. call() passes the action and its parameter as a two-element JSON array under
 * a new callback id. It answers yes to every question the host raises until none remain, then
 * reads the final callback for that id. Each reply is flattened into the JSON found under "data",
 * with the callback's status added, so tests read status, code, message and data from one object.
 */
package fox.core.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fox.app.AppHost;
import fox.app.WeChat;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The pay, ESSC and Baidu location natives as the page calls them: native call(action, param), async. */
@RunWith(RobolectricTestRunner.class)
public class PayAndExtNativesTest {
    private AppHost host;
    /**
     * Counter behind the callback ids "p1", "p2", and so on, which keeps each call's reply
     * separate.
     */
    private int calls;

    @Before
    public void boot() {
        host = new AppHost();
        host.boot(15000);
    }

    /** Calls the action and returns the reply: {status, code, message, data}. */
    private JSONObject call(String action, String param) throws Exception {
        String id = "p" + (++calls);
        host.exec(host.mainWebView(), "native", "call", new JSONArray(Arrays.asList(action, param)).toString(), id, 10000);
        // While the host reports a pending question, it is answered with true and the host settles
        // for up to 10000 before checking again, so the async action can reach its final callback.
        while (host.asked() != null) {
            host.answer(true);
            host.settle(10000);
        }
        return replyTo(id);
    }

    private JSONObject replyTo(String id) throws Exception {
        JSONArray callback = host.finalCallback(id);
        assertTrue("no reply to " + id, callback != null);
        // Element 2 of the callback is the status and element 3 is JSON whose "data" field is
        // itself a JSON string. That inner string is parsed and the status is put into it, so a
        // callback [.., .., "0", "{\"data\":\"{..}\"}"] becomes {.., "status":"0"}.
        return new JSONObject(new JSONObject(callback.getString(3)).getString("data")).put("status", callback.getString(2));
    }

    @Test
    public void aliPayWithoutTheAlipayAppAnswersTheSdksFailedStatus() throws Exception {
        JSONObject reply = call("aliPay", "app_id=2021&biz_content=%7B%22out_trade_no%22%3A%22T1%22%7D&sign=abc");
        // Status "0" means the action ran; the SDK's own outcome sits in the nested data.
        assertEquals("0", reply.getString("status"));
        // The SDK took the order (not 5000, a repeated request) and, with no network, answers it failed.
        assertEquals("4000", new JSONObject(reply.getString("data")).getString("resultStatus"));
    }

    @Test
    public void cmbPayAnswersUnpaidAndAnEmptyOrderUnknownResult() throws Exception {
        JSONObject reply = call("cmbPay", "{\"appid\":\"0001\",\"jsonRequestDataRrl\":\"{\\\"orderNo\\\":\\\"T1\\\"}\"}");
        assertEquals("0", reply.getString("status"));
        assertEquals("1", new JSONObject(reply.getString("data")).getString("errCode"));
        // An empty parameter is answered with status "2" rather than "0", with the message checked
        // on the next lines.
        reply = call("cmbPay", "");
        assertEquals("2", reply.getString("status"));
        assertEquals("unknown result", reply.getString("message"));
    }

    @Test
    public void wxPayWithoutWeChatFailsAndWithItWeChatsAnswerComesThroughTheEntryScreen() throws Exception {
        String order = "{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"x\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}";
        JSONObject reply = call("wxPay", order);
        assertEquals("2", reply.getString("status"));
        assertEquals("微信支付请求未能发出", reply.getString("message"));

        // After this call the host reports WeChat as installed, so the same order now gets status
        // "0", and the answer's errCode arrives in the nested data.
        WeChat.install();
        reply = call("wxPay", order);
        assertEquals("0", reply.getString("status"));
        assertEquals("-2", new JSONObject(reply.getString("data")).getString("errCode"));
    }

    @Test
    public void esscSignAnswersTheSignedResultAndMissingKeysAnError() throws Exception {
        JSONObject reply = call("esscsign", "{\"user_id\":\"u1\",\"user_card_no\":\"110101199001011234\",\"real_name\":\"Zhang San\"}");
        assertEquals("0", reply.getString("status"));
        assertEquals("u1", new JSONObject(reply.getString("data")).getString("userId"));
        // The user's name and ID number are not written to the device log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Checks every message captured by the log shadow during the call.
            assertFalse(item.msg, item.msg.contains("110101199001011234") || item.msg.contains("Zhang San"));
        }
        // Only user_id is given, so the keys the first call supplied are missing and the call
        // answers status "2".
        reply = call("esscsign", "{\"user_id\":\"u1\"}");
        assertEquals("2", reply.getString("status"));
    }

    @Test
    public void baiduLocationAnswersTheDevicesFixOrTimesOut() throws Exception {
        // No location has been set, so the 300 timeout runs out and the call answers status "2".
        JSONObject reply = call("getLocation", "{\"timeout\":300}");
        assertEquals("2", reply.getString("status"));
        assertEquals("can not get location information", reply.getString("message"));
        // Sets the device location; the next call, with a longer timeout, returns it, and each
        // coordinate is compared to within 1e-9.
        host.locateAt(31.2304, 121.4737);
        reply = call("getLocation", "{\"timeout\":3000}");
        assertEquals("0", reply.getString("status"));
        JSONObject location = new JSONObject(reply.getString("data"));
        assertEquals(31.2304, location.getDouble("latitude"), 1e-9);
        assertEquals(121.4737, location.getDouble("longitude"), 1e-9);
    }
}
