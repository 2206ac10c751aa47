/*
 * Parses one flat JSON object into an insertion-ordered map by moving the cursor i over the text.
 * object drives the loop, peek skips whitespace, string and word read values, and expect and comma
 * step over punctuation. Strings stay strings, true and false become Boolean, null stays null, and
 * anything else goes through Double.valueOf, so a nested object or array fails with
 * NumberFormatException.
 */
package net.mirelin.votescript.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** A small JSON reader for v2. It reads flat objects of strings, numbers, booleans and null. */
final class MiniJson {
    private final String s;
    private int i;

    private MiniJson(String value) {
        s = value;
    }

    static Map<String, Object> object(String json) {
        if (json.length() > 64 * 1024) throw new IllegalArgumentException("Too long");
        MiniJson p = new MiniJson(json);
        Map<String, Object> out = new LinkedHashMap<>();
        p.expect('{');
        // An empty object returns here without stepping past its closing brace.
        if (p.peek() == '}') return out;
        do {
            String key = p.string();
            p.expect(':');
            out.put(key, p.peek() == '"' ? p.string() : p.word());
        } while (p.comma());
        p.expect('}');
        return out;
    }

    /**
     * Text that ends early makes charAt throw StringIndexOutOfBoundsException, not
     * IllegalArgumentException.
     */
    private char peek() {
        while (Character.isWhitespace(s.charAt(i))) i++;
        return s.charAt(i);
    }

    private void expect(char ch) {
        if (peek() != ch) throw new IllegalArgumentException("Not valid JSON");
        i++;
    }

    private boolean comma() {
        if (peek() != ',') return false;
        i++;
        return true;
    }

    private Object word() {
        peek();
        int start = i;
        while (",} \r\n\t".indexOf(s.charAt(i)) < 0) i++;
        String word = s.substring(start, i);
        return word.equals("null") ? null
                : word.equals("true") ? Boolean.TRUE
                : word.equals("false") ? Boolean.FALSE
                : Double.valueOf(word);
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        for (; s.charAt(i) != '"'; i++) {
            char ch = s.charAt(i);
            if (ch == '\\') {
                ch = s.charAt(++i);
                if (ch == 'u') {
                    // The next four hex digits form one char; i += 4 plus the loop's i++ moves
                    // past them.
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    continue;
                }
                int n = "nrtbf".indexOf(ch);
                // n, r, t, b and f map to their control characters; any other escaped char, such
                // as a quote or backslash, is kept as it is.
                ch = n >= 0 ? "\n\r\t\b\f".charAt(n) : ch;
            }
            out.append(ch);
        }
        i++;
        return out.toString();
    }
}
