/*
 * Opens a URLConnection for the URL and wraps it as an HttpConnection whose methods all delegate
 * to it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens connections by URL; http and https give an HttpConnection making a plain GET. */
public final class ConnectionFactory
{
    private ConnectionFactory() {
    }

    public static Object createConnection(final String url) throws IOException {
        // The cast throws ClassCastException for a URL whose connection is not an
        // HttpURLConnection; opening does not yet connect, which happens on the first stream or
        // status request.
        final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        return new HttpConnection() {
            public InputStream openInputStream() throws IOException {
                return connection.getInputStream();
            }

            public int getResponseCode() throws IOException {
                return connection.getResponseCode();
            }

            public String getResponseMessage() throws IOException {
                return connection.getResponseMessage();
            }

            public void close() {
                // After disconnect, the wrapper should not be used again.
                connection.disconnect();
            }
        };
    }
}
