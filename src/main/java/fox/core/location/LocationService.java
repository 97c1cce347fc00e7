/*
 * Keeps the latest device position and hands it to callers, either from a cached fix that is still
 * fresh or by requesting one new fix and waiting for it. getLocation and setAutoUpdateLocation
 * first request location permission. Only after it is granted does location() register a one-shot
 * listener and wait on a helper thread, or autoUpdateLocation register GPS and network listeners
 * that keep refreshing the cache. Every listener feeds updateLocation, which replaces lastRecorder
 * and signals waiters under the shared lock and condition. hasValidateLocation decides freshness
 * against maxValidTime for both the cached path and the wait result.
 */
package fox.core.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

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

public class LocationService {
    private static Logger logger = LoggerFactory.getLogger(LocationService.class);

    /**
     * Eager singleton; the private constructor forces callers through getInstance.
     */
    private static LocationService instance = new LocationService();
    private boolean gpsEnabled = true;
    private boolean networkEnabled = true;
    /**
     * True while the background listeners are registered; it turns a second "start" request into a
     * no-op.
     */
    private boolean checking;
    /**
     * Freshness window in milliseconds compared with System.currentTimeMillis(); 5,000,000 ms is
     * about 83 minutes.
     */
    private long maxValidTime = 5000000;
    /**
     * Passed to requestLocationUpdates only when background listeners are registered, so changing
     * it later does not affect listeners already running.
     */
    private long minUpdateTime = 3000;
    /**
     * Minimum movement in metres between background updates; like minUpdateTime it is read only at
     * registration.
     */
    private float minUpdateDistance = 3;
    /**
     * Latest fix with the time this service received it; it is replaced whole, never modified in
     * place.
     */
    private LocationRecorder lastRecorder;
    private LocationListener gpsLocationListener;
    private LocationListener networkLocationListener;
    /**
     * The lock and its condition hand a new fix from updateLocation to threads waiting in
     * location().
     */
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();

    /**
     * Pairs a fix with its receipt time, which is what freshness is measured from, not the fix's
     * own timestamp.
     */
    private class LocationRecorder {
        public long time;
        public Location location;
    }

