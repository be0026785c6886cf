/*
 * Caches the device's latest location from the platform LocationManager. requestUpdates picks the
 * best enabled provider for fine accuracy at low power and seeds the cache from that provider's
 * last known fix. It then registers the listener for updates spaced at least 2 s or 10 m apart.
 * updateLocation stores latitude, longitude, a formatted text and a timestamp, and removeUpdates
 * unregisters the listener.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import cn.jpush.android.util.Logger;

public final class LocationCache {
    /**
     * In order: the system service name, the provider checked by isProviderEnabled, and the format
     * pattern for locationText.
     */
    private static final String[] strings = new String[]{decode(""), decode(""), decode("")};
    /**
     * The same listener object is registered in requestUpdates and passed to removeUpdates, so
     * removal matches the registration.
     */
    private final LocationListener listener = new LocationUpdateListener(this);
    private Context context;
    private LocationManager locationManager;
    private Location lastLocation;
    public double latitude;
    public double longitude;
    /**
     * Null until updateLocation first runs. It becomes an empty string when the location is null
     * or formatting fails.
     */
    private String locationText;
    /**
     * Milliseconds since the epoch of the last successful update. It stays 0 until the first one
     * and is not cleared on failure.
     */
    private long updateTime;

    public LocationCache(Context context) {
        this.context = context;
        // The cast assumes the service looked up under strings[0] is a LocationManager.
        this.locationManager = ((LocationManager) this.context.getSystemService(strings[0]));
    }

    // Strings are stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public final boolean isProviderEnabled() {
        return this.locationManager.isProviderEnabled(strings[1]);
    }

    public final void requestUpdates() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String provider = this.locationManager.getBestProvider(criteria, true);
        // Gives callers a value right away instead of waiting for the first listener callback.
        this.lastLocation = this.locationManager.getLastKnownLocation(provider);
        if (this.lastLocation != null) {
            updateLocation(this.lastLocation);
        }
        // 2000 ms minimum interval and 10 m minimum distance between updates.
        this.locationManager.requestLocationUpdates(provider, 2000L, 10.0F, this.listener);
    }

    final void updateLocation(Location location) {
        if (location != null) {
            try {
                this.latitude = location.getLatitude();
                this.longitude = location.getLongitude();
                this.updateTime = System.currentTimeMillis();
                // The pattern receives five boxed values: latitude, longitude, altitude, bearing
                // and accuracy. If formatting throws, latitude, longitude and updateTime keep the
                // values already assigned above.
                this.locationText = String.format(strings[2], Double.valueOf(this.latitude), Double.valueOf(this.longitude), Double.valueOf(location.getAltitude()), Float.valueOf(location.getBearing()), Float.valueOf(location.getAccuracy()));
                // Returning here skips the reset to an empty string below.
                return;
            } catch (Exception exception) {
                exception.getMessage();
                Logger.trimLogs();
            }
        }
        this.locationText = "";
    }

    public final void removeUpdates() {
        this.locationManager.removeUpdates(this.listener);
    }

    public final String getLocationText() {
        return this.locationText;
    }

    public final long getUpdateTime() {
        return this.updateTime;
    }
}
