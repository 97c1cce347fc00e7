/*
 * A fragment whose content is an FXWebView with a thin progress bar added inside it; after the
 * base class places the web view, both are handed to the subclass through onCreatedWebView. The
 * progress bar's height and colour come from resources, and it starts at 0. Commands of type
 * "sendMessage" carry a JSON string whose "appName" selects bridges from the FXBridgeSet
 * singleton, and each of them is fired with the string's "eventType" and the full string.
 */
package fox.ninetales.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import fox.ninetales.R;
import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXBridge;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.engine.FXWebView;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * The webview fragment for fox.ninetales.
 * 
 */
public abstract class FXWebViewFragment extends FXFragment {

	/**
	 * Created in onCreateView and passed on in onCreatedView, so it is only set once the view has
	 * been built.
	 */
	protected FXProgressView progressView;

	public FXWebViewFragment() {
	}

	public abstract void onCreatedWebView(FXWebView webView,
			FXProgressView progressView);

	/**
	 * Returns the content stored by FXFragment, which is null before the view is created.
	 */
	public FXWebView getWebView() {
		return (FXWebView) view;
	}

	@Override
	public View onCreateView(Context context, ViewGroup container) {

		try {
			FXWebView webView = FXWebView.create(context);

			Resources resources = context.getResources();
			progressView = new FXProgressView(context);
			int progressHeight = resources
					.getInteger(R.integer.fox_ninetales_porcess_height);
			// The height resource is in dp and is converted to pixels.
			progressView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					dp2px(context, progressHeight)));
			int progressColor = resources
					.getColor(R.color.fox_ninetales_porcess_color);
			progressView.setColor(progressColor);
			progressView.setProgress(0);
			webView.addView(progressView);

			return webView;

		} catch (Exception e) {
			Log.e("fox", e.getMessage(), e);
			// Returning null means no web view exists; the error is logged here.
			return null;
		}
	}

	@Override
	public void onCreatedView(View view) {
		FXWebView webView = (FXWebView) view;
		onCreatedWebView(webView, progressView);
	}

	@Override
	public void onCommand(String commandType, Object data) {
		if ("sendMessage".equalsIgnoreCase(commandType)) {
			try {
				// The data must be a JSON object text; any other value fails the cast and is only
				// logged.
				JSONTokener tokener = new JSONTokener((String) data);
				JSONObject obj = (JSONObject) tokener.nextValue();
				// Missing keys fall back to empty strings, so an absent appName looks up bridges
				// under "".
				String eventType = obj.optString("eventType", "");
				String appName = obj.optString("appName", "");
				FXBridgeSet bridgeSet = FXBridgeSet.getInstance();
				List<FXBridge> list = bridgeSet.getByName(appName);

				int size = list.size();
				for (int i = 0; i < size; i++) {
					FXBridge bridge = list.get(i);
					// Each bridge receives the whole original message, not only the parsed fields.
					bridge.fireEvent(eventType, (String) data);
				}
			} catch (Exception e) {
				Log.e("fox", e.getMessage(), e);
			}
		}
	}
}
