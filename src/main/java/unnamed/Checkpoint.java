package unnamed;

/** Where the player stood, and the camera, when a walk or map was left. */
public final class Checkpoint
{
    /**
     * A byte, so the tile index must fit in -128 to 127.
     */
    public byte tileIndex;
    public int x;
    public int y;
    public int state;
    public int cameraX;
    public int cameraY;
    public boolean facingLeft;
}
