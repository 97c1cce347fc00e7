/*
 * Shows a third-party page in a plain Android WebView instead of going through the bridge. init
 * stores the params and callback context and must run before the view is built. onCreateView
 * stacks a thin progress bar over the WebView, and onCreatedView configures settings, loads the
 * URL and installs the clients. The chrome client drives progress, reports 'ready' and closes the
 * loading dialog. It also answers the page's file requests: for URLs containing one fixed host
 * string it asks for permissions and records video, and otherwise it opens an image picker and
 * pushes the chosen image into the page by script. Every link stays inside the same WebView.
 */
package fox.app.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;

import fox.app.R;
import fox.core.ICallback;
import fox.core.ICallbackContext;
import fox.core.ext.image.ImageSelector;
import fox.core.loading.LoadingDialog;
import fox.core.util.JsonHelper;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXPlatform;
import fox.ninetales.app.FXFragment;
import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXAppType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用系统WebView加载第三方页面的Fragment
 */
public class WebViewThirdFragment extends FXFragment {
	private String url;
	private String appType;
	private String appName;
	private ICallbackContext callbackContext;
	private boolean cover;
	private Logger logger = LoggerFactory.getLogger(WebViewActivity.class);

	/**
	 * Created in onCreateView and used by onCreatedView and the clients it installs.
	 */
	protected WebView webView;
	protected FXProgressView progressView;

	public void init(String fragmentName, JSONObject params, ICallbackContext callbackContext) {
		logger.debug("FXFragment -- 初始化：WebViewThirdFragment");
		String title = JsonHelper.getValue(params, "title", "");
		boolean titleBarVisible = JsonHelper.getValueAsBoolean(params, "titleBarVisibility", true);
		boolean canBack = JsonHelper.getValueAsBoolean(params, "canBack", true);

		this.callbackContext = callbackContext;
		// Missing keys fall back to the defaults shown, and cover defaults to true.
		this.cover = JsonHelper.getValueAsBoolean(params, "cover", true);

		this.url = JsonHelper.getValue(params, "url", "");
		this.appType = JsonHelper.getValue(params, "appType", FXAppType.H5_APP.value());
		this.appName = JsonHelper.getValue(params, "appName", "");

		this.setName(fragmentName);
		this.setTitle(title);
		this.setTitleBarVisible(titleBarVisible);
		this.setCanBack(canBack);
	}

	@Override
	public View onCreateView(Context context, ViewGroup viewGroup) {
		logger.debug("FXFragment -- onCreateView");
		try {
			Resources resources = context.getResources();
			progressView = new FXProgressView(context);
			// The bar height is a resource integer in dp, converted to pixels for the layout.
			int processHeight = resources.getInteger(R.integer.fox_ninetales_porcess_height);
			progressView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					this.dp2px(context, processHeight)));
			int processViewColor = resources.getColor(R.color.fox_ninetales_porcess_color);
			progressView.setColor(processViewColor);
			progressView.setProgress(0);

