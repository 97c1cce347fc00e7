/*
 * Takes photos for the platform's plugin calls and returns each one as JSON holding a file path,
 * Base64 data, or both. A call first asks for the camera permission. It then either launches the
 * bundled CameraActivity with options read from the JSON parameters, or hands off to the system
 * image-capture intent through a temporary file. When the activity returns, a background thread
 * may fetch a location through the native manager and write GPS EXIF tags and a watermark. The
 * thread then shrinks files over maxSize kilobytes and encrypts the file when the camera security
 * scope is active. One instance shares a Mutex, date formatters and a temp-file generator across
 * calls; the generator's root also bounds where caller-named system-camera outputs may go.
 */
package fox.device.system.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;

import fox.core.ICallback;
import fox.core.plugins.device.IDevice;
import fox.core.plugins.natives.NativeManager;
import fox.core.resource.FileAccessor;
import fox.core.security.ICipher;
import fox.core.security.SecurityManager;
import fox.core.security.SecurityScope;
import fox.core.util.BitmapUtil;
import fox.core.util.JsonHelper;
import fox.core.util.Mutex;
import fox.core.util.TempFileGenerator;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.device.camera.CustomCameraAgent;
import fox.device.system.R;
import fox.device.system.view.camera.CameraActivity;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the device plugin entry point. One instance serves both the custom and the system
 * camera paths, so every field below is shared by all captures started through it.
 */
public class CameraDevice implements IDevice {
    private static Logger logger = LoggerFactory.getLogger(CameraDevice.class);
    /**
     * Mode value that switches the custom camera to multi-shot handling. It is always compared
     * with equalsIgnoreCase, so "BurstShot" and "burstshot" both select it.
     */
    private static String BURST_SHOT = "burstShot";
    /**
     * Claimed by callCamera before it launches the activity and released by the result listeners.
     * A second callCamera while it is held gets CANCEL instead of a second camera screen.
     */
    private Mutex mutex = new Mutex();
    private Lock lock = new ReentrantLock();
    /**
     * Local-time date used only in watermark text. The GPS formatters below are switched to UTC in
     * the constructor, so they stay separate from this one.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    // EXIF的GPS时间戳与日期戳，UTC
    private SimpleDateFormat gpsTimeFormat = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat gpsDateFormat = new SimpleDateFormat("yyyy:MM:dd");
    /**
     * Supplies output files for both camera paths. Its root also serves as the boundary that
     * requireInTmpRoot checks caller-supplied system-camera paths against.
     */
    private TempFileGenerator tmpFileGenerator;

    /**
     * Builds the temp-file generator from two app string resources: a directory with "/camera"
     * appended, and a numeric count handed to the generator. It also fixes the GPS formatters to
     * UTC, as EXIF GPS stamps require.
     */
    public CameraDevice() {
        FXPlatform platform = FXPlatform.getInstance();
        Activity mainActivity = platform.getMainActivity();
        Resources res = mainActivity.getResources();
        String circleCountStr = res.getString(R.string.fox_device_circle_count);
        // The resource string must hold a plain integer; any other text makes Integer.parseInt
        // throw, and the device cannot be constructed.
        int circleCount = Integer.parseInt(circleCountStr);
        String tmpDir = res.getString(R.string.fox_device_tmp_dir);
        this.tmpFileGenerator = new TempFileGenerator(tmpDir + "/camera", circleCount);
        // Only the two GPS formatters are set to UTC; dateFormat keeps the default zone, so a
        // watermark shows local time while the EXIF stamps show UTC.
        gpsTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        gpsDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Entry point for the plugin. Nothing runs until the CAMERA permission is granted; the actual
     * capture starts inside the permission callback, so the caller always hears back through
     * callbackContext and never through a return value.
     */
    @Override
    public void call(final String type, final String action, final String param, final ICallback callbackContext) {
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissionGranted) {
                // Type "sys-camera" (any case) goes to the system camera app. Every other type
                // uses the bundled activity, where only an exact "front" action selects the front
                // lens.
                if ("sys-camera".equalsIgnoreCase(type)) {
                    callSystemCamera(param, callbackContext);
                } else {
                    if ("front".equals(action)) {
                        callCamera(param, true, callbackContext);
                    } else {
                        callCamera(param, false, callbackContext);
                    }
                }
            }

            @Override
            public void onPermissionDeclined(String[] permissionDeclined) {
                // A declined permission ends the call with ERROR; no camera activity is started
                // and the mutex is never touched.
                callbackContext.callback(ICallback.ERROR, "无权限访问相机");
            }
        };

