/*
 * Times how long each page or activity stays in the foreground, keeps the results in a list of
 * SessionRecord values, and hands saving and reporting to tasks run on one background thread. The
 * start calls (startPage, onActivityResume) record a start time and queue a start task, which
 * decides whether a new report session begins. The end calls (endPage, onActivityPause, flush)
 * append a record under lock and queue a save task that merges the records into a cached JSON
 * report. The pageStarted flag forces starts and ends to alternate, and the tasks share startTime,
 * endTime, sessions, cachedReport and the report flags with this class.
 */
package cn.jpush.android.api;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;

import cn.jpush.android.PushConstants;
import cn.jpush.android.service.PushService;
import cn.jpush.android.util.AppUtil;
import cn.jpush.android.util.DeviceIdentity;
import cn.jpush.android.util.JsonCache;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PreferenceStore;
import cn.jpush.android.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PageSessionTracker {
    // Encoded string constants, decoded once at class load
    static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private static final String TAG = PageSessionTracker.class.getSimpleName();

    /**
     * Created lazily by getInstance; all callers share this one tracker.
     */
    private static PageSessionTracker instance = null;
    /**
     * A single thread runs the queued tasks one at a time in submission order, so a start task
     * always finishes before the save task that follows it.
     */
    private ExecutorService executor;
    /**
     * Name of the page being timed; the end calls only record a duration when their name matches
     * it.
     */
    private String currentPage = null;

    /**
     * Set as an MD5 hash by buildSessionInfo, or restored from preferences by a start task when no
     * new report is needed.
     */
    String sessionId = null;
    /**
     * Guarded by lock; the save and start tasks replace this list wholesale, so code must not keep
     * a reference to it across calls.
     */
    ArrayList<SessionRecord> sessions = new ArrayList<SessionRecord>();

    /**
     * Measured in seconds; the start tasks multiply it by 1000, so the default of 30 means a gap
     * of more than 30000 ms begins a new report session.
     */
    long sessionInterval = 30;
    /**
     * Both timestamps are wall-clock milliseconds; end minus start, divided by 1000, gives each
     * record's whole-second duration.
     */
    long startTime = 0;
    long endTime = 0;

    /**
     * Set by the start tasks; when true, the first save skips merging records from the cached
     * report, because that report was just sent and cleared.
     */
    boolean needReport = false;
    /**
     * Only the first start task compares against the end time stored in preferences; later ones
     * use the in-memory endTime.
     */
    boolean firstLaunch = true;
    /**
     * Lets only the first save task pull records out of the cached report file.
     */
    boolean firstResume = true;
    /**
     * True between a start call and its end call; a second start or an unmatched end is logged and
     * ignored.
     */
    private boolean pageStarted = false;

    /**
     * Only checkContext reads this flag, so disabling stops the activity callbacks but not
     * startPage or endPage.
     */
    private boolean enabled = true;
    public static boolean activityStarted = false;
    public static boolean activityStopping = false;

    private PageSessionTracker() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    // Decodes a string constant that was XOR-encoded with a five-value cycle
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The value is in seconds; see the field for how the start tasks use it.
     */
    public final void setSessionInterval(long interval) {
        this.sessionInterval = interval;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * creating a tracker.
     */
    public static PageSessionTracker getInstance() {
        if (instance == null) {
            synchronized (PageSessionTracker.class) {
                if (instance == null) {
                    instance = new PageSessionTracker();
                }
            }
        }
        return instance;
    }

    /**
     * A start while a page is already open is logged and dropped, so the first page's start time
     * is kept.
     */
    public final void startPage(Context context, String pageName) {
        if (this.pageStarted) {
            Logger.error(TAG, STRINGS[15]);
            return;
        }
        this.pageStarted = true;
        this.currentPage = pageName;
        this.startTime = System.currentTimeMillis();

        try {
            // Any exception from submitting the task, such as a rejected execution, is swallowed
            // so the caller is never affected.
            this.executor.execute(new StartSessionTask(this, context));
        } catch (Exception ignored) {
        }

    }

    /**
     * pageStarted is cleared even when the name does not match, so a mismatched end discards the
     * open page without recording it.
     */
    public final void endPage(Context context, String pageName) {
        if (!this.pageStarted) {
            Logger.error(TAG, STRINGS[22]);
            return;
        }
        this.pageStarted = false;
        if (this.currentPage != null && this.currentPage.equals(pageName)) {
            this.endTime = System.currentTimeMillis();
            // Integer division truncates; for example, 4500 ms becomes a duration of 4.
            long duration = (this.endTime - this.startTime) / 1000L;
            SessionRecord record = new SessionRecord(this.currentPage, duration);

            // The lock is needed because the save task reads and replaces sessions on the executor
            // thread.
            synchronized (this.lock) {
                this.sessions.add(record);
            }

            try {
                this.executor.execute(new SaveSessionTask(this, context));
            } catch (Exception ignored) {
            }

        } else {
            Logger.error(TAG, STRINGS[21]);
        }
    }

    /**
     * checkContext rejects calls when tracking is disabled, when the context is null or an
     * Application, and throws when no Activity-subclass frame named with STRINGS[14] is on the
     * stack.
     */
    public final void onActivityResume(Context context) {
        if (!this.checkContext(context, STRINGS[14])) {
            return;
        }
        activityStarted = true;

        try {
            // A fresh object of the context's class is built through its no-argument constructor;
            // if it is a TabActivity, pageStarted is cleared so a tab child's resume is not
            // refused. Any reflection failure is printed and ignored.
            Class activityClass = Class.forName(context.getClass().getName());
            if (activityClass.newInstance() instanceof TabActivity) {
                this.pageStarted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.pageStarted) {
            Logger.error(TAG, STRINGS[13]);
            return;
        }
        this.pageStarted = true;
        this.startTime = System.currentTimeMillis();
        // Activities are keyed by fully qualified class name, which onActivityPause compares
        // against.
        this.currentPage = context.getClass().getName();

        try {
            this.executor.execute(new StartActivityTask(this, context));
        } catch (Exception ignored) {
        }
    }

    /**
     * This mirrors onActivityResume: a TabActivity forces pageStarted to true, so its pause is
     * always accepted.
     */
    public final void onActivityPause(Context context) {
        if (!this.checkContext(context, STRINGS[11])) {
            return;
        }
        activityStopping = true;

        try {
            Class activityClass = Class.forName(context.getClass().getName());
            if (activityClass.newInstance() instanceof TabActivity) {
                this.pageStarted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!this.pageStarted) {
            Logger.error(TAG, STRINGS[12]);
            return;
        }
        this.pageStarted = false;
        // The record is only added when the pausing activity is the same class that last resumed;
        // otherwise the open page is dropped.
        if (this.currentPage != null && this.currentPage.equals(context.getClass().getName())) {
            this.endTime = System.currentTimeMillis();
            long duration = (this.endTime - this.startTime) / 1000L;
            SessionRecord record = new SessionRecord(this.currentPage, duration);
            synchronized (this.lock) {
                this.sessions.add(record);
            }

            try {
                this.executor.execute(new PauseActivityTask(this, context));
            } catch (Exception ignored) {
            }
        } else {
            Logger.closeLogs();
        }
    }

    /**
     * Records the open page's duration up to now but leaves pageStarted, currentPage and startTime
     * unchanged, so the page stays open. Every exception is swallowed.
     */
    public final void flush(Context context) {
        try {
            if (this.currentPage != null && this.pageStarted) {
                this.endTime = System.currentTimeMillis();
                long duration = (this.endTime - this.startTime) / 1000L;
                SessionRecord record = new SessionRecord(this.currentPage, duration);
                synchronized (this.lock) {
                    this.sessions.add(record);
                }
                try {
                    this.executor.execute(new SaveActivityTask(this, context));
                } catch (Exception ignored) {
                }

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false quietly when tracking is disabled or the context is null, returns false with
     * an error when the context is an Application, and throws a SecurityException when the stack
     * check fails.
     */
    private boolean checkContext(Context context, String methodName) {
        if (!this.enabled) {
            Logger.closeLogs();
            return false;
        } else if (context == null) {
            Logger.closeLogs();
            return false;
        } else if (context instanceof Application) {
            Logger.error(TAG, STRINGS[20] + methodName);
            return false;
        } else if (!isCalledFromActivity(methodName)) {
            throw new SecurityException(STRINGS[19]);
        } else {
            return true;
        }
    }

    /**
     * Stores the first and second parts of the split device info under two keys; a result with
     * fewer than two parts throws before anything is put.
     */
    static void putDeviceInfo(JSONObject json) throws JSONException {
        String deviceInfo = DeviceIdentity.getDeviceInfo();
        String ip = deviceInfo.split("")[0];
        String mac = deviceInfo.split("")[1];
        json.put(STRINGS[9], ip);
        json.put(STRINGS[10], mac);
    }

    /**
     * The preference store saves the startTime field, while the session id hashes the parameter.
     * The id is saved even when null is returned because the SDK is not ready.
     */
    JSONObject buildSessionInfo(Context context, long startTime) {
        PreferenceStore.getInstance().putLong(context, STRINGS[0], this.startTime);
        StringBuilder builder = new StringBuilder();
        String key = AppUtil.getAppKeyFromMetadata(context);
        // Empty app keys and device ids are left out of the hashed text rather than added as
        // blanks.
        if (!StringUtil.isEmpty(key)) {
            builder.append(key);
        }

        String deviceId = AppUtil.getDeviceUniqueId(context);
        if (!StringUtil.isEmpty(deviceId)) {
            builder.append(deviceId);
        }

        builder.append(startTime);
        this.sessionId = AppUtil.md5Latin1(builder.toString());
        PreferenceStore.getInstance().putString(context, STRINGS[8], this.sessionId);

        JSONObject info = new JSONObject();
        try {
            if (!PushConstants.ready) {
                Logger.rotateLogs();
                return null;
            }

            putDeviceInfo(info);
            // This is server time plus the local seconds elapsed since it was read; for example,
            // serverTime 1000, readAt 500 and a start of 700000 ms give 1000 + |700 - 500| = 1200.
            info.put(STRINGS[1], PushService.serverTime + Math.abs(startTime / 1000L - PushService.serverTimeReadAt));
            info.put(STRINGS[8], this.sessionId);
            info.put(STRINGS[16], STRINGS[17]);

            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    private WeakReference<JSONObject> cachedReportRef = null;
    JSONObject cachedReport = null;

    /**
     * The file is read only while the field is null; after that the in-memory object is reused
     * until a start task clears it. A null read is retried on the next call.
     */
    final JSONObject getCachedReport(Context context) {
        if (this.cachedReport == null) {
            this.cachedReport = JsonCache.readFile(context, STRINGS[2]);
        }

        return this.cachedReport;
    }

    /**
     * Walks the current call stack and returns true when any frame with the given method name
     * belongs to a class that has Activity somewhere above it in its superclass chain.
     */
    private static boolean isCalledFromActivity(String methodName) {
        StackTraceElement[] callStack = (new Throwable()).getStackTrace();
        // With fewer than two frames there can be no caller to inspect.
        if (callStack.length < 2) {
            return false;
        } else {
            try {
                for (int i = 0; i < callStack.length; ++i) {
                    StackTraceElement frame = callStack[i];
                    if (frame.getMethodName().equals(methodName)) {
                        Class clazz = Class.forName(frame.getClassName());

                        // Only superclasses are checked, so a frame whose own class is Activity
                        // does not match.
                        while (clazz.getSuperclass() != null) {
                            if (clazz.getSuperclass() == Activity.class) {
                                return true;
                            }
                            clazz = clazz.getSuperclass();
                        }
                    }
                }

                return false;
            } catch (Exception ignored) {
                // A class that cannot be loaded by name counts as a failed check.
                return false;
            }
        }
    }

    /**
     * Guards sessions and cachedReport between caller threads and the executor thread.
     */
    Object lock = new Object();
}
