/*
 * Holds static settings and counters for the push API and attaches a LifecycleCallbacks object to
 * an application so it receives activity lifecycle events.
 */
package cn.jpush.android.api;

import android.app.Application;

import java.util.HashMap;

public final class LifecycleRegistrar {
    /**
     * The XOR step is its own inverse, so the stored text is turned into the value the code uses.
     */
    static String logTag = decode("");

    static HashMap<String, Integer> counters = new HashMap<String, Integer>();

    static String appKey = null;
    static String channel = null;
    static String deviceId = null;

    public static boolean debugMode = false;
    static boolean initialized = true;

    // Decodes a string constant that was XOR-encoded with a five-value cycle
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 67;
                    break;
            }
            // Each character is XORed with one of five keys, chosen by its index modulo 5, so
            // characters at positions 0, 5, 10 and so on share a key.
            chars[i] = (char) (chars[i] ^ key);
        }
        // The interned result means equal decoded strings share one pooled instance.
        return new String(chars).intern();
    }

    /**
     * A new callbacks object is created on every call; it is removed and then added, so the
     * application ends up holding this instance once.
     */
    public static void registerLifecycle(Application application) {
        LifecycleCallbacks callbacks = new LifecycleCallbacks();
        application.unregisterActivityLifecycleCallbacks(callbacks);
        application.registerActivityLifecycleCallbacks(callbacks);
    }
}
