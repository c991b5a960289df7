/*
 * Parse failure reported as an IOException, so I/O handlers also catch it.
 */
package app.bencode;

import java.io.IOException;

public class BencodeException extends IOException {

    public BencodeException(String message) {
        super(message);
    }
}
