/*
 * Splits a string at each occurrence of one character, without using a regex.
 */
package top.elvavia.utils;

import java.util.ArrayList;
import java.util.List;

public final class StrUtils {
    /**
     * 在每个分割字符处切开；以分割字符结尾时不产生末尾的空片段。
     * <p>"a*b*c" -> [a, b, c]，"a*b*" -> [a, b]，"*" -> [""]</p>
     */
    public static String[] splitBy(String str, char separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == separator) {
                parts.add(str.substring(start, i));
                start = i + 1;
            }
        }
        // The tail is added only when text follows the last separator or no piece was produced, so
        // "" gives [""] and "ab" gives [ab].
        if (start < str.length() || parts.isEmpty()) {
            parts.add(str.substring(start));
        }
        return parts.toArray(new String[0]);
    }
}
