/*
 * Stand-in for the Baidu location SDK (a location service, not rebuilt here): the listener that
 * LocationClient reports its fixes to.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
