/*
 * Transparent bridge activity for a CMB one-net payment. onCreate reads the JSON request from the
 * REQUEST_DATA extra and builds the CMBApi from its "appid" value. It then sends a "pay" request
 * that carries the request data plus fixed H5 gateway and app jump URLs. The SDK reports back
 * through intents that onNewIntent and onActivityResult forward to handleIntent, which leads to
 * onResp. onResp puts RESULT_CODE and RESULT_MSG into the result with RESULT_OK and finishes. An
 * empty request or any exception during setup finishes the activity with result 0
 * (RESULT_CANCELED) and no data.
 */
package fox.core.ext.cmbpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cmbapi.CMBApi;
import cmbapi.CMBApiFactory;
import cmbapi.CMBEventHandler;
import cmbapi.CMBRequest;
import cmbapi.CMBResponse;

import fox.core.util.JsonHelper;

import org.json.JSONObject;

public class CMBPayActivity extends Activity implements CMBEventHandler {
    public final static String REQUEST_DATA = "cmbPayRequestData";
    public final static String RESULT_CODE = "cmbPayResultCode";
    public final static String RESULT_MSG = "cmbPayResultMsg";
    private CMBApi cmbApi = null;

    final String APPID = "YOUR_CMB_APPID";


    /**
     * 在onCreate方法中取得传参数据并发起一网通支付
     *
     * 支付结果在onResp方法中处理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String requestData = getIntent().getStringExtra(REQUEST_DATA);
        // With no request there is nothing to pay, so the caller gets result 0, which CMBPayNative
        // reports as "unknown result".
        if(TextUtils.isEmpty(requestData)){
            setResult(0);
            finish();
            return;
        }
        try {
            JSONObject jsonParams = JsonHelper.parser(requestData);
            cmbApi = CMBApiFactory.createCMBAPI(this, JsonHelper.getValue(jsonParams, "appid", ""));

            cmbApi.handleIntent(getIntent(), this);

            // H5Url为H5网关，JumpUrl为多媒体页面跳回APP使用的一网通地址
            String mH5Url = "https://netpay.cmbchina.com/netpayment/BaseHttp.dll?H5PayJsonSDK";
            String mCMBJumpUrl = "cmbmobilebank://CMBLS/FunctionJump?action=gofuncid&funcid=200013&serverid=CMBEUserPay&requesttype=post&cmb_app_trans_parms_start=here";

            CMBRequest request = new CMBRequest();
            // The payment payload is read from the key spelled "jsonRequestDataRrl"; the caller's
            // JSON must use that exact key.
            request.requestData = JsonHelper.getValue(jsonParams, "jsonRequestDataRrl", "");
            request.CMBJumpAppUrl = mCMBJumpUrl;
            request.CMBH5Url = mH5Url;

            request.method = "pay";
            cmbApi.sendReq(request);//调用支付
        }catch (Exception ex){
            setResult(0);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);//如果不setIntent(intent)将会始终拿取activity的第一个intent
        cmbApi.handleIntent(intent, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned data is passed on so the SDK can turn it into an onResp call.
        cmbApi.handleIntent(data, this);
    }

    /**
     * 支付回调函数
     */
    @Override
    public void onResp(CMBResponse cmbResponse) {
        int resCode = cmbResponse.respCode;
        String resMsg = cmbResponse.respMsg;
        Intent mIntent = new Intent();
        // The code is stored as a String because CMBPayNative reads it with getStringExtra.
        mIntent.putExtra(CMBPayActivity.RESULT_CODE, "" + resCode);
        mIntent.putExtra(CMBPayActivity.RESULT_MSG, resMsg);
        setResult(Activity.RESULT_OK, mIntent);
        finish();
    }
}
