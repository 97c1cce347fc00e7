/*
 * Turns a touch gesture across a 3×3 grid into a string of point indices and reports it to an
 * OnGestureLockListener. onSizeChanged lays the nine points out in a centred square. onTouchEvent
 * passes each touch position to selectAt, which marks the point under the finger as pressed and
 * appends it to the selection. onDraw then draws the connecting lines and hands every point to the
 * Painter. A new ACTION_DOWN clears the previous gesture and ACTION_UP reports the full string;
 * colours and line width live in the GesConfig and reach the paints only through applyConfig.
 */
package com.ixbevan.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixbevan.gesture.listener.OnGestureLockListener;
import com.ixbevan.gesture.model.GesConfig;
import com.ixbevan.gesture.model.Point;
import com.ixbevan.gesture.painter.JDFinancePainter;
import com.ixbevan.gesture.painter.Painter;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc：3×3手势锁视图，把手指划过的点转成点索引串（0-8）交给OnGestureLockListener
 *
 */
public class GestureLockView extends View {

    /**
     * The nine grid points, where index i sits at row i / 3 and column i % 3; their coordinates
     * stay zero until onSizeChanged runs.
     */
    private final Point[] points = new Point[9];
    /**
     * Points in the order the finger reached them; selectAt only picks points still in normal
     * status, so no point appears twice.
     */
    private final List<Point> selected = new ArrayList<>();
    /**
     * Defaults are read back through the getters in applyConfig and onSizeChanged; the setters
     * below change them in place.
     */
    private final GesConfig config = new GesConfig(true, 0xFFB0B0B0, 0xFF1E88E5, 0xFFE53935,
            false, 0, 0, 0, false, 0, 0.3f, 3);
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint errorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Replaceable through setPainter; onDraw calls it once per point on every draw.
     */
    private Painter painter = new JDFinancePainter();
    private OnGestureLockListener listener;
    /**
     * Last touch position, recorded for every action so the trailing line in onDraw follows the
     * finger.
     */
    private float fingerX, fingerY;
    /**
     * True from ACTION_DOWN until ACTION_UP or cancel; only then does onDraw draw the line from
     * the last point to the finger.
     */
    private boolean drawing;

    public GestureLockView(Context context) {
        this(context, null);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point();
            points[i].index = i;
            points[i].status = Point.POINT_NORMAL_STATUS;
        }
        linePaint.setStyle(Paint.Style.STROKE);
        // Needs the resources for the density, so it runs after the points and the line style are
        // set up.
        applyConfig();
    }

    public void setPainter(Painter painter) {
        this.painter = painter;
        invalidate();
    }

    public void setGestureLockListener(OnGestureLockListener listener) {
        this.listener = listener;
    }

    public void setNormalColor(int color) {
        config.setNormalColor(color);
        applyConfig();
    }

    public void setPressColor(int color) {
        config.setPressColor(color);
        applyConfig();
    }

    public void setErrorColor(int color) {
        config.setErrorColor(color);
        applyConfig();
    }

    public void setUseAnim(boolean useAnim) {
        config.setUseAnim(useAnim);
    }

    /**
     * Thickness is in dp; applyConfig multiplies it by the density, so 3 at density 2.0 gives a
     * 6-pixel line.
     */
    public void setLineThickness(int thickness) {
        config.setLineThickness(thickness);
        applyConfig();
    }

    /**
     * 清除已绘制的手势，所有点回到一般状态
     */
    public void clearView() {
        // Error status is reset here as well, so a shown error stays until the next gesture or an
        // explicit clear.
        for (Point p : points) {
            p.status = Point.POINT_NORMAL_STATUS;
        }
        selected.clear();
        drawing = false;
        invalidate();
    }

    /**
     * Copies the config into the four paints: the point outlines get a 1 dp stroke, and the
     * connecting line takes the press colour at lineThickness dp.
     */
    private void applyConfig() {
        float density = getResources().getDisplayMetrics().density;
        normalPaint.setColor(config.getNormalColor());
        pressPaint.setColor(config.getPressColor());
        errorPaint.setColor(config.getErrorColor());
        linePaint.setColor(config.getPressColor());
        normalPaint.setStrokeWidth(density);
        pressPaint.setStrokeWidth(density);
        errorPaint.setStrokeWidth(density);
        linePaint.setStrokeWidth(config.getLineThickness() * density);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Lays the grid in the largest centred square. For example, w=900 and h=1200 give side
        // 900, cell 300, left 0 and top 150, so point 4 lands at (450, 600), and a radius ratio of
        // 0.3 gives radius 90.
        int side = Math.min(w, h);
        // Integer division drops the remainder, so the grid may be up to two pixels narrower than
        // the square.
        int cell = side / 3;
        int left = (w - side) / 2, top = (h - side) / 2;
        for (Point p : points) {
            p.x = left + cell * (p.index % 3) + cell / 2;
            p.y = top + cell * (p.index / 3) + cell / 2;
            p.radius = (int) (cell * config.getRadiusRatio());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts from a clean grid, discarding the previous gesture and any
                // error display.
                clearView();
                drawing = true;
                selectAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_MOVE:
                selectAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // An empty gesture is not reported; otherwise the listener gets the whole string,
                // for example "0125".
                if (!selected.isEmpty() && listener != null) {
                    listener.onComplete(result());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel discards the gesture without telling the listener.
                clearView();
                break;
        }
        invalidate();
        // Returning true keeps the view receiving the MOVE and UP events of the gesture.
        return true;
    }

    /**
     * Checks the points in index order and takes the first normal point whose circle contains the
     * touch, so each event adds at most one point; points the finger passes between two events are
     * not added.
     */
    private void selectAt(float x, float y) {
        for (Point p : points) {
            if (p.status == Point.POINT_NORMAL_STATUS
                    && Math.hypot(x - p.x, y - p.y) <= p.radius) {
                p.status = Point.POINT_PRESS_STATUS;
                selected.add(p);
                if (listener != null) {
                    // onStarted fires once, for the first point of a gesture; onProgress fires for
                    // every new point with the string so far.
                    if (selected.size() == 1) {
                        listener.onStarted();
                    }
                    listener.onProgress(result());
                }
                return;
            }
        }
    }

    /**
     * Concatenates the indices in selection order; selecting points 0, 4 and 8 gives "048".
     */
    private String result() {
        StringBuilder sb = new StringBuilder();
        for (Point p : selected) {
            sb.append(p.index);
        }
        return sb.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Guide lines join consecutive selected points; while the finger is down, one more line
        // runs from the last point to the finger.
        if (config.isShowGuides() && !selected.isEmpty()) {
            for (int i = 1; i < selected.size(); i++) {
                Point from = selected.get(i - 1), to = selected.get(i);
                canvas.drawLine(from.x, from.y, to.x, to.y, linePaint);
            }
            if (drawing) {
                Point last = selected.get(selected.size() - 1);
                canvas.drawLine(last.x, last.y, fingerX, fingerY, linePaint);
            }
        }
        // Each point's status chooses which Painter method draws it and with which paint.
        for (Point p : points) {
            if (p.status == Point.POINT_PRESS_STATUS) {
                painter.drawPressPoint(p, canvas, pressPaint);
            } else if (p.status == Point.POINT_ERROR_STATUS) {
                painter.drawErrorPoint(p, canvas, errorPaint);
            } else {
                painter.drawNormalPoint(p, canvas, normalPaint);
            }
        }
    }
}
