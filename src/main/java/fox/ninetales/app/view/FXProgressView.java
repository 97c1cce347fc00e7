/*
 * Draws a single filled rectangle covering the clamped progress share of the view's width. Both
 * setters call invalidate so the change is redrawn.
 */
package fox.ninetales.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A thin bar filled from the left to the given percent.
 */
public class FXProgressView extends View {
	private final Paint paint = new Paint();
	private int progress;

	public FXProgressView(Context context) {
		super(context);
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setProgress(int progress) {
		// Values are clamped to 0–100. For example, 150 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Float division keeps fractions. For example, 50 percent of a 201px-wide view fills
		// 100.5px.
		canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
	}
}
