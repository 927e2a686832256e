/*
 * Matches strings against up to three literal pieces (a start, an optional middle and an end) with
 * wildcard gaps between them. A pattern comes either from an expression split on a separator
 * character or from the three pieces directly. match gives a yes or no answer, and explain shows,
 * piece by piece, whether the input fits.
 */
package top.elvavia.utils;

import java.util.ArrayList;
import java.util.List;

import top.elvavia.utils.dataContainer.KeyValue;

public class StrMatch {
    private final String startString;
    private final String midString;
    private final String endString;

    /**
     * 最多支持指定 2 个 '*' 号。
     * 指定方式一般如下：
     * <p>  right   : "assets/*"</p>
     * <p>  right   : "assets/*mid/*"</p>
     * <p>  right   : "assets/*whole*end"</p>
     * <p>  right   : "assets/mid/"</p>
     * <p>  right   : "*"</p>
     *
     * @param expression 表达式
     * @param separator  表达式指定分割字符
     * @throws IllegalArgumentException 当表达式错误
     */
    public StrMatch(String expression, char separator) {
        // The number of pieces from splitBy picks the layout; more than three pieces are rejected.
        String[] strings = StrUtils.splitBy(expression, separator);
        switch (strings.length) {
            case 1:
                // A lone "*" yields an empty start, so with an empty middle and end every string
                // matches.
                if ("*".equals(expression)) {
                    startString = "";
                } else {
                    startString = strings[0];
                }
                midString = "";
                endString = "";
                break;
            case 2:
                // With two pieces, a trailing separator makes the second piece a middle that may
                // sit anywhere after the start; otherwise it is the required suffix.
                if (expression.charAt(expression.length() - 1) == separator) {
                    startString = strings[0];
                    midString = strings[1];
                    endString = "";
                } else {
                    startString = strings[0];
                    midString = "";
                    endString = strings[1];
                }
                break;
            case 3:
                startString = strings[0];
                midString = strings[1];
                endString = strings[2];
                break;
            default:
                throw new IllegalArgumentException("表达式错误 我们最多只能支持2个 '" + separator + "' 号哦！");
        }
    }

    public StrMatch(String expression) {
        this(expression, '*');
    }

    public StrMatch(String startString, String midString, String endString) {
        this.startString = startString;
        this.midString = midString;
        this.endString = endString;

    }

    /**
     * Always rebuilds with '*' and both wildcards, whatever separator was used; start "a" with an
     * empty middle and end gives "a**".
     */
    public String getExpression() {
        return startString + "*" + midString + "*" + endString;
    }

    public String getStartString() {
        return startString;
    }

    public String getEndString() {
        return endString;
    }

    public String getMidString() {
        return midString;
    }


    /**
     * The length test stops start and end from overlapping: start "ab" and end "bc" reject "abc"
     * even though it starts and ends correctly. The middle is looked up only between them.
     */
    public boolean match(String string) {
        if (string.length() >= startString.length() + endString.length() && string.startsWith(startString) && string.endsWith(endString)) {
            if (!midString.isEmpty()) {
                int midStart = startString.length();
                int midEnd = string.length() - endString.length();
                // indexOf returns the first occurrence at or after the start, so if that one runs
                // into the end region no later one can fit, and -1 fails the i >= midStart test.
                // With start "a", middle "b" and end "c", "abc" finds b at 1, and 1+1 <= 2, so it
                // matches.
                int i = string.indexOf(midString, midStart);
                return i >= midStart && i + midString.length() <= midEnd;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns three pairs of text and fit: the start pattern itself with a startsWith test, then
     * the input's middle slice and its tail. Math.min and Math.max keep the slice bounds inside
     * the input, so a string shorter than the pieces yields empty slices rather than an exception.
     */
    public List<KeyValue<String, Boolean>> explain(String string) {
        ArrayList<KeyValue<String, Boolean>> parts = new ArrayList<>();
        parts.add(new KeyValue<>(startString, string.startsWith(startString)));
        if (!midString.isEmpty()) {
            int midStart = Math.min(startString.length(), string.length());
            int midEnd = Math.max(midStart, string.length() - endString.length());
            String mid = string.substring(midStart, midEnd);
            parts.add(new KeyValue<>(mid, mid.contains(midString)));
            parts.add(new KeyValue<>(string.substring(midEnd), string.endsWith(endString)));
        } else {
            // Without a middle, a placeholder pair keeps the list at three entries, and the tail
            // is everything after the start rather than only the end piece.
            parts.add(new KeyValue<>("", true));
            parts.add(new KeyValue<>(string.substring(Math.min(startString.length(), string.length())), string.endsWith(endString)));
        }
        return parts;
    }
}
