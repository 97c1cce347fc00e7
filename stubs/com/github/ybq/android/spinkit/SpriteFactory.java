// Stand-in for com.github.ybq.android.spinkit.SpriteFactory (Android-SpinKit, not served).
package com.github.ybq.android.spinkit;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class SpriteFactory {

    public static Sprite create(Style style) {
        return new Sprite(style);
    }
}
