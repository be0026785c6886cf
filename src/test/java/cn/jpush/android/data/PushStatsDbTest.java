/*
 * Checks PushStatsDb on a Robolectric application context. A row inserted under a key is found by
 * exists and query, and update rewrites that same row's counters. A key with no row gives null
 * from fromCursor. The database is opened before these calls and closed after them.
 */
package cn.jpush.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushStatsDbTest {

	@Test
	public void statsRowsAreFoundByTheirKeyAndUpdatedInPlace() {
		PushStatsDb db = new PushStatsDb(RuntimeEnvironment.getApplication());
		db.open();
		// The key holds a single quote, so the lookups below show the key is matched as given. The
		// shorter key "key" must not match it.
		db.insert("key ' one", "app", "tag", "device", "0", 0, 1, 1, 0, 0, 0);
		assertTrue(db.exists("key ' one"));
		assertFalse(db.exists("key"));
		// The counts read back below (1, 2, 1) appear only in this call's arguments, not in the
		// insert's, so the update replaced the stored row.
		db.update("key ' one", "app", "tag", "device", "1", 1, 2, 1, 0, 1, 0);
		Cursor cursor = db.query("key ' one");
		PushStatsRecord record = PushStatsDb.fromCursor(cursor);
		cursor.close();
		assertEquals(1, record.getFailureCount());
		assertEquals(2, record.getTotalCount());
		assertEquals(1, record.getSlowCount());
		// A key with no row still yields a cursor, which fromCursor turns into null. The test
		// closes that cursor as well.
		Cursor none = db.query("key");
		assertNull(PushStatsDb.fromCursor(none));
		none.close();
		db.close();
	}
}
