package hc.mhis.paic.com.essclibrary.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.listener.ESSCCallBack;

/**
 * Stand-in for the ESSC SDK's main screen: a title bar in the SDK's colours over a web view that
 * loads the given page. It closes with closeSDK or back, and then answers the callback with the
 * page it was on.
 */
public class ESSCMainActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";
    // A callback cannot travel in an Intent; the screen takes it over when it is created.
    private static ESSCCallBack pendingCallBack;

    private ESSCCallBack callBack;
    private WebView webView;

    public static void start(Context context, String url, ESSCCallBack esscCallBack) {
        pendingCallBack = esscCallBack;
        Intent intent = new Intent(context, ESSCMainActivity.class).putExtra(EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callBack = pendingCallBack;
        pendingCallBack = null;
        String url = getIntent().getStringExtra(EXTRA_URL);
        EsscSDK sdk = EsscSDK.getInstance();

        TextView title = new TextView(this);
        title.setText(url);
        title.setBackgroundColor(Color.parseColor(sdk.getTitleColor()));
        title.setTextColor(Color.parseColor(sdk.getTextColor()));
        webView = new WebView(this);
        webView.setDownloadListener(sdk.getWebViewDownLoadListener());
        webView.loadUrl(url);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(title);
        root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        EsscSDK.addDestoryActivity(this, ESSCMainActivity.class.getName());
    }

    @Override
    protected void onDestroy() {
        if (isFinishing() && callBack != null) {
            callBack.onResult(webView.getUrl());
        }
        webView.destroy();
        super.onDestroy();
    }
}
