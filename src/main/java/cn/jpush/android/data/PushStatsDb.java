/*
 * Keeps per-stats-key login counters in one SQLite table. open must run before exists, query,
 * insert or update, because they use the db field it sets. Callers look a key up with exists or
 * query, read the six counters through fromCursor, and then write a full row with insert for a new
 * key or update for a known one.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Login statistics kept by PushConnectionThread, one row per stats key (app key, result, server, device)
public final class PushStatsDb extends SQLiteOpenHelper {
	private static final String DB_NAME = "push_stats.db";
	private static final String TABLE = "login_stats";
	/**
	 * fromCursor reads indices 0 to 5 and values pairs the counts by this order: failure, total,
	 * fast, medium, slow, extra.
	 */
	private static final String[] COLUMNS = { "failure_count", "total_count", "fast_count", "medium_count",
			"slow_count", "extra_count" };

	private SQLiteDatabase db;

	public PushStatsDb(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// stats_key is the primary key, so inserting an existing key fails; SQLiteDatabase.insert
		// then returns -1 rather than throwing.
		db.execSQL("CREATE TABLE " + TABLE + " (stats_key TEXT PRIMARY KEY, app_key TEXT, tag TEXT, device TEXT,"
				+ " code TEXT, failure_count INTEGER, total_count INTEGER, fast_count INTEGER,"
				+ " medium_count INTEGER, slow_count INTEGER, extra_count INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		db = getWritableDatabase();
	}

	public boolean exists(String statsKey) {
		Cursor cursor = query(statsKey);
		try {
			// True when at least one row matches; the finally block closes the cursor even if
			// getCount throws.
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	public Cursor query(String statsKey) {
		return db.query(TABLE, COLUMNS, "stats_key = ?", new String[] { statsKey }, null, null, null);
	}

	// The record at the cursor's first row, or null when there is none
	public static PushStatsRecord fromCursor(Cursor cursor) {
		// moveToFirst is false on an empty cursor, which gives null; the cursor is left open for
		// the caller to close.
		if (cursor == null || !cursor.moveToFirst())
			return null;
		return new PushStatsRecord(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
				cursor.getInt(4), cursor.getInt(5));
	}

	public void insert(String statsKey, String appKey, String tag, String device, String code, int failureCount,
			int totalCount, int fastCount, int mediumCount, int slowCount, int extraCount) {
		ContentValues values = values(appKey, tag, device, code, failureCount, totalCount, fastCount, mediumCount,
				slowCount, extraCount);
		values.put("stats_key", statsKey);
		db.insert(TABLE, null, values);
	}

	public void update(String statsKey, String appKey, String tag, String device, String code, int failureCount,
			int totalCount, int fastCount, int mediumCount, int slowCount, int extraCount) {
		db.update(TABLE, values(appKey, tag, device, code, failureCount, totalCount, fastCount, mediumCount,
				slowCount, extraCount), "stats_key = ?", new String[] { statsKey });
	}

	/**
	 * counts must hold at least six values in COLUMNS order: fewer throw
	 * ArrayIndexOutOfBoundsException, and any beyond six are ignored.
	 */
	private static ContentValues values(String appKey, String tag, String device, String code, int... counts) {
		ContentValues values = new ContentValues();
		values.put("app_key", appKey);
		values.put("tag", tag);
		values.put("device", device);
		values.put("code", code);
		for (int i = 0; i < COLUMNS.length; i++)
			values.put(COLUMNS[i], counts[i]);
		return values;
	}
}
