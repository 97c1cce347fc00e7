// Stand-in for com.github.ybq.android.spinkit.sprite.Sprite (Android-SpinKit, not served): a
// drawable that turns a plain square or an open circle once a second while it runs.
package com.github.ybq.android.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import com.github.ybq.android.spinkit.Style;

public class Sprite extends Drawable implements Animatable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Style style;
    private ValueAnimator animator;
    private float angle;

    /**
     * This Sprite is concrete and draws the shape named by its Style in a fixed color, whereas in
     * SpinKit Sprite is abstract, SpriteFactory returns a subclass for each style and the color
     * can be set.
     */
    public Sprite(Style style) {
        this.style = style;
        paint.setColor(0xFF3F7FBF);
        if (style == Style.ROTATING_CIRCLE) {
            paint.setStyle(Paint.Style.STROKE);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height());
        RectF r = new RectF(b.exactCenterX() - size / 2, b.exactCenterY() - size / 2, b.exactCenterX() + size / 2, b.exactCenterY() + size / 2);
        canvas.save();
        canvas.rotate(angle, r.centerX(), r.centerY());
        if (style == Style.ROTATING_CIRCLE) {
            paint.setStrokeWidth(size / 8);
            r.inset(size / 8, size / 8);
            canvas.drawArc(r, 0, 270, false, paint);
        } else {
            r.inset(size / 4, size / 4);
            canvas.drawRect(r, paint);
        }
        canvas.restore();
    }

    @Override
    public void start() {
        if (isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0, 360);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            angle = (Float) a.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
