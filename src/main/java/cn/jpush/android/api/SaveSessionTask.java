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
        PageSessionTracker slf = this.owner;
        Context c = context;
        if (c == null) {
            return;
        }

        synchronized (slf.lock) {
            PreferenceStore.getInstance().putLong(c, PageSessionTracker.STRINGS[6], slf.endTime);
            PreferenceStore.getInstance().putLong(c, PageSessionTracker.STRINGS[5], slf.endTime);
            if (slf.firstResume) {
                slf.firstResume = false;
                if (!slf.needReport && slf.getCachedReport(c) != null) {
                    JSONArray sessionArray = slf.getCachedReport(c).optJSONArray(PageSessionTracker.STRINGS[4]);
                    if (sessionArray != null) {
                        ArrayList<SessionRecord> cachedSessions =
                                new ArrayList<SessionRecord>();

                        for (int i = 0; i < sessionArray.length(); ++i) {
                            try {
                                JSONObject session = sessionArray.optJSONObject(i);
                                if (session != null) {
                                    Iterator iterator = session.keys();
                                    if (iterator.hasNext()) {
                                        String page = (String) iterator.next();
                                        long duration = session.getLong(page);
                                        cachedSessions.add(new SessionRecord(page, duration));
                                    }
                                }
                            } catch (Exception e) {
                                Logger.trimLogs();
                            }
                        }

                        cachedSessions.addAll(slf.sessions);
                        slf.sessions = new ArrayList<SessionRecord>();
                        slf.sessions.addAll(cachedSessions);
                    }
                }
            }

            JSONObject cacheObj = slf.getCachedReport(c);
            if (cacheObj == null) {
                cacheObj = new JSONObject();
            }

            JSONArray tempSessions = new JSONArray();
            JSONObject tempSession = null;

            for (int i = 0; i < slf.sessions.size(); ++i) {
                SessionRecord nextSession = slf.sessions.get(i);
                tempSession = new JSONObject();

                try {
                    tempSession.put(nextSession.key, nextSession.duration);
                    tempSessions.put(tempSession);
                } catch (JSONException ignored) {
                }
            }

            if (tempSessions.length() > 0) {
                try {
                    cacheObj.put(PageSessionTracker.STRINGS[4], tempSessions);
                } catch (JSONException ignored) {
                }
            }

            if (cacheObj.length() > 0) {
                try {
                    long startTime = PreferenceStore.getInstance().getLong(c, PageSessionTracker.STRINGS[0], 0L);
                    long timeLaps = (slf.endTime - startTime) / 1000L;
                    cacheObj.put(PageSessionTracker.STRINGS[3], timeLaps);
                    cacheObj.put(PageSessionTracker.STRINGS[1], PushService.upCount + Math.abs(System.currentTimeMillis() / 1000L - PushService.downCount));
                    cacheObj.put(PageSessionTracker.STRINGS[8], slf.sessionId);
                    PageSessionTracker.putDeviceInfo(cacheObj);
                } catch (Exception ignored) {
                }

                slf.cachedReport = cacheObj;
                if (slf.cachedReport != null) {
                    try {
                        JsonCache.trimCache(c, (slf.cachedReport.toString())
                                .getBytes(PageSessionTracker.STRINGS[7]).length);
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }

                JsonCache.writeFile(c, PageSessionTracker.STRINGS[2], cacheObj);
            }
        }
    }
}
