package com.ixbevan.gesture.listener;

/**
 * @desc：手势密码功能回调接口
 *
 */
public interface OnGestureLockCallBack {

    /**
     * 手势密码设置后的回调
     *
     * @param type GestureActionType
     * @param result MD5加密后的
     */
    void onGestureResult(int type, String result);

    /**
     * 忘记手势密码的回调
     * 一般为跳转登录界面
     */
    void onForgetGesture();

    /**
     *  切换到用户名登录的回调
     * 一般为跳转登录界面
     */
    void onSwitchLogin();

    /**
     * 跳过手势密码的回调
     * 一般为进入主界面
     */
    void onJumpGesture();
}
