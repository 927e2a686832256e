/*
 * Checks StringFormatterFactory formatters: the default placeholder filled by arguments in order,
 * a placeholder regex supplied by the caller, a thread-local variant closed with
 * try-with-resources, and rejection when the argument count differs from the placeholder count.
 */
package top.elvavia.utils;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StringFormatterTest {
    @Test
    void defaultAndCallersPattern() {
        assertEquals("a=1, b=2!", StringFormatterFactory.createFormat("a=${zhao}, b=${zhao}!").function("1", "2"));
        // The brace is escaped so the regex matches a literal "{}".
        assertEquals("x-y", StringFormatterFactory.createFormat("{}-{}", Pattern.compile("\\{}")).function("x", "y"));
    }

    @Test
    void threadLocalFormatterReusesItsBuilder() {
        try (StringFormatterThreadLocal formatter = StringFormatterFactory.createThreadLocalFormat("<${zhao}>")) {
            assertEquals("<first>", formatter.function("first"));
            // The second result is shorter than the first, so leftover text from the reused
            // builder would show up here.
            assertEquals("<2>", formatter.function("2"));
        }
    }

    @Test
    void wrongNumberOfParametersIsRefused() {
        StringFormatter formatter = StringFormatterFactory.createFormat("${zhao} and ${zhao}");
        assertThrows(IllegalArgumentException.class, () -> formatter.function("only one"));
    }
}
