package zalvalin.pingan.ai.request.biap.net;

import android.util.Log;

/**
 * Stand-in for the ESSC SDK's logger: writes to the Android log while debug is on.
 */
public class LogUtils {

    private static boolean debug = true;

    public static void setDEBUG(boolean isDebug) {
        debug = isDebug;
    }

    public static void e(String msg) {
        if (debug) {
            Log.e("ESSC", msg);
        }
    }
}
