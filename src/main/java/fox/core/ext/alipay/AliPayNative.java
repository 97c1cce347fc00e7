/*
 * Runs an Alipay payment for the "aliPay" action and returns the SDK result map to the caller as a
 * JSON string. The blocking payV2 call runs on a new worker thread. Its result then passes through
 * a Handler back to the thread that created this object, where the stored callback is invoked. Any
 * other action fails at once.
 */
package fox.core.ext.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.ninetales.FXPlatform;

import java.util.Map;

import org.json.JSONObject;

public class AliPayNative implements INative {

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so handleMessage and
     * the callback run there, not on the payment thread.
     */
    private Handler mHandler= new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                Map<String, String> params = (Map<String, String>) msg.obj;
                iCallback.callback(ICallback.SUCCESS,new JSONObject(params).toString());
            }
            else
            {
                iCallback.callback(ICallback.ERROR,"发生了不可思议的事件");
            }
        }
    };

    private Activity act;
    /**
     * Set on every call and read later by the handler, so the result goes to the callback of the
     * most recent call.
     */
    private ICallback iCallback;


    public AliPayNative(){
        FXPlatform platform = FXPlatform.getInstance();
        this.act = platform.getMainActivity();
    }

    @Override
    public void call(String action, String param, ICallback iCallback) {
        this.iCallback=iCallback;

        if("aliPay".equals(action)){
            final String orderInfo = param;
            // payV2 blocks until the payment flow ends, which is why it runs off the calling
            // thread.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(act);
                    Map<String,String> result = alipay.payV2(orderInfo,true);
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };
            Thread payThread=new Thread(payRunnable);
            payThread.start();
        }else{
            iCallback.callback(ICallback.ERROR,"无效操作");
        }

    }
}
