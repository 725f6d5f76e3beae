package unnamed;

/** A source rectangle inside one image of a sprite set. */
public final class Cell
{
    public short srcX;
    public short srcY;
    public short width;
    public short height;

    /**
     * All four values are shorts, so each must fit in -32768 to 32767.
     */
    public Cell(final short srcX, final short srcY, final short width, final short height) {
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
    }
}
