/*
 * Checks when JsonCache.trimCache keeps or drops the static jsonCache, given the size passed to
 * it.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonCacheTest {

	@Test
	public void trimCacheKeepsTheCacheUnderTheLimitAndDropsItForAnElementAtTheLimit() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject cache = new JSONObject().put("k", "v");
		JsonCache.jsonCache = cache;
		// 204799 is one under the limit, so the very same object must survive. 204800 is the first
		// size that drops the cache to null. A further call with no cache leaves it null.
		JsonCache.trimCache(app, 204799);
		assertSame(cache, JsonCache.jsonCache);
		JsonCache.trimCache(app, 204800);
		assertNull(JsonCache.jsonCache);
		// nothing cached: nothing to trim
		JsonCache.trimCache(app, 204800);
		assertNull(JsonCache.jsonCache);
	}
}
