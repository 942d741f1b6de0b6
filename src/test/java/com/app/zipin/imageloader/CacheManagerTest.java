/*
 * Uses the CacheManager singleton for the application, storing raw JSON text under keys and
 * reading it back as CacheEntry objects. The entries are checked for their data, a version parsed
 * from the JSON, expiry and the loaded flag.
 */
package com.app.zipin.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The response cache: what it stores under which key, and when an entry expires. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    private final CacheManager cache = CacheManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void storesObjectsAndArraysByKey() {
        cache.putJson("home_json_response_1", "{\"banners\":[],\"version\":\"2\"}");
        cache.putJsonArray("top_search_response", "[\"milk\",\"bread\"]");

        CacheEntry home = cache.getEntry("home_json_response_1");
        assertEquals("{\"banners\":[],\"version\":\"2\"}", home.getData());
        // The JSON's "2" version string becomes the entry's number 2.
        assertEquals(2, home.getVersion());
        assertFalse(home.isExpired());
        assertEquals("[\"milk\",\"bread\"]", cache.getEntry("top_search_response").getData());
    }

    @Test
    public void rejectsWhatIsNotItsShape() {
        cache.putJson("order_response_7", "[1,2]");
        cache.putJson("order_response_8", "{\"version\":\"new\"}");
        cache.putJsonArray("order_response_9", "{}");

        // An array stored with putJson, a non-numeric version, and an object stored with
        // putJsonArray are each left out, so getEntry returns null.
        assertNull(cache.getEntry("order_response_7"));
        assertNull(cache.getEntry("order_response_8"));
        assertNull(cache.getEntry("order_response_9"));
    }

    @Test
    public void anEntryOlderThanADayExpiresAndIsMarkedForSaving() {
        cache.putJson("wishlist_customer_response", "{\"success\":\"1\"}");
        CacheEntry entry = cache.getEntry("wishlist_customer_response");
        entry.setLoaded(false);
        // Backdates the entry by 25 hours, just past one day, so it counts as expired.
        entry.timestamp = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;

        assertTrue(entry.isExpired());
        // After the expiry check, the entry that getEntry returns reports loaded again.
        assertTrue(cache.getEntry("wishlist_customer_response").isLoaded());
    }
}
