/*
 * Forwards each location the provider reports to LocationCache.updateLocation. Status and provider
 * on/off events are ignored, so the cache changes only on a new fix.
 */
package cn.jpush.android.cell;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

// Keeps the location cache up to date with each location the provider reports
final class LocationUpdateListener implements LocationListener {
    /**
     * Set once at construction; every reported location goes to this same cache.
     */
    private final LocationCache cache;

    LocationUpdateListener(LocationCache cache) {
        this.cache = cache;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.cache.updateLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
