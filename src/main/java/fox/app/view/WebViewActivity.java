/*
 * Shows one web page full-screen. onCreate reads url, appType and appName from the launching
 * intent and adds an FXWebView to the main container. It then either loads the URL directly or
 * hands it to the shared FXBridgeSet, depending on the app type. Pressing back finishes the
 * activity rather than navigating back within the page.
 */
package fox.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import fox.app.R;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.engine.FXWebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用WebView加载指定的URL展现给用户
 */
public class WebViewActivity extends AppCompatActivity {
	private FXWebView webView;
	private Toolbar toolbar;
	private Logger logger = LoggerFactory.getLogger(WebViewActivity.class);

	private String getIntentValue(Intent intent, String name, String defaultValue) {
		String value = intent.getStringExtra(name);
		return (value != null) ? value : defaultValue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		// Each absent extra falls back to the default given, so a missing url becomes an empty
		// string.
		String url = getIntentValue(intent, "url", "");
		String title = getIntentValue(intent, "title", "");
		Boolean titleBarVisible = intent.getBooleanExtra("titleBarVisibility", true);
		Boolean canBack = true;
		// Without an appType extra, the page is treated as an H5 app and goes through the bridge
		// set.
		String appType = getIntentValue(intent, "appType", FXAppType.H5_APP.value());
		String appName = getIntentValue(intent, "appName", "");

		this.setContentView(R.layout.web_browser);

		logger.info("打开URL:" + url);

		try {

			LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.main_container);
			webView = this.makeWebView();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			linearLayout.addView(this.webView, layoutParams);

			FXAppType fxAppType = FXAppType.parse(appType);
			// Only the OTHER type bypasses the bridge and is loaded plainly.
			if (FXAppType.OTHER.equals(fxAppType)) {
				webView.loadUrl(url);
			} else {
				FXBridgeSet bridgeSet = FXBridgeSet.getInstance();
				bridgeSet.install(appName, fxAppType, webView, url);

			}
		} catch (Exception e) {
			// Failures are only logged, and the activity stays open with whatever views were
			// already added.
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Protected, so a subclass can supply its own FXWebView.
	 */
	protected FXWebView makeWebView() throws Exception {
		return FXWebView.create(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of back finishes the activity, and held-key repeats are ignored.
		// The event still passes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