			webView = new WebView(context);
			webView.setLayoutParams(
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			FrameLayout flayWrap = new FrameLayout(context);
			flayWrap.setLayoutParams(
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			flayWrap.addView(webView);
			// Added after the WebView, so the bar is drawn on top of the page.
			flayWrap.addView(progressView);
			return flayWrap;
		} catch (Exception e) {
			// Any resource or view failure is logged, and no view is returned.
			Log.e("fox", e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void onCreatedView(View view) {
		logger.debug("FXFragment -- onCreatedView");
		String url = this.url;
		logger.info("FXFragment -- 打开URL:" + url);

		WebSettings webSettings = webView.getSettings();
		// The page is laid out at the WebView's own width rather than a wide viewport, and zoomed
		// out to fit.
		webSettings.setUseWideViewPort(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true); // 是否支持js代码执行
		// 设置缓存模式
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);// 允许http与https混合内容
		webSettings.setAppCacheEnabled(true);

		webView.loadUrl(url);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				progressView.setProgress(newProgress);

				// At 100% the bar is hidden, the caller gets 'ready', and, with cover set, the
				// loading dialog closes here on progress rather than on page finish.
				if (newProgress == 100) {
					progressView.setVisibility(View.INVISIBLE);
					callbackContext.work("ready", 100.0);
					if (WebViewThirdFragment.this.cover) {
						LoadingDialog.close();
					}
				}
			}

			@Override
			public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback,
					WebChromeClient.FileChooserParams fileChooserParams) {
				logger.error("FXFragment -- 选取文件");
				// Decided by a substring test on the URL passed to init, not on the page currently
				// shown.
				if (WebViewThirdFragment.this.url.contains("mohrss.gov.cn")) {
					String tip = "访问扩展存储";

					List<String> permissions = new ArrayList<>();
					permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					permissions.add(Manifest.permission.CAMERA);

					try {
						PermissionCallback permissionCallback = new PermissionCallback() {
							@Override
							public void onPermissionGranted(String[] permissions) {
								// Once permission is granted, a video capture intent is started
								// through the platform interface with request code 10010, and its
								// result comes back to handleResult.
								Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
								captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
								captureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1);
								captureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
								FXPlatform.getInstance().getInterface().invoke(10010, captureIntent, new FXIntentListener() {
									@Override
									public void handleResult(int requestCode, int resultCode, Intent data) {
										// Only an OK result with data for that same request code
										// returns the recording's URI. Any other result answers
										// with an empty array, so the request ends with no file.
										if (resultCode == Activity.RESULT_OK && requestCode == 10010 && data != null) {
											Uri uri = data.getData();
											filePathCallback.onReceiveValue(new Uri[] { uri });
										} else {
											filePathCallback.onReceiveValue(new Uri[]{});
										}
									}
								});
							}

							@Override
							public void onPermissionDeclined(String[] permissions) {
								// On refusal the page's file request ends with no file, and the
								// fragment's caller is told.
								filePathCallback.onReceiveValue(null);
								callbackContext.callback(ICallback.ERROR, "无权限访问麦克风");
							}
						};
						PermissionHelper.requestPermissions(permissions.toArray(new String[]{}),
								"APP需要赋予" + tip + "的权限，不开启将无法正常工作！", permissionCallback);
					} catch (Exception e) {
						// If asking for permission throws, the message is logged and sent to the
						// caller as an error.
						String errorMsg = e.getMessage();
						logger.error(errorMsg, e);
						callbackContext.callback(ICallback.ERROR, errorMsg);
					}

				} else {
					ImageSelector selector = new ImageSelector();
					// The picker's result arrives in data as a JSON array of file paths.
					selector.open(false, 1, false, new ArrayList<String>(), new ICallback() {
						@Override
						public void callback(int code, Object data) {
							// The page's file request ends with no file in every case: the picked
							// image reaches the page through afterSelect below.
							filePathCallback.onReceiveValue(null);
							if (code == ICallback.SUCCESS) {
								logger.error(data.toString());
								try {
									JSONArray jsonArray = new JSONArray(data.toString());
									// Only the first path is used, and an empty array sends
									// nothing to the page.
									if (jsonArray.length() > 0) {
										String value = jsonArray.getString(0);
										File file = new File(value);
										String fileName = file.getName();
										logger.error("FXFragment -- " + fileName);
										Bitmap bitmap = BitmapFactory.decodeFile(value);
										ByteArrayOutputStream bos = new ByteArrayOutputStream();
										// The image is re-encoded as JPEG at quality 100 and sent
										// to the page as a data URL; a file that is no image sends
										// nothing.
										boolean compress = bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
										if (compress) {
											String base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
											// The array of data URLs is placed inside single
											// quotes without escaping. That works because base64
											// and the fixed prefix contain no quote characters.
											String[] base64Arr = new String[]{"data:image/jpg;base64," + base64};
											// 文件名作为转义后的JS字符串传入
											String jsCall = "javascript:afterSelect('" + JSON.toJSONString(base64Arr) + "'," + JSONObject.quote(fileName) + ")";
											// The call runs in the current page, and its return
											// value is only logged.
											webView.evaluateJavascript(jsCall, new ValueCallback<String>() {
												@Override
												public void onReceiveValue(String s) {
													logger.debug(s);
												}
											});
										}
									}
								} catch (JSONException e) {
									// A picker result that is not a JSON array is printed and
									// otherwise ignored.
									e.printStackTrace();
								}
							}
						}
					});
				}
				// Returning true claims the request, so the WebView waits for filePathCallback
				// instead of showing its own chooser.
				return true;
			}
		});


		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation, whatever its host, is loaded in this same WebView.
				view.loadUrl(url);
				return true;
			}
		});
	}

}
