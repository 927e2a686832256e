/*
 * Keeps named, process-wide caches whose values live a fixed number of milliseconds after they are
 * stored. A static registry returns one instance per name, and each put stamps the entry with its
 * creation and expiry times. Expiry is checked only when a key is read, so a stale entry stays in
 * memory until its key is read again.
 */
package top.elvavia.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheUtils3<K, V> {
    private static final Map<String, CacheUtils3<?, ?>> caches = new ConcurrentHashMap<>();

    private final long expireMs;
    private final Map<K, CacheEntry<V>> cache = new ConcurrentHashMap<>();

    private CacheUtils3(long expireMs) {
        this.expireMs = expireMs;
    }

    /**
     * 同一名称返回同一个缓存。
     */
    @SuppressWarnings("unchecked")
    public static <K, V> CacheUtils3<K, V> getCacheUtils(String name, long expireMs) {
        // When the name already exists, this call's expireMs is ignored and the first caller's
        // lifetime stays.
        return (CacheUtils3<K, V>) caches.computeIfAbsent(name, n -> new CacheUtils3<K, V>(expireMs));
    }

    public void putCache(K key, V value) {
        long now = System.currentTimeMillis();
        // Entries expire at now plus the lifetime, so a lifetime of 0 makes an entry expired on
        // its first read.
        cache.put(key, new CacheEntry<>(now, now + expireMs, value));
    }

    public V getCache(K key) {
        CacheEntry<V> entry = getCacheAndTime(key);
        return entry == null ? null : entry.value;
    }

    /**
     * 读取时检查过期，过期则移除并返回 null。
     */
    public CacheEntry<V> getCacheAndTime(K key) {
        CacheEntry<V> entry = cache.get(key);
        if (entry != null && System.currentTimeMillis() >= entry.expireAt) {
            // The two-argument remove deletes only while the key still maps to this entry, so a
            // newer put that raced with this read survives.
            cache.remove(key, entry);
            return null;
        }
        return entry;
    }

    public static class CacheEntry<V> {
        public final long createTimeMs;
        public final long expireAt;
        public final V value;

        CacheEntry(long createTimeMs, long expireAt, V value) {
            this.createTimeMs = createTimeMs;
            this.expireAt = expireAt;
            this.value = value;
        }
    }
}
