/*
 * Stand-in for the CMB one-net payment SDK (billing, not rebuilt here). No bank app or payment
 * gateway is reached: every request is answered unpaid, on the main thread, to the handler last
 * given to handleIntent.
 */
package cmbapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class CMBApi {
    /** The code of an unpaid answer. */
    public static final int UNPAID = 1;

    private CMBEventHandler handler;

    CMBApi(Activity activity, String appId) {
    }

    /** Keeps the handler for the answers; an intent of this stand-in carries no answer. */
    public void handleIntent(Intent intent, CMBEventHandler handler) {
        this.handler = handler;
    }

    public void sendReq(final CMBRequest request) {
        final CMBEventHandler target = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CMBResponse response = new CMBResponse();
                response.respCode = UNPAID;
                response.respMsg = "unpaid: no payment was made for " + request.method;
                if (target != null) {
                    target.onResp(response);
                }
            }
        });
    }
}
