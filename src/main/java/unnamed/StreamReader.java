/*
 * Reads big-endian int, short and byte values from a DataInputStream through static helpers that
 * catch IOException and return 0. A stream that ends early or fails therefore reads as zero, and
 * callers cannot tell that apart from a stored zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Big-endian reads that give 0 instead of throwing. */
public final class StreamReader
{
    public StreamReader() {
    }

    /**
     * Counts are read as a plain 4-byte int. A stream that ends early gives a count of 0.
     */
    public static int readCount(final DataInputStream in) {
        return readInt(in);
    }

    public static int readInt(final DataInputStream in) {
        try {
            return in.readInt();
        }
        catch (IOException e) {
            return 0;
        }
    }

    public static short readShort(final DataInputStream in) {
        try {
            return in.readShort();
        }
        catch (IOException e) {
            return 0;
        }
    }

    public static byte readByte(final DataInputStream in) {
        try {
            return in.readByte();
        }
        catch (IOException e) {
            return 0;
        }
    }
}
