/*
 * Wraps a single location client and acts as its listener: each received fix is timestamped and
 * stored under a lock, and any waiting threads are woken. getLocation first requests runtime
 * permissions. It then returns the stored fix if it is no older than maxValidTime; otherwise it
 * starts the client, asks for a fix, and a separate thread waits up to the timeout before
 * reporting the fix or a timeout error. The checking flag marks continuous-update mode, and when
 * it is off the waiting thread stops the client after each one-off request. minUpdateTime and
 * minUpdateDistance are only stored and returned here.
 */
package fox.core.ext.map.baidu;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import fox.core.ICallback;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXPlatform;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 百度定位服务
 * 提供设置自动更新定位信息的开关，以及返回定位信息
 * 返回的定位坐标是bd09ll类型。
 */
public class BaiduLocationService extends BDAbstractLocationListener {


    private static Logger logger = LoggerFactory.getLogger(BaiduLocationService.class);
    /**
     * Created eagerly when the class loads, and the constructor takes the context from FXPlatform,
     * so the platform must be ready before this class is first used.
     */
    private static BaiduLocationService instance = new BaiduLocationService();

    /**
     * True while continuous updates are on; the wait thread reads it to decide whether to stop the
     * client.
     */
    private boolean checking;
    private LocationRecorder lastRecorder;
    /**
     * Freshness limit in milliseconds: a stored fix older than this is treated as missing.
     */
    private long maxValidTime = 10000l;
    private long minUpdateTime = 3000l;
    private float minUpdateDistance = 3f;

    /**
     * Guards the replacement of lastRecorder and the condition that wait threads block on.
     */
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    public LocationClient mLocationClient = null;

    private BaiduLocationService() {
        //声明LocationClient类
        mLocationClient = new LocationClient(FXPlatform.getInstance().getContext());
        //注册监听函数
        mLocationClient.registerLocationListener(this);
        initLocation();

    }

