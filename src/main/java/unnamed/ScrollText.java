/*
 * Lays out a block of text in a fixed-height window and scrolls it one line at a time, tracking
 * whether up and down arrows should show. setText wraps the text to the viewport width and decides
 * whether it overflows maxLines. scroll shifts scrollY, which is 0 at the top and negative when
 * scrolled down, and updates the arrow flags. The draw methods clip to the window and paint the
 * layout offset by scrollY. Glyphs come from the shared GameCanvas.splash font, whose glyph set
 * each method selects before measuring or drawing.
 */
package unnamed;

public final class ScrollText
{
    private int maxLines;
    private TextLayout layout;
    public int lineHeight;
    public int scrollY;
    private boolean scrollable;
    public Bounds viewport;
    public int margin;
    public boolean fixedStep;
    public boolean arrowUpShown;
    public boolean arrowDownShown;
    private GameCanvas display;

    public ScrollText(final GameCanvas display) {
        this.maxLines = 10;
        this.lineHeight = 0;
        this.scrollY = 0;
        this.scrollable = false;
        this.display = display;
        this.viewport = new Bounds();
        // Screens at least 240 wide get a 20-pixel margin on each side and narrower ones get 10;
        // for example, width 240 leaves a 200-pixel viewport.
        if (GameEngine.screenWidth >= 240) {
            this.margin = 20;
        }
        else {
            this.margin = 10;
        }
        this.viewport.width = GameEngine.screenWidth - this.margin * 2;
        this.resetScroll();
        this.fixedStep = false;
    }

    /**
     * Returns to the top; the arrow flags are left for the caller to set.
     */
    private void resetScroll() {
        this.scrollY = 0;
        this.scrollable = false;
        this.fixedStep = false;
    }

    // The sprite sheet holds the up arrow in its left half and the down arrow in its right half
    private static void drawArrow(final GraphicsContext graphics, final int x, final int y, final boolean up) {
        // The clip is half the sheet wide, so only one arrow shows. For the down arrow the sheet
        // is drawn half its width further left, which puts its right half at x.
        graphics.setClip(x, y, GameEngine.sprites.getWidth() >> 1, GameEngine.sprites.getHeight());
        if (up) {
            GameCanvas2.drawImageAligned(graphics, GameEngine.sprites, x, y, 20);
        }
        else {
            GameCanvas2.drawImageAligned(graphics, GameEngine.sprites, x - (GameEngine.sprites.getWidth() >> 1), y, 20);
        }
    }

    public final void drawWithArrows(final GraphicsContext graphics, final int x, final int y, final boolean showArrows) {
        // Arrows are placed using padding times maxLines, while the clip height uses the font
        // height times maxLines.
        final int blockHeight = GameEngine.padding * this.maxLines;
        GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
        graphics.setClip(x, y, this.viewport.width, GameCanvas.splash.getHeight() * this.maxLines);
        // scrollY is zero or negative, so adding it shifts the text upward behind the top of the
        // clip.
        this.layout.drawText(graphics, x, this.scrollY + y, 1);
        if (showArrows) {
            if (this.arrowUpShown) {
                drawArrow(graphics, (this.viewport.width >> 1) + x, y - (GameEngine.sprites.getHeight() << 1), true);
            }
            if (this.arrowDownShown) {
                drawArrow(graphics, (this.viewport.width >> 1) + x, blockHeight + y + GameEngine.sprites.getHeight(), false);
            }
        }
    }

