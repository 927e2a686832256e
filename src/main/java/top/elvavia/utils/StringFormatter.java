/*
 * Splits a template into literal pieces at each placeholder match once, so formatting only appends
 * pieces and arguments in turn. The constructor does the splitting. functionGetBuilder checks the
 * argument count and interleaves them into a builder from getNewBuilder, which a subclass may
 * reuse.
 */
package top.elvavia.utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import top.elvavia.utils.transformation.Transformation;

public class StringFormatter implements Transformation<String[], String> {
    protected final String[] strings;
    protected final int neededParamsLength;
    protected final String endStr;
    protected final int initialCapacity;

    /**
     * For "Hi ${zhao}, bye ${zhao}!" with the default pattern, strings becomes ["Hi ", ", bye "],
     * endStr is "!", and function("A", "B") gives "Hi A, bye B!".
     */
    StringFormatter(String str, Pattern formatterParams) {
        ArrayList<String> parts = new ArrayList<>();
        Matcher matcher = formatterParams.matcher(str);

        int lastEnd = 0;
        while (matcher.find()) {
            String key = matcher.group();
            // An empty match is skipped without moving lastEnd, so its surrounding text stays in
            // the next piece.
            if (key.isEmpty()) continue;
            parts.add(str.substring(lastEnd, matcher.start()));
            lastEnd = matcher.end();
        }

        this.endStr = str.substring(lastEnd);
        this.strings = parts.toArray(new String[0]);
        this.neededParamsLength = strings.length;
        // Template length plus four characters per placeholder (a shift by 2); the example above
        // gives 24 + 8 = 32.
        this.initialCapacity = str.length() + (strings.length << 2);
    }

    public static StringFormatter createFormat(String formatter, Pattern formatterParams) {
        return new StringFormatter(formatter, formatterParams);
    }

    @Override
    public String function(String... strings) {
        return functionGetBuilder(strings).toString();
    }

    public StringBuilder getNewBuilder() {
        return new StringBuilder(initialCapacity);
    }

    public StringBuilder functionGetBuilder(String... params) {
        if (params.length != neededParamsLength) {
            throw new IllegalArgumentException("参数个数不匹配，需要 " + neededParamsLength + " 个，实际 " + params.length);
        }

        StringBuilder sb = getNewBuilder();
        // Cleared because a reused builder, such as the one the thread-local subclass returns,
        // still holds the previous result.
        sb.setLength(0);
        for (int i = 0; i < neededParamsLength; i++) {
            sb.append(strings[i]).append(params[i]);
        }
        sb.append(endStr);
        return sb;
    }
}
