/*
 * Runnable that writes its JSON object to the info log through Logger, under a fixed tag and after
 * a fixed message prefix.
 */
package cn.jpush.android.util;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonLogTask implements Runnable {

	private static final String[] STRINGS = decodeStrings("", "");

	final JSONObject json;

	JsonLogTask(JSONObject json) {
		this.json = json;
	}

	// Decodes the obfuscated string table.
	private static String[] decodeStrings(String... encoded) {
		// XORs each character with a key picked by its index modulo 5 and interns the result.
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 5) {
				case 0:
					key = 98;
					break;
				case 1:
					key = 100;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 117;
					break;
				default:
					key = 121;
					break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}

	public void run() {
		try {
			// toString(1) indents each nesting level by one space. If it throws JSONException, the
			// compact single-line form is logged instead.
			Logger.info(
					STRINGS[0],
					STRINGS[1]
							+ json.toString(1)
									);
		} catch (JSONException e) {
			Logger.info(
					STRINGS[0],
					STRINGS[1]
							+ json.toString()
									);
		}
	}

}
