/*
 * Holds a table of strings read from a stream as one byte block plus an offset for each string,
 * and decodes entries to String on request. Offsets are kept as chars when the block is at most
 * 0xffff bytes and as ints otherwise, with one extra sentinel offset so that every length is the
 * next offset minus its own. getString picks a buffer, readString clears it, and decodeString
 * turns the stored modified UTF-8 bytes back into characters.
 */
package unnamed;

import java.io.DataInputStream;

public final class StringTable
{

    public StringTable(DataInputStream dataInputStream, int dataSize)
    {
        // Any exception during reading is swallowed, leaving the table filled only as far as it
        // got.
        try
        {
            // The count is read and one is added for the sentinel offset; stringCount drops back
            // by one once the arrays are sized.
            stringCount = dataInputStream.readChar() + 1;
            if(dataSize <= 0xffff)
                charOffsets = new char[stringCount];
            else
                intOffsets = new int[stringCount];
            // dataSize counts the 2-byte count and a 2-byte length for each string, 2 * (count +
            // 1) bytes in all, so the rest is string data: 3 strings with 10 bytes of text give
            // dataSize 18, and 18 - 8 leaves 10.
            rawBytes = new byte[dataSize - (stringCount << 1)];

            stringCount--;
            int offset = 0;

            // Each offset is stored before its bytes are read, so entry i starts where entry i - 1
            // ended, and a zero length leaves two equal offsets.
            for(int i = 0; i < stringCount; i++)
            {
                if(charOffsets != null)
                    charOffsets[i] = (char)offset;
                else
                    intOffsets[i] = offset;
                short len = dataInputStream.readShort();
                if(len > 0)
                    dataInputStream.readFully(rawBytes, offset, len);
                offset += len;
            }
            // The sentinel after the last entry is the total byte length, 10 in that example.
            if(charOffsets != null)
                charOffsets[stringCount] = (char)offset;
            else
                intOffsets[stringCount] = offset;
        }
        catch(Exception ex)
        {
        }
    }

    private int offsetAt(int index)
    {
        return charOffsets != null ? charOffsets[index] : intOffsets[index];
    }

    private int lengthAt(int index)
    {
        int len;
        // The length in bytes is the gap to the next offset; when the first offset is nonzero, two
        // more bytes are taken off each entry.
        if(charOffsets != null)
        {
            len = charOffsets[index + 1] - charOffsets[index];
            if(charOffsets[0] != 0)
                len -= 2;
        }
        else
        {
            len = intOffsets[index + 1] - intOffsets[index];
            if(intOffsets[0] != 0)
                len -= 2;
        }
        return len;
    }

    private StringBuffer readString(int index, StringBuffer stringBuffer)
    {
        stringBuffer.setLength(0);
        return readStringAt(index, stringBuffer, 0);
    }

    private StringBuffer readStringAt(int index, StringBuffer stringBuffer, int position)
    {
        // A non-null literals array takes precedence over the byte block.
        if(literals != null)
            return stringBuffer.insert(position, literals[index]);
        int offset = offsetAt(index);
        int len = lengthAt(index);
        return decodeString(offset, len, stringBuffer, position);
    }

    // Decodes modified UTF-8 bytes, inserting the characters into the buffer from the given position on.
    private StringBuffer decodeString(int offset, int dataLengthInBytes, StringBuffer stringBuffer, int position)
    {
        // A read past the end of the array stops decoding, and the characters inserted so far are
        // kept.
        try
        {
            byte data[] = rawBytes;
            int bufferIndex = 0;
            int ch = 0;
            int lead = 0;
            int second = 0;
            // Leading ASCII bytes are copied one to one without going through the switch.
            while(bufferIndex < dataLengthInBytes && (data[offset + bufferIndex] & 0xff) <= 0x7f)
            {
                lead = data[offset + bufferIndex++] & 0xff;
                stringBuffer.insert(position++, (char)lead);
            }
            while(bufferIndex < dataLengthInBytes)
            {
                lead = data[offset + bufferIndex++] & 0xff;
                // The top four bits of the lead byte pick the form: 0 to 7 one byte, 12 and 13 two
                // bytes, 14 three bytes; any other lead gives char 0 without reading further
                // bytes. Bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
                switch(lead >> 4)
                {
                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    ch = lead;
                    break;

                case 12: // '\f'
                case 13: // '\r'
                    second = data[offset + bufferIndex++] & 0xff;
                    ch = (lead & 0x1f) << 6 | second & 0x3f;
                    break;

                case 14: // '\016'
                    second = data[offset + bufferIndex++] & 0xff;
                    int third = data[offset + bufferIndex++] & 0xff;
                    ch = (lead & 0xf) << 12 | (second & 0x3f) << 6 | (third & 0x3f) << 0;
                    break;

                default:
                    ch = 0;
                    break;
                }
                stringBuffer.insert(position++, (char)ch);
            }
        }
        catch(Exception ex)
        {
        }
        return stringBuffer;
    }

    public final String getString(int idx)
    {
        if(literals != null)
            return literals[idx];
        StringBuffer stringBuffer;
        int length = lengthAt(idx);
        // Entries of up to 128 bytes reuse one static buffer shared by every table, and toString
        // copies the result out before the next call. Longer entries get a buffer sized by their
        // byte length, which is never less than their character count.
        if(length <= 0x80)
        {
            if(sharedBuffer == null)
                sharedBuffer = new StringBuffer();
            stringBuffer = sharedBuffer;
        }
        else
        {
            stringBuffer = new StringBuffer(length);
        }
        return readString(idx, stringBuffer).toString();
    }

    /**
     * Reused by getString for short entries; readString clears it before each decode.
     */
    private static StringBuffer sharedBuffer;

    private int stringCount;

    private byte[] rawBytes;

    private String[] literals;

    private int[] intOffsets;

    private char[] charOffsets;
}