    public final void drawCentered(final GraphicsContext graphics, final int y, final boolean showArrows) {
        final int blockHeight = GameEngine.padding * this.maxLines;
        // Shift binds looser than minus, so this centres the viewport: a 240-wide screen with a
        // 200-wide viewport gives x = 20.
        final int x = GameEngine.screenWidth - this.viewport.width >> 1;
        GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
        graphics.setClip(x, y, this.viewport.width, GameCanvas.splash.getHeight() * this.maxLines);
        this.layout.drawText(graphics, (GameEngine.screenWidth >> 1) - (this.viewport.width >> 1), this.scrollY + y, 4);
        if (showArrows) {
            if (this.arrowUpShown) {
                // Centres a single arrow, which is half the sheet wide, on the screen.
                drawArrow(graphics, GameEngine.screenWidth - (GameEngine.sprites.getWidth() >> 1) >> 1, y - (GameEngine.sprites.getHeight() << 1), true);
            }
            if (this.arrowDownShown) {
                drawArrow(graphics, GameEngine.screenWidth - (GameEngine.sprites.getWidth() >> 1) >> 1, y + blockHeight + GameEngine.sprites.getHeight(), false);
            }
        }
        // Also records touch targets beside the arrows, both 25 pixels left of the arrow x. The
        // left one sits 30 pixels above the up arrow, and the right one at the down arrow's y.
        GameCanvas.buttonX[GameCanvas.buttonLeft] = (GameEngine.screenWidth - (GameEngine.sprites.getWidth() >> 1) >> 1) - 25;
        GameCanvas.buttonY[GameCanvas.buttonLeft] = y - (GameEngine.sprites.getHeight() << 1) - 30;
        GameCanvas.buttonX[GameCanvas.buttonRight] = (GameEngine.screenWidth - (GameEngine.sprites.getWidth() >> 1) >> 1) - 25;
        GameCanvas.buttonY[GameCanvas.buttonRight] = blockHeight + y + GameEngine.sprites.getHeight();
    }

    public final void setText(final String text, final int maxLines, final boolean b) {
        this.viewport.width = GameEngine.screenWidth - this.margin * 2;
        this.maxLines = maxLines;
        // The first call creates the layout. Later calls reuse it after clearing the scroll
        // position and the old lines, so new text always starts at the top.
        if (this.layout == null) {
            this.layout = new TextLayout(this.display);
        }
        else {
            this.resetScroll();
            this.layout.reset();
        }
        GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
        this.lineHeight = GameCanvas.splash.getHeight();
        final StringBuffer sb = new StringBuffer(text);
        // Each <br> tag becomes a newline before wrapping.
        StringUtil.replaceAll(sb, "<br>", "\n");
        this.layout.layoutText(GameCanvas.splash, sb.toString(), this.viewport.width);
        // Both sides use the same height, so the test is lineCount > maxLines: for example, 12
        // lines with maxLines 10 scroll and 10 lines do not.
        if (GameCanvas.splash.getHeight() * this.layout.getLineCount() > GameCanvas.splash.getHeight() * this.maxLines) {
            this.scrollable = true;
            this.arrowUpShown = false;
            this.arrowDownShown = true;
        }
        else {
            this.scrollable = false;
            this.arrowUpShown = false;
            this.arrowDownShown = false;
        }
    }

    // Moves the text one line up (true) or down (false) and updates which arrows are shown
    public final void scroll(final boolean up) {
        // Text that fits ignores scrolling, and each direction does nothing while its arrow is
        // hidden.
        if (this.scrollable) {
            if (up) {
                if (this.arrowUpShown) {
                    // For example, from -12 one up step reaches 0, which pins the view to the top
                    // and hides the up arrow.
                    this.scrollY += this.lineHeight;
                    if (this.scrollY >= 0) {
                        this.scrollY = 0;
                        this.arrowDownShown = true;
                        this.arrowUpShown = false;
                    }
                    else {
                        this.arrowUpShown = true;
                        this.arrowDownShown = true;
                    }
                }
            }
            else {
                // fixedStep only changes the limit below; each step still moves by lineHeight.
                int step = this.lineHeight;
                if (this.fixedStep) {
                    step = GameCanvas.splash.getHeight();
                }
                if (this.arrowDownShown) {
                    this.scrollY -= this.lineHeight;
                    // With lineHeight 12, 15 lines and maxLines 10, the limit is -60, so the down
                    // arrow hides after five steps.
                    if (this.scrollY <= -(step * (this.layout.getLineCount() - this.maxLines))) {
                        this.arrowDownShown = false;
                        this.arrowUpShown = true;
                    }
                    else {
                        this.arrowUpShown = true;
                        this.arrowDownShown = true;
                    }
                }
            }
        }
    }
}
