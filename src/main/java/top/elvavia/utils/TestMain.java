/*
 * Manual check of CacheUtils3. It gets an instance with "123" and 3000L, stores two entries,
 * prints the creation time, expiry and value for key 123, then sleeps and reads key 456 again to
 * show its state afterwards.
 */
package top.elvavia.utils;

public class TestMain {
    public static void main(String[] args) throws InterruptedException {

        CacheUtils3<Integer, String> cacheUtils = CacheUtils3.getCacheUtils("123", 3000L);
        cacheUtils.putCache(123, "123data");
        cacheUtils.putCache(456, "456data");
        CacheUtils3.CacheEntry<String> cacheAndTime = cacheUtils.getCacheAndTime(123);
        System.out.println("k123 的数据创建时间：" +  cacheAndTime.createTimeMs);
        System.out.println("k123 的数据过期世家：" +  cacheAndTime.expireAt);
        System.out.println("k123 的数据对应的值：" +  cacheAndTime.value);
        System.out.println(cacheUtils.getCache(123));
        System.out.println(cacheUtils.getCache(456));
        // Sleeps for the same 3000 passed to getCacheUtils, so the reads below fall at or just
        // after that span.
        Thread.sleep(3000);
        System.out.println(cacheUtils.getCacheAndTime(456));
        System.out.println(cacheUtils.getCache(456));
    }
}
