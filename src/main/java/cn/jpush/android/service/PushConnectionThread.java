/*
 * Runs one connection attempt for a PushService on its own thread. run closes any earlier native
 * handle and opens a new one, then reuses a cached session or registers a new one. It logs in
 * through reportPushStatus and, when that returns 0 or 9999, reads packets until stopped,
 * interrupted or a read error. Connect failures, login failures and exceptions all close the
 * handle and schedule a reconnect. reportPushStatus also takes the server time from the login
 * reply and keeps per-key login counts in PushStatsDb.
 */
package cn.jpush.android.service;

import android.database.Cursor;

import cn.jpush.android.PushConstants;
import cn.jpush.android.data.PushStatsDb;
import cn.jpush.android.data.PushStatsRecord;
import cn.jpush.android.util.AppUtil;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PreferenceUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PushConnectionThread extends Thread {
	final PushService service;

	/**
	 * Volatile so that a write from another thread is seen by the receive loop, which checks it
	 * before each read.
	 */
	volatile boolean stopped = false;

	/**
	 * Filled once by the static block; run and reportPushStatus pick log texts, format patterns,
	 * the digest algorithm name, the version string and preference keys from it by index.
	 */
	private static final String[] STRINGS;

	// Decodes the obfuscated string table.
	static {
		final String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"" };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			final char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
				case 0:
					mask = 41;
					break;
				case 1:
					mask = 91;
					break;
				case 2:
					mask = 105;
					break;
				case 3:
					mask = 14;
					break;
				default:
					mask = 7;
					break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			STRINGS[n] = new String(chars).intern();
		}
	}

	public PushConnectionThread(final PushService service) {
		this.service = service;
	}

	@Override
    public final void run() {
		final PushService service = this.service;
		String str;
		str = new StringBuilder(STRINGS[37]).append(getId()).toString();
		Logger.d();
		PushService.prepareConnection();
		try {
			// A handle left from an earlier run is closed before InitConn replaces it. A failure
			// here is only logged, so the new connection is still tried.
			if (service.connectionHandle != 0) {
				Logger.e();
				service.connectionHandle = PushProtocol
						.Close(service.connectionHandle);
			}
		} catch (final Exception e1) {
			Logger.v();			
		}
		try {
			PushService.hostIndex = 0;
			service.requestServerList(false);
			service.connectionHandle = PushProtocol.InitConn();
			int state;
			// Only a zero result from connectToHosts leads on to session and login; any other
			// value closes the handle and reconnects.
			if ((state = service.connectToHosts()) == 0) {
				str = String.format(STRINGS[32], state);
				Logger.v();
				if (!PushService.sessionCached) {
					PushService.sessionCached = PushService
							.loadSessionFromFile(service.getApplicationContext());
				}
				// A new session is registered when none was loaded, the id is 0, the data is null
				// or cached sessions are to be ignored; otherwise the loaded one is used.
				if (!PushService.sessionCached
						|| PushService.sessionId == 0
						|| PushService.sessionData == null
						|| PushConstants.ignoreCachedSession) {
					service.registerSession();
				} else {
					PushConstants.cachedSessionUsed = true;
				}
				if (PushService.sessionId != 0) {
					int loginCode;
					// 0 and 9999 both count as logged in, and 9999 also schedules a retry with
					// 6000. Any other positive code reconnects at once and a negative one
					// schedules a restart with 0. The code is -1 when no login was sent because
					// the handle was 0.
					if ((loginCode = reportPushStatus()) == 0 
							|| loginCode == 9999) {
						Logger.i(
								STRINGS[23],
								new StringBuilder(
										STRINGS[33])
										.append(AppUtil.getAppInfo(service
												.getApplicationContext()))
										.toString());
						
						service.setHeartbeatInterval(0);
						if (PushService.lowPowerMode) {
							service.scheduleHeartbeat();
						}
						// Exceptions from pending commands are dropped so that the receive loop
						// still starts.
						try {
							service.processPendingCommands();
						} catch (final Exception e) {
						}
						if (loginCode == 9999) {
							service.scheduleRetry(6000);
						}
						
						service.notifyStateChanged(1, STRINGS[36]);
						

						// A positive RecvPush result goes to handleServerPacket, after a heartbeat
						// is rescheduled in low power mode. -994 is logged and reading goes on,
						// and any other value ends the loop.
						while (!stopped) {
							int result;
							if (((result = PushProtocol.RecvPush(
									service.connectionHandle,
									service.recvBuffer, 24 * 60 * 60)) > 0)) {
								str = String.format(
										STRINGS[35],
										new Object[] { Integer
												.valueOf(result) });
								Logger.v();
								if (PushService.lowPowerMode) {
									service.scheduleHeartbeat();
								}
								service.handleServerPacket(result);
							} else if (result == -994) {
								str = String.format(
										STRINGS[35],
										new Object[] { Integer
												.valueOf(result) });
								Logger.v();
							} else {
								str = String.format(
										STRINGS[35],
										new Object[] { Integer
												.valueOf(result) });
								Logger.v();
								break;
							}
							// An interrupt during the 100 ms pause between reads ends the loop
							// like a read error.
							try {
								Thread.sleep(100L);
							} catch (final InterruptedException e) {
								Logger.w();
								break;
							}
						}
						running = false;
						str = STRINGS[40] + getId();
						Logger.i();
					} else {
						
						Logger.i(
								STRINGS[23],
								new StringBuilder(STRINGS[39])
										.append(PushProtocol
												.GetEsg(service.connectionHandle))
										.toString());
						if (loginCode > 0) {
							service.reconnectNow();
						} else if (loginCode < 0) {
							service.scheduleRestart(0L);
						}
					}
				} else {
					
					Logger.i(
							STRINGS[23],
							new StringBuilder(
									STRINGS[34])
									.append(getId()).toString());
				}
				if (service.connectionHandle != 0) {
					Logger.e();
					service.connectionHandle = PushProtocol
							.Close(service.connectionHandle);
				}
				service.scheduleReconnect();
			} else {
				str = new StringBuilder(
						STRINGS[38])
						.append(getId()).toString();
				Logger.v();
				if (service.connectionHandle != 0) {
					Logger.e();
					service.connectionHandle = PushProtocol
							.Close(service.connectionHandle);
				}
				service.scheduleReconnect();
			}
		} catch (final Exception e) {
			Logger.w();
			if (service.connectionHandle != 0)
				service.connectionHandle = PushProtocol.Close(service.connectionHandle);
			service.scheduleReconnect();
		}
	}

	/**
	 * Hashes sessionData, sends the login through LogPushWithBack and returns its code. On 0 or
	 * 9999 the 128-byte reply is parsed for the server time. Each attempt made with a handle is
	 * counted in PushStatsDb.
	 */
	private int reportPushStatus() throws NoSuchAlgorithmException {
		int actionId = -1;
		MessageDigest messageDigest = null;
		byte digest[] = null;
		int recordExists = 0;
		boolean success = false;
		String appKey = "";
		long serverTime = 0;
		StringBuilder digestHex = new StringBuilder();
		byte[] outBuf = new byte[128];
		long startTime = 0;
		long duration = 0;
		long endTime = 0;

		messageDigest = MessageDigest.getInstance(STRINGS[4]);
		digest = messageDigest.digest(PushService.sessionData.getBytes());

		// The builder is sized for two characters per digest byte, and each byte is formatted with
		// STRINGS[2].
		digestHex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			digestHex.append(String.format(STRINGS[2], b));
		}

		String holdData = digestHex.toString();
		String.format(STRINGS[15],
				PushService.sessionId,
				holdData);
		Logger.v();

		// The version string is packed as first<<16 + second<<8 + third; parts 2, 1 and 3 give
		// 131072 + 256 + 3 = 131331. Fewer than three parts throws, and run's catch handles that.
		String[] versionParts = STRINGS[1].split(STRINGS[30]);
		int ver = (Integer.parseInt(versionParts[0]) << 16)
				+ (Integer.parseInt(versionParts[1]) << 8)
				+ Integer.parseInt(versionParts[2]);
		StringBuilder sb = new StringBuilder(PushConstants.loginFlag.length());
		sb.append(PushConstants.loginFlag);
		String flag = sb.toString();
		int rtnCode = -1;

		if (service.connectionHandle != 0) {
			Logger.v();
			appKey = AppUtil.getAppKey(service.getApplicationContext());

			startTime = System.currentTimeMillis();
			rtnCode = PushProtocol.LogPushWithBack(
					service.connectionHandle, outBuf,
					PushService.sessionId, holdData, flag, ver);
			// The return code, stats tag and device info are appended to the app key with no
			// separators; the result is the row key in PushStatsDb.
			String statsInfo = appKey
					+ ""
					+ rtnCode
					+ ""
					+ PushService.getStatsTag()
					+ ""
					+ AppUtil.getDeviceInfo();
			endTime = System.currentTimeMillis();
			duration = endTime - startTime;
			
			new StringBuilder(STRINGS[10]).append(statsInfo).append(STRINGS[21]).append(endTime).append(STRINGS[31]).append(startTime).append(STRINGS[22]).append(duration).toString();
			Logger.v();
			if (rtnCode != 0 && rtnCode != 9999) {
				success = false;
				Logger.e(STRINGS[23], (new StringBuilder(
						STRINGS[0])).append(rtnCode)
						.toString());
				new StringBuilder(STRINGS[16]).append(statsInfo).toString();
				Logger.v();
			} else {
				success = true;
				int ack_orig_action_id = AppUtil.readActionId(outBuf);
				int ack_body_len = AppUtil.readBodyLength(outBuf);
			
				new StringBuilder(STRINGS[27]).append(rtnCode).append(STRINGS[20])
						.append(ack_orig_action_id).append(STRINGS[18])
						.append(ack_body_len).toString();
				Logger.d();
				new StringBuilder(STRINGS[3]).append(PushService.packetToString(outBuf, ack_body_len)).toString();
				Logger.d();
				// 34 is the length of a reply with an empty segment: a 20-byte header plus action
				// 2, seqId 4, rCode 2, segment length 2 and server time 4. A shorter body is
				// logged, but the fields below are still read at their fixed offsets.
				if (ack_body_len < 34) {
					Logger.e(STRINGS[23],
							(new StringBuilder(STRINGS[11]))
									.append(ack_body_len).append(STRINGS[14]).toString());
				}
				// Reply body: action(2), seqId(4), rCode(2), segment length(2), segment, server time(4)
				actionId = outBuf[20] & 0xFF;
				// Multi-byte fields are big-endian: each step shifts left by 8 and adds the next
				// unsigned byte.
				for (int j = 1; j < 2; j++)
					actionId = (actionId << 8) + (outBuf[(20 + j)] & 0xFF);

				if (actionId == 0) {
					long seqId = outBuf[22] & 0xFF;
					for (int j = 1; j < 4; j++) {
						seqId = (seqId << 8) + (outBuf[(22 + j)] & 0xFF);
					}
					new StringBuilder(STRINGS[8]).append(seqId).toString();
					Logger.d();
					int rCode;

					rCode = outBuf[26] & 0xFF;
					for (int j = 1; j < 2; j++) {
						rCode = (rCode << 8) + (outBuf[(26 + j)] & 0xFF);
					}
					new StringBuilder(STRINGS[19]).append(rCode).toString();
					Logger.d();
					int rSegLen = outBuf[28] & 0xFF;
					for (int j = 1; j < 2; j++) {
						rSegLen = (rSegLen << 8) + (outBuf[(28 + j)] & 0xFF);
					}

					// 128 - 34 = 94 is the longest segment that leaves the four time bytes inside
					// outBuf: 30 + 94 + 4 = 128. A longer length is logged and the server time is
					// not stored.
					if (rSegLen > outBuf.length - 34) {
						Logger.e();
					} else {
					byte[] segmentBytes = new byte[rSegLen];
					for (int j = 0; j < segmentBytes.length; j++) {
						segmentBytes[j] = (byte) (outBuf[(30 + j)] & 0xFF);
					}
					String rSegment = new String(segmentBytes);
					new StringBuilder(STRINGS[29]).append(rSegment).toString();
					Logger.d();
					// With rSegLen 5 the segment fills bytes 30 to 34 and the time fills bytes 35
					// to 38. offset then ends at 39 and is compared with the reported body length.
					int offset = 30 + rSegLen;
					serverTime = outBuf[offset] & 0xFF;
					for (int j = offset; j < offset + 3; j++) {
						serverTime = (serverTime << 8) + (outBuf[(1 + j)] & 0xFF);
					}
					
					offset = offset + 4;
					
					if (offset == ack_body_len) {
						Logger.d();
					} else {
						new StringBuilder(STRINGS[5]).append(offset).append(STRINGS[12]).append(ack_body_len).toString();
						Logger.d();
					}
					PushService.serverTime = serverTime;
					// The local time in seconds is recorded with the server time, and both are
					// also kept in preferences.
					PushService.serverTimeReadAt = System.currentTimeMillis() / 1000;
					new StringBuilder(STRINGS[9]).append(serverTime).toString();
					Logger.d();
					new StringBuilder(STRINGS[24])
							.append(PushService.serverTime)
							.append(STRINGS[28])
							.append(PushService.serverTimeReadAt)
							.toString();
					Logger.v();
					PreferenceUtil.putLong(
							service.getApplicationContext(), 
							STRINGS[17],
							PushService.serverTime);
					PreferenceUtil.putLong(
							service.getApplicationContext(),
							STRINGS[13],
							PushService.serverTimeReadAt);
					}
				}
			}

			int fast = 0;
			int medium = 0;
			int slow = 0;
			Logger.d();
			// Only a successful login falls into a timing bucket: up to 1000 ms is fast, up to
			// 3000 ms is medium and anything longer is slow.
			if (success) {
				if (duration <= 1000L) {
					fast = 1;
				}
				if (duration > 1000L && duration <= 3000L) {
					medium = 1;
				}
				if (duration > 3000L) {
					slow = 1;
				}
			}
			PushStatsDb db = null;
			recordExists = 0;
			Cursor cursor = null;
			db = new PushStatsDb(service.getApplicationContext());
			if (db != null) {
				db.open();
				// An existing row gains 1 in total, 1 in the matching bucket and 1 in failures on
				// failure. A new row starts with a total of 1. An unreadable record is only
				// logged.
				recordExists = db.exists(statsInfo) ? 1 : 0;
				if (recordExists != 0) {
					new StringBuilder(STRINGS[7]).append(statsInfo).append(STRINGS[26]).toString();
					Logger.d();
					try {
						cursor = db.query(statsInfo);
												 
						if (cursor == null)
							Logger.e();
						PushStatsRecord record = PushStatsDb.fromCursor(cursor);

						if (record != null) {
							db.update(statsInfo, appKey, 
									PushService.getStatsTag(),
									AppUtil.getDeviceInfo(), new StringBuilder()
											.append(rtnCode).toString(), 
									record.getFailureCount()
											+ (success ? 0
													: 1),
									record.getTotalCount() + 1,
									record.getFastCount() + fast,
									record.getMediumCount() + medium,
									record.getSlowCount() + slow,
									record.getExtraCount() + 0);
						} else {
							Logger.e();
						}
					} catch (final Exception e) {
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				} else {
					new StringBuilder(STRINGS[7]).append(statsInfo).append(STRINGS[6]).toString();
					Logger.d();
					db.insert(statsInfo, appKey, PushService.getStatsTag(),
							AppUtil.getDeviceInfo(), new StringBuilder().append(rtnCode)
									.toString(), (success ? 0 : 1), 1,
							fast, medium, slow, 0);
				}
				db.close();
			}
		}
		String.format(STRINGS[25],
				rtnCode);
		Logger.v();
		return rtnCode;
	}
	
	/**
	 * Set false by run once its receive loop ends; nothing in this class reads it.
	 */
	boolean running = true;
}