    public static BaiduLocationService getInstance() {
        return instance;
    }


    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，设置定位模式，默认高精度
        option.setCoorType("bd09ll");//可选，设置返回经纬度坐标类型，默认gcj02
        option.setScanSpan(1000);//可选，设置发起定位请求的间隔，int类型，单位ms
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        option.setOpenGps(true);//可选，默认false,设置是否使用gps
        option.setLocationNotify(true);//可选，默认false，设置是否当gps有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
        option.setIsNeedLocationPoiList(true);//可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        option.setIgnoreKillProcess(false);//可选，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程
        option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤GPS仿真结果，默认需要
        mLocationClient.setLocOption(option);
    }


    /**
     * 实现定位回调监听
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        updateLocation(location);
    }

    public void setMinUpdateTime(long minUpdateTime) {
        this.minUpdateTime = minUpdateTime;
    }

    public long getMinUpdateTime() {
        return minUpdateTime;
    }

    public void setMinUpdateDistance(float minUpdateDistance) {
        this.minUpdateDistance = minUpdateDistance;
    }

    public float getMinUpdateDistance() {
        return minUpdateDistance;
    }

    public void setMaxValidTime(long time) {
        maxValidTime = time;
    }

    public long getMaxValidTime() {
        return maxValidTime;
    }

    /**
     * The location is looked up only after all five permissions are granted; a refusal ends the
     * call with ERROR.
     */
    public void getLocation(final ICallback callbackContext,final long timeout) {

        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                location(callbackContext,timeout);
            }

            @Override
            public void onPermissionDeclined(String[] permissions) {
                callbackContext.callback(ICallback.ERROR,"APP需要赋予权限");
            }
        };

        PermissionHelper.requestPermissions(new String[]{
                "android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"}, "APP需要赋予权限，不开启将无法正常工作！", permissionCallback);
    }

    private void location(final ICallback callbackContext,final long timeout) {

        if (hasValidateLocation()) {
            try {
                // A cache hit answers on the calling thread, and an exception from the callback is
                // only logged.
                callbackContext.callback(ICallback.SUCCESS, lastRecorder.location);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        } else {
            // The client is started only if needed, so a client already running in continuous mode
            // is not restarted.
            if(!mLocationClient.isStarted())
                mLocationClient.start();
            mLocationClient.requestLocation();
            // Waiting happens on a new thread so the caller is not blocked for up to the timeout.
            Thread waitThread = new Thread() {
                @Override
                public void run() {
                    lock.lock();
                    try {
                        // Checking under the lock before waiting keeps a fix that arrives between
                        // requestLocation and this point from being missed. The wait ends early on
                        // signalAll, so with a 60000 ms timeout and a fix after 2 s it returns
                        // after about 2 s.
                        if (!hasValidateLocation())
                            condition.await(timeout, TimeUnit.MILLISECONDS);

                    } catch (InterruptedException e) {
                        logger.error(e.getMessage(), e);
                    } finally {
                        lock.unlock();
                    }

                    try {
                        // In continuous mode the client keeps running; otherwise the one-off
                        // request is finished by stopping it.
                        if(!checking&&mLocationClient.isStarted())
                            mLocationClient.stop();
                        // Freshness is checked again, so a timeout with no new fix reports the
                        // timeout error even if an older fix exists.
                        if (hasValidateLocation()) {
                            callbackContext.callback(ICallback.SUCCESS, lastRecorder.location);
                        } else {
                            callbackContext.callback(ICallback.ERROR, "定位超时");
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        // If the success callback itself throws, this error callback follows it.
                        callbackContext.callback(ICallback.ERROR, e.getMessage());
                    }
                }
            };
            waitThread.start();
        }

    }

    /**
     * Returns the last fix whatever its age, or null before any fix has arrived.
     */
    public BDLocation getLastKnownLocation() {
        if (lastRecorder == null)
            return null;
        else
            return lastRecorder.location;
    }

    private boolean hasValidateLocation() {
        // For example, with maxValidTime 10000 and a fix stored at 5000, the fix is valid at 14000
        // (9000 elapsed) and invalid at 15001.
        return lastRecorder != null && (System.currentTimeMillis() - lastRecorder.time <= maxValidTime);
    }

    public boolean isAutoUpdateLocation() {
        return checking;
    }

    private void updateLocation(BDLocation location) {

        // A null fix leaves the stored fix unchanged and wakes no one.
        if (location == null) return;
        LocationRecorder rec = new LocationRecorder();
        // The stamp is the time of receipt on this device, not a time reported by the location
        // object.
        rec.time = System.currentTimeMillis();
        rec.location = location;


        lock.lock();
        try {
            lastRecorder = rec;
            // Every waiting getLocation thread is woken, and each one re-checks freshness on its
            // own.
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The permission result decides whether the mode changes; on a grant the caller gets SUCCESS
     * with an empty string.
     */
    public void setAutoUpdateLocation(Boolean auto, final ICallback callbackContext) {

        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                autoUpdateLocation(auto);
                callbackContext.callback(ICallback.SUCCESS,"");
            }

            @Override
            public void onPermissionDeclined(String[] permissions) {
                String msg = "APP进行定位无法获取相应的权限，将无法正常工作";
                logger.error(msg);
                callbackContext.callback(ICallback.ERROR,msg);
            }
        };

        PermissionHelper.requestPermissions(new String[]{
                "android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"}, "APP进行定位需要赋予权限，不开启将无法正常工作！", permissionCallback);

    }

    public void autoUpdateLocation(Boolean auto){
        // auto is unboxed here, so a null value throws.
        if (auto) {
            // Enabling twice does nothing the second time; disabling always calls stop, even when
            // the client is already stopped.
            if (checking)
                return;
            checking = true;
            mLocationClient.start();
        } else {
            checking = false;
            mLocationClient.stop();
        }
    }


    /**
     * 定位结果及其获取时间
     */
    private class LocationRecorder {
        public long time;
        public BDLocation location;
    }

}
