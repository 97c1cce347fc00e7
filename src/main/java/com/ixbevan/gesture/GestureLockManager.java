/*
 * Holds one process-wide callback and opens GestureLockActivity in a chosen mode. A caller
 * registers an OnGestureLockCallBack with addGesCallBack and then calls one of the three launch
 * methods. Each launch method puts the mode number (0, 1 or 2) into the Intent, and modes 1 and 2
 * also carry the stored hash. The activity later reads the callback back through getInstance.
 */
package com.ixbevan.gesture;

import android.content.Context;
import android.content.Intent;

import com.ixbevan.gesture.listener.OnGestureLockCallBack;

public class GestureLockManager {

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile GestureLockManager instance;
    private OnGestureLockCallBack gesCallBack;

    private GestureLockManager() {
    }

    /**
     * 单例模式、建议使用全局单例
     *
     * @return GestureLockManager instance
     */
    public static GestureLockManager getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (GestureLockManager.class) {
                if (instance == null) {
                    instance = new GestureLockManager();
                }
            }
        }
        return instance;
    }

    public OnGestureLockCallBack getGesCallBack() {
        return gesCallBack;
    }

    /**
     * 添加手势密码回调
     *
     * @param gesCallBack OnGestureLockCallBack
     */
    public void addGesCallBack(OnGestureLockCallBack gesCallBack) {
        // Replaces any earlier callback. null turns off the activity's mode setup and result
        // delivery.
        this.gesCallBack = gesCallBack;
    }

    /**
     * 打开设置密码界面
     *
     * @param context 上下文
     */
    public void setGesturePwd(Context context) {
        Intent intent = new Intent(context, GestureLockActivity.class);
        intent.putExtra("gesActionType", 0);
        context.startActivity(intent);
    }

    /**
     * 打开验证密码界面
     *
     * @param context   上下文
     * @param enGesText 需要验证的手势密码MD5加密结果
     */
    public void verifyGesturePwd(Context context, String enGesText) {
        Intent intent = new Intent(context, GestureLockActivity.class);
        intent.putExtra("gesActionType", 1);
        intent.putExtra("oldGesPwd", enGesText);
        context.startActivity(intent);
    }

    /**
     * 打开修改密码界面
     *
     * @param context   上下文
     * @param enGesText 原手势密码MD5加密结果
     */
    public void changeGesturePwd(Context context, String enGesText) {
        Intent intent = new Intent(context, GestureLockActivity.class);
        intent.putExtra("gesActionType", 2);
        intent.putExtra("oldGesPwd", enGesText);
        context.startActivity(intent);
    }

    public static enum EncryptType {
        RSA,
        AES,
        MD5
    }
}
