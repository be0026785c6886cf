package cn.jpush.android.util;

public final class ByteUtils {

	// The low `length` bytes of value, big-endian
	public static byte[] intToBytes(int value, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[length - 1 - i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}
}
