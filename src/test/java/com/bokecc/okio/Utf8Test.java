/*
 * Checks Utf8.size against the JDK's own UTF-8 encoder for whole strings and for a substring
 * range, including lone surrogates, which getBytes encodes as one replacement byte.
 */
package com.bokecc.okio;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Utf8Test {

    private static long encoded(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    @Test
    public void sizeMatchesTheUtf8Encoding() {
        for (String s : new String[]{"", "abc", "é©", "直播间", "a😀b", "x\ud83dy", "\ude00z", "end\ud83d"}) {
            assertEquals(s, encoded(s), Utf8.size(s));
        }
        String mixed = "ab直😀c";
        assertEquals(encoded(mixed.substring(2, 5)), Utf8.size(mixed, 2, 5));
    }
}
