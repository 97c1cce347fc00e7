// Stand-in for com.github.ybq.android.spinkit.Style (Android-SpinKit, not served): the shapes the
// stand-in Sprite can spin.
package com.github.ybq.android.spinkit;

public enum Style {
    ROTATING_PLANE,
    ROTATING_CIRCLE
}
