package unnamed;

/** A tile of a map or walk: a marker, a speaker and the text shown when it is used. */
public final class Tile extends SpriteActor
{
    public int speed;
    public short hotX;
    public short hotY;
    public int tileId;
    public int portraitIndex;
    public GameImage[] portraits = new GameImage[2];
    public boolean speakerFirst;
    public String[] lines;
    public int lineCount;

    /**
     * Keeps the given array, not a copy. lineCount is set on its own, apart from lines.length.
     */
    public final void setLines(final String[] lines, final int count) {
        this.lines = lines;
        this.lineCount = count;
    }
}
