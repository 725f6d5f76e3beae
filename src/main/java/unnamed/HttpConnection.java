/*
 * The small HTTP connection contract used here: a response stream, a status code and message, and
 * close.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface HttpConnection
{
    InputStream openInputStream() throws IOException;

    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    void close();
}
