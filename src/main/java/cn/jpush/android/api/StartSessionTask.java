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

final class StartSessionTask implements Runnable {
    final Context context;
    final PageSessionTracker owner;

    StartSessionTask(PageSessionTracker owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        PageSessionTracker slf = this.owner;
        Context c = context;
        if (PushConstants.ready) {
            if(slf.firstLaunch) {
                slf.firstLaunch = false;
                Logger.flushLogs();
                long archivedStart = PreferenceStore.getInstance().getLong(c, PageSessionTracker.STRINGS[6], -1L);
                slf.needReport = (archivedStart == -1L || slf.startTime - archivedStart > slf.sessionInterval * 1000);
            } else {
                slf.needReport = (slf.startTime - slf.endTime > slf.sessionInterval * 1000);
            }

            if (slf.needReport) {
                Logger.flushLogs();
                JSONArray arr = new JSONArray();
                JSONObject info = slf.buildSessionInfo(c, slf.startTime);
                if (info != null) {
                    arr.put(info);
                }

                JSONObject curReport = null;
                synchronized (slf.lock) {
                    curReport = slf.getCachedReport(c);
                    if (curReport != null && curReport.length() > 0) {
                        try {
                            curReport.put(PageSessionTracker.STRINGS[16], PageSessionTracker.STRINGS[18]);
                            curReport.put(PageSessionTracker.STRINGS[1], PushService.upCount + Math.abs(System.currentTimeMillis() / 1000L - PushService.downCount));
                        } catch (Exception ignored) {
                        }

                        JsonCache.writeFile(c, PageSessionTracker.STRINGS[2], (JSONObject) null);
                        slf.cachedReport = null;
                        slf.sessions = new ArrayList<SessionRecord>();
                    }
                }

                if (curReport != null && curReport.length() > 0) {
                    arr.put(curReport);
                }

                JsonCache.submitWrite(c, arr);
            } else {
                slf.sessionId = PreferenceStore.getInstance().getString(c, PageSessionTracker.STRINGS[8], null);
            }
        }
    }
}
