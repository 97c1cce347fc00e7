/*
 * Shows a translucent, non-cancelable dialog with a progress bar and a status line. The static
 * open, close and sendMessage methods keep at most one dialog per Context in a shared map, and
 * they are synchronized on the class. open replaces any dialog already showing for that context,
 * sendMessage updates the dialog only while it is showing, and close removes and dismisses it. On
 * first layout the status view works out how many GBK bytes fit in two lines, and setStatus trims
 * its text to that limit.
 */
package fox.app.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import fox.app.R;
import fox.core.util.DisplayUtil;

import java.util.HashMap;
import java.util.Map;

public class Splash extends Dialog {
    private ProgressBar progressBar;
    private TextView textView;
    private static Map<Context, Splash> splashMap = new HashMap<Context, Splash>();
    /**
     * Stays -1 until the first layout pass measures the view, and cutString leaves text untouched
     * while it is -1.
     */
    private int maxDisplayCharNum = -1;

    public Splash(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public int getMaxDisplayCharNum() {
        return maxDisplayCharNum;
    }

    /**
     * Measures length in GBK bytes, where ASCII takes one byte. Once the text is too long, it
     * drops three characters at a time until it fits in maxLength - 3 bytes, which leaves room for
     * the ellipsis. With a limit of 10, 'abcdefghijkl' (12 bytes) becomes 'abcdefghi', then
     * 'abcdef', and the method returns 'abcdef...'.
     */
    private String cutString(String value, int maxLength) {
        if (maxLength == -1) {
            return value;
        }
        try {
            int byteSize = value.getBytes("GBK").length;
            if (byteSize <= maxLength) {
                return value;
            }
            do {
                value = value.substring(0, value.length() - 3);
                byteSize = value.getBytes("GBK").length;
            } while (byteSize > maxLength - 3);

            return value + "...";
        } catch (Exception ex) {
            Log.e("fox", ex.getMessage(), ex);
            return value;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither an outside touch nor the back key dismisses the dialog, so only close removes
        // it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.splash);
        progressBar = (ProgressBar) findViewById(R.id.load_progress_bar);
        textView = (TextView) findViewById(R.id.load_tip);

        ViewTreeObserver vtObserver = textView.getViewTreeObserver();
        vtObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {
                int width = textView.getWidth();
                Paint paint = new Paint();
                paint.setTextSize(textView.getTextSize());
                Paint.FontMetrics fm = paint.getFontMetrics();
                // Line height runs from the font's top to its descent, plus 2 px, and the view is
                // then sized to two such lines.
                int lineHeight = (int) (Math.ceil(fm.descent - fm.top) + 2);
                // Measured once: setHeight lays the view out again, which would call this again.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                textView.setHeight(lineHeight * 2);

                String text = "张三";
                float textWidth = paint.measureText(text);

                // Width of one GBK byte, the unit cutString counts in: a sample character is two
                // bytes, so a quarter of the two-character sample string.
                double charWidth = textWidth / 4.0f;
                // Two lines' worth of bytes: for a 600 px view and 30 px characters this gives
                // 2 * 600 / 15 = 80.
                double maxCharNum = 2 * width / charWidth;
                maxDisplayCharNum = (int) maxCharNum;
            }
        });
        getWindow().setWindowAnimations(R.style.FoxSplashAnim);
        adjustUI();
    }

    private void adjustUI() {
        int height = DisplayUtil.dip2px(getContext(), 300);
        int screenHeight = DisplayUtil.getScreenHeight();
        double rate = height * 1.0 / screenHeight;
        if (rate > 0.8) {
            TextView copyRight = (TextView) findViewById(R.id.copy_right);
            copyRight.setVisibility(View.INVISIBLE);
        }

    }

    public void setStatus(String text, double finishRate) {
        int maxDisplayCharNum = getMaxDisplayCharNum();
        text = cutString(text, maxDisplayCharNum);
        // finishRate is truncated to an int before it reaches the progress bar.
        progressBar.setProgress((int) finishRate);
        textView.setText(text);
    }

    public synchronized static void open(Context context) {
        Splash splash = splashMap.get(context);
        // A dialog still showing for the same context is dismissed before the new one takes its
        // place in the map.
        if (splash != null && splash.isShowing()) {
            splash.dismiss();
        }
        splash = new Splash(context);
        splash.show();
        splashMap.put(context, splash);
    }

    public synchronized static void close(Context context) {
        // Removing first means a second close for the same context finds nothing and does nothing.
        Splash splash = splashMap.remove(context);
        if (splash != null && splash.isShowing()) {
            splash.dismiss();
        }
    }

    public synchronized static void sendMessage(Context context, String text, double progress) {
        Splash splash = splashMap.get(context);
        if (splash != null && splash.isShowing()) {
            splash.setStatus(text, progress);
        }
    }

}
