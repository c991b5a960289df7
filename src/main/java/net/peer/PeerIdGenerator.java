/*
 * Builds random 20-character peer ids from 62 letters and digits, drawn with SecureRandom.
 */
package net.peer;

import java.security.SecureRandom;

public class PeerIdGenerator {
    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private PeerIdGenerator() {
    }

    // 20 ASCII characters that need no escaping in the tracker's URL
    public static String generate() {
        // Each character is drawn on its own, so ids may repeat characters.
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; ++i) {
            id.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return id.toString();
    }
}
