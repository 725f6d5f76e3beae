/*
 * One piece of a frame: its offset, cell index, image index and flip flag.
 */
package unnamed;

public final class FramePart
{
    public short x;
    public short y;
    public short cellIndex;
    public boolean flipped;
    public byte imageIndex;
}
