/*
 * Carries appearance and feedback settings for the gesture grid: guide display, three state
 * colors, animation switch, duration, scale mode and rate, vibration switch and duration, point
 * radius ratio and line thickness. Each field has a plain getter and setter, and all of them can
 * also be given at once through the full constructor.
 */
package com.ixbevan.gesture.model;

/**
 * @desc：手势属性配置类
 *
 */
public class GesConfig {
    /**
     * 是否显示手绘图案
     */
    private boolean isShowGuides;

    /**
     * 图案默认状态下颜色值
     */
    private int normalColor;

    /**
     * 手绘图案按下状态下颜色值
     */
    private int pressColor;

    /**
     * 手绘错误状态下颜色值
     */
    private int errorColor;

    /**
     * 是否启用动画
     */
    private boolean isUseAnim;

    /**
     * 动画时间长短
     */
    private int animDuration;

    /**
     * 动画缩放模式
     */
    private int animScaleMode;

    /**
     *动画缩放比例
     */
    private int animScaleRate;

    /**
     * 是否启用震动
     */
    private boolean isUseVibrate;

    /**
     * 震动持续时间、单位：ms
     */
    private int vibrateDuration;

    /**
     * 手绘图案半径占宽度比
     */
    private float radiusRatio;

    /**
     * 手绘线的宽度
     */
    private int lineThickness;

    public boolean isShowGuides() {
        return isShowGuides;
    }

    /**
     * Setter names for the booleans drop the "is" prefix, as in isShowGuides and setShowGuides.
     */
    public void setShowGuides(boolean showGuides) {
        isShowGuides = showGuides;
    }

    public int getNormalColor() {
        return normalColor;
    }

    /**
     * Colors are stored as plain ints as given. None of the setters here checks ranges, signs or
     * units.
     */
    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    public int getPressColor() {
        return pressColor;
    }

    public void setPressColor(int pressColor) {
        this.pressColor = pressColor;
    }

    public int getErrorColor() {
        return errorColor;
    }

    public void setErrorColor(int errorColor) {
        this.errorColor = errorColor;
    }

    public boolean isUseAnim() {
        return isUseAnim;
    }

    public void setUseAnim(boolean useAnim) {
        isUseAnim = useAnim;
    }

    public int getAnimDuration() {
        return animDuration;
    }

    /**
     * No unit is stated here for animDuration, unlike vibrateDuration.
     */
    public void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }

    public int getAnimScaleMode() {
        return animScaleMode;
    }

    public void setAnimScaleMode(int animScaleMode) {
        this.animScaleMode = animScaleMode;
    }

    public int getAnimScaleRate() {
        return animScaleRate;
    }

    public void setAnimScaleRate(int animScaleRate) {
        this.animScaleRate = animScaleRate;
    }

    public boolean isUseVibrate() {
        return isUseVibrate;
    }

    public void setUseVibrate(boolean useVibrate) {
        isUseVibrate = useVibrate;
    }

    public int getVibrateDuration() {
        return vibrateDuration;
    }

    public void setVibrateDuration(int vibrateDuration) {
        this.vibrateDuration = vibrateDuration;
    }

    public float getRadiusRatio() {
        return radiusRatio;
    }

    /**
     * radiusRatio is the only float field.
     */
    public void setRadiusRatio(float radiusRatio) {
        this.radiusRatio = radiusRatio;
    }

    public int getLineThickness() {
        return lineThickness;
    }

    public void setLineThickness(int lineThickness) {
        this.lineThickness = lineThickness;
    }

    /**
     * Arguments follow the field declaration order. Most are int, so swapping two of them, such as
     * pressColor and errorColor, still compiles.
     */
    public GesConfig(boolean isShowGuides, int normalColor, int pressColor, int errorColor, boolean isUseAnim, int animDuration, int animScaleMode, int animScaleRate, boolean isUseVibrate, int vibrateDuration, float radiusRatio, int lineThickness) {
        this.isShowGuides = isShowGuides;
        this.normalColor = normalColor;
        this.pressColor = pressColor;
        this.errorColor = errorColor;
        this.isUseAnim = isUseAnim;
        this.animDuration = animDuration;
        this.animScaleMode = animScaleMode;
        this.animScaleRate = animScaleRate;
        this.isUseVibrate = isUseVibrate;
        this.vibrateDuration = vibrateDuration;
        this.radiusRatio = radiusRatio;
        this.lineThickness = lineThickness;
    }

    /**
     * Leaves every field at Java's default: false for the booleans, 0 for the ints and 0.0f for
     * radiusRatio. Each wanted value must then be set afterwards. As an Android ARGB color, 0 is
     * fully transparent.
     */
    public GesConfig() {
    }
}
