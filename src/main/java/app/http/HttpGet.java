/*
 * Downloads a resource over plain HTTP by opening a raw socket, sending a single GET request line
 * with optional query parameters, and returning only the response body. The host, path and port
 * are fixed at construction. Parameters are collected in a map beforehand with the chainable
 * addParameter. fetch then writes the request, reads until the server closes the connection, and
 * drops everything up to the first blank line.
 */
package app.http;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

public class HttpGet extends HttpRequest {
    private String host;
    private String path;
    private int port;

    private HashMap<String, String> parameters = new HashMap<String, String>();

    public HttpGet(String url) throws MalformedURLException {
        this(new URL(url));
    }

    private HttpGet(URL url) {
        this(url.getHost(), url.getPath(), url.getPort());
    }

    public HttpGet(String host, String path, int port) {
        this.host = host;
        this.path = path;
        // URL.getPort() yields -1 when the URL names no port, so that case falls back to the HTTP
        // default of 80.
        this.port = (port == -1 ? 80 : port);
    }

    public HttpGet addParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }

    /**
     * Each call opens a new connection and closes it after reading, so fetch can be called again
     * after adding parameters.
     */
    public byte[] fetch() throws IOException {
        Socket socket = new Socket(host, port);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

        System.out.println("[HTTPGet] parameters are :");
        for (String name : parameters.keySet()) {
            String value = parameters.get(name);
            System.out.println("[HTTPGet]     " + name + " -> " + value);
        }

        writer.write("GET ");
        writer.write(this.path);

        // Names and values are written exactly as stored, so callers must put already URL-encoded
        // text in the map, such as the output of UrlHashEncoder. The iteration order of the
        // HashMap decides the order of the pairs.
        if(!parameters.isEmpty()) {
            writer.write('?');
            boolean first = true;
            for (String name : parameters.keySet()) {
                String value = parameters.get(name);

                if (!first) writer.write('&');
                writer.write(name);
                writer.write('=');
                writer.write(value);
                first = false;
            }
        }

        // With HTTP/1.0 and no keep-alive the server closes the socket after responding, which is
        // what lets the read loop below end on -1.
        writer.write(" HTTP/1.0");

        // No headers are sent, not even Host: the request line is followed directly by the blank
        // line that ends the request.
        writer.write("\r\n\r\n");
        writer.flush();

        // Skip the response headers: the body starts after the first empty line
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream socketInputStream = socket.getInputStream();
        byte[] buf = new byte[16384];
        boolean done = false;
        int numberOfLineEnds = 0;
        int n = 0;
        // numberOfLineEnds counts consecutive '\n' bytes and ignores '\r', so both "\r\n\r\n" and
        // "\n\n" bring it to 2. For "OK\r\n\r\nhi", done becomes true on the second '\n'. Because
        // done is tested before it is set, that '\n' is not written, and the body is "hi".
        while((n = socketInputStream.read(buf)) != -1) {
            for(int i = 0; i < n; ++i) {
                byte b = buf[i];
                if(b == '\n') {
                    ++numberOfLineEnds;
                } else if(b != '\r') {
                    numberOfLineEnds = 0;
                }
                if(done) {
                    body.write(b);
                }
                if(numberOfLineEnds == 2) {
                    done = true;
                }
            }
        }
        socket.close();
        return body.toByteArray();
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public int getPort() {
        return port;
    }
}
