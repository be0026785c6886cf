/*
 * Holds three strings and a count, which toString joins with commas, for example a,b,c,2.
 */
package cn.jpush.android.util;

final class InfoRecord {

	String first = "";

	String second = "";

	String third = "";

	int count = 0;

	public String toString() {
		return "" + this.first + "," + this.second + "," + this.third + ","
				+ this.count + "";
	}
}
