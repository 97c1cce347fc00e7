/*
 * Strategy for drawing a grid point; GestureLockView calls one of the three methods for each of
 * its nine points, chosen by status, passing that status's paint.
 */
package com.ixbevan.gesture.painter;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixbevan.gesture.model.Point;

/**
 * @desc：手势图案画笔基类，按点的状态绘制九宫格点
 *
 */
public abstract class Painter {

    public abstract void drawNormalPoint(Point point, Canvas canvas, Paint normalPaint);

    public abstract void drawPressPoint(Point point, Canvas canvas, Paint pressPaint);

    public abstract void drawErrorPoint(Point point, Canvas canvas, Paint errorPaint);
}
