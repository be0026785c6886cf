/*
 * Walks the network interfaces that are up and not loopback and takes the first IPv4 address
 * found, together with the MAC of the interface that carries it, joined as ip + "$$" + mac.
 */
package cn.jpush.android.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

// The device as the reports name it: its IP address and MAC address, joined
public final class DeviceIdentity {
	public static final String SEPARATOR = "$$";

	public static String getDeviceInfo() {
		String ip = "";
		String mac = "";
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isLoopback() || !ni.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// A hit returns at once, so later interfaces are never looked at; a null
					// hardware address leaves the MAC part empty.
					if (address.getAddress().length == 4) {
						ip = address.getHostAddress();
						byte[] hw = ni.getHardwareAddress();
						if (hw != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : hw) {
								sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
							}
							mac = sb.toString();
						}
						return ip + SEPARATOR + mac;
					}
				}
			}
		} catch (Exception e) {
			Logger.trimLogs();
		}
		// Reached when no interface matches, giving just "$$", or when the walk throws, keeping
		// whatever part was set before.
		return ip + SEPARATOR + mac;
	}
}
