package com.ixbevan.gesture.listener;

/**
 * @desc：关于手势锁操作事件监听
 *
 */
public interface OnGestureLockListener {

    /**
     * 手势开始、按下第一个点
     */
    void onStarted();

    /**
     * 手势进度变化
     * @param result 当前的手势串
     */
    void onProgress(String result);

    /**
     * 绘制完毕回调
     * @param result 绘制结果
     */
    void onComplete(String result);

}
