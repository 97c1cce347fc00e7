/*
 * A drawing surface that records finger strokes as a smoothed path and keeps finished strokes in
 * an off-screen bitmap with a white background. A touch down starts the path. Each move adds a
 * quadratic segment and repaints the surface with the cached bitmap plus the live path. Lifting
 * the finger draws the path into the cache bitmap and resets it. A resize swaps in a cache bitmap
 * of the new size. Because of this, getCacheBitmap exposes only committed strokes, and clear
 * whitens that same bitmap.
 */
package fox.device.system.view.writepad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import fox.core.util.DisplayUtil;

/**
 * 手写窗口View
 */
public class WritePad extends SurfaceView {

    // 上一个触摸点
    private float mX, mY;
    // 声明刷新的矩形区域
    private Rect refreshRect = new Rect();
    // 最后需保存为图片的画笔
    private Paint paint = new Paint();
    // 手写的路径
    private Path path;
    // 缓存图片
    private Bitmap cacheBitmap;
    // 缓存画布
    private Canvas cacheCanvas;
    /**
     * Holder for the surface, used by drawCanvas to lock and post frames.
     */
    private SurfaceHolder sfh;

    public WritePad(Context context) {
        super(context);
        // 设置画笔样式
        paint.setAntiAlias(true);
        // Stroke width scales with the longer screen side at 6 px per 800 px, so a longer side of
        // 1920 gives 14.4 px.
        int w = DisplayUtil.getScreenWidth();
        int h = DisplayUtil.getScreenHeight();
        int longerSide = w > h ? w : h;
        // 得到像素计算最终笔宽度
        paint.setStrokeWidth((float) (longerSide * 6.0 / 800));
        // 设置画笔风格
        paint.setStyle(Paint.Style.STROKE);
        // 设置画笔颜色
        paint.setColor(Color.BLACK);
        // 申明路径
        path = new Path();
        // 创建图片, 是一个1像素的初始缓存图片
        cacheBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // 创建画布
        cacheCanvas = new Canvas(cacheBitmap);
        // 将缓存画布填充为白色
        cacheCanvas.drawColor(Color.WHITE);
        // 获取SurfaceHolder
        sfh = this.getHolder();
        // 把当前Surface置于顶部
        this.setZOrderOnTop(true);
        // 设置背景半透明
        sfh.setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * Committed strokes carry over across a resize because the old bitmap is drawn at the top-left
     * of the new white one. Content beyond the new bounds is cropped. The cache canvas is swapped
     * together with the bitmap so later strokes land on the new bitmap.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // 参数w与h为变化之后的尺寸
        // 创建新的缓存位图
        Bitmap newCacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas newCacheCanvas = new Canvas();
        newCacheCanvas.setBitmap(newCacheBitmap);
        newCacheCanvas.drawColor(Color.WHITE);
        if (cacheBitmap != null) {
            // 原来的图片与新图画在一起
            newCacheCanvas.drawBitmap(cacheBitmap, 0, 0, paint);
            // The old bitmap is recycled only after it has been copied onto the new one.
            cacheBitmap.recycle();
        }
        // 用新的位图替换缓存图片
        cacheBitmap = newCacheBitmap;
        // 用新的画布替换缓存画布
        cacheCanvas = newCacheCanvas;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:// 触屏开始
                // 手移动到当前点
                path.moveTo(x, y);
                // 设置路径起点
                mX = x;
                // The last accepted point becomes the control point of the next quadratic segment.
                mY = y;
                // The refresh area starts as an empty rectangle at the down point.
                refreshRect.set((int) x, (int) y, (int) x, (int) y);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:// 触屏移动
                // 最新手触摸位置
                // 移动的距离
                float dx = Math.abs(x - mX);
                // Moves under 3 px on both axes are ignored and mX/mY stay put, so small jitter
                // accumulates. For example, from (10,10) a move to (11,12) adds nothing. A later
                // move to (11,13) reaches dy 3 and adds a segment with control (10,10) ending at
                // (10.5,11.5).
                float dy = Math.abs(y - mY);
                // 阈值
                if (dx >= 3 || dy >= 3) {
                    // 设置贝塞尔曲线的操作点为起点和终点的一半
                    float cX = (x + mX) / 2;
                    float cY = (y + mY) / 2;
                    // 二次贝塞尔, 实现平滑曲线
                    path.quadTo(mX, mY, cX, cY);
                    // 将最后终点的作为下次移动的起点
                    mX = x;
                    mY = y;
                }
                // 重绘画面
                drawCanvas();
                // 刷新变化区域
                refreshRect.set(refreshRect.left, refreshRect.top, (int) x, (int) y);
                // The left and top edges stay at the down point, while the right and bottom edges
                // follow the current touch point.
                invalidate(refreshRect);
                break;

            case MotionEvent.ACTION_UP:// 触屏结束
                // Committing the path into the cache makes the stroke part of the saved image; the
                // reset lets the next stroke start empty.
                cacheCanvas.drawPath(path, paint);
                path.reset();
                invalidate();
                break;
            default:
                break;
        }
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    /**
     * 画最新的线条
     */
    private void drawCanvas() {
        // lockCanvas can return null when the surface isn't ready, and then nothing is drawn. The
        // canvas is unlocked only if it was locked, and drawing errors are swallowed so touch
        // handling continues.
        Canvas canvas = null;
        try {
            canvas = sfh.lockCanvas();
            if (canvas != null) {
                // 清除之前的内容
                canvas.drawColor(Color.WHITE);
                if (cacheBitmap != null) {
                    // The cache is painted first so the live stroke shows on top of earlier
                    // strokes.
                    canvas.drawBitmap(cacheBitmap, 0, 0, paint);
                }
                canvas.drawPath(path, paint);
            }
        } catch (Exception e) {
            // 绘制失败时忽略
        } finally {
            if (canvas != null) {
                sfh.unlockCanvasAndPost(canvas);
            }
        }
    }

    public void clear() {
        if (cacheCanvas == null) {
            return;
        }
        // Drops the in-progress stroke, whitens the cache and repaints the surface at once.
        path.reset();
        cacheCanvas.drawColor(Color.WHITE);
        drawCanvas();
    }

    /**
     * Returns the live cache bitmap itself, which is replaced and recycled when the view is
     * resized.
     */
    public Bitmap getCacheBitmap() {
        return cacheBitmap;
    }
}
