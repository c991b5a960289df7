/*
 * Turns a percent-encoded string back into a 20-byte hash, the reverse of UrlHashEncoder.encode.
 */
package app.http;

public class UrlHashDecoder {
    private UrlHashDecoder(){}

    public static byte[] decode(String encHash) {
        byte[] hash = new byte[20];
        int i = 0;
        try {
            for(int j = 0; j < hash.length; ++j) {

                // Each output byte takes either three characters ("%XX") or one literal character.
                // For example, "%1Fa" yields 0x1F and then 'a', advancing i by 3 and then by 1.
                char ch = encHash.charAt(i);
                if(ch == '%') {
                    ++i;
                    int n = Integer.parseInt(encHash.substring(i, i + 2), 16);
                    assert n >= 0 && n <= 0xFF;
                    hash[j] = (byte) n;
                    i += 2;

                } else {
                    assert ('a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z' || ch == '.' || ch == '-' || ch == '_' || ch == '~');
                    hash[j] = (byte) ch;
                    ++i;
                }
            }
        } catch(IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("The url encoded hash, is, somehow, not properly encoded, " +
                    "better luck next time");
        }
        // Extra trailing characters are detected only when assertions are enabled.
        assert i == encHash.length();
        return hash;
    }
}
