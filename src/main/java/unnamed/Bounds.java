/*
 * Mutable rectangle held in public integer fields. The constructor and reset zero it, setBounds
 * sets all four fields at once, and the static fill helper paints it in a single color.
 */
package unnamed;

public final class Bounds
{
    public int x;
    public int y;
    public int width;
    public int height;
    
    public Bounds() {
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
    }
    
    /**
     * Sets the color on the shared context before filling, so any later drawing on that context
     * keeps this color until it is changed.
     */
    public static void fill(final GraphicsContext graphics, final Bounds bounds, final int color) {
        graphics.setColor(color);
        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    
    public final void setBounds(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    public final void reset() {
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
    }
}
