/*
 * Central entry point of the library: a process-wide singleton that sets up networking, the Biap
 * request layer and the QR-code display when created, then launches the main web activity, face
 * detection and code scanning. init must run first with the Application and base URL; otherwise
 * getInstance builds an unregistered fallback. Activities register under a tag in a shared static
 * map so closeSDK or destoryFlagActivity can finish them later. Face-detection frames are kept in
 * static fields for later reading, while UI colours and an optional PayCallBack or
 * DownloadListener are held per instance.
 */
package hc.mhis.paic.com.essclibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.pingan.ai.face.entity.PaFaceDetectFrame;

import zalvalin.esscpermission.Action;
import zalvalin.esscpermission.AndPermission;
import zalvalin.esscpermission.runtime.Permission;
import zalvalin.pingan.ai.request.biap.Biap;
import zalvalin.pingan.ai.request.biap.net.LogUtils;
import zalvalin.pingan.ai.request.biap.net.OkHttpUtils;

import hc.mhis.paic.com.essclibrary.activity.ESSCFaceDetectActivity;
import hc.mhis.paic.com.essclibrary.activity.ESSCMainActivity;
import hc.mhis.paic.com.essclibrary.activity.ESSCScanCodeActivity;
import hc.mhis.paic.com.essclibrary.listener.ESSCCallBack;
import hc.mhis.paic.com.essclibrary.listener.PayCallBack;
import hc.mhis.paic.com.essclibrary.listener.PingAnFaceLitener;
import hc.mhis.paic.com.essclibrary.scancode.activity.ZXingLibrary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("All")
public class EsscSDK {
    /**
     * Cached by init and reused by getInstance when it has to build a fallback instance.
     */
    private static Application sApplication;
    private static EsscSDK instance;
    /**
     * Base URL remembered from init; getInstance substitutes a built-in default when this is null
     * or empty.
     */
    private static String sUrl;
    private Application application;
    private String mTitleColor = "#666F78";
    private String mBackIconColor;
    private String mTextColor = "#ffffffff";
    /**
     * Starts true and changes only through the two-argument setTitleColor.
     */
    private boolean isStateLigth = true;
    private DownloadListener mDownloadListener;
    /**
     * Keyed by the tag passed to addDestoryActivity; registering a second activity under the same
     * tag replaces the first, which then can no longer be finished through this map.
     */
    private static Map<String, Activity> destoryMap = new HashMap<>();
    /**
     * These frames are static, so every EsscSDK object, including fallback instances, sees the
     * same values.
     */
    private static PaFaceDetectFrame faceInfo;
    private static PaFaceDetectFrame eyeFaceInfo;
    private static PaFaceDetectFrame mouthFaceInfo;
    private static PaFaceDetectFrame leftHeadFaceInfo;
    private static PaFaceDetectFrame rightHeadFaceInfo;
    private static PaFaceDetectFrame headFaceInfo;
    private PayCallBack mPayCallBack;

    /**
     * Every construction repeats the global setup: OkHttp init, the Biap base URL and the ZXing
     * display options, and it turns library debug logging off.
     */
    private EsscSDK(Application application, String url) {
        this.application = application;
        OkHttpUtils.init();
        Biap.getInstance().setConfig(url);
        ZXingLibrary.initDisplayOpinion(application);
        LogUtils.setDEBUG(false);
    }

    public void setTitleColor(String titleColor) {
        this.mTitleColor = titleColor;
    }

    public void setBackIconColor(String backIconColor){
        this.mBackIconColor = backIconColor;
    }

    public void setTextColor(String textColor) {
        this.mTextColor = textColor;
    }

    public String getTitleColor() {
        return this.mTitleColor;
    }

    public String getBackIconColor() {
        return this.mBackIconColor;
    }

    public String getTextColor() {
        return this.mTextColor;
    }

    public boolean getStateLight() {
        return this.isStateLigth;
    }

    /**
     * Sets the title colour and the isStateLigth flag together; the flag has no other setter.
     */
    public void setTitleColor(String titleColor, boolean isStateLigth) {
        setTitleColor(titleColor);
        this.isStateLigth = isStateLigth;
    }

    /**
     * Only the first call creates the instance and caches its Application and URL; later calls,
     * even with a different URL, change nothing.
     */
    public static synchronized void init(Application application, String url) {
        if (instance == null) {
            synchronized (EsscSDK.class) {
                if (instance == null) {
                    instance = new EsscSDK(application, url);
                    //缓存
                    sApplication = application;
                    sUrl = url;
                }
            }
        }
    }

    /**
     * Before init has run, each call returns a new, unregistered object built from the cached
     * Application and URL, so colours or callbacks set on one such object are not seen by the
     * next.
     */
    public static EsscSDK getInstance() {
        if (instance != null) {
            return instance;
        }
        if (TextUtils.isEmpty(sUrl)) {
            sUrl = "https://ssc.mohrss.gov.cn";
        }
        return new EsscSDK(sApplication, sUrl);
    }

    /**
     * Only opens ESSCMainActivity with the given URL and callback; no check is made here that init
     * ran.
     */
    public void startSdk(Context context, String url, ESSCCallBack esscCallBack) {
        LogUtils.e("--------启动SDK-----------");
        ESSCMainActivity.start(context, url, esscCallBack);
    }

    public static void addDestoryActivity(AppCompatActivity activity, String activityTag) {
        destoryMap.put(activityTag, activity);
    }

    public void closeSDK() {
        LogUtils.e("--------关闭SDK-----------");
        destoryActivity();
    }

