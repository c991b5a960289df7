/*
 * Abstract request whose fetch yields a byte array or throws IOException.
 */
package app.http;

import java.io.IOException;

public abstract class HttpRequest {

    public abstract byte[] fetch() throws IOException;
}
