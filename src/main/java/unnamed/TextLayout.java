package unnamed;

public final class TextLayout
{
	private static final char[] DELIMITERS =
	{
		' ', '@', '-'
	};
	private int alpha = 0xFF;
	private int fontHeight, leading, maxWidth;
	private String text;
	private char[] breakChars;
	private short[] lineOffsets;
	private TextRenderer font;
	
	public TextLayout(GameCanvas2 canvas)
	{
		this.reset();
	}
	
	private static void applyPalette(Sprite[] sprites, int alpha)
	{
		Sprite.activateAll(sprites);
		for (int i = 0; i < sprites.length; i++)
		{
			sprites[i].setup(alpha);
		}
	}
	
	private int getLineHeight()
	{
		return fontHeight + leading;
	}
	
	/**
	 * Returns the line count. Runs the same break logic twice: the first pass only counts
	 * segments, the second fills an array sized from that count.
	 */
	public final int layoutText(TextRenderer font, String text, int boxWidth)
	{
		this.text = text;
		maxWidth = boxWidth;
		
		int textLength = text.length();
		this.font = font;
		fontHeight = this.font.getHeight();
		
		short[] offsets = null;
		for (int pass = 0; pass < 2; pass++)
		{
			int i = 0;
			for (int j = 0; j < textLength;)
			{
				// accumulate a segment of words under or up to the max width
				int lineWidth = 0;
				int start = j;
				int newline = 0;
				int newlineLen = 0;
				
				for (;;)
				{
					// A segment ends once its width passes the box width or the text runs out.
					if (lineWidth > boxWidth || j >= textLength)
						break;
					
					char c = text.charAt(j);
					
					// advance past leading spaces
					if (start == j && c == ' ')
					{
						j++;
						start++;
						if (j >= textLength)
							break;
						c = text.charAt(j);
					}
					
					// check for newline characters
					if (c == '\n' || c == '\r')
					{
						newline = -1;
						// A "\r\n" pair is consumed as one line break of length 2.
						newlineLen = (c == '\r' && j + 1 < textLength && text.charAt(j + 1) == '\n') ? 2 : 1;
						break;
					}
					
					// compute width of the next character
					int charWidth = font.measureChar(c);
					
					// check to see if the word is going to fit; a segment takes at least one character
					if (lineWidth + charWidth > boxWidth && j > start)
					{
						// the character doesn't fit; end the segment here
						newlineLen = 1;
						break;
					}
					j++;
					lineWidth += charWidth;
				}
				
				// if text segment is not terminated due to newline or paragraph, try to hyphenate it
				if (newline == 0 && j < textLength)
				{
					int best = -1;
					for (int k = 0; k < breakChars.length; k++)
					{
						char breakChar = breakChars[k];
						// The search starts at start + 1, so a break character at the very start
						// of the segment cannot give an empty line.
						int index = StringUtil.lastIndexOf(text, breakChar, start + 1, j);
						if (best < index)
						{
							// don't break on hyphen between digits
							if (breakChar != '-' || index + 1 >= textLength || !Character.isDigit(text.charAt(index + 1)))
								best = index;
						}
					}
					
					// if we found a break character, adjust to break there by truncating the word
					if (best != -1 && best > start && best < j)
					{
						// A space break drops the space from both lines; a '@' or '-' stays at the
						// end of the first line.
						if (text.charAt(best) == ' ')
						{
							j = best;
							newlineLen = 1;
							newline = -1;
						}
						else
						{
							j = best + 1;
							newlineLen = 0;
						}
					}
				}
				
				// add this segment to the list
				if (offsets != null)
				{
					// Pairs are (start, length) stored as shorts, so offsets past 32767 would
					// wrap.
					offsets[i] = (short) start;
					offsets[i + 1] = (short) (j - start);
				}
				
				// advance past the newline or break space, if any
				if (newline == 0)
					newlineLen = 0;
				j += newlineLen;
				
				i += 2;
			}
			
			if (offsets == null)
			{
				offsets = new short[i];
			}
		}
		lineOffsets = offsets;
		
		return getLineCount();
	}
	
	public final void drawText(GraphicsContext graphics, int x, int y, int alignment)
	{
		if (text == null)
			return;
		
		// set the palette to the correct alpha value - the alpha will step and dither the sprites
		if (this.font.hasGlyphs() && alpha != 0xFF)
			applyPalette(this.font.glyphs, alpha);
		
		// translate for alignment
		if ((alignment & 1) == 1) // horizontal center
			x += (maxWidth >> 1);
		else if ((alignment & 8) == 8) // right
			x += maxWidth;
		
		int clipY = graphics.getClipY();
		int clipH = graphics.getClipHeight();
		
		int lineHeight = getLineHeight();
		int clipBottom = clipY + clipH;
		
		int lineIndex = 0;
		
		// skip lines that are above the clip
		if (y < clipY)
		{
			// Jumps straight to the first visible line. Example: clipY 100, y 40, lineHeight 12
			// gives 5 skipped lines and y 100.
			lineIndex += (clipY - y) / lineHeight;
			y += lineIndex * lineHeight;
		}
		
		int end = lineOffsets.length;
		
		// render lines
		for (int i = lineIndex << 1; i < end && y <= clipBottom; i += 2, y += lineHeight)
		{
			int offset = lineOffsets[i];
			int length = lineOffsets[i + 1];
			if (length > 0)
				this.font.drawStringRange(graphics, text, offset, length, x, y, alignment);
		}
	}
	
	public final int getHeight()
	{
		return getLineHeight() * getLineCount();
	}
	
	public final int getLineCount()
	{
		return lineOffsets.length >> 1;
	}
	
	public final void reset()
	{
		text = null;
		leading = 0;
		fontHeight = 0;
		maxWidth = 0;
		font = null;
		lineOffsets = new short[0];
		breakChars = DELIMITERS;
	}
}
