package unnamed;

import android.graphics.Paint;

/** The system font, used for text when a renderer has no glyphs. */
public final class Font
{
    private static Font defaultFont;
    public Paint paint;

    private Font() {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setTextSize(16);
    }

    public static Font getDefault() {
        if (defaultFont == null) {
            defaultFont = new Font();
        }
        return defaultFont;
    }

    /**
     * Face, style and size are ignored; every request gets the one shared font.
     */
    public static Font getFont(final int face, final int style, final int size) {
        return getDefault();
    }

    public int getHeight() {
        final Paint.FontMetricsInt metrics = this.paint.getFontMetricsInt();
        // Ascent is negative, so the height is their distance apart; ascent -15 with descent 4
        // gives 19.
        return metrics.descent - metrics.ascent;
    }

    /** Distance from the top of the line to the baseline. */
    public int getBaselinePosition() {
        return -this.paint.getFontMetricsInt().ascent;
    }

    public int charsWidth(final char[] ch, final int offset, final int length) {
        // The width is truncated to whole pixels.
        return (int)this.paint.measureText(ch, offset, length);
    }
}
