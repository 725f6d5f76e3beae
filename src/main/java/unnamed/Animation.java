/*
 * Plain holder of an animation: its frames, their count, cycle and width.
 */
package unnamed;

public final class Animation
{
    public short frameCount;
    public short cycle;
    public short width;
    public AnimationFrame[] frames;
}
