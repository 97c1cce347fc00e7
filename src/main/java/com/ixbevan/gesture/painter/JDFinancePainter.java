/*
 * Draws each grid point as an outlined circle of the point's radius; pressed and error points also
 * get a filled dot of a third of that radius, in the press or error paint.
 */
package com.ixbevan.gesture.painter;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixbevan.gesture.model.Point;

/**
 * @desc：空心圆环样式，按下或出错时圆环内画实心小圆
 *
 */
public class JDFinancePainter extends Painter {

    @Override
    public void drawNormalPoint(Point point, Canvas canvas, Paint normalPaint) {
        normalPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(point.x, point.y, point.radius, normalPaint);
    }

    @Override
    public void drawPressPoint(Point point, Canvas canvas, Paint pressPaint) {
        drawRing(point, canvas, pressPaint);
    }

    @Override
    public void drawErrorPoint(Point point, Canvas canvas, Paint errorPaint) {
        drawRing(point, canvas, errorPaint);
    }

    /**
     * Sets the style on every call because the view passes the same Paint objects each time; a
     * radius of 90 gives a 30-pixel dot.
     */
    private void drawRing(Point point, Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(point.x, point.y, point.radius, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(point.x, point.y, point.radius / 3f, paint);
    }
}
