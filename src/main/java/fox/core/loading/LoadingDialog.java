/*
 * Shows one shared, non-cancellable spinner dialog for the whole app and counts nested open and
 * close requests. The dialog appears on the first open and is dismissed only when a matching close
 * brings the count back to zero. Both open and close post their work to the UI thread, and under a
 * static lock they share the counter and the single dialog instance. The spinner's look is an
 * index into SpinKit's Style values, taken from the caller, from a resource value or chosen at
 * random.
 */
package fox.core.loading;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.SpriteFactory;
import com.github.ybq.android.spinkit.Style;
import com.github.ybq.android.spinkit.sprite.Sprite;

import fox.core.R;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXThreadExecutor;

import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadingDialog extends Dialog {
    private int position;

    private static LoadingDialog instance;
    private static Logger logger = LoggerFactory.getLogger(LoadingDialog.class);
    /**
     * Number of open calls not yet matched by a close; the dialog is created when it goes from 0
     * to 1 and dismissed when it drops back to 0.
     */
    private static long count = 0;

    private static Lock lock = new ReentrantLock();

    public LoadingDialog(Context context, int position) {
        super(context, R.style.Fox_Loading);
        this.position = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Together with onKeyDown this keeps the user from dismissing the dialog, so its
        // visibility stays in step with count.
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.fox_loading_dialog);

        SpinKitView spinKitView = findViewById(R.id.spin_kit);
        // position must be a valid index into Style.values(); open resolves -1 to a real index
        // before constructing, so 0 selects the first style.
        Style style = Style.values()[position];
        Sprite drawable = SpriteFactory.create(style);
        spinKitView.setIndeterminateDrawable(drawable);

        getWindow().setWindowAnimations(R.style.Fox_Loading_Anim);
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    private void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    public static void open() {
        open(FXPlatform.getInstance().getMainActivity(), -1);
    }

    /**
     * -1 means "not chosen": the configured resource value is tried first, and it may itself be
     * -1.
     */
    public static void open(Context context, int loadingStyle) {
        if (loadingStyle == -1) {
            // 获取配置
            loadingStyle = context.getResources().getInteger(R.integer.fox_core_loading_style);
        }

        if(loadingStyle == -1) {
            // 随机数
            Random random = new Random(System.currentTimeMillis());
            // nextInt(n) returns 0..n-1, so the random pick is always a valid Style index.
            loadingStyle = random.nextInt(Style.values().length);
        }
        int style = loadingStyle;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    count++;
                    // Later opens only raise the count; for example open, open, close leaves count
                    // at 1 and the dialog still showing.
                    if(count > 1)
                        return;
                    instance = new LoadingDialog(context, style);
                    instance.show();
                } finally {
                    lock.unlock();
                }
            }
        };
        FXThreadExecutor.getInstance().runOnUIThread(runnable);
    }

    public static void close() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    count--;
                    if(count > 0)
                        return;
                    // Extra closes would drive count below zero, so it is reset to 0 to let the
                    // next open show the dialog again.
                    if(count < 0) {
                        count = 0;
                        return;
                    }
                    instance.dismiss();
                } finally {
                    lock.unlock();
                }
            }
        };
        FXThreadExecutor.getInstance().runOnUIThread(runnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (repeat count 0) is swallowed; repeated key events fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 屏蔽关闭
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
