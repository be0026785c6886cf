/*
 * Runs on the tracker's executor after endPage records a page, and merges every record not yet
 * sent into the cached JSON report on disk. Under the tracker's lock it saves the end time, folds
 * in records from the cached report file on its first run only, rebuilds the session array from
 * the full list, stamps duration, time, session id and device info, trims the cache and writes the
 * file. The start tasks later read, send and clear this report.
 */
package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.service.PushService;
import cn.jpush.android.util.JsonCache;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PreferenceStore;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SaveSessionTask implements Runnable {
    final Context context;
    final PageSessionTracker owner;

    SaveSessionTask(PageSessionTracker owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        PageSessionTracker tracker = this.owner;
        Context c = context;
        // Returns before any state is touched when the context is null.
        if (c == null) {
            return;
        }

        // The end calls append to sessions under this same lock, so the swap below cannot lose a
        // record.
        synchronized (tracker.lock) {
            // The STRINGS[6] copy is what the start tasks compare against on first launch.
            PreferenceStore.getInstance().putLong(c, PageSessionTracker.STRINGS[6], tracker.endTime);
            PreferenceStore.getInstance().putLong(c, PageSessionTracker.STRINGS[5], tracker.endTime);
            // Cleared at once, so only one save task ever reads records back from the file.
            if (tracker.firstResume) {
                tracker.firstResume = false;
                // needReport being true means a start task has already sent the cached report, so
                // its records must not be added again.
                if (!tracker.needReport && tracker.getCachedReport(c) != null) {
                    JSONArray sessionArray = tracker.getCachedReport(c).optJSONArray(PageSessionTracker.STRINGS[4]);
                    if (sessionArray != null) {
                        ArrayList<SessionRecord> cachedSessions =
                                new ArrayList<SessionRecord>();

                        for (int i = 0; i < sessionArray.length(); ++i) {
                            try {
                                JSONObject session = sessionArray.optJSONObject(i);
                                if (session != null) {
                                    // Each stored object holds one key, the page name, mapped to
                                    // its duration.
                                    Iterator iterator = session.keys();
                                    if (iterator.hasNext()) {
                                        String page = (String) iterator.next();
                                        // A non-numeric duration throws; the catch drops just that
                                        // entry.
                                        long duration = session.getLong(page);
                                        cachedSessions.add(new SessionRecord(page, duration));
                                    }
                                }
                            } catch (Exception e) {
                                Logger.trimLogs();
                            }
                        }

                        // File records go before in-memory ones, keeping the list in time order.
                        cachedSessions.addAll(tracker.sessions);
                        tracker.sessions = new ArrayList<SessionRecord>();
                        tracker.sessions.addAll(cachedSessions);
                    }
                }
            }

            JSONObject report = tracker.getCachedReport(c);
            if (report == null) {
                report = new JSONObject();
            }

            JSONArray sessionsJson = new JSONArray();
            JSONObject sessionJson = null;

            // The array is rebuilt from the full list on every run and replaces the stored one.
            for (int i = 0; i < tracker.sessions.size(); ++i) {
                SessionRecord record = tracker.sessions.get(i);
                sessionJson = new JSONObject();

                try {
                    sessionJson.put(record.key, record.duration);
                    sessionsJson.put(sessionJson);
                } catch (JSONException ignored) {
                }
            }

            // An empty list adds no array, leaving any existing one alone.
            if (sessionsJson.length() > 0) {
                try {
                    report.put(PageSessionTracker.STRINGS[4], sessionsJson);
                } catch (JSONException ignored) {
                }
            }

            if (report.length() > 0) {
                try {
                    long startTime = PreferenceStore.getInstance().getLong(c, PageSessionTracker.STRINGS[0], 0L);
                    // The start time defaults to 0 when missing; a stored 5000 ms with an end of
                    // 35000 ms gives 30.
                    long duration = (tracker.endTime - startTime) / 1000L;
                    report.put(PageSessionTracker.STRINGS[3], duration);
                    report.put(PageSessionTracker.STRINGS[1], PushService.serverTime + Math.abs(System.currentTimeMillis() / 1000L - PushService.serverTimeReadAt));
                    report.put(PageSessionTracker.STRINGS[8], tracker.sessionId);
                    // A failure part way leaves later fields unset, yet the report is still saved.
                    PageSessionTracker.putDeviceInfo(report);
                } catch (Exception ignored) {
                }

                tracker.cachedReport = report;
                if (tracker.cachedReport != null) {
                    try {
                        // The UTF byte size (in the STRINGS[7] encoding) of the serialized report
                        // goes to trimCache before writing.
                        JsonCache.trimCache(c, (tracker.cachedReport.toString())
                                .getBytes(PageSessionTracker.STRINGS[7]).length);
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }

                JsonCache.writeFile(c, PageSessionTracker.STRINGS[2], report);
            }
        }
    }
}