    /**
     * Calls finish on every registered non-null activity but leaves the entries in the map, so a
     * later call reaches them again.
     */
    private void destoryActivity() {
        Set<String> keySet = destoryMap.keySet();
        if (keySet.size() > 0) {
            for (String key : keySet) {
                if (destoryMap.get(key) != null) {
                    LogUtils.e("--------关闭-----------" + destoryMap.get(key));
                    destoryMap.get(key).finish();
                }
            }
        }
        LogUtils.e("--------SDK全部关闭-----------");
    }

    /**
     * Only logs when the map is empty, the flag is null or empty, or nothing is registered under
     * it; after finish the entry stays in the map.
     */
    public void destoryFlagActivity(String flag) {
        if (destoryMap.keySet().size() > 0 && !TextUtils.isEmpty(flag)) {
            if (destoryMap.get(flag) != null) {
                LogUtils.e("--------关闭-----------" + destoryMap.get(flag));
                destoryMap.get(flag).finish();
            }
        }
        LogUtils.e("--------指定activity关闭-----------");
    }

    //人脸
    public static void setAceFaceInfo(PaFaceDetectFrame _faceInfo) {
        faceInfo = _faceInfo;

    }
//唇语

    public static void setAceMouthFaceInfo(PaFaceDetectFrame _faceInfo) {
        mouthFaceInfo = _faceInfo;
    }


    //眨眼

    public static void setAceEyeFaceInfo(PaFaceDetectFrame _eyeFaceInfo) {
        eyeFaceInfo = _eyeFaceInfo;
    }
//Ace向左

    public static void setAceLeftHeadInfo(PaFaceDetectFrame _leftHeadInfo) {
        leftHeadFaceInfo = _leftHeadInfo;
    }
//Ace 向右

    public static void setAceRightHeadInfo(PaFaceDetectFrame _rightHeaddInfo) {
        rightHeadFaceInfo = _rightHeaddInfo;
    }

    public static void setAceHeadFaceInfo(PaFaceDetectFrame _headFaceInfo) {
        headFaceInfo = _headFaceInfo;
    }

    public static PaFaceDetectFrame getAceFaceInfo() {
        return faceInfo;
    }

    public static PaFaceDetectFrame getMouthAceFaceInfo() {
        return mouthFaceInfo;
    }

    public static PaFaceDetectFrame getAceEyeFaceInfo() {
        return eyeFaceInfo;
    }

    public static PaFaceDetectFrame getAceLeftHeadInfo() {
        return leftHeadFaceInfo;
    }

    public static PaFaceDetectFrame getAceRightHeadInfo() {
        return rightHeadFaceInfo;
    }

    public static PaFaceDetectFrame getHeadAceFaceInfo() {
        return headFaceInfo;
    }


    /**
     * ESSCFaceDetectActivity starts only once both the camera and storage groups are granted; on
     * denial a toast is shown and the listener is not called.
     */
    public void startPaFace(final Activity context, final String faceReq, final PingAnFaceLitener pingAnFaceLitener) {
        //动态权限申请
        requestPer(context, faceReq, pingAnFaceLitener, Permission.Group.CAMERA, Permission.Group.STORAGE);

    }

    /**
     * Scanning follows the same rule: the scan activity opens only after camera and storage are
     * granted.
     */
    public void startScanCode(final Activity context){
        requestScanPer(context, Permission.Group.CAMERA, Permission.Group.STORAGE);
    }

    private void requestPer(final Activity context, final String faceReq, final PingAnFaceLitener pingAnFaceLitener, String[]... permissionGroups) {
        // 申请权限。
        AndPermission.with(context)
                .runtime()
                .permission(permissionGroups)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // 权限申请成功回调。
                        ESSCFaceDetectActivity.toNextActivity(context, faceReq, pingAnFaceLitener);

                    }
                }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(@NonNull List<String> permissions) {
                showShortToast("请先赋予权限");
            }
        }).start();
    }

    private void requestScanPer(final Activity context, String[]... permissionGroups) {
        // 申请权限。
        AndPermission.with(context)
                .runtime()
                .permission(permissionGroups)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // 权限申请成功回调。
                        ESSCScanCodeActivity.toScanActivity(context);

                    }
                }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(@NonNull List<String> permissions) {
                showShortToast("请先赋予权限");
            }
        }).start();
    }
    /**
     * 短时间显示Toast
     */
    public void showShortToast(String msg) {
        // Uses the Application stored at construction rather than an activity context.
        Toast toast = Toast.makeText(application, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public boolean isMainThread() {
        // True only when called on the thread of Android's main looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * The URL is Biap's pay-desk address, a literal '?', then params unchanged; for example,
     * params "a=1" gives payDesk + "?a=1". If a PayCallBack is set, the host app receives that
     * URL; otherwise the SDK opens it through startSdk.
     */
    public void pullCashierDesk(Context context, String params,ESSCCallBack back) {
        if (mPayCallBack!=null){
            mPayCallBack.onpulldesk(Biap.getInstance().getPayDesk() + "?" + params);
        }else {
            startSdk(context,Biap.getInstance().getPayDesk() + "?" + params,back);
        }

    }

    /**
     * Stored for getWebViewDownLoadListener; passing null clears it.
     */
    public void setWebViewDownLoadListener(DownloadListener downLoadListener){
        mDownloadListener = downLoadListener;
    }
    public DownloadListener getWebViewDownLoadListener(){
        return mDownloadListener;
    }

    /**
     * Once set, pullCashierDesk hands URLs to this callback instead of opening the main activity;
     * null restores that default.
     */
    public void setmPayCallBack(PayCallBack mPayCallBack) {
        this.mPayCallBack = mPayCallBack;
    }
}
