/*
 * Shows WritePad in a dialog-sized window and hands the outcome back to the caller as an activity
 * result. The size and save path come from a JSON string in the "params" extra. Sizes are given
 * either as a percentage of the screen or as a number passed through DisplayUtil.sp2px. A missing
 * size falls back to 80% of the display width or 70% of its height. The clear, OK and cancel
 * buttons act on the pad, and OK and cancel end through the private setResult helper, which puts a
 * message in the "result" extra and finishes.
 */
package fox.device.system.view.writepad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import fox.core.util.BitmapUtil;
import fox.core.util.DisplayUtil;
import fox.device.system.R;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 手写窗口 Activity
 */
public class WritePadActivity extends Activity {
    /**
     * Created in onCreate only after the window attributes are applied.
     */
    private WritePad writePad;
    /**
     * Destination file for the signature; it stays null when params has no "path".
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_pad);
        // 导致Activity不会因为在Activity之外的触摸事件而自动停止
        setFinishOnTouchOutside(false);
        // 获取参数
        int w = -1, h = -1;
        // A width or height of -1 means unspecified, which selects the screen-fraction defaults
        // below.
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // An absent or empty params string leaves json null, so every default applies.
                String params = intent.getStringExtra("params");
                JSONObject json = null;
                if (params != null && params.length() > 0) {
                    JSONTokener jsonParser = new JSONTokener(params);
                    // A top-level value that is not a JSON object fails this cast and lands in the
                    // catch below.
                    json = (JSONObject) jsonParser.nextValue();
                }
                if (json != null) {
                    if (json.has("width")) {
                        // A trailing "%" marks a screen fraction: "50%" on a 1080 px wide screen
                        // gives 0.5 × 1080 = 540 px.
                        String sWidth = json.getString("width");
                        // 百分比尺寸
                        if (sWidth.endsWith("%")) {
                            sWidth = sWidth.substring(0, sWidth.length() - 1);
                            double fraction = Double.parseDouble(sWidth) / 100;
                            int screenWidth = DisplayUtil.getScreenWidth();
                            w = (int) (screenWidth * fraction);
                        } else {
                            // A value without "%" must read as an integer, otherwise getInt
                            // throws.
                            w = json.getInt("width");
                            w = DisplayUtil.sp2px(this, w);
                        }
                    }
                    if (json.has("height")) {
                        String sHeight = json.getString("height");
                        // 百分比尺寸
                        if (sHeight.endsWith("%")) {
                            sHeight = sHeight.substring(0, sHeight.length() - 1);
                            double fraction = Double.parseDouble(sHeight) / 100;
                            int screenHeight = DisplayUtil.getScreenHeight();
                            h = (int) (screenHeight * fraction);
                        } else {
                            h = json.getInt("height");
                            h = DisplayUtil.sp2px(this, h);
                        }
                    }
                    if (json.has("path")) {
                        path = json.getString("path");
                    }
                }
            } catch (Exception ex) {
                // Values parsed before the failure are kept and the rest use defaults. For
                // example, a valid width followed by a bad height keeps the width.
                Log.e("wirtePad", ex.getMessage(), ex);
            }
        }
        // 设置窗口参数
        // 获得窗口管理器
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // 取得窗口属性
        android.view.WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // 屏幕尺寸
        Point outSize = new Point();
        // The display size in pixels is the base for the default window size.
        display.getSize(outSize);
        // 未指定时窗口高度为屏幕的高度的 0.7
        if(h == -1){
            // For example, a 1920 px tall display gives a 1344 px high window.
            layoutParams.height = (int) (outSize.y * 0.7);
        }else{
            layoutParams.height = h;
        }
        // 未指定时窗口宽度为屏幕的宽度的 0.8
        if(w == -1){
            layoutParams.width = (int) (outSize.x * 0.8);
        }else{
            layoutParams.width = w;
        }
        // A fully opaque window with no dimming of what lies behind it.
        layoutParams.alpha = 1.0f; // 设置窗口本身的透明度
        layoutParams.dimAmount = 0.0f; // 设置黑暗度

        // The attributes only take effect once they are set back on the window.
        getWindow().setAttributes(layoutParams); // 设置生效
        writePad = new WritePad(this);
        FrameLayout frameLayout = findViewById(R.id.tablet_view);
        frameLayout.addView(writePad);
        // Focus goes to the pad.
        writePad.requestFocus();

        Button btnClear = findViewById(R.id.tablet_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                writePad.clear();
            }
        });

        Button btnOk = findViewById(R.id.tablet_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no path the window still closes under RESULT_OK, carrying the message text
                // in place of a file path.
                if (path == null || path.length() == 0) {
                    setResult(Activity.RESULT_OK, "文件路径不存在");
                    return;
                }
                try{
                    Bitmap bitmap = writePad.getCacheBitmap();
                    // Saves only committed strokes, since the cache bitmap holds nothing of the
                    // live path.
                    BitmapUtil.saveBitmap(bitmap, path);
                    setResult(Activity.RESULT_OK, path);
                } catch (Exception e){
                    Log.e("writepad", e.getMessage(), e);
                    // The save error message is returned under RESULT_FIRST_USER, so the caller
                    // reports it as an error.
                    setResult(Activity.RESULT_FIRST_USER, e.getMessage());
                }
            }
        });

        Button btnCancel = findViewById(R.id.tablet_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel closes without saving and reports RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED, "取消");
            }
        });
    }

    /**
     * 设置返回数据
     *
     * @param code    返回状态码
     * @param message 返回消息
     */
    private void setResult(int code, String message) {
        // Every outcome passes through here: the code is logged, the message goes under "result",
        // and the activity finishes.
        Log.e("result", "code:" + code + ",message:" + message);
        Intent data = new Intent();
        data.putExtra("result", message);
        setResult(code, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items leaves the options menu empty.
        return true;
    }
}
