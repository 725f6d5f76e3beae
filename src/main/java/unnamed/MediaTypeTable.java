/*
 * Parses an index chunk into a flat table of media entries and answers per-resource queries about
 * kind, id, length and file extension. The base ChunkEntry reads the chunk from the stream, and
 * the constructor then re-reads its bytes, storing each 12-byte record (byte, byte, char, int,
 * int) as four ints. Lookups reach a record through toIndex. getExtension turns the record's kind
 * into a name through a shared map of type codes, which is built lazily.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class MediaTypeTable extends ChunkEntry
{
    /**
     * Shared by all instances and built on first use by getTypeNames.
     */
    private static IntHashMap typeNames;
    
    private final int count;
    private final int[] entries;
    
    public MediaTypeTable(final DataInputStream in) throws IOException {
        super(INDEX_CHUNK, in);
        final DataInputStream chunk = new DataInputStream(new ByteArrayInputStream(this.getData()));
        // A leading int before the entry count is read and discarded.
        chunk.readInt();
        this.count = chunk.readInt();
        // Four slots per entry: for example, 3 entries take 12 ints.
        this.entries = new int[this.count << 2];
        int offset = 0;
        for (int i = 0; i < this.count; ++i) {
            final byte kind = chunk.readByte();
            // The second byte of each record is skipped, and id is read as an unsigned 16-bit
            // char.
            chunk.readByte();
            final char id = chunk.readChar();
            final int length = chunk.readInt();
            final int extraValue = chunk.readInt();
            // Per-entry layout is kind, id, length, extra value. The kind byte is stored
            // sign-extended, so negative codes such as -3 reach the negative keys in the type map.
            this.entries[offset + 0] = kind;
            this.entries[offset + 1] = id;
            this.entries[offset + 2] = length;
            this.entries[offset + 3] = extraValue;
            offset += 4;
        }
    }
    
    // Each entry takes four ints; the low 10 bits of a resource id pick the entry
    private static int toIndex(final int n) {
        // For example, resource 0x405 selects entry 5 at offset 20. An entry number at or beyond
        // count throws ArrayIndexOutOfBoundsException.
        return (n & 0x3FF) << 2;
    }
    
    private static IntHashMap getTypeNames() {
        // Built once on the first call; later calls return the same map.
        if (MediaTypeTable.typeNames == null) {
            (MediaTypeTable.typeNames = new IntHashMap(128)).put(0, "mid");
            MediaTypeTable.typeNames.put(1, "wav");
            MediaTypeTable.typeNames.put(2, "mp3");
            MediaTypeTable.typeNames.put(3, "amr");
            MediaTypeTable.typeNames.put(4, "aac");
            MediaTypeTable.typeNames.put(5, "au");
            MediaTypeTable.typeNames.put(6, "qcp");
            MediaTypeTable.typeNames.put(7, "ott");
            MediaTypeTable.typeNames.put(8, "jts");
            MediaTypeTable.typeNames.put(9, "imy");
            MediaTypeTable.typeNames.put(10, "mmf");
            MediaTypeTable.typeNames.put(11, "cmx");
            MediaTypeTable.typeNames.put(12, "adp");
            MediaTypeTable.typeNames.put(14, "3gp");
            MediaTypeTable.typeNames.put(15, "3g2");
            MediaTypeTable.typeNames.put(16, "263");
            MediaTypeTable.typeNames.put(17, "264");
            MediaTypeTable.typeNames.put(18, "mpg");
            MediaTypeTable.typeNames.put(19, "mp4");
            MediaTypeTable.typeNames.put(20, "rv");
            MediaTypeTable.typeNames.put(21, "wmv");
            MediaTypeTable.typeNames.put(22, "mov");
            MediaTypeTable.typeNames.put(23, "wbxml");
            MediaTypeTable.typeNames.put(24, "gif");
            MediaTypeTable.typeNames.put(25, "caf");
            MediaTypeTable.typeNames.put(26, "ogg");
            MediaTypeTable.typeNames.put(27, "wma");
            MediaTypeTable.typeNames.put(28, "m4a");
            MediaTypeTable.typeNames.put(-1, "rp");
            MediaTypeTable.typeNames.put(-3, "png");
            MediaTypeTable.typeNames.put(-4, "jpg");
            MediaTypeTable.typeNames.put(-6, "utf");
            MediaTypeTable.typeNames.put(-7, "txt");
            MediaTypeTable.typeNames.put(-12, "rp");
        }
        return MediaTypeTable.typeNames;
    }
    
    private int getKind(final int n) {
        final int index = toIndex(n);
        return this.entries[index + 0];
    }
    
    public final int getLength(final int n) {
        final int index = toIndex(n);
        return this.entries[index + 2];
    }
    
    public final int getId(final int n) {
        final int index = toIndex(n);
        return this.entries[index + 1];
    }
    
    public final String getExtension(final int n) {
        final int kind = this.getKind(n);
        final String name = (String)getTypeNames().get(kind);
        // Kinds with no entry, such as 13, fall back to "rp".
        return (name != null) ? name : "rp";
    }
}
