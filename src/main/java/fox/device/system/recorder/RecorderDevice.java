/*
 * Opens the app's RecordActivity to record video once the camera and microphone permissions are
 * granted. call asks PermissionHelper for both permissions. On grant, callRecorder turns the JSON
 * params into intent extras and passes the intent to the platform interface with a listener. The
 * listener maps the screen's result code to SUCCESS, CANCEL or ERROR on the caller's ICallback.
 */
package fox.device.system.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import fox.core.ICallback;
import fox.core.plugins.device.IDevice;
import fox.core.resource.FileAccessor;
import fox.core.util.JsonHelper;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.device.system.view.camera.RecordActivity;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 录像设备
 */
public class RecorderDevice implements IDevice {
    private static Logger logger = LoggerFactory.getLogger(RecorderDevice.class);

    @Override
    public void call(final String type, final String action, final String param, final ICallback callbackContext) {
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissionGranted) {
                // Recording starts only from this callback, after both permissions are granted.
                callRecorder(param, callbackContext);
            }

            @Override
            public void onPermissionDeclined(String[] permissionDeclined) {
                // A refusal never opens the recording screen. The caller gets ERROR with a fixed
                // message.
                callbackContext.callback(ICallback.ERROR, "无权限访问相机或麦克风");
            }
        };

        PermissionHelper.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                "APP需要赋予访问相机和麦克风的权限，不开启将无法正常工作！", callback);
    }

    /**
     * Any exception thrown while parsing the params or preparing the screen ends in the catch
     * below, so the caller always hears back through the callback.
     */
    public void callRecorder(final String params, final ICallback callbackContext) {
        try {
            JSONObject object = JsonHelper.parser(params);
            FXPlatform platform = FXPlatform.getInstance();
            FXInterface fxInterface = platform.getInterface();
            // The request code is handed to invoke together with the listener, which pairs this
            // screen's result with this call.
            int requestCode = fxInterface.getRequestCode();
            String path = JsonHelper.getValue(object, "path", null);
            // A given path is resolved through FileAccessor to an absolute file path. When the
            // path is absent, the "path" extra is put as null.
            if (path != null) {
                path = FileAccessor.getInstance().getFile(path).getAbsolutePath();
            }

            FXIntentListener intentListener = new FXIntentListener() {
                @Override
                public void handleResult(int requestCode, int resultCode, Intent data) {
                    // On OK "deviceResult" is the saved path, otherwise the screen's error message.
                    if (resultCode == Activity.RESULT_OK) {
                        callbackContext.callback(ICallback.SUCCESS, data.getStringExtra("deviceResult"));
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        // A cancelled recording answers with an empty string rather than a path.
                        callbackContext.callback(ICallback.CANCEL, "");
                    } else {
                        callbackContext.callback(ICallback.ERROR, data.getStringExtra("deviceResult"));
                    }
                }
            };

            String mainPkgName = platform.getContext().getPackageName();
            Intent intent = new Intent();
            // The explicit component targets RecordActivity in the app's own package. The action
            // is set to that package name.
            intent.setComponent(new ComponentName(mainPkgName, RecordActivity.class.getName()));
            intent.setAction(mainPkgName);
            intent.putExtra("deviceType", "recorder");
            intent.putExtra("front", JsonHelper.getValueAsBoolean(object, "front", false));
            intent.putExtra("path", path);
            // The defaults, used when a key is missing, are: front false, quality 100, each size
            // and duration limit -1, scale 1.0 and captureBorder true.
            intent.putExtra("quality", JsonHelper.getValueAsInt(object, "quality", 100));
            intent.putExtra("maxDuration", JsonHelper.getValueAsInt(object, "maxDuration", -1));
            // Only maxFileSize is read as a long, so it can exceed the int range.
            intent.putExtra("maxFileSize", JsonHelper.getValueAsLong(object, "maxFileSize", -1L));
            intent.putExtra("maxWidth", JsonHelper.getValueAsInt(object, "maxWidth", -1));
            intent.putExtra("maxHeight", JsonHelper.getValueAsInt(object, "maxHeight", -1));
            intent.putExtra("minWidth", JsonHelper.getValueAsInt(object, "minWidth", -1));
            intent.putExtra("minHeight", JsonHelper.getValueAsInt(object, "minHeight", -1));
            intent.putExtra("scale", JsonHelper.getValueAsDouble(object, "scale", 1.0));
            intent.putExtra("captureBorder", JsonHelper.getValueAsBoolean(object, "captureBorder", true));
            // The screen's outcome arrives later through intentListener.handleResult, not as a
            // return value.
            fxInterface.invoke(requestCode, intent, intentListener);
        } catch (Exception e) {
            // The message may be null, and it is logged and sent as it is.
            String msg = e.getMessage();
            logger.error(msg, e);
            callbackContext.callback(ICallback.ERROR, msg);
        }
    }
}
