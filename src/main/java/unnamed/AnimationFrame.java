/*
 * Plain holder of one animation frame: its size, its origin and the parts drawn in it.
 */
package unnamed;

public final class AnimationFrame
{
    public short partCount;
    public short width;
    public short height;
    public short originX;
    public short originY;
    public FramePart[] parts;
}
