/*
 * Wraps the platform WifiManager to list nearby access points as JSON. buildAccessPoints puts the
 * connected network first when connection info exists, then adds scan results whose SSID differs
 * from it. getScanJson converts each entry with AccessPoint.toJson. With Wi-Fi off or unreadable,
 * both the list and the array are empty.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class WifiScanner {
    /**
     * System service name, decoded once when the class loads.
     */
    private static final String serviceName = decode("");
    private WifiManager wifiManager;

    public WifiScanner(Context context) {
        // The cast assumes the service under serviceName is a WifiManager.
        this.wifiManager = ((WifiManager) context.getSystemService(serviceName));
    }

    // Strings are stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private List<AccessPoint> buildAccessPoints() {
        if (!isWifiEnabled()) {
            return new ArrayList<>();
        }
        WifiInfo connectionInfo = this.wifiManager.getConnectionInfo();
        AccessPoint connected = null;
        if (connectionInfo != null) {
            // Uses the BSSID, RSSI and SSID from the connection info as the first entry.
            connected = new AccessPoint(this, connectionInfo.getBSSID(), connectionInfo.getRssi(), connectionInfo.getSSID());
        }
        List<AccessPoint> accessPoints = new ArrayList<>();
        if (connected != null) {
            accessPoints.add(connected);
        }
        List<ScanResult> scanResults = this.wifiManager.getScanResults();
        if ((scanResults != null) && (scanResults.size() > 0)) {
            for (ScanResult result : scanResults) {
                AccessPoint accessPoint = new AccessPoint(this, result);
                // Filters by SSID, not BSSID, so every scan entry sharing the connected SSID is
                // dropped. Connected "Home" with results Home(aa), Home(bb) and Cafe(cc) yields
                // the connected entry and Cafe.
                if ((connected == null) || !accessPoint.ssid.equals(connected.ssid)) {
                    accessPoints.add(accessPoint);
                }
            }
        }
        return accessPoints;
    }

    public final boolean isWifiEnabled() {
        try {
            // Any exception from the manager is reported as Wi-Fi disabled.
            return this.wifiManager.isWifiEnabled();
        } catch (Exception exception) {
            Logger.releaseLogs();
        }
        return false;
    }

    public final WifiManager getWifiManager() {
        return this.wifiManager;
    }

    public final JSONArray getScanJson() {
        JSONArray jsonArray = new JSONArray();
        try {
            // An exception stops the loop, and the array returns with the entries added so far.
            for (AccessPoint accessPoint : buildAccessPoints()) {
                jsonArray.put(accessPoint.toJson());
            }
        } catch (Exception exception) {
            Logger.releaseLogs();
        }
        return jsonArray;
    }
}
