/*
 * Checks StrMatch expressions built from a start part, an optional middle part and an end part,
 * separated by at most two wildcards. match tells whether the input fits, and explain returns each
 * part with the slice of input it covered and whether it fit. The tests also cover a custom
 * wildcard character and the rejection of a third wildcard.
 */
package top.elvavia.utils;

import java.util.List;

import org.junit.jupiter.api.Test;
import top.elvavia.utils.dataContainer.KeyValue;

import static org.junit.jupiter.api.Assertions.*;

class StrMatchTest {
    @Test
    void javadocExpressionsMatch() {
        assertTrue(new StrMatch("assets/*").match("assets/x"));
        assertFalse(new StrMatch("assets/*").match("other/x"));
        assertTrue(new StrMatch("assets/*mid/*").match("assets/a/mid/b"));
        assertFalse(new StrMatch("assets/*mid/*").match("assets/a/b"));
        assertTrue(new StrMatch("assets/*whole*end").match("assets/1whole2end"));
        assertFalse(new StrMatch("assets/*whole*end").match("assets/1who2end"));
        // Without a wildcard the expression acts as a prefix, so "assets/mid/" matches
        // "assets/mid/x".
        assertTrue(new StrMatch("assets/mid/").match("assets/mid/x"));
        assertTrue(new StrMatch("*").match("anything"));
    }

    @Test
    void middleMustEndBeforeTheEndPart() {
        // For "abc" the middle "bc" uses up the final c, leaving nothing for the end part "c", so
        // the match fails. "abcc" leaves one c for the end.
        StrMatch strMatch = new StrMatch("a*bc*c");
        assertFalse(strMatch.match("abc"));
        assertFalse(strMatch.explain("abc").get(1).value);
        assertTrue(strMatch.match("abcc"));
    }

    @Test
    void explainReportsEachPart() {
        List<KeyValue<String, Boolean>> parts = new StrMatch("assets/*whole*end").explain("assets/1whole2end");
        assertEquals("assets/", parts.get(0).key);
        assertEquals("1whole2", parts.get(1).key);
        assertEquals("end", parts.get(2).key);
        assertTrue(parts.get(0).value && parts.get(1).value && parts.get(2).value);
        assertFalse(new StrMatch("ab*c*d").explain("ab").get(1).value);
        assertFalse(new StrMatch("abc*").explain("ab").get(0).value);
    }

    @Test
    void ownSeparatorEndingTheExpressionLeavesTheEndOpen() {
        // '#' replaces '*' as the wildcard. The trailing '#' leaves an empty end part, so the
        // middle is "b" and any tail matches, as in "abx".
        StrMatch strMatch = new StrMatch("a#b#", '#');
        assertEquals("b", strMatch.getMidString());
        assertTrue(strMatch.match("abx"));
    }

    @Test
    void moreThanTwoStarsAreRefused() {
        // Three wildcards exceed the limit, so the constructor is expected to throw.
        assertThrows(IllegalArgumentException.class, () -> new StrMatch("a*b*c*d"));
    }
}
