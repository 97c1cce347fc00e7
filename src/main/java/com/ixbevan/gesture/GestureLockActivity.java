/*
 * Runs a gesture-password screen in one of three modes chosen by the "gesActionType" extra: 0 sets
 * a new pattern by drawing it twice, 1 checks a drawing against the hash passed in "oldGesPwd",
 * and 2 checks the old pattern first and then sets a new one twice. Each finished drawing is
 * hashed with MD5Util and judged in onComplete, using tempGesText, attemptCount and isVerified as
 * shared state. On success the hash goes to the callback held by GestureLockManager after a short
 * delay, and the screen closes.
 */
package com.ixbevan.gesture;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbevan.gesture.listener.OnGestureLockCallBack;
import com.ixbevan.gesture.listener.OnGestureLockListener;
import com.ixbevan.gesture.painter.JDFinancePainter;
import com.ixbevan.gesture.util.MD5Util;

public class GestureLockActivity extends Activity implements View.OnClickListener {

    private static String TAG = "ges";
    private TextView mTopbarTitle, mTopbarRightBtn, mLeftBtn, mRightBtn;
    private RelativeLayout mBackBtn, mTopbarView;
    private GestureLockView mGestureLockView;
    /**
     * Read once in onCreate: 0 set, 1 verify, 2 change. Any other value matches no branch in
     * onComplete or configGestureLock.
     */
    private int gesActionType;
    private LinearLayout mBottomView, mRootView;
    private ImageView mGesLogo;
    private TextView mTips1, mTips2;
    private OnGestureLockCallBack gesCallBack;
    private String tempGesText = ""; //缓存用户设置的手势密码
    private int attemptCount;//用户设置手势密码的尝试次数
    private int minPointCount = 4;//手势密码最少点数限制
    private boolean isVerified = false;//当类型为修改手势密码时，修改手势前需要先验证原手势密码的正确性

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestur_lock);

        // An absent or empty extra leaves tempGesText at its initial value.
        String gesStr = getIntent().getStringExtra("oldGesPwd");
        if (!TextUtils.isEmpty(gesStr)) {
            tempGesText = gesStr;
        }
        gesActionType = getIntent().getIntExtra("gesActionType", 0);

        initView();
    }

    private void initView() {
        mTopbarTitle = findViewById(R.id.ges_topbar_title);
        mTopbarRightBtn = findViewById(R.id.ges_topbar_right_btn);
        mTopbarRightBtn.setOnClickListener(this);
        mBackBtn = findViewById(R.id.ges_back_btn);
        mBackBtn.setOnClickListener(this);
        mTopbarView = findViewById(R.id.ges_topbar_view);

        mGesLogo = findViewById(R.id.ges_iv_logo);
        mTips1 = findViewById(R.id.ges_tv_tips1);
        mTips2 = findViewById(R.id.ges_iv_tips2);
        mGestureLockView = findViewById(R.id.ges_lock_view);

        mLeftBtn = findViewById(R.id.ges_bottom_left_btn);
        mLeftBtn.setOnClickListener(this);
        mRightBtn = findViewById(R.id.ges_bottom_right_btn);
        mRightBtn.setOnClickListener(this);
        mBottomView = findViewById(R.id.ges_bottom_view);

        mRootView = findViewById(R.id.ges_rootview);

        // Painter and listener are attached unconditionally, but the colors and mode layout in
        // configGestureLock are skipped when no callback is registered.
        mGestureLockView.setPainter(new JDFinancePainter());
        mGestureLockView.setGestureLockListener(new OnGestureLockListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(String result) {

            }

            @Override
            public void onComplete(String result) {
                // Comparisons below use this hash, so a stored value in tempGesText must be in the
                // same form, such as one produced by MD5Util.md5Hex.
                String encrypt = MD5Util.md5Hex(result);
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                // A result shorter than minPointCount (4) characters shows a warning and is
                // cleared. It neither counts as an attempt nor changes tempGesText.
                if (result.length() < minPointCount) {
                    mTips1.setText("密码长度太短，解锁图案应至少4个点");
                    mGestureLockView.clearView();
                    return;
                }
                if (gesActionType == 0) {
                    // The first drawing becomes the reference, and every later one is compared
                    // with it. attemptCount is never reset, so drawing A, then B (mismatch), then
                    // A ends in success.
                    attemptCount = attemptCount + 1;
                    if (attemptCount == 1) {
                        mTips1.setText("请再次绘制解锁图案");
                        tempGesText = encrypt;
                    } else {
                        if (encrypt.equals(tempGesText)) {
                            mTips1.setText("设置成功");
                            // The callback and finish come 500 ms later, and the success text
                            // remains on screen until then.
                            setResult(encrypt);
                        } else {
                            mTips1.setText("两次手势输入不一致，请重新输入");
                        }
                    }
                    // Clearing follows every outcome here, including success while the delayed
                    // finish is pending.
                    mGestureLockView.clearView();
                } else if (gesActionType == 1) {
                    if (encrypt.equals(tempGesText)) {
                        mTips1.setText("手势解锁成功");
                        setResult(encrypt);
                    } else {
                        mTips1.setText("手势解锁失败，请再试一次");
                    }
                    mGestureLockView.clearView();
                } else if (gesActionType == 2) {
                    // The old pattern must match first. On a match, the layout switches to the
                    // new-pattern look: bottom buttons hidden and top bar shown without its right
                    // button. isVerified then stays true for the rest of the screen's life.
                    if (!isVerified) {
                        if (encrypt.equals(tempGesText)) {
                            isVerified = true;
                            mBottomView.setVisibility(View.GONE);
                            mGesLogo.setVisibility(View.INVISIBLE);
                            mTopbarTitle.setText(R.string.ges_txt_modify);
                            mRootView.setBackgroundResource(R.color.colorGesDefultBg);
                            mTopbarView.setVisibility(View.VISIBLE);
                            mTips2.setVisibility(View.VISIBLE);
                            mTopbarRightBtn.setVisibility(View.INVISIBLE);
                            mTips1.setText("请输入新的手势密码");
                        } else {
                            mTips1.setText("手势解锁失败，请再试一次");
                        }
                    } else {
                        // Counting starts only after verification, so the first new drawing
                        // overwrites the old hash and becomes the reference for the second.
                        attemptCount = attemptCount + 1;
                        if (attemptCount == 1) {
                            mTips1.setText("请再次输入手势密码");
                            tempGesText = encrypt;
                        } else {
                            if (encrypt.equals(tempGesText)) {
                                mTips1.setText("手势密码修改成功");
                                setResult(encrypt);
                            } else {
                                mTips1.setText("两次手势输入不一致，请重新输入");
                            }
                        }
                    }
                    mGestureLockView.clearView();
                }
            }
        });
        configGestureLock();
    }

    /**
     * 根据操作类型配置手势密码界面
     */
    private void configGestureLock() {
        // Read once, so the callback must be registered through GestureLockManager.addGesCallBack
        // before this screen opens. With none, the layout and colors below are not applied.
        gesCallBack = GestureLockManager.getInstance().getGesCallBack();
        if (gesCallBack == null) {
            Log.e(TAG, "callback can not be NULL");
            return;
        }
        // Mode 0 hides the bottom buttons and logo. Modes 1 and 2 hide the top bar and second tip,
        // and share the lock title until mode 2 passes verification.
        if (gesActionType == 0) {
            mBottomView.setVisibility(View.GONE);
            mGesLogo.setVisibility(View.INVISIBLE);
            mTopbarTitle.setText(R.string.ges_txt_set);
        } else if (gesActionType == 1) {
            mTopbarView.setVisibility(View.INVISIBLE);
            mTips2.setVisibility(View.GONE);
            mTopbarTitle.setText(R.string.ges_txt_lock);
        } else if (gesActionType == 2) {
            mTopbarView.setVisibility(View.INVISIBLE);
            mTips2.setVisibility(View.GONE);
            mTopbarTitle.setText(R.string.ges_txt_lock);
        }
        mGestureLockView.setNormalColor(getResources().getColor(R.color.colorGesNormalColor));
        mGestureLockView.setPressColor(getResources().getColor(R.color.colorGesPressColor));
        mGestureLockView.setErrorColor(getResources().getColor(R.color.colorGesErrorColor));
        mGestureLockView.setUseAnim(true);
        mGestureLockView.setLineThickness(3);
    }

    @Override
    public void onClick(View view) {
        // The top-right and both bottom buttons notify the callback (skipped if null) and then
        // close. The back button only closes, so no callback hears of it.
        int viewId = view.getId();
        if (viewId == R.id.ges_topbar_right_btn) {
            if (gesCallBack != null) {
                gesCallBack.onJumpGesture();
            }
            finish();
        } else if (viewId == R.id.ges_back_btn) {
            finish();
        } else if (viewId == R.id.ges_bottom_left_btn) {
            if (gesCallBack != null) {
                gesCallBack.onForgetGesture();
            }
            finish();
        } else if (viewId == R.id.ges_bottom_right_btn) {
            if (gesCallBack != null) {
                gesCallBack.onSwitchLogin();
            }
            finish();
        }
    }

    /**
     * @param result MD5加密结果
     */
    private void setResult(final String result) {
        // The task passes the current gesActionType with the hash, so one callback can tell set,
        // verify and change results apart.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gesCallBack != null) {
                    gesCallBack.onGestureResult(gesActionType, result);
                }
                finish();
            }
        }, 500);
    }
}
