/*
 * Moves a content view when the soft keyboard covers the point last touched in a web view.
 * enable() registers one listener for two things: touches on webView, where it records the raw
 * touch point, and global layout changes of the window, where it compares that point with the
 * visible frame and shifts contentView by padding. disable() removes both registrations.
 */
package fox.core.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class KeyboardTinker {
	private Activity activity;
	private View decorView,contentView,webView;
	private SoftInputListener softInputListener = new SoftInputListener();
	
    public KeyboardTinker(Activity activity, View contentView,View webView) {
    	this.activity = activity;
    	this.decorView = activity.getWindow().getDecorView();
        this.contentView = contentView;
        this.webView = webView;
    }
    
    public void enable(){
    	activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    	decorView.getViewTreeObserver().addOnGlobalLayoutListener(softInputListener);
    	webView.setOnTouchListener(softInputListener);
    }
    
    public void disable(){
    	activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		decorView.getViewTreeObserver().removeOnGlobalLayoutListener(softInputListener);
		webView.setOnTouchListener(null);
    }

    private class SoftInputListener implements ViewTreeObserver.OnGlobalLayoutListener,View.OnTouchListener{
    	private float lastTouchX,lastTouchY;
    	
    	@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		float x = event.getRawX();
    		float y = event.getRawY();
    		
    		lastTouchX = x;
    		lastTouchY = y;
    		// Returning false leaves the touch unconsumed, so the web view still handles it.
    		return false;
    	}
    	
    	 @Override
        public void onGlobalLayout() {
    		 Rect displayRect = new Rect();
    		 decorView.getWindowVisibleDisplayFrame(displayRect);
        	
    		 // change below is the touch depth under the visible bottom plus 60 px. A touch at y
    		 // 1500 with visible bottom 1200 gives 300 + 60 = 360, so content shifts up 360 px. A
    		 // touch at 400 gives -800 + 60 = -740, which resets the padding.
    		 int displayHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
    		 
    		 //NAVIGATION_HEIGHT为底部虚拟按键高度
    		 int NAVIGATION_HEIGHT = (int)( 60 + 0.5f );
    		 
    		 //键盘弹出时布局改变高度与contentView高度+底部虚拟按键高度的差值
    		 int change = (int) ( (lastTouchY-displayRect.bottom) + 0.5 ) + NAVIGATION_HEIGHT;
    		 
        	//软键盘弹出
        	if (change > 0) {
        		// Skips when this shift is already applied, so the layout pass that its own
        		// changes trigger does not apply them again.
        		if(contentView.getPaddingTop()!=-change){
        			int paddingLeft = contentView.getPaddingLeft();
            		int paddingTop = -change;
            		int paddingBottom = change;
            		int paddingRight = contentView.getPaddingRight();
            		
            		if(contentView.getHeight()==(displayRect.bottom-displayRect.top)){
            			paddingBottom = 0;
            		}
            		
            		// The cast requires contentView's layout params to be LinearLayout params; any
            		// other kind throws ClassCastException.
            		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            		linearParams.height = displayHeight - displayRect.top;
            		contentView.setLayoutParams(linearParams);
            		
            		contentView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        		}
            }
            else {
            	if(contentView.getPaddingTop()!=0){
            		contentView.setPadding(0, 0, 0,0);
            	}
            }
    	}
    }
}
