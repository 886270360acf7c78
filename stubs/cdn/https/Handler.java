/*
 * Stand-in for the image CDN (https://cdn.example), which can't be reached here. The test JVM
 * names this package in java.protocol.handler.pkgs, so every https URL comes here: host
 * cdn.example is served from the files under stubs/ at the URL's path, a path with no file fails
 * with an IOException as the CDN's missing file would, and any other host is unknown.
 */
package cdn.https;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

public class Handler extends URLStreamHandler {

    static final String HOST = "cdn.example";
    static final File ROOT = new File("stubs");

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!HOST.equals(url.getHost())) {
            throw new UnknownHostException(url.getHost());
        }
        final File file = new File(ROOT, url.getPath());
        return new URLConnection(url) {
            @Override
            public void connect() throws IOException {
                // Marks connected only, with no network I/O, unlike real https.
                connected = true;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                connect();
                return new FileInputStream(file);
            }
        };
    }

}
