/*
 * Static entry points that build formatters. They use the literal placeholder ${zhao} unless a
 * pattern is given, and the thread-local variants reuse one builder per thread.
 */
package top.elvavia.utils;

import java.util.regex.Pattern;

public final class StringFormatterFactory {
    /**
     * Compiled once and shared by every default formatter; Pattern instances are immutable and may
     * be used by several threads.
     */
    private static final Pattern defaultParams = Pattern.compile("\\$\\{zhao}");

    public static StringFormatter createFormat(String formatter) {
        return createFormat(formatter, StringFormatterFactory.defaultParams);
    }

    public static StringFormatterThreadLocal createThreadLocalFormat(String formatter) {
        return createThreadLocalFormat(formatter, StringFormatterFactory.defaultParams);
    }

    public static StringFormatter createFormat(String formatter, Pattern formatterParams) {
        return new StringFormatter(formatter, formatterParams);
    }

    public static StringFormatterThreadLocal createThreadLocalFormat(String formatter, Pattern formatterParams) {
        return new StringFormatterThreadLocal(formatter, formatterParams);
    }
}
