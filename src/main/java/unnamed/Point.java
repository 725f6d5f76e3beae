/*
 * Mutable integer x and y pair; set writes both at once.
 */
package unnamed;

public final class Point
{
    public int x;
    public int y;

    public final void set(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
}
