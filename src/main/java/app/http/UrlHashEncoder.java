/*
 * Percent-encodes raw bytes for a URL query. Letters and ". - _ ~" are kept as they are, and every
 * other byte becomes %XX in upper-case hex.
 */
package app.http;

import java.util.Formatter;

public class UrlHashEncoder {
    private UrlHashEncoder(){}

    public static String encode(byte[] hash) {
        StringBuilder b = new StringBuilder();

        for(int i = 0; i < hash.length; ++i) {
            int n = hash[i];
            // Java bytes are signed, so 0xFF arrives as -1. Adding 0x100 turns it into 255, which
            // is written as "%FF".
            if (n < 0) n += 0x100;
            if (('a' <= n && n <= 'z') // lower case alpha
                    || ('A' <= n && n <= 'Z') // upper case alpha
                    || n == '.' || n == '-' || n == '_' || n == '~'
                    ) {
                b.append((char) n);
            } else {
                // The Formatter writes straight into the shared StringBuilder, so the escape is
                // appended in place.
                new Formatter(b).format("%%%02X", n);
            }
        }

        return b.toString();
    }
}
