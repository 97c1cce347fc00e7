/*
 * Stand-in for the CMB one-net payment SDK (billing, not rebuilt here): makes the API for a
 * screen.
 */
package cmbapi;

import android.app.Activity;

public class CMBApiFactory {
    public static CMBApi createCMBAPI(Activity activity, String appId) {
        return new CMBApi(activity, appId);
    }
}
