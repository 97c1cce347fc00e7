package hc.mhis.paic.com.essclibrary.scancode.activity;

import android.app.Application;
import android.util.DisplayMetrics;

/**
 * Stand-in for the ESSC SDK's scanner setup: keeps the screen size the scan screen fits its
 * viewfinder to.
 */
public class ZXingLibrary {

    static int screenWidth;

    public static void initDisplayOpinion(Application application) {
        // EsscSDK.getInstance() before init passes no application.
        if (application != null) {
            DisplayMetrics metrics = application.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
        }
    }

    /** The viewfinder's side: two thirds of the screen width. */
    public static int viewfinderSize() {
        return screenWidth * 2 / 3;
    }
}
