/*
 * Buffers EventData objects during a timed session and uploads them in JSON batches through
 * JsonCache.uploadObject. A subclass calls start with a JSON config, which sets the mode, the flag
 * bits, the total session length and, in mode 1, the flush interval. Until start succeeds,
 * addEvent and flushIfExpired do nothing. In mode 2 a batch is sent once the summed event size
 * reaches 10240; in mode 1 it is sent once the interval has passed, checked on each addEvent or
 * flushIfExpired call. When the session length runs out, the pending batch is sent and reset
 * returns every field to its default, ending the session.
 */
package cn.jpush.android.util;

import android.content.Context;

import cn.jpush.android.data.EventData;
import cn.jpush.android.service.PushService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventBatcher {

	/**
	 * Entries are looked up by position: index 0 is the tag of every log call here, and the others
	 * serve as log messages, config keys read in start, the mode values compared there, and keys
	 * of the uploaded report.
	 */
	private static final String[] STRINGS = decodeStrings("", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "");

	private Context context;

	// 1: flush on a fixed interval, 2: flush when the buffer is full
	private int mode = 2;

	/**
	 * The pending batch; addEvent and the interval flushes lock on this list while changing it.
	 */
	private ArrayList<EventData> events = new ArrayList<EventData>();

	/**
	 * Sum of getSize over the batched events; mode 2 compares it against 10240.
	 */
	private int byteCount = 0;

	/**
	 * Session length, taken from the config in seconds and multiplied by 1000, measured from
	 * startTime.
	 */
	private long maxDurationMs = 0;

	private long flushIntervalMs = 0;

	private long lastFlushTime = 0;

	/**
	 * Bit set built by parseFlags from the config's flag letters.
	 */
	protected int flags = 0;

	private long startTime = 0;

	protected boolean started = false;

	protected EventBatcher() {
		
	}

	// Decodes the obfuscated string table.
	private static String[] decodeStrings(String... encoded) {
		// Each character is XORed with one of five keys chosen by its index modulo 5, so the key
		// pattern repeats every five characters; each result is interned.
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 5) {
				case 0:
					key = 27;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 123;
					break;
				case 3:
					key = 77;
					break;
				default:
					key = 55;
					break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}

	/**
	 * The size is added to byteCount before the mode check, so the incoming event counts toward
	 * the limit it may trigger. When the session has expired, the pending batch is sent and reset
	 * runs, and this event is not added.
	 */
	protected final void addEvent(EventData event) {
		if (started) {
			synchronized (this.events) {
				this.byteCount += event.getSize();
				Logger.debug(STRINGS[0], STRINGS[1] + event.getSize());
				Logger.debug(STRINGS[0],
						STRINGS[2]
								+ ((this.maxDurationMs - (System
										.currentTimeMillis() - this.startTime)) / 1000)
								+ "");
				switch (mode) {
				case 2:
					if (System.currentTimeMillis() - startTime >= maxDurationMs) {
						flushEvents();
						reset();
					} else {
						// Example: with byteCount at 10000 and an event of size 300, the total
						// 10300 reaches 10240. The earlier events are sent and cleared, and
						// byteCount restarts at 300 for a new batch holding only this event.
						if (byteCount >= 10240) {
							flushEvents();
							this.events.clear();
							this.byteCount = event.getSize();
						}
						this.events.add(event);
					}
					break;
				case 1:
					if (System.currentTimeMillis() - startTime >= maxDurationMs) {
						flushEvents();
						reset();
					} else {
						// Mode 1 ignores size: once more than flushIntervalMs has passed since
						// lastFlushTime, the batch is sent, the counters restart, and this event
						// opens the next batch.
						if (System.currentTimeMillis() - lastFlushTime > flushIntervalMs) {
							synchronized (this.events) {
								flushEvents();
								this.events.clear();
								this.byteCount = 0;
								this.lastFlushTime = System.currentTimeMillis();
							}
						}
						this.events.add(event);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Lets a caller end an expired session, or send a due mode 1 batch, when no new event arrives
	 * to trigger the same checks in addEvent.
	 */
	protected final void flushIfExpired() {
		if (started) {
			// Force flush any batched events if time has expired.
			if (System.currentTimeMillis() - startTime >= maxDurationMs) {
				flushEvents();
				reset();
			} else {
				// if it is time to flush, do so and clear
				if (mode == 1 && System.currentTimeMillis() - lastFlushTime >= flushIntervalMs) {
					synchronized (this.events) {
						flushEvents();
						this.events.clear();
						this.byteCount = 0;
						this.lastFlushTime = System.currentTimeMillis();
					}
				}
			}
		}
	}

	/**
	 * Sends nothing when buildPayload returns null. The list is left as it is, so each caller
	 * clears or resets afterwards to keep the same events from being sent twice.
	 */
	private void flushEvents() {
		JSONObject msg = buildPayload();
		if (msg != null) {
			Logger.debug(STRINGS[0], msg.toString());
			JsonCache.uploadObject(context, msg);
		}
	}

	/**
	 * Returns every field to its constructor default, including mode 2 and a null context, so a
	 * later start begins from the same state as a new instance.
	 */
	private void reset() {
		this.started = false;
		this.events.clear();
		this.byteCount = 0;
		this.lastFlushTime = 0;
		this.flags = 0;
		this.startTime = 0;
		this.maxDurationMs = 0;
		this.flushIntervalMs = 0;
		this.mode = 2;
		this.context = null;
	}

	/**
	 * A running session is first ended by sending its batch and resetting. A missing or
	 * non-numeric config value throws JSONException, which resets and returns with started still
	 * false. startTime and started are set only after every value has been read.
	 */
	protected final void start(Context context, String config) {
		Logger.debug(STRINGS[0], STRINGS[13] + config);
		Logger.debug(STRINGS[0], STRINGS[19]);
		try {
			if (started) {
				started = false;
				flushEvents();
				reset();
			}
			this.context = context;
			JSONObject configObj = new JSONObject(config);
			String modeStr = configObj.getString(STRINGS[15]);
			String flagStr = configObj.getString(STRINGS[18]);
			if (modeStr != null) {
				if (modeStr.equals(STRINGS[10])) {
					mode = 2;
				} else if (modeStr.equals(STRINGS[9])) {
					mode = 1;
				}
			}
			parseFlags(flagStr);
			maxDurationMs = configObj.getLong(STRINGS[7]) * 1000;
			Logger.debug(STRINGS[0], STRINGS[14] + modeStr);
			Logger.debug(STRINGS[0], STRINGS[8] + flagStr);
			if (mode == 1) {
				flushIntervalMs = configObj.getLong(STRINGS[9]) * 1000;
				lastFlushTime = System.currentTimeMillis();
				Logger.debug(STRINGS[0],
						STRINGS[17] + (flushIntervalMs / 1000)
								+ "");
				// Mode 1 needs a session of at least five minutes. A 120 second config gives
				// 120000 ms, which is below 300000, so the batcher falls back to size-based mode
				// 2.
				if (maxDurationMs < 5 * 60 * 1000) {
					mode = 2;
				}
			} else {
				Logger.debug(STRINGS[0], STRINGS[16]);
			}
		} catch (JSONException e) {
			reset();
			Logger.debug(STRINGS[0], STRINGS[11]
					+ e.getMessage());
			return;
		}
		startTime = System.currentTimeMillis();
		started = true;
		Logger.debug(STRINGS[0], STRINGS[12]);
	}

	/**
	 * Reads the letters from last to first and ORs one bit for each of v, d, i, w and e (0x01 up
	 * to 0x10); other characters are ignored. Example: "dw" gives 0x02 | 0x08 = 0x0A.
	 */
	private void parseFlags(String value) {
		for (int i = value.length(); i > 0;) {
			switch (value.charAt(--i)) {
			case 'e':
				flags |= 0x10;
				break;
			case 'd':
				flags |= 0x02;
				break;
			case 'v':
				flags |= 0x01;
				break;
			case 'i':
				flags |= 0x04;
				break;
			case 'w':
				flags |= 0x08;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns null when there is nothing to send, so flushEvents skips the upload. Otherwise it
	 * puts each event's toJson into an array, next to a fixed field and a timestamp.
	 */
	private JSONObject buildPayload() {
		if (events == null) {
			return null;
		}
		int count = events.size();
		if (count <= 0) {
			return null;
		}

		JSONArray array = new JSONArray();
		for (int i = 0; i < count; i++) {
			array.put(events.get(i).toJson());
		}

		if (array.length() <= 0) {
			return null;
		}

		JSONObject report = new JSONObject();
		try {
			report.put(STRINGS[5], array);
			report.put(STRINGS[3], STRINGS[4]);
			// Estimated server time in seconds: the server time recorded by PushService plus the
			// seconds since it was read. Example: serverTime 1000, read at second 900, now second
			// 950, gives 1050. Math.abs keeps the offset positive even if the clock moved back.
			report.put(STRINGS[6],
					PushService.serverTime
							+ Math.abs(System.currentTimeMillis() / 1000
									- PushService.serverTimeReadAt));
			return report;
		} catch (JSONException e) {
			return null;
		}
	}
}
