/*
 * Reuses one StringBuilder per thread instead of allocating one per call. A builder returned by
 * functionGetBuilder is overwritten by that thread's next call, so callers copy it out first.
 */
package top.elvavia.utils;

import java.io.Closeable;
import java.util.regex.Pattern;

public class StringFormatterThreadLocal extends StringFormatter implements Closeable {
    private final ThreadLocal<StringBuilder> tlBuilder = ThreadLocal.withInitial(() -> new StringBuilder(initialCapacity));

    StringFormatterThreadLocal(String s, Pattern formatterParams) {
        super(s, formatterParams);
    }

    @Override
    public StringBuilder getNewBuilder() {
        return tlBuilder.get();
    }

    /**
     * Removes only the calling thread's builder; the next call on this thread creates a fresh one,
     * and other threads keep theirs.
     */
    public void close() {
        this.tlBuilder.remove();
    }
}
