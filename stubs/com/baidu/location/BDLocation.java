/*
 * Stand-in for the Baidu location SDK (a location service, not rebuilt here): one fix as the
 * stand-in LocationClient reports it, with the coordinates Android's LocationManager had.
 */
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String locTypeDescription;

    public BDLocation(double latitude, double longitude, String locTypeDescription) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locTypeDescription = locTypeDescription;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }

    /** No address lookup here. */
    public String getAddrStr() {
        return null;
    }
}
