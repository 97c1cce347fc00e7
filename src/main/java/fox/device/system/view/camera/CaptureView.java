/*
 * Draws optional red corner marks over the camera preview at fixed pixel offsets from the view
 * edges; CameraActivity sets their visibility from its captureBorder extra after inflating the
 * layout, and they show by default.
 */
package fox.device.system.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CaptureView extends View {
	private boolean captureBorderVisible = true;
	public CaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setCaptureBorderVisible(boolean visible){
		this.captureBorderVisible = visible;
	}
	public boolean isCaptureBorderVisible() {
		return captureBorderVisible;
	}
	/**
	 * Each corner gets a 100-pixel horizontal and a 50-pixel vertical stroke, 150 pixels from the
	 * top or bottom edge, with left marks at x 200 and right marks at width minus 355.
	 */
	public void onDraw(Canvas canvas) {
		if(this.captureBorderVisible){
			int width = getWidth();
			int height = getHeight();
			Paint paint = new Paint();
			paint.setStrokeWidth(3);
			paint.setColor(Color.RED);
			paint.setAlpha(250);
			canvas.drawLine(200, 150, 300, 150, paint);// 上[1]
			canvas.drawLine(200, 150, 200, 200, paint);// 上[2]

			canvas.drawLine(200, height - 150, 300, height - 150, paint);// 下[1]
			canvas.drawLine(200, height - 150, 200, height - 200, paint);// 下[2]

			canvas.drawLine(width - 355, 150, width - 455, 150, paint);
			canvas.drawLine(width - 355, 150, width - 355, 200, paint);

			canvas.drawLine(width - 355, height - 150, width - 455, height - 150, paint);
			canvas.drawLine(width - 355, height - 150, width - 355, height - 200, paint);
		}
		super.onDraw(canvas);
	}
	
}
