/*
 * Draws a copy of a sprite at its own alpha, 255 until setup changes it.
 */
package unnamed;

/** A copy of a sprite that draws with its own alpha. */
public class SpriteCopy extends Sprite
{
    private int alpha = 255;

    public SpriteCopy(final Sprite src) {
        // Takes the source's state, image and region, so the copy draws the same frames.
        src.copyTo(this);
        src.copyImage(this);
        src.copyRegion(this);
    }

    @Override
    public boolean isAnimated() {
        return true;
    }

    @Override
    public void setup(final int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void draw(final GraphicsContext g, final int x, final int y, final int orientation) {
        // The caller's alpha is restored afterwards, so later drawing on the same context is not
        // faded.
        final int previous = g.getAlpha();
        g.setAlpha(this.alpha);
        super.draw(g, x, y, orientation);
        g.setAlpha(previous);
    }
}
