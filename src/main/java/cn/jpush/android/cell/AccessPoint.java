/*
 * Holds one Wi-Fi access point's BSSID, SSID and signal level, built either from explicit values
 * or from a platform ScanResult, and turns it into a JSON object for reporting. Equality and
 * hashing use only the BSSID and the level, so two records with the same BSSID and level but
 * different SSIDs count as equal. Ordering puts the strongest signal first.
 */
package cn.jpush.android.cell;

import android.net.wifi.ScanResult;

import cn.jpush.android.util.Logger;

import org.json.JSONObject;

public final class AccessPoint implements Comparable {
    public final String bssid;
    public final String ssid;
    public final int level;
    final WifiScanner owner;
    /**
     * JSON keys used by toJson, decoded once when the class loads.
     */
    private static final String[] strings = new String[]{decode(""), decode(""), decode("")};

    public AccessPoint(WifiScanner owner, String bssid, int level, String ssid) {
        this.owner = owner;
        this.bssid = bssid;
        this.level = level;
        this.ssid = ssid;
    }

    public AccessPoint(WifiScanner owner, ScanResult scanResult) {
        this.owner = owner;
        this.bssid = scanResult.BSSID;
        this.level = scanResult.level;
        this.ssid = scanResult.SSID;
    }

    // Strings are stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        // Character i is XOR-ed with key value i % 5, so the sixth character (index 5) uses the
        // first value, 105, again. XOR undoes itself, so running decode on its own output restores
        // the input. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof AccessPoint)) {
            AccessPoint accessPoint = (AccessPoint) other;
            // Level is compared before bssid, so bssid must be non-null here or equals throws
            // NullPointerException.
            return (accessPoint.level == this.level) && (accessPoint.bssid.equals(this.bssid));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the same two fields as equals, so equal records always hash alike.
        return this.bssid.hashCode() ^ this.level;
    }

    @Override
    public final int compareTo(Object other) {
        // Sorts by descending level: a point at -40 against one at -70 gives -70 - (-40) = -30, so
        // the -40 point comes first. Passing anything other than an AccessPoint throws
        // ClassCastException.
        return ((AccessPoint) other).level - this.level;
    }

    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Writes the BSSID, the level and a constant 0 under the three keys. The SSID is not
            // written.
            jsonObject.put(strings[2], this.bssid);
            jsonObject.put(strings[0], this.level);
            jsonObject.put(strings[1], 0);
        } catch (Exception exception) {
            // On a JSON error the partly filled object is still returned.
            Logger.releaseLogs();
        }
        return jsonObject;
    }
}
