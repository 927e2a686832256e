/*
 * Checks that a named cache is shared, that expiry equals creation time plus the lifetime, and
 * that reads return null once the lifetime has passed.
 */
package top.elvavia.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CacheUtils3Test {
    @Test
    void valueBeforeExpiryNullAfter() throws InterruptedException {
        CacheUtils3<String, String> cache = CacheUtils3.getCacheUtils("CacheUtils3Test", 200L);
        assertSame(cache, CacheUtils3.getCacheUtils("CacheUtils3Test", 200L));
        cache.putCache("k", "v");
        CacheUtils3.CacheEntry<String> entry = cache.getCacheAndTime("k");
        assertEquals(entry.createTimeMs + 200L, entry.expireAt);
        assertEquals("v", cache.getCache("k"));
        // Sleeping 250 ms outlasts the 200 ms lifetime with a 50 ms margin.
        Thread.sleep(250);
        assertNull(cache.getCache("k"));
        assertNull(cache.getCacheAndTime("k"));
    }
}
