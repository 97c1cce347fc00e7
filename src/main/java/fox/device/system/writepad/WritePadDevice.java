/*
 * Device entry point that opens the handwriting window and relays its outcome to an ICallback.
 * call parses the JSON params and picks an output file through the TempFileGenerator built in the
 * constructor. It writes that file's absolute path back into params and starts WritePadActivity
 * through the platform interface. A listener maps the activity's result code to SUCCESS, CANCEL or
 * ERROR, and a failure before launch is reported as ERROR at once.
 */
package fox.device.system.writepad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import fox.core.ICallback;
import fox.core.plugins.device.IDevice;
import fox.core.util.JsonHelper;
import fox.core.util.TempFileGenerator;
import fox.device.system.R;
import fox.device.system.view.writepad.WritePadActivity;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.io.File;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 手写设备
 */
public class WritePadDevice implements IDevice {
    private Logger logger = LoggerFactory.getLogger(WritePadDevice.class);
    private TempFileGenerator tmpFileGenerator;

    /**
     * The main activity must already be available from FXPlatform. The count resource must parse
     * as an integer, otherwise construction throws. Files are generated under the temp dir plus
     * "/sign".
     */
    public WritePadDevice() {
        Context context = FXPlatform.getInstance().getMainActivity();
        Resources resources = context.getResources();
        String circleCountStr = resources.getString(R.string.fox_device_circle_count);
        int maxCircleCount = Integer.parseInt(circleCountStr);
        String tmpDir = resources.getString(R.string.fox_device_tmp_dir);
        tmpFileGenerator = new TempFileGenerator(tmpDir + "/sign", maxCircleCount);
    }

    /**
     * 对象调用
     *
     * @param type            请求实体类型
     * @param action          调用的方法名
     * @param params          调用的方法参数
     * @param callbackContext 回调对象
     */
    @Override
    public void call(final String type, String action, String params, final ICallback callbackContext) {
        try {
            JSONObject object = JsonHelper.parser(params);
            // 获取平台接口与请求码
            FXPlatform platform = FXPlatform.getInstance();
            FXInterface fxInterface = platform.getInterface();
            // The same request code goes to invoke and comes back to the listener.
            int requestCode = fxInterface.getRequestCode();
            // 获取路径
            String path = JsonHelper.getValue(object, "path", null);
            // The format, "png" by default, is used only when no path is given.
            String format = JsonHelper.getValue(object, "format", "png");
            File imageFile;
            if(path == null || path.length() == 0){
                // Without a path, createCircleTmpFile makes the file from the format; a given path
                // goes to createTmpFile instead.
                imageFile = tmpFileGenerator.createCircleTmpFile(format);
            }else{
                imageFile = tmpFileGenerator.createTmpFile(path);
            }
            // The resolved absolute path replaces the caller's value, so the activity always
            // receives a path to save to.
            path = imageFile.getAbsolutePath();
            // 设置保存路径
            object.put("path", path);
            params = object.toString();

            // 注册回调
            FXIntentListener intentListener = new FXIntentListener() {
                @Override
                public void handleResult(int requestCode, int resultCode, Intent data) {
                    // On OK the "result" extra is the saved path, reported as SUCCESS; any other
                    // code but cancel carries the save error, reported as ERROR.
                    if (resultCode == Activity.RESULT_OK) {
                        // On OK the "result" extra holds the saved file path.
                        String res = data.getStringExtra("result");
                        callbackContext.callback(ICallback.SUCCESS, res);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        // A cancel reports an empty message.
                        callbackContext.callback(ICallback.CANCEL, "");
                    } else {
                        String res = data.getStringExtra("result");
                        callbackContext.callback(ICallback.ERROR, res);
                    }
                }
            };

            String mainPkgName = FXPlatform.getInstance().getContext().getPackageName();
            Intent intent = new Intent();
            ComponentName component = new ComponentName(mainPkgName, WritePadActivity.class.getName());
            intent.setComponent(component);
            // The explicit component selects the activity, and the action is set to the host
            // package name.
            intent.setAction(mainPkgName);
            // 调用的方法名
            intent.putExtra("action", action);
            // 参数
            intent.putExtra("params", params);
            // The listener runs when the activity returns with this request code.
            fxInterface.invoke(requestCode, intent, intentListener);
        } catch (Exception e) {
            // Errors while parsing params or creating the file are reported as ERROR with the
            // exception message, and the activity is not started.
            String errMsg = e.getMessage();
            logger.error(errMsg, e);
            callbackContext.callback(ICallback.ERROR, errMsg);
        }
    }
}
