/*
 * An abstract fragment that builds its own root view: a relative layout with an optional toolbar
 * on top, then content supplied by the subclass through onCreateView(Context, ViewGroup), then a
 * call to onCreatedView with that content. The title, title-bar and back flags are only read while
 * the view is built, so they must be set before the fragment is attached. The fragment keeps a
 * weak link to the FXFragmentManager that adds it, and the toolbar's back icon asks that manager
 * to drop the top fragment. extData is a free string-keyed store for callers.
 */
package fox.ninetales.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import fox.ninetales.R;
import fox.ninetales.app.layout.FXFractionRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * The fragment for fox.ninetales.
 * 
 */
public abstract class FXFragment extends Fragment {

	/**
	 * Weak so this fragment does not keep its manager from being collected; getFXFragmentManager
	 * yields null if it was never set or has been cleared.
	 */
	protected WeakReference<FXFragmentManager> weakFragmentManager;

	/**
	 * Used by FXFragmentManager as the transaction tag and lookup key; it assigns a numeric name
	 * when this is null.
	 */
	protected String name;

	/**
	 * Read by FXFragmentManager: "landscape" in any case gives landscape, any other non-null value
	 * gives portrait, and null leaves the orientation as it is.
	 */
	protected String orientation;

	protected String title = "";

	protected boolean titleBarVisible = false;

	/**
	 * Decides whether the back icon is built; on a click the top fragment's own flag is checked
	 * again.
	 */
	protected boolean canBack;

	protected Map<String, Object> extData = new HashMap<String, Object>();

	protected View view;

	public FXFragment() {
	}

	public void setFXFragmentManager(FXFragmentManager fragmentManager) {
		this.weakFragmentManager = new WeakReference<FXFragmentManager>(
				fragmentManager);
	}

	public FXFragmentManager getFXFragmentManager() {
		if (weakFragmentManager == null) {
			return null;
		}
		return weakFragmentManager.get();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitleBarVisible(boolean titleBarVisible) {
		this.titleBarVisible = titleBarVisible;
	}

	public boolean isTitleBarVisible() {
		return this.titleBarVisible;
	}

	public void setCanBack(boolean canBack) {
		this.canBack = canBack;
	}

	public boolean isCanBack() {
		return this.canBack;
	}

	public void putData(String key, Object data) {
		extData.put(key, data);
	}

	public Object getData(String key) {
		return extData.get(key);
	}

	public Object removeData(String key) {
		return extData.remove(key);
	}

	public void clearData() {
		extData.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Activity activity = getActivity();
		Resources resources = activity.getResources();
		FXFractionRelativeLayout mainLayout = new FXFractionRelativeLayout(
				activity);
		// Both stay 0 without a title bar; a toolbarId of 0 later means the content gets no BELOW
		// rule.
		int barHeight = 0;
		int toolbarId = 0;

		try {
			// -------------------------------------------------------------
			// Toolbar start
			if (titleBarVisible) {
				Toolbar toolbar = new Toolbar(activity);
				// The height resource is in dp and is converted to pixels before use as the
				// toolbar's height.
				barHeight = dp2px(activity,
						resources.getInteger(R.integer.fox_ninetales_toolbar_height));
				LayoutParams tbLayoutParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, barHeight);
				toolbar.setLayoutParams(tbLayoutParams);
				int barBgColor = resources
						.getColor(R.color.fox_ninetales_bar_bg_color);
				toolbar.setBackgroundColor(barBgColor);
				toolbar.setElevation(dp2px(activity, 6));
				toolbar.setMinimumHeight(barHeight);
				// A generated id lets the content be positioned below the toolbar.
				toolbarId = RelativeLayout.generateViewId();
				toolbar.setId(toolbarId);
				mainLayout.addView(toolbar);

				FrameLayout frameLayout = new FrameLayout(activity);
				FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// The frame fills the toolbar, so the back icon and title overlap and the title
				// stays centred on the full width whether or not the icon exists.
				toolbar.addView(frameLayout, frameLayoutParams);

				if (isCanBack()) {
					ImageView imageView = new ImageView(activity);
					imageView
							.setImageResource(R.drawable.fox_ninetales_back);
					FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
							barHeight, LayoutParams.MATCH_PARENT);
					// The icon is a square of barHeight with margins as fractions of it, e.g.
					// barHeight 56 gives horizontal margins of 5 and vertical margins of 14.
					int hMargin = (int) (barHeight * 0.1);
					int vMargin = (int) (barHeight * 0.25);
					imageLayoutParams.setMargins(hMargin, vMargin, hMargin,
							vMargin);
					imageView.setLayoutParams(imageLayoutParams);
					frameLayout.addView(imageView);
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Checks the fragment on top of the manager's stack rather than this
							// one, so only a top fragment that allows going back is removed.
							FXFragmentManager fxFragmentManager = getFXFragmentManager();
							FXFragment fragment = fxFragmentManager.peek();
							if (fragment.isCanBack()) {
								fxFragmentManager.poll(true);
							}
						}
					});
				}

				TextView textView = new TextView(activity);
				textView.setText(title);
				int titleColor = resources
						.getColor(R.color.fox_ninetales_title_txt_color);
				textView.setTextColor(titleColor);
				int textSize = resources
						.getInteger(R.integer.fox_ninetales_toolbar_text_size);
				// The integer is taken in scaled pixels, the unit TextView.setTextSize uses by
				// default.
				textView.setTextSize(textSize);
				textView.setSingleLine(true);
				textView.setGravity(Gravity.CENTER);
				FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				titleLayoutParams.gravity = Gravity.CENTER;
				textView.setLayoutParams(titleLayoutParams);
				frameLayout.addView(textView);
			}
			// Toolbar end
			// -------------------------------------------------------------

			// -------------------------------------------------------------
			// Main layout start
			int childCount = mainLayout.getChildCount();
			// The child count before and after shows whether the subclass attached its view to the
			// container itself.
			View view = onCreateView(activity, mainLayout);
			this.view = view;
			int curChildCount = mainLayout.getChildCount();
			if (curChildCount == childCount) {
				// The content fills the container below the toolbar, so a status bar or nav bar
				// does not hide its bottom part.
				LayoutParams viewLayoutParams = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// Without a toolbar the content simply fills the whole layout.
				if (toolbarId != 0) {
					viewLayoutParams.addRule(RelativeLayout.BELOW, toolbarId);
				}
				view.setLayoutParams(viewLayoutParams);
				mainLayout.addView(view);
			}
			// Main layout end
			// -------------------------------------------------------------

			onCreatedView(view);

		} catch (Exception e) {
			// On failure the error is logged and the layout built so far is still returned.
			Log.e("fox", e.getMessage(), e);
		}

		return mainLayout;
	}

	/**
	 * Must return the content view; it may add it to the container itself, in which case its own
	 * layout params are kept.
	 */
	public abstract View onCreateView(Context context, ViewGroup container);

	public abstract void onCreatedView(View view);

	public void onCommand(String commandType, Object data) {
	}

	/**
	 * Rounds half up, e.g. 6 dp at density 2.75 gives 16.5 + 0.5, so 17 pixels.
	 */
	protected int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