    /**
     * Empty listener base so each anonymous subclass overrides only what it needs; closeLocation
     * is a hook for removing itself.
     */
    private class LocationAdapter implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
        }

        public void closeLocation() {
        }
    }

    private LocationService() {
    }

    public static LocationService getInstance() {
        return instance;
    }

    private LocationManager getLocationManager() {
        // The manager is looked up through the main activity on every call rather than stored.
        Context context = FXPlatform.getInstance().getMainActivity();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return locationManager;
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

    /**
     * 设置最大缓存有效时间
     *
     * @param time
     */
    public void setMaxValidTime(long time) {
        this.maxValidTime = time;
    }

    public long getMaxValidTime() {
        return this.maxValidTime;
    }

    /**
     * 设置是否使用GPS定位
     *
     * @param enabled
     */
    public void setGPSEnabled(boolean enabled) {
        this.gpsEnabled = enabled;
    }

    /**
     * 是否使用GPS定位
     *
     * @return
     */
    public boolean isGPSEnabled() {
        return gpsEnabled;
    }

    /**
     * 设置是否使用移动网络定位
     *
     * @param enabled
     */
    public void setNetworkEnabled(boolean enabled) {
        this.networkEnabled = enabled;
    }

    /**
     * 是否使用移动网络定位
     *
     * @return
     */
    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    /**
     * 自动更新位置信息
     *
     * @param auto
     */
    public synchronized void setAutoUpdateLocation(final boolean auto) {
        // autoUpdateLocation runs only once both permissions are granted; if they are declined
        // nothing changes and no error is reported.
        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                autoUpdateLocation(auto);
            }

            @Override
            public void onPermissionDeclined(String[] permissions) {

            }
        };
        PermissionHelper.requestPermissions(new String[]{
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION"
                }
                , "APP需要赋予访问位置的权限，不开启将无法正常工作！"
                , permissionCallback);
    }

    /**
     * 自动更新位置信息
     *
     * @param auto
     */
    public synchronized void autoUpdateLocation(boolean auto) {
        LocationManager locationManager = getLocationManager();

        if (auto == true) {
            // Prevents registering a second pair of listeners while the first pair is still
            // active.
            if (checking == true)
                return;
            checking = true;

            if (gpsEnabled) {
                gpsLocationListener = new LocationAdapter() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Every background fix goes to the same cache that one-shot requests read,
                        // so it can satisfy a pending getLocation.
                        updateLocation(location);
                    }

                    @Override
                    public void closeLocation() {
                        if (locationManager != null) {
                            try {
                                locationManager.removeUpdates(gpsLocationListener);
                            } catch (SecurityException e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                        gpsLocationListener = null;
                    }
                };
                // If permission is missing at this point, the exception is logged and that
                // provider is simply not registered.
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            minUpdateTime,
                            minUpdateDistance,
                            gpsLocationListener);
                } catch (SecurityException e) {
                    logger.error(e.getMessage(), e);
                }
            }

            if (networkEnabled) {
                networkLocationListener = new LocationAdapter() {
                    @Override
                    public void onLocationChanged(Location location) {
                        updateLocation(location);
                    }

                    @Override
                    public void closeLocation() {
                        if (locationManager != null) {
                            try {
                                locationManager.removeUpdates(networkLocationListener);
                            } catch (SecurityException e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                        networkLocationListener = null;
                    }
                };
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            minUpdateTime,
                            minUpdateDistance,
                            networkLocationListener);
                } catch (SecurityException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        } else {
            // Turning off removes whichever listeners were registered, then clears checking so a
            // later start registers fresh ones.
            if (gpsLocationListener != null) {
                try {
                    locationManager.removeUpdates(gpsLocationListener);
                } catch (SecurityException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (networkLocationListener != null) {
                try {
                    locationManager.removeUpdates(networkLocationListener);
                } catch (SecurityException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            checking = false;
        }
    }

    /**
     * 位置信息是否自动更新
     *
     * @return
     */
    public boolean isAutoUpdateLocation() {
        return checking;
    }

    /**
     * 更新位置信息
     *
     * @param location
     */
    private void updateLocation(Location location) {
        // A null fix is ignored, so the cache is never cleared by an update.
        if (location == null)
            return;
        LocationRecorder rec = new LocationRecorder();
        rec.time = System.currentTimeMillis();
        rec.location = location;
        lock.lock();
        try {
            lastRecorder = rec;
            // signalAll wakes every thread waiting from concurrent location() calls, not just one.
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取最佳位置源
     *
     * @param locationManager
     * @return
     */
    private String getBestProvider(LocationManager locationManager) {
        String provider = null;

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // The true flag restricts the choice to enabled providers that match the fine-accuracy,
        // low-power criteria.
        provider = locationManager.getBestProvider(criteria, true);

        return provider;
    }

    /**
     * 是否有可用的定位信息
     *
     * @return
     */
    private boolean hasValidateLocation() {
        LocationRecorder lastRecorder = this.lastRecorder;
        // Reads the field once so the null check and the age check use the same record; a fix
        // received at 1,000,000 and checked at 4,000,000 is 3,000,000 ms old and still valid.
        return lastRecorder != null && System.currentTimeMillis() - lastRecorder.time <= this.maxValidTime;
    }

    /**
     * 获取当前位置
     *
     * @param callback
     */
    public void getLocation(ICallback callback) {
        // Default wait for a new fix is 60000 ms.
        getLocation(callback, 60000);
    }

    /**
     * 获取当前位置
     *
     * @param callback
     * @param timeout  定位超时毫秒数
     */
    public void getLocation(final ICallback callback, final long timeout) {
        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                location(callback, timeout);
            }

            @Override
            public void onPermissionDeclined(String[] permissions) {
                // A declined request is reported as an ERROR, unlike setAutoUpdateLocation, which
                // stays silent.
                callback.callback(ICallback.ERROR, "无权限访问位置信息");
            }
        };
        PermissionHelper.requestPermissions(new String[]{
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION"
                }
                , "APP需要赋予访问位置的权限，不开启将无法正常工作！"
                , permissionCallback);
    }

    /**
     * 获取当前位置
     *
     * @param callback
     * @param timeout  定位超时毫秒数
     */
    private void location(final ICallback callback, final long timeout) {
        // 如果没有有效的数据则更新定位
        if (!hasValidateLocation()) {
            // 本次更新
            final LocationManager locationManager = getLocationManager();
            final String bestProvider = getBestProvider(locationManager);

            LocationAdapter locationAdapter = new LocationAdapter() {
                @Override
                public void onLocationChanged(Location location) {
                    updateLocation(location);
                    try {
                        // The listener removes itself after the first fix, so this request
                        // delivers at most one update.
                        locationManager.removeUpdates(this);
                    } catch (SecurityException e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                @Override
                public void closeLocation() {
                    if (locationManager != null) {
                        try {
                            locationManager.removeUpdates(this);
                        } catch (SecurityException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            };
            try {
                // Zero interval and zero distance ask for the earliest possible update. Any
                // failure to register is logged and the wait below still runs, ending in the
                // timeout error unless another source supplies a fix.
                locationManager.requestLocationUpdates(
                        bestProvider, 0L, 0,
                        locationAdapter);
            } catch (SecurityException e) {
                logger.error(e.getMessage(), e);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            // 无法即时获取，开启等待线程异步通知
            Thread waitThread = new Thread() {
                @Override
                public void run() {
                    lock.lock();
                    try {
                        // Freshness is re-checked under the lock before awaiting, because a fix
                        // signalled before await starts would otherwise be missed and the full
                        // timeout spent.
                        if (!hasValidateLocation())
                            condition.await(timeout, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        logger.error(e.getMessage(), e);
                    } finally {
                        lock.unlock();
                    }
                    // The one-shot request ends with the wait, also when no fix came before the timeout.
                    locationAdapter.closeLocation();

                    try {
                        // A fresh fix from any source counts, including the background listeners,
                        // not only this request's listener.
                        if (hasValidateLocation())
                            callback.callback(ICallback.SUCCESS, lastRecorder.location);
                        else
                            callback.callback(ICallback.ERROR, "定位超时");
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };
            waitThread.start();
        }
        // 如果有有效地数据则直接返回
        else {
            try {
                // A fresh cached fix is returned at once on the calling thread, without touching
                // the location manager.
                callback.callback(ICallback.SUCCESS, lastRecorder.location);
            } catch (Exception e) {
                // Exceptions thrown by the caller's callback are logged and not propagated.
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 获取最后一次的定位信息
     *
     * @return
     */
    public Location getLastKnownLocation() {
        LocationRecorder lastRecorder = this.lastRecorder;
        // Returns whatever was last cached with no freshness check, so the fix may be older than
        // maxValidTime.
        return lastRecorder == null ? null : lastRecorder.location;
    }
}