        // The message string is passed along with the permission list to PermissionHelper, and the
        // callback above receives the user's answer.
        PermissionHelper.requestPermissions(new String[]{Manifest.permission.CAMERA}, "APP需要赋予访问相机的权限，不开启将无法正常工作！", callback);
    }

    /**
     * Launches CameraActivity with options parsed from params and registers a listener for its
     * result. Setup failures are reported immediately as ERROR. Otherwise the result arrives later
     * through handleResult, which does the image work on a new thread and sends exactly one
     * SUCCESS, CANCEL or ERROR per capture.
     */
    public void callCamera(final String params, final boolean front, final ICallback callbackContext) {
        // Rejects a call while an earlier capture is still outstanding. The caller receives CANCEL
        // with an empty message, the same shape as a user cancel.
        if(!mutex.obtain()) {
            logger.debug("重复调用相机:");
            callbackContext.callback(ICallback.CANCEL, "");
            return;
        }
        logger.debug("开始调用相机");
        JSONObject object = null;
        try {
            // object stays null when params holds no JSON object; the same null is later captured
            // as inputParams for the result handler.
            if (!JsonHelper.isNullObject(params)) {
                object = JsonHelper.parser(params);
            }
            final FXPlatform platform = FXPlatform.getInstance();
            FXInterface fxInterface = platform.getInterface();
            int requestCode = fxInterface.getRequestCode();
            final String mode = JsonHelper.getValue(object, "mode", "");
            // Upper bound on shots, forwarded to the activity as the maxNum extra; 500 applies
            // when the key is absent.
            int maxNum = JsonHelper.getValueAsInt(object, "maxNum", 500);
            final String format = JsonHelper.getValue(object, "format", "jpeg");
            String orientation = JsonHelper.getValue(object, "orientation", "auto");
            String path = JsonHelper.getValue(object, "path", "");
            String[] pathList = JsonHelper.getValueAsStringArray(object, "pathList", null);
            // 未指定路径时使用临时目录；指定的是目录时在其中生成带时间戳的文件
            if (path.length() == 0) {
                // With no path given, burst mode hands the activity the generator's root
                // directory, while single mode gets one new file from the rotating temp set.
                if (BURST_SHOT.equalsIgnoreCase(mode)) {
                    path = tmpFileGenerator.getRoot().getAbsolutePath();
                } else {
                    path = tmpFileGenerator.createCircleTmpFile(format).getAbsolutePath();
                }
            } else if (!BURST_SHOT.equalsIgnoreCase(mode)) {
                // A caller path is only resolved in single mode, where a directory gets a fresh
                // time-stamped file inside it. In burst mode a non-empty path is forwarded exactly
                // as the caller wrote it.
                File file = FileAccessor.getInstance().getFile(path);
                if (file.isDirectory()) {
                    path = tmpFileGenerator.createTimeStampTmpFile(file.getAbsolutePath(), format).getAbsolutePath();
                } else {
                    path = file.getAbsolutePath();
                }
            }
            int quality = JsonHelper.getValueAsInt(object, "quality", 100);
            // Clamps quality into 1..100 with an uneven floor: 150 becomes 100, while 0 or -5
            // become 30 rather than 1.
            if (quality > 100) {
                quality = 100;
            }
            if (quality <= 0) {
                quality = 30;
            }
            // -1 is the "not set" value for all four size limits and is forwarded unchanged to the
            // activity.
            int maxWidth = JsonHelper.getValueAsInt(object, "maxWidth", -1);
            int maxHeight = JsonHelper.getValueAsInt(object, "maxHeight", -1);
            int minWidth = JsonHelper.getValueAsInt(object, "minWidth", -1);
            int minHeight = JsonHelper.getValueAsInt(object, "minHeight", -1);
            double scale = JsonHelper.getValueAsDouble(object, "scale", 1.0);
            // Scale is limited to at most 1.0; a zero or negative value is replaced by 0.3. For
            // example 2.5 becomes 1.0 and -1 becomes 0.3.
            if (scale > 1.0) {
                scale = 1.0;
            }
            if (scale <= 0.0) {
                scale = 0.3;
            }
            // Kept final so the listener can read the remaining options (location, base64,
            // watermark, maxSize) only when the result comes back.
            final JSONObject inputParams = object;
            final FXIntentListener intentListener = new FXIntentListener() {
                @Override
                public void handleResult(int requestCode, int resultCode, final Intent data) {
                    // Released first thing, before any result handling, so a new capture can start
                    // even while the background thread is still processing this one.
                    mutex.release();
                    long start = System.currentTimeMillis();
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            // locationTimeout defaults to 300 and is passed to the location action
                            // as "timeout"; maxSize defaults to 2048 KB for compressImage.
                            final boolean location = JsonHelper.getValueAsBoolean(inputParams, "location", false);
                            final long locationTimeout = JsonHelper.getValueAsLong(inputParams, "locationTimeout", 300L);
                            final boolean base64 = JsonHelper.getValueAsBoolean(inputParams, "base64", false);
                            final boolean addWatermark = JsonHelper.getValueAsBoolean(inputParams, "watermark", false);
                            final int maxSize = JsonHelper.getValueAsInt(inputParams, "maxSize", 2048);
                            // With location on, all file work moves into the location callback, so
                            // the photo is processed only after a position or an error is known.
                            if (location) {
                                Resources sysRes = platform.getMainActivity().getResources();
                                String locationAction = sysRes.getString(R.string.fox_device_location_action);
                                NativeManager manager = NativeManager.getInstance();
                                JSONObject locationParams = new JSONObject();
                                locationParams.put("timeout", locationTimeout);
                                // If no NativeManager exists, control falls past the return below
                                // into the plain thread, which skips EXIF, GPS and watermark.
                                if (manager != null) {
                                    manager.call(locationAction, locationParams.toString(), new ICallback() {
                                        @Override
                                        public void callback(int type, Object result) {
                                            // A fresh thread per result keeps EXIF writing,
                                            // watermarking, compression and encryption off
                                            // whatever thread delivers the location callback.
                                            Thread thread = new Thread() {
                                                public void run() {
                                                    try {
                                                        String date = dateFormat.format(new Date());
                                                        // -1 stands for an unknown position. When the lookup
                                                        // fails these values stay in place, no GPS tags are
                                                        // written, and a watermark would show "[-1.0,-1.0]".
                                                        double lon = -1;
                                                        double lat = -1;
                                                        String addrStr = "";
                                                        try {
                                                            if (type == ICallback.SUCCESS) {
                                                                JSONObject jsonRet = null;
                                                                if (result instanceof String) {
                                                                    jsonRet = JsonHelper.parser((String) result);
                                                                } else {
                                                                    jsonRet = (JSONObject) result;
                                                                }
                                                                lat = JsonHelper.getValueAsDouble(jsonRet, "latitude", -1);
                                                                lon = JsonHelper.getValueAsDouble(jsonRet, "longitude", -1);
                                                                addrStr = JsonHelper.getValue(jsonRet, "addrStr", "");
                                                            }
                                                        } catch (Exception e) {
                                                            logger.error(e.getMessage(), e);
                                                        }
                                                        try {
                                                            // The activity reports its saved files as the
                                                            // "deviceResult" string list. A missing or empty
                                                            // list is treated as a cancel, not as an error.
                                                            ArrayList<String> paths = data.getStringArrayListExtra("deviceResult");
                                                            if (paths == null || paths.size() == 0) {
                                                                callbackContext.callback(ICallback.CANCEL, "");
                                                            } else {
                                                                JSONArray ret = new JSONArray();
                                                                FileAccessor fileAccessor = FileAccessor.getInstance();
                                                                SecurityManager securityManager = SecurityManager.getInstance();
                                                                for (int i = 0, len = paths.size(); i < len; i++) {
                                                                    String path = paths.get(i);
                                                                    // saveAttributes runs for each file even when no GPS
                                                                    // tags were set, so the EXIF block is rewritten
                                                                    // regardless of the lookup outcome.
                                                                    ExifInterface exifInterface = new ExifInterface(path);
                                                                    if (type == ICallback.SUCCESS) {
                                                                        setGpsAttributes(exifInterface, lat, lon);
                                                                    }
                                                                    exifInterface.saveAttributes();
                                                                    if (addWatermark) {
                                                                        // Builds one line: address, bracketed latitude and
                                                                        // longitude, four spaces, then the local date. With
                                                                        // no address and lat 31.2, lon 121.5 it reads
                                                                        // "[31.2,121.5]    " followed by the date.
                                                                        String[] watermarks = {addrStr + "[" + lat + "," + lon + "]" + "    " + date};
                                                                        BitmapUtil.addWatermark(path, watermarks, -1, -1, -1);
                                                                    }
                                                                    // Runs after the watermark so the size check sees
                                                                    // the final image; encryption comes after it because
                                                                    // the earlier steps read the file as an image.
                                                                    compressImage(path, maxSize, format);
                                                                    JSONObject item = new JSONObject();
                                                                    // In the security scope the file on disk is
                                                                    // overwritten with the cipher output, while
                                                                    // base64Data is taken from the bytes read before
                                                                    // encryption; both keys are returned.
                                                                    if (securityManager.contains(SecurityScope.Camera)) {
                                                                        File file = new File(path);
                                                                        byte[] bytes = fileAccessor.getRawContentAsBytes(file);
                                                                        ICipher iCipher = securityManager.getPublicCipher();
                                                                        byte[] encrypted = iCipher.encrypt(bytes);
                                                                        fileAccessor.setRawContentAsBytes(file, encrypted);
                                                                        String base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                                                        item.put("base64Data", base64Data);
                                                                        item.put("path", path);
                                                                    } else if (base64) {
                                                                        File file = new File(path);
                                                                        byte[] bytes = fileAccessor.getRawContentAsBytes(file);
                                                                        String base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                                                        item.put("base64Data", base64Data);
                                                                    } else {
                                                                        item.put("path", path);
                                                                    }
                                                                    ret.put(item);
                                                                }
                                                                // Burst mode returns the whole array as a JSON
                                                                // string. Any other mode returns only the first
                                                                // item's object, even if the activity reported
                                                                // several files.
                                                                if (BURST_SHOT.equalsIgnoreCase(mode)) {
                                                                    callbackContext.callback(ICallback.SUCCESS, ret.toString());
                                                                } else {
                                                                    JSONObject obj = (JSONObject) ret.get(0);
                                                                    callbackContext.callback(ICallback.SUCCESS, obj.toString());
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            // Any failure here (EXIF, watermark, file I/O or
                                                            // cipher) aborts the remaining files and reports one
                                                            // ERROR with the exception message.
                                                            String msg = e.getMessage();
                                                            logger.error(msg, e);
                                                            callbackContext.callback(ICallback.ERROR, msg);
                                                        }
                                                    } finally {
                                                        if (logger.isDebugEnabled()) {
                                                            long elapsed = System.currentTimeMillis() - start;
                                                            logger.debug("图片处理耗时:" + elapsed + "ms");
                                                        }
                                                    }

                                                }
                                            };
                                            thread.start();
                                        }
                                    });
                                    // Stops handleResult here so the plain thread below does not
                                    // also process and report the same result.
                                    return;
                                }
                            }
                            // Path without location: only compression, optional encryption and
                            // Base64 are applied. The watermark and GPS steps never run here, so
                            // the watermark flag has no effect without location.
                            new Thread() {
                                public void run() {
                                    try {
                                        ArrayList<String> paths = data.getStringArrayListExtra("deviceResult");
                                        if (paths == null || paths.size() == 0) {
                                            callbackContext.callback(ICallback.CANCEL, "");
                                        } else {
                                            JSONArray ret = new JSONArray();
                                            FileAccessor fileAccessor = FileAccessor.getInstance();
                                            SecurityManager securityManager = SecurityManager.getInstance();
                                            for (int i = 0, len = paths.size(); i < len; i++) {
                                                String path = paths.get(i);
                                                compressImage(path, maxSize, format);
                                                JSONObject item = new JSONObject();
                                                if (securityManager.contains(SecurityScope.Camera)) {
                                                    File file = new File(path);
                                                    byte[] bytes = fileAccessor.getRawContentAsBytes(file);
                                                    ICipher iCipher = securityManager.getPublicCipher();
                                                    byte[] encrypted = iCipher.encrypt(bytes);
                                                    fileAccessor.setRawContentAsBytes(file, encrypted);
                                                    String base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                                    item.put("base64Data", base64Data);
                                                    item.put("path", path);
                                                } else {
                                                    boolean debug = false;
                                                    // Unlike the location branch, this branch always
                                                    // includes path and adds base64Data on top when
                                                    // requested.
                                                    item.put("path", path);
                                                    if (debug || base64) {
                                                        File file = new File(path);
                                                        byte[] bytes = fileAccessor.getRawContentAsBytes(file);
                                                        String base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                                        item.put("base64Data", base64Data);
                                                    }
                                                }
                                                ret.put(item);
                                            }
                                            // Same result shape as the location branch: a JSON
                                            // array in burst mode, otherwise the first item's
                                            // object.
                                            if (BURST_SHOT.equalsIgnoreCase(mode)) {
                                                callbackContext.callback(ICallback.SUCCESS, ret.toString());
                                            } else {
                                                JSONObject obj = (JSONObject) ret.get(0);
                                                callbackContext.callback(ICallback.SUCCESS, obj.toString());
                                            }
                                        }
                                    } catch (Exception e) {
                                        String msg = e.getMessage();
                                        logger.error(msg, e);
                                        callbackContext.callback(ICallback.ERROR, msg);
                                    } finally {
                                        if (logger.isDebugEnabled()) {
                                            long elapsed = System.currentTimeMillis() - start;
                                            logger.debug("图片处理耗时:" + elapsed + "ms");
                                        }
                                    }
                                }
                            }.start();
                        } catch (Exception e) {
                            String msg = e.getMessage();
                            logger.error(msg, e);
                            callbackContext.callback(ICallback.ERROR, msg);
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        // A user cancel from the activity is forwarded as CANCEL with an empty
                        // message.
                        callbackContext.callback(ICallback.CANCEL, "");
                        if (logger.isDebugEnabled()) {
                            long elapsed = System.currentTimeMillis() - start;
                            logger.debug("图片处理耗时:" + elapsed + "ms");
                        }
                    } else {
                        // Any result code other than OK or CANCELED is reported as ERROR with the
                        // fixed message "error".
                        callbackContext.callback(ICallback.ERROR, "error");
                        if (logger.isDebugEnabled()) {
                            long elapsed = System.currentTimeMillis() - start;
                            logger.debug("图片处理耗时:" + elapsed + "ms");
                        }
                    }
                }
            };
            Activity activity = platform.getMainActivity();
            CustomCameraAgent.init(platform.getContext());
            String mainPkgName = platform.getMainActivity().getPackageName();
            Intent intent = new Intent();
            // Explicit component in the app's own package, so the intent can only reach the
            // bundled CameraActivity.
            ComponentName componentName = new ComponentName(mainPkgName, CameraActivity.class.getName());
            intent.setComponent(componentName);

            // The action is set to the package name, and deviceType "camera" tells the activity
            // which device flow to run.
            intent.setAction(mainPkgName);
            intent.putExtra("deviceType", "camera");
            intent.putExtra("mode", mode);
            intent.putExtra("front", front);
            intent.putExtra("quality", quality);
            intent.putExtra("scale", scale);
            intent.putExtra("maxWidth", maxWidth);
            intent.putExtra("maxHeight", maxHeight);
            intent.putExtra("minWidth", minWidth);
            intent.putExtra("minHeight", minHeight);
            intent.putExtra("path", path);
            intent.putExtra("maxNum", maxNum);
            intent.putExtra("pathList", pathList);

            // "auto" is replaced by the activity's current orientation. If the configuration
            // reports neither landscape nor portrait, "auto" is sent as is.
            if ("auto".equalsIgnoreCase(orientation)) {
                Configuration configuration = activity.getResources().getConfiguration();
                int orientationInt = configuration.orientation;
                if (orientationInt == Configuration.ORIENTATION_LANDSCAPE) {
                    orientation = "landscape";
                } else if (orientationInt == Configuration.ORIENTATION_PORTRAIT) {
                    orientation = "portrait";
                }
            }
            intent.putExtra("orientation", orientation);
            // Registers the listener under a fresh request code; handleResult above runs when the
            // activity finishes.
            fxInterface.invoke(requestCode, intent, intentListener);
        } catch (Exception e) {
            // Setup failed before the activity started, so no listener will ever release the
            // mutex; it is released here instead.
            mutex.release();
            String msg = e.getMessage();
            logger.error(msg, e);
            callbackContext.callback(ICallback.ERROR, msg);
        }
    }

    private void initPhotoError(){
        if (Build.VERSION.SDK_INT < 24){
            return;
        }
        //在android N之后，以空的VM策略替换当前策略，使file:// Uri 不再触发FileUriExposedException
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    /**
     * 调用系统相机
     */
    public void callSystemCamera(final String params, final ICallback callbackContext) {
        JSONObject object = null;

        try {
            // A non-empty params must parse to a JSON object; an array would fail the cast and end
            // in the ERROR callback at the bottom.
            if (params != null && params.length() > 0) {
                JSONTokener jsonParser = new JSONTokener(params);
                object = (JSONObject) jsonParser.nextValue();
            }
            FXPlatform fxplatform = FXPlatform.getInstance();
            FXInterface fxInterface = fxplatform.getInterface();
            int requestCode = fxInterface.getRequestCode();
            // The default format here is "jpg", while callCamera defaults to "jpeg"; it is used
            // for the temp file name and for compressImage.
            String format = JsonHelper.getValue(object, "format", "jpg");
            String path = JsonHelper.getValue(object, "path", null);
            File outputFile = null;
            // A caller-given path is turned into a temp file and must resolve inside the generator
            // root; otherwise requireInTmpRoot throws, and the caller gets ERROR before the camera
            // opens.
            if (path != null) {
                outputFile = requireInTmpRoot(tmpFileGenerator.createTmpFile(path));
            } else {
                outputFile = tmpFileGenerator.createCircleTmpFile(format);
            }
            FileAccessor fileAccessor = FileAccessor.getInstance();
            // Both the output and the shared capture file are deleted first, so an old photo
            // cannot be copied as the new result.
            fileAccessor.deleteFile(outputFile);

            File dir = new File(fileAccessor.getLocalExtCacheRoot());
            // Every system-camera call reuses this one name, so the camera app always writes to
            // the same place before the copy.
            final File tempFile = new File(dir, "system_camera_temp.jpg");
            fileAccessor.deleteFile(tempFile);

            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            initPhotoError();
            Uri uri = Uri.fromFile(tempFile);
            final boolean location = JsonHelper.getValueAsBoolean(object, "location", false);
            final long locationTimeout = JsonHelper.getValueAsLong(object, "locationTimeout", 300L);
            final boolean base64 = JsonHelper.getValueAsBoolean(object, "base64", false);
            final boolean addWatermark = JsonHelper.getValueAsBoolean(object, "watermark", false);
            final int maxSize = JsonHelper.getValueAsInt(object, "maxSize", 2048);
            Intent target = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the full-size photo to this Uri instead of returning a
            // thumbnail in the result intent.
            target.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            target.putExtra("autofocus", true);
            target.putExtra("fullScreen", false);
            target.putExtra("showActionIcons", false);

            // From API 24 the flag is added so the receiving app is granted read access along with
            // the Uri.
            if (Build.VERSION.SDK_INT >= 24){
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            final File fOutputFile = outputFile;
            FXIntentListener intentListener = new FXIntentListener() {
                @Override
                public void handleResult(int requestCode, int resultCode, final Intent data) {
                    mutex.release();
                    long start = System.currentTimeMillis();
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            // The photo is copied to the chosen output and the capture file is
                            // removed, so only fOutputFile is processed from here on.
                            fileAccessor.copy(tempFile, fOutputFile);
                            fileAccessor.deleteFile(tempFile);
                            // Mirrors the custom camera: with a NativeManager present, all
                            // processing waits for the location answer and runs on a new thread.
                            if (location) {
                                Resources sysRes = fxplatform.getMainActivity().getResources();
                                String locationAction = sysRes.getString(R.string.fox_device_location_action);
                                NativeManager manager = NativeManager.getInstance();
                                JSONObject locationParams = new JSONObject();
                                locationParams.put("timeout", locationTimeout);
                                if (manager != null) {
                                    manager.call(locationAction, locationParams.toString(), new ICallback() {
                                        @Override
                                        public void callback(int type, Object result) {
                                            Thread thread = new Thread() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        String date = dateFormat.format(new Date());
                                                        double lon = -1;
                                                        double lat = -1;
                                                        String addrStr = "";
                                                        try {
                                                            if (type == ICallback.SUCCESS) {
                                                                JSONObject jsonRet = null;
                                                                if (result instanceof String) {
                                                                    jsonRet = JsonHelper.parser((String) result);
                                                                } else {
                                                                    jsonRet = (JSONObject) result;
                                                                }
                                                                lat = JsonHelper.getValueAsDouble(jsonRet, "latitude", -1);
                                                                lon = JsonHelper.getValueAsDouble(jsonRet, "longitude", -1);
                                                                addrStr = JsonHelper.getValue(jsonRet, "addrStr", "");
                                                            }
                                                        } catch (Exception e) {
                                                            logger.error(e.getMessage(), e);
                                                        }

                                                        try {
                                                            SecurityManager securityManager = SecurityManager.getInstance();
                                                            String path = fOutputFile.getAbsolutePath();
                                                            ExifInterface exifInterface = new ExifInterface(path);
                                                            if (type == ICallback.SUCCESS) {
                                                                // GPS tags are written only for a successful lookup;
                                                                // saveAttributes below still rewrites the EXIF block
                                                                // either way.
                                                                setGpsAttributes(exifInterface, lat, lon);
                                                            }
                                                            exifInterface.saveAttributes();
                                                            if (addWatermark) {
                                                                String[] watermarks = {addrStr + "[" + lat + "," + lon + "]" + "    " + date};
                                                                BitmapUtil.addWatermark(path, watermarks, -1, -1, -1);
                                                            }
                                                            // Compression precedes encryption; otherwise the
                                                            // size check and the bitmap decoding would operate
                                                            // on cipher bytes.
                                                            compressImage(path, maxSize, format);
                                                            JSONObject item = new JSONObject();
                                                            if (securityManager.contains(SecurityScope.Camera)) {
                                                                File file = new File(path);
                                                                byte[] bytes = fileAccessor.getRawContentAsBytes(file);
                                                                ICipher iCipher = securityManager.getPublicCipher();
                                                                byte[] encrypted = iCipher.encrypt(bytes);
                                                                fileAccessor.setRawContentAsBytes(file, encrypted);
                                                                String base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                                                item.put("base64Data", base64Data);
                                                                item.put("path", path);
                                                            } else if (base64) {
                                                                File file = new File(path);
                                                                byte[] bytes = fileAccessor.getRawContentAsBytes(file);
                                                                String base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                                                item.put("base64Data", base64Data);
                                                            } else {
                                                                item.put("path", path);
                                                            }
                                                            // There is exactly one output file, so a single
                                                            // object is returned, never an array.
                                                            String res = item.toString();
                                                            callbackContext.callback(ICallback.SUCCESS, res);
                                                        } catch (Exception e) {
                                                            String msg = e.getMessage();
                                                            logger.error(msg, e);
                                                            callbackContext.callback(ICallback.ERROR, msg);
                                                        }
                                                    } finally {
                                                        if (logger.isDebugEnabled()) {
                                                            long elapsed = System.currentTimeMillis() - start;
                                                            logger.debug("图片处理耗时:" + elapsed + "ms");
                                                        }
                                                    }
                                                }
                                            };
                                            thread.start();
                                        }
                                    });
                                    // Returning here keeps the plain thread below from processing
                                    // and reporting the same photo a second time.
                                    return;
                                }
                            }
                            // Used when location is off or no NativeManager exists: no EXIF, GPS
                            // or watermark, only compression, optional encryption and Base64.
                            new Thread() {
                                public void run() {
                                    try {
                                        SecurityManager securityManager = SecurityManager.getInstance();

                                        String path = fOutputFile.getAbsolutePath();
                                        compressImage(path, maxSize, format);
                                        JSONObject item = new JSONObject();
                                        if (securityManager.contains(SecurityScope.Camera)) {
                                            File file = new File(path);
                                            byte[] bytes = fileAccessor.getRawContentAsBytes(file);
                                            ICipher iCipher = securityManager.getPublicCipher();
                                            byte[] encrypted = iCipher.encrypt(bytes);
                                            fileAccessor.setRawContentAsBytes(file, encrypted);
                                            String base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                            item.put("base64Data", base64Data);
                                            item.put("path", path);
                                        } else if (base64) {
                                            File file = new File(path);
                                            byte[] bytes = fileAccessor.getRawContentAsBytes(file);
                                            String base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                            item.put("base64Data", base64Data);
                                        } else {
                                            item.put("path", path);
                                        }
                                        String res = item.toString();
                                        callbackContext.callback(ICallback.SUCCESS, res);
                                    } catch (Exception e) {
                                        String msg = e.getMessage();
                                        logger.error(msg, e);
                                        callbackContext.callback(ICallback.ERROR, msg);
                                    } finally {
                                        if (logger.isDebugEnabled()) {
                                            long elapsed = System.currentTimeMillis() - start;
                                            logger.debug("图片处理耗时:" + elapsed + "ms");
                                        }
                                    }
                                }
                            }.start();
                        } catch (Exception e) {
                            String msg = e.getMessage();
                            logger.error(msg, e);
                            callbackContext.callback(ICallback.ERROR, msg);
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        callbackContext.callback(ICallback.CANCEL, "");
                        if (logger.isDebugEnabled()) {
                            long elapsed = System.currentTimeMillis() - start;
                            logger.debug("图片处理耗时:" + elapsed + "ms");
                        }
                    } else {
                        callbackContext.callback(ICallback.ERROR, "error");
                        if (logger.isDebugEnabled()) {
                            long elapsed = System.currentTimeMillis() - start;
                            logger.debug("图片处理耗时:" + elapsed + "ms");
                        }
                    }
                }
            };
            fxInterface.invoke(requestCode, target, intentListener);
        } catch (Exception e) {
            String msg = e.getMessage();
            logger.error(msg, e);
            callbackContext.callback(ICallback.ERROR, msg);
        }
    }

    /**
     * 写入GPS位置：度分秒的有理数加南北、东西标记，以及UTC的时间戳与日期戳
     */
    private void setGpsAttributes(ExifInterface exifInterface, double lat, double lon) {
        // Taken once so that the GPS time stamp and date stamp describe the same instant in UTC.
        Date now = new Date();
        exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toGpsRational(lat));
        // Only the sign picks the reference letter, and zero counts as N or E. For example lat
        // -33.5 gives "33/1,30/1,0/1000" with "S".
        exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
        exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toGpsRational(lon));
        exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon < 0 ? "W" : "E");
        exifInterface.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsTimeFormat.format(now));
        exifInterface.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, gpsDateFormat.format(now));
    }

    /**
     * 经纬度转为度/1,分/1,秒*1000/1000，例如31.2304为31/1,13/1,49440/1000
     */
    private String toGpsRational(double value) {
        // The sign is dropped here because the reference tag carries it. For -122.5: degrees 122,
        // 0.5×60 gives 30 minutes, and 0 seconds, so the result is "122/1,30/1,0/1000".
        value = Math.abs(value);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        // Seconds are kept in thousandths and rounded, which is why their denominator is 1000
        // while degrees and minutes use 1.
        long seconds = Math.round((value - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    /**
     * Accepts the file only if its canonical path lies under the generator's canonical root.
     * Canonical form resolves ".." segments and links before the comparison, so "root/../x.jpg" is
     * rejected.
     */
    private File requireInTmpRoot(File file) throws IOException {
        String root = tmpFileGenerator.getRoot().getCanonicalPath();
        String target = file.getCanonicalPath();
        // The separator is appended to the root before matching, so with root "/a/camera" a file
        // "/a/camera2/x.jpg" fails, while "/a/camera/x.jpg" passes.
        if (!target.startsWith(root.endsWith(File.separator) ? root : root + File.separator)) {
            throw new IOException("path is outside of the temp directory");
        }
        return file;
    }

    /**
     * Builds "<external storage>/<package name>/camera.jpeg" and creates its parent directory,
     * returning the file without creating it.
     */
    private File getSystemPhotoPath() {
        File exSDFile = Environment.getExternalStorageDirectory();
        String pkgName = FXPlatform.getInstance().getContext().getPackageName();
        File file = new File(exSDFile, pkgName + "/camera.jpeg");
        File dir = file.getParentFile();
        // deleteOnExit is registered only when the directory did not yet exist, before mkdirs
        // creates it.
        if (!dir.isDirectory()) {
            dir.deleteOnExit();
        }
        dir.mkdirs();
        return file;
    }

    private void compressImage(String path, int maxSize, String format) {
        // -1 turns compression off entirely; any other maxSize is a limit in kilobytes.
        if (maxSize == -1) {
            return;
        }
        try {
            File file = new File(path);
            // Size is measured in kilobytes of 1024 bytes: a 3,145,728-byte file is 3072.0 KB,
            // which exceeds the default 2048 and is recompressed in the given format.
            double sizeInKB = (file.length() / 1024.0);
            if (sizeInKB > maxSize) {
                Bitmap.CompressFormat compressFormat = BitmapUtil.getCompressFormat(format);
                BitmapUtil.compressImage(path, compressFormat, maxSize);
            }
        } catch (Exception e) {
            // Errors are only logged, so a failed compression leaves the original file and the
            // caller still receives its result.
            logger.error(e.getMessage(), e);
        }

    }

}
