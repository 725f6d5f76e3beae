/*
 * Reads one chunk from a stream: read takes the tag, then the constructor takes the length and
 * exactly that many payload bytes. A chunk tagged INDEX_CHUNK is built as a MediaTypeTable instead
 * of a plain entry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One tagged chunk of a split rp header file: s32 tag, s32 length, payload. Tags are four ASCII
 * bytes read big-endian.
 */
public class ChunkEntry
{
    public static final int FILE_MARKER = 0x5250434B;
    public static final int TABLE_CHUNK = 0x5441424C;
    public static final int PARTS_CHUNK = 0x50415254;
    public static final int INDEX_CHUNK = 0x494E4458;

    private final int type;
    private final byte[] data;

    public ChunkEntry(final int type, final DataInputStream in) throws IOException {
        this.type = type;
        // A negative length throws NegativeArraySizeException, and readFully throws EOFException
        // if the stream ends before the payload does.
        this.data = new byte[in.readInt()];
        in.readFully(this.data);
    }

    public static ChunkEntry read(final DataInputStream in) throws IOException {
        final int tag = in.readInt();
        return tag == INDEX_CHUNK ? new MediaTypeTable(in) : new ChunkEntry(tag, in);
    }

    public final boolean isType(final int type) {
        return this.type == type;
    }

    public final byte[] getData() {
        return this.data;
    }

    /**
     * Turns a tag back into four characters, high byte first, using the platform's default
     * charset.
     */
    public static String typeName(final int type) {
        return new String(new byte[] { (byte)(type >> 24), (byte)(type >> 16), (byte)(type >> 8), (byte)type });
    }
}
