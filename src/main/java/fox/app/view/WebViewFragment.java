/*
 * Shows a web app in an FXWebView supplied by the FXWebViewFragment base class. init must run
 * first: it copies title, title bar, back and orientation settings, plus url, appType and appName,
 * from a JSON object and keeps the callback context. When the base class reports that the web view
 * was created, the page is installed through FXBridgeSet with a listener that drives the progress
 * bar, tells the caller 'ready' at 100% and, if cover is set, closes the loading dialog when the
 * page finishes. On destroy the caller receives appName as a success, and the bridge is removed
 * from the web view.
 */
package fox.app.view;

import android.view.View;

import fox.core.ICallback;
import fox.core.ICallbackContext;
import fox.core.loading.LoadingDialog;
import fox.core.util.JsonHelper;
import fox.ninetales.app.FXWebViewFragment;
import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.engine.FXWebStateListener;
import fox.ninetales.engine.FXWebView;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewFragment extends FXWebViewFragment {
	private String url;
	private String appType;
	private String appName;
	private ICallbackContext callbackContext;
	private boolean cover;
	private Logger logger = LoggerFactory.getLogger(WebViewActivity.class);

	public void init(String fragmentName, JSONObject params, ICallbackContext callbackContext) {
		String title = JsonHelper.getValue(params, "title", "");
		boolean titleBarVisible = JsonHelper.getValueAsBoolean(params, "titleBarVisibility", true);
		boolean canBack = JsonHelper.getValueAsBoolean(params, "canBack", true);
		String orientation = JsonHelper.getValue(params, "orientation", null);

		this.callbackContext = callbackContext;
		// Defaults to true, so the loading dialog is closed unless params set cover to false.
		this.cover = JsonHelper.getValueAsBoolean(params, "cover", true);

		this.url = JsonHelper.getValue(params, "url", "");
		this.appType = JsonHelper.getValue(params, "appType", FXAppType.H5_APP.value());
		this.appName = JsonHelper.getValue(params, "appName", "");
		
		this.setName(fragmentName);
		this.setTitle(title);
		this.setTitleBarVisible(titleBarVisible);
		this.setCanBack(canBack);
		this.setOrientation(orientation);
	}

	public String getAppType() {
		return this.appType;
	}

	@Override
	public void onCreatedWebView(final FXWebView webView, final FXProgressView progressView) {
		String url = this.url;
		logger.info("打开URL:" + url);

		FXAppType fxAppType = FXAppType.parse(this.appType);
		FXBridgeSet bridgeSet = FXBridgeSet.getInstance();
		bridgeSet.install(appName, fxAppType, webView, url, new FXWebStateListener() {

			@Override
			public void onProgressChanged(FXWebView view, int newProgress) {
				progressView.setProgress(newProgress);
				// Each callback that reports 100 hides the bar and sends 'ready' again.
				if (newProgress == 100) {
					progressView.setVisibility(View.INVISIBLE);
					callbackContext.work("ready", 100.0);

				}
			}

			@Override
			public void onPageStarted(FXWebView view, String url) {
			}

			@Override
			public void onPageFinished(FXWebView view, String url) {
				if (WebViewFragment.this.cover) {
					LoadingDialog.close();
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The caller is notified before the web view is checked, even if the view was never
		// created.
		this.callbackContext.callback(ICallback.SUCCESS, this.appName);
		FXWebView webView = this.getWebView();
		if (webView != null) {
			FXBridgeSet bridgeSet = FXBridgeSet.getInstance();
			bridgeSet.unInstall(webView);
		}
	}

}
