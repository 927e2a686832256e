/*
 * Closes a resource quietly, doing nothing for null and swallowing any IOException that close
 * throws.
 */
package top.elvavia.utils;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {
    /**
     * 安静地关闭，忽略 null 与关闭时的异常。
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
