package unnamed;

public final class TextRenderer {
  private Font font = Font.getFont(0, 0, 0);

  public Sprite[] glyphs;
  private IntHashMap2 glyphMap;
  /**
   * One shared scratch buffer for all renderers; it only grows and is not synchronized.
   */
  private static char[] charBuffer;
  private boolean hasColor;
  private int color;

  private int firstGlyphX(char[] source, int pos) {
    int result = 0;
    // Returns the first glyph's x offset, or 0 when there are no glyphs, the position is past the
    // end or the char is unmapped.
    if (glyphs != null && pos < source.length) {
      Sprite glyph = findGlyph(source[pos]);
      if (glyph != null) {
        result = glyph.x;
      }
    }
    return result;
  }

  private int measureWithAlign(char[] source, int offset, int len, int align) {
    int result = 0;

    if (glyphs != null) {
      int deltaTotal = 0;

      for (int i = offset, end = offset + len; i < end; ++i) {
        Sprite glyph = findGlyph(source[i]);
        if (glyph != null) {
          // Width is the last found glyph's right edge plus the advances before it, not the sum of
          // all advances.
          result = glyph.x + glyph.width + deltaTotal;
          deltaTotal += glyph.frame;
        } else {
          // Sprite 2's delay serves as the advance for characters with no glyph.
          deltaTotal += glyphs[2].delay;
        }
      }

      // A negative align value is added back, widening the result.
      result = (align < 0) ? result - align : result;
    } else {
      result = measureCharArray(source, offset, len);
    }

    return result;
  }

  private void drawChars(GraphicsContext g, char[] source, int offset, int len, int x, int y, int anchor) {
    if ((anchor & 0x40) != 0) { // Baseline anchor
      y -= getBaseline();
    } else if ((anchor & 0x20) != 0) { // Bottom anchor
      y -= getHeight();
    }

    int align;
    // Right (8) or horizontal center (1): shift left by the full or half width
    if ((anchor & 9) != 0) {
      align = firstGlyphX(source, offset);
      int deltaX = isMirrored() ? measureCharArray(source, offset, len)
                                : measureWithAlign(source, offset, len, align);
      // Shifting by (anchor & 1) halves the width for center (1) and keeps it whole for right (8).
      x -= deltaX >> (anchor & 1);
    }

    // We have glyphs, so use them
    if (glyphs != null) {
      for (int i = offset, end = offset + len; i < end; ++i) {
        Sprite glyph = findGlyph(source[i]);
        if (glyph != null) {
          glyph.draw(g, x, y, 0);
          x += glyph.frame;
        } else {
          x += glyphs[2].delay;
        }
      }
    } else if (len != 0 && font != null) { // No glyphs, use a font
      int prevColor = 0;

      // Set font if necessary
      if (g.font != font) { g.setFont(font); }
      if (hasColor) { // Only do the comparision-stuff if really required
        // Store old color, before we change it
        prevColor = g.getColor() & 0xFFFFFF;
        if (prevColor != color) {
          // Colors differ, so set whatever was originally
          // requested by the user
          g.setColor(color);
        }
      }
      // Top-left anchor
      g.drawChars(source, offset, len, x, y, 20);

      // Only revert to the original color if there was a sane
      // new color set by the command
      if (hasColor && prevColor != color) {
        // Restores the previous color only if it was actually changed above.
        g.setColor(prevColor);
      }
    }
  }

  public final void drawString(GraphicsContext g, String str, int x,
      int y, int anchor) {

    int length = str.length();

    copyToBuffer(str, 0, length);
    drawChars(g, charBuffer, 0, length, x, y, anchor);
  }

  public final void drawStringRange(GraphicsContext g, String str,
      int offset, int length, int x, int y, int anchor) {

    copyToBuffer(str, offset, length);
    // Draws length characters starting at offset.
    drawChars(g, charBuffer, 0, length, x, y, anchor);
  }

  private static void ensureBuffer(int minLength) {
    // Create/resize global char buffer
    if (charBuffer == null || charBuffer.length < minLength) {
      charBuffer = new char[minLength];
    }
  }

  private int measureSubstring(String str, int offset, int len) {
    copyToBuffer(str, offset, len);
    return measureCharArray(charBuffer, 0, len);
  }

  private int measureCharArray(char[] source, int offset, int count) {
    int result = 0;
    if (glyphs != null) {
      for (int i = offset, end = offset + count; i < end; ++i) {
        Sprite glyph = findGlyph(source[i]);
        // Use glyph advance or default advance (usually, the size of a space)
        if (glyph != null) {
          result += glyph.frame;
        } else {
          result += glyphs[2].delay; // Unavailable character, do something sensible for layout
        }
      }
    } else if (count != 0 && font != null) {
      result = font.charsWidth(source, offset, count);
    }
    return result;
  }

  public final int stringWidth(String str) {
    return measureSubstring(str, 0, str.length());
  }

  public final int measureChar(char ch) {
    ensureBuffer(1);
    charBuffer[0] = ch;
    return measureCharArray(charBuffer, 0, 1);
  }

  private Sprite findGlyph(char ch) {
    if (glyphs == null) { return null; }
    Sprite result = null;

    // Check if character exists in glyph map
    if (glyphMap != null) {
      result = (Sprite)glyphMap.get(ch);
    }

    // If it was not found, fall back to binary search
    if (result == null) {
      char unicode;
      // Binary search assumes glyphs are sorted by character code held in offsetX.
      for (int low = 0, high = glyphs.length - 1; low <= high;) {
        int probe = (low + high) >> 1;

        unicode = (char) glyphs[probe].offsetX;
        if (unicode < ch) {
          low = probe + 1;
        } else if (unicode > ch) {
          high = probe - 1;
        } else {
          result = glyphs[probe];
          break;
        }
      }
    }
    return result;
  }

  private boolean isMirrored() {
    return getMirrorFlag() != 0;
  }

  private int getMirrorFlag() {
    // Header glyphs 0, 1, 2, 3 and 6 carry font metrics in their delay field: height, baseline,
    // default advance, compression marker and mirror flag.
    return (glyphs != null) ? glyphs[6].delay : 0;
  }

  public final int getHeight() {
    return (glyphs != null) ? glyphs[0].delay : (font != null) ? font.getHeight()
        : 0;
  }

  private int getBaseline() {
    return (glyphs != null) ? glyphs[1].delay : (font != null) ? font.getBaselinePosition()
        : 0;
  }

  public final void setGlyphs(Sprite[] glyphs) {
    this.glyphs = glyphs;

    // A delay of 255 on glyph 3 marks delta-encoded glyphs; it is cleared so a second call does
    // not decode again.
    if (this.glyphs == null || this.glyphs[3].delay != 255) {
      return; // Not compressed, no processing needed
    }

    this.glyphs[3].delay = 0;

    // Undo glyph compression (i.e. delta encoding)
    short deltaTotal = 0;
    for (int i = 0; i < this.glyphs.length; ++i) {
      Sprite glyph = this.glyphs[i];
      // x and y form a 16-bit delta, high byte then low byte, summed into a short so the running
      // code wraps at 16 bits.
      deltaTotal += (glyph.x << 8) + (glyph.y & 0xFF);
      glyph.x = glyph.offsetX;
      glyph.y = glyph.offsetY;
      // After decoding, offsetX holds the character code and x, y hold the former offsets.
      glyph.offsetX = deltaTotal;
    }
  }

  public final boolean hasGlyphs() {
    return glyphs != null;
  }

  private void copyToBuffer(String str, int offset, int len) {
    ensureBuffer(len);
    str.getChars(offset, offset + len, charBuffer, 0);
  }
}
