/*
 * Queued by onActivityResume, this task decides whether the resumed activity begins a new report
 * session. It compares the start time against the last end time, taken from preferences on first
 * launch and from memory afterwards, using sessionInterval. For a new session it builds fresh
 * session info, marks the cached report as finished, clears the file, field and list under lock,
 * and submits both objects. Otherwise it restores the stored session id.
 */
package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.PushConstants;
import cn.jpush.android.service.PushService;
import cn.jpush.android.util.JsonCache;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PreferenceStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class StartActivityTask implements Runnable {
    final Context context;
    final PageSessionTracker owner;

    StartActivityTask(PageSessionTracker owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        PageSessionTracker tracker = this.owner;
        Context c = context;
        // Nothing runs until the SDK is ready.
        if (PushConstants.ready) {
            if(tracker.firstLaunch) {
                tracker.firstLaunch = false;
                Logger.flushLogs();
                long archivedStart = PreferenceStore.getInstance().getLong(c, PageSessionTracker.STRINGS[6], -1L);
                // A missing stored value counts as new; for example, an interval of 30, a stored
                // 100000 and a start of 140000 give 40000 > 30000, so it is new.
                tracker.needReport = (archivedStart == -1L || tracker.startTime - archivedStart > tracker.sessionInterval * 1000);
            } else {
                tracker.needReport = (tracker.startTime - tracker.endTime > tracker.sessionInterval * 1000);
            }

            if (tracker.needReport) {
                Logger.flushLogs();
                JSONArray reports = new JSONArray();
                // A null session info is left out of the batch.
                JSONObject info = tracker.buildSessionInfo(c, tracker.startTime);
                if (info != null) {
                    reports.put(info);
                }

                JSONObject previousReport = null;
                synchronized (tracker.lock) {
                    previousReport = tracker.getCachedReport(c);
                    if (previousReport != null && previousReport.length() > 0) {
                        try {
                            previousReport.put(PageSessionTracker.STRINGS[16], PageSessionTracker.STRINGS[18]);
                            previousReport.put(PageSessionTracker.STRINGS[1], PushService.serverTime + Math.abs(System.currentTimeMillis() / 1000L - PushService.serverTimeReadAt));
                        } catch (Exception ignored) {
                        }

                        // Clearing the file and the field lets the next save task start a fresh
                        // report.
                        JsonCache.writeFile(c, PageSessionTracker.STRINGS[2], null);
                        tracker.cachedReport = null;
                        tracker.sessions = new ArrayList<SessionRecord>();
                    }
                }

                if (previousReport != null && previousReport.length() > 0) {
                    reports.put(previousReport);
                }

                // The batch may be empty when both parts are null.
                JsonCache.submitWrite(c, reports);
            } else {
                tracker.sessionId = PreferenceStore.getInstance().getString(c, PageSessionTracker.STRINGS[8], null);
            }
        }
    }
}
