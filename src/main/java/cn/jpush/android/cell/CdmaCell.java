/*
 * Holds one CDMA base station's ids, mobile country code and source, filled in through the
 * setters, and renders them as the JSON object the reports send. toJsonArray wraps that object in
 * a one-element array, and toString prints it.
 */
package cn.jpush.android.cell;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A CDMA base station as the reports send it
final class CdmaCell {
	private int baseStationId;
	private int networkId;
	private int systemId;
	private int mcc;
	private String source;

	final void setBaseStationId(int baseStationId) {
		this.baseStationId = baseStationId;
	}

	final void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	final void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	final void setMcc(int mcc) {
		this.mcc = mcc;
	}

	final void setSource(String source) {
		this.source = source;
	}

	/**
	 * A null source leaves the "source" key out, because JSONObject.put with a null value removes
	 * the key.
	 */
	final JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("bid", this.baseStationId);
			json.put("nid", this.networkId);
			json.put("sid", this.systemId);
			json.put("mcc", this.mcc);
			json.put("source", this.source);
		} catch (JSONException ignored) {
		}
		return json;
	}

	final JSONArray toJsonArray() {
		return new JSONArray().put(toJsonObject());
	}

	@Override
	public String toString() {
		return toJsonObject().toString();
	}
}
