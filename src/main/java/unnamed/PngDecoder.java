package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Parses PNG chunks from a byte range. All reads go through the shared static read buffer and
 * position in GameCanvas2, which are saved and restored around each use.
 */
public final class PngDecoder
{
	public int width, height;
	public byte[] pixels;
	public byte[] paletteData;
	private int[] palette;
	private boolean hasAlpha;
	private byte bitDepth;
	private byte channels;
	private byte colorType;
	private int pixelsPerByte;
	
	public PngDecoder(byte[] data, int offset, int length)
	{
		// The shared buffer and position belong to other readers as well, so both are restored in
		// the finally block even on failure.
		byte[] savedBuffer = getBytes();
		int savedPosition = getOffset();
		setBuffer(data);
		setOffset(offset);
		try
		{
			// Skips the 8-byte signature.
			readLong();
			
			// parse chunks
			byte[] idat = null;
			int idatChunks = 0;
			int idatOffset = 0;
			int idatTotal = 0;
			
			int dataStart = getOffset();
			
			// two passes, for IHDR/PLTE/IDAT split
			for (int pass = 1; pass <= 2; pass++)
			{
				int endPosition = offset + length;
				setOffset(dataStart);
				boolean done = false;
				while (!done && getOffset() < endPosition)
				{
					int chunkLen = readInt();
					int chunkType = readInt();
					
					if (pass == 1)
					{
						// scan for chunks of interest
						
						// Constants for the most common chunk signatures
						final int IHDR_SIGNATURE = ('I' << 24) | ('H' << 16) | ('D' << 8) | 'R';
						final int IDAT_SIGNATURE = ('I' << 24) | ('D' << 16) | ('A' << 8) | 'T';
						final int IEND_SIGNATURE = ('I' << 24) | ('E' << 16) | ('N' << 8) | 'D';
						final int PLTE_SIGNATURE = ('P' << 24) | ('L' << 16) | ('T' << 8) | 'E';
						final int tRNS_SIGNATURE = ('t' << 24) | ('R' << 16) | ('N' << 8) | 'S';
						
						if (chunkType == IHDR_SIGNATURE)
						{
							readHeader();
						}
						else if (chunkType == PLTE_SIGNATURE)
						{
							paletteData = new byte[chunkLen];
							System.arraycopy(data, getOffset(), paletteData, 0, chunkLen);
						}
						else if (chunkType == IDAT_SIGNATURE)
						{
							// collect total size of all IDAT chunks
							idatChunks++;
							idatTotal += chunkLen;
						}
						else if (chunkType == tRNS_SIGNATURE && colorType == 3)
						{
							// Only a paletted image's tRNS chunk holds alpha per palette entry.
							readTransparency(chunkLen);
						}
						else if (chunkType == IEND_SIGNATURE)
						{
							done = true;
						}
					}
					else if (pass == 2)
					{
						// Constants for the most common chunk signatures
						final int IDAT_SIGNATURE = ('I' << 24) | ('D' << 16) | ('A' << 8) | 'T';
						final int IEND_SIGNATURE = ('I' << 24) | ('E' << 16) | ('N' << 8) | 'D';
						
						// process IDAT chunk
						if (chunkType == IDAT_SIGNATURE)
						{
							// A single IDAT chunk is inflated straight from the input; several are
							// first joined, because one zlib stream spans all of them.
							if (idatChunks == 1)
							{
								// only one chunk, process in place
								inflate(chunkLen);
							}
							else
							{
								// multiple chunks, collect each one
								if (idat == null)
								{
									// lazy create buffer
									idat = new byte[idatTotal];
								}
								
								// append this chunk to the buffer
								System.arraycopy(getBytes(), getOffset(), idat, idatOffset, chunkLen);
								idatOffset += chunkLen;
							}
						}
						else if (chunkType == IEND_SIGNATURE)
						{
							done = true;
						}
					}
					
					// skip chunk data
					skipBytes(chunkLen);
					// Skips the 4-byte CRC after each chunk without checking it.
					readInt();
				}
			}
			
			// With more than one IDAT chunk the joined buffer is inflated after both passes.
			if (idat != null)
			{
				setBuffer(idat);
				setOffset(0);
				inflate(idatTotal);
			}
		}
		catch (Exception e)
		{
			String err = e.toString();
			// Any parse error is rethrown unchecked, carrying only the message text.
			throw new RuntimeException(err);
		}
		finally
		{
			setBuffer(savedBuffer);
			setOffset(savedPosition);
		}
	}
	
	private void readHeader()
	{
		width = readInt();
		height = readInt();
		bitDepth = readByte(); // 1, 2, 4, 8, or 16
		colorType = readByte();
		// colorType: 0 = G, 2 = RGB, 3 = -, 4 = GA, 6 = RGBA
		
		readByte(); // compression
		readByte(); // filter
		readByte(); // interlace
		
		// Color types 4, 2 and 6 give 2, 3 and 4 channels; every other type is treated as one
		// channel with a palette.
		channels = (colorType == 4) ? (byte) 2 : (colorType == 2) ? (byte) 3 : (colorType == 6) ? (byte) 4 : (byte) 1;
		if (channels == 1) // paletted
		{
			// paletted - set up dummy palette; a grayscale image has no PLTE chunk, so its palette
			// is the gray ramp
			palette = new int[1 << bitDepth];
			
			for (int i = 0; i < palette.length; i++)
				palette[i] |= (0xFF << 24) | (colorType == 0 ? i * 255 / (palette.length - 1) * 0x010101 : 0);
			
			pixelsPerByte = 8 / bitDepth;
		}
		else
		{
			hasAlpha = (channels == 4 || channels == 2);
			// For multi-channel images bitDepth then holds bits per pixel, so the bitDepth <= 8
			// test in buildPixels sends them to decodeScanlines.
			bitDepth *= channels;
		}
		
		// rewind to the start of the header data
		skipBytes(-13);
		
		// allocate the decompressed image: one filter byte plus a scanline per row
		int scanlineSize; // # bytes in a scanline of data
		// channels is always at least 1 here, so the packed-pixel size is never used.
		if (channels >= 1)
			scanlineSize = channels * width;
		else
			scanlineSize = (width + pixelsPerByte - 1) / pixelsPerByte;
		
		// Each row is one filter byte plus its scanline.
		pixels = new byte[(scanlineSize + 1) * height];
	}
	
	private int[] buildPixels()
	{
		int[] argb = new int[width * height];
		
		if (bitDepth <= 8) // 8BPC or less - one byte at a time
		{
			// expand palette into ARGB values
			int offset = 0;
			for (int i = 0; paletteData != null && i < paletteData.length / 3; i++)
			{
				offset = i * 3;
				palette[i] |= (paletteData[offset + 0] & 0xFF) << 16 | (paletteData[offset + 1] & 0xFF) << 8
				        | (paletteData[offset + 2] & 0xFF); // RGB
			}
			
			paletteData = null; // done with palette data
			
			if (bitDepth == 8)
			{
				int p = 0;
				int q = 0;
				for (int y = 0; y < height;)
				{
					// Skips each row's filter byte; these palette paths apply no unfiltering.
					q++;
					for (int x = 0; x < width;)
					{
						argb[p] = palette[pixels[q] & 0xFF];
						x++;
						p++;
						q++;
					}
					y++;
				}
			}
			else // 1, 2, 4 BPC - multiple pixels per byte
			{
				// number of bits to shift right to get the highest pixel
				int shiftRight = 8 - bitDepth;
				
				// mask to rip off higher pixels - shifted right for simplicity
				int mask = (1 << bitDepth) - 1;
				
				// for each scanline
				int p = 0;
				int q = 0;
				for (int y = 0; y < height;)
				{
					q++;
					for (int x = 0; x < width;)
					{
						int packed = pixels[q];
						for (int s = shiftRight; s >= 0; s -= bitDepth)
						{
							// get pixel out of the highest bits
							argb[p++] = palette[(packed >> s) & mask];
							x++;
							// Stops at the row end so padding bits in the last byte are not read
							// as pixels.
							if (x >= width)
								break;
						}
						q++;
					}
					y++;
				}
			}
		}
		else
		{
			// 8-bit-per-channel data only; 16-bit channels are not handled here.
			decodeScanlines(argb, 0, 0);
		}
		
		pixels = null;
		return argb;
	}
	
	private static void setBuffer(byte[] buffer)
	{
		GameCanvas2.readBuffer = buffer;
	}
	
	private static void unfilterUp(byte[] data, byte[] prev, int count)
	{
		for (int i = 0; i < count; i++)
		{
			// add the byte above
			data[i] = (byte) ((data[i] & 0xFF) + (prev[i] & 0xFF));
		}
	}
	
	private static void unfilterAverage(byte[] data, byte[] prev, int count, int bpp)
	{
		// first few bytes have no left pixel to reference
		for (int i = 0; i < bpp; i++)
			data[i] = (byte) ((data[i] & 0xFF) + ((prev[i] & 0xFF) / 2));
		
		// now apply pixels that can reference a pixel to the left
		for (int i = bpp; i < count; i++)
		{
			// Average of the left and above bytes, rounded down, added modulo 256.
			data[i] = (byte) ((data[i] & 0xFF) + (((data[i - bpp] & 0xFF) + (prev[i] & 0xFF)) / 2));
		}
	}
	
	private static int paethPredictor(int a, int b, int c)
	{
		// a = left, b = above, c = upper-left
		int p = a + b - c; // initial estimate
		int pa = Math.abs(p - a); // distances to a, b, c
		int pb = Math.abs(p - b);
		int pc = Math.abs(p - c);
		
		// return nearest of a,b,c, breaking ties in order a,b,c
		if (pa <= pb && pa <= pc)
			return a;
		else if (pb <= pc)
			return b;
		return c;
	}
	
	private void decodeScanlines(int[] argb, int p, int q)
	{
		int scanlineSize = channels * width;
		// prev starts all zero, which is how the first row sees no row above.
		byte[] curr = new byte[scanlineSize];
		byte[] prev = new byte[scanlineSize];
		
		// for each scanline
		for (int y = 0; y < height; y++)
		{
			// figure out filter type
			byte filter = pixels[p++];
			if (filter < 0 || filter > 4)
				throw new RuntimeException("invalid filter:" + filter);
			
			// copy data from input buffer
			System.arraycopy(pixels, p, curr, 0, scanlineSize);
			
			// unfilter the scan line
			switch (filter)
			{
				case 0:
					break;
				case 1:
					unfilterSub(curr, scanlineSize, channels);
					break;
				case 2:
					unfilterUp(curr, prev, scanlineSize);
					break;
				case 3:
					unfilterAverage(curr, prev, scanlineSize, channels);
					break;
				case 4:
					unfilterPaeth(curr, prev, scanlineSize, channels);
					break;
			}
			
			if (channels == 2) // gray + alpha
			{
				for (int i = 0, x = 0; x < width; x++)
				{
					int alpha = curr[i + 1] & 0xFF;
					int gray = curr[i] & 0xFF;
					
					argb[q++] = (alpha << 24) | (gray << 16) | (gray << 8) | gray;
					
					i += 2;
				}
			}
			else if (channels == 3) // assume RGB
			{
				for (int i = 0, x = 0; x < width; x++)
				{
					argb[q++] = ((curr[i] & 0xFF) << 16) | ((curr[i + 1] & 0xFF) << 8) | (curr[i + 2] & 0xFF);
					i += 3;
				}
			}
			else
			// RGBA
			{
				for (int i = 0, x = 0; x < width; x++)
				{
					argb[q++] = ((curr[i + 3] & 0xFF) << 24) | ((curr[i] & 0xFF) << 16) | ((curr[i + 1] & 0xFF) << 8)
					        | (curr[i + 2] & 0xFF);
					i += 4;
				}
			}
			
			p += scanlineSize;
			
			// swap buffers
			byte[] temp = prev;
			prev = curr;
			curr = temp;
		}
	}
	
	public static boolean isPng(byte[] data, int offset, int length)
	{
		byte[] savedBuffer = getBytes();
		int savedPosition = getOffset();
		setBuffer(data);
		setOffset(offset);
		// Needs more than 8 bytes so the 8-byte signature read fits.
		boolean png = (length > 8 && readLong() == 0x89504E470D0A1A0AL);
		setBuffer(savedBuffer);
		setOffset(savedPosition);
		return png;
	}
	
	private static void unfilterSub(byte[] data, int count, int bpp)
	{
		for (int i = bpp; i < count; i++)
		{
			// add the byte to the left
			data[i] = (byte) ((data[i] & 0xFF) + (data[i - bpp] & 0xFF));
		}
	}
	
	private static void unfilterPaeth(byte[] data, byte[] prev, int count, int bpp)
	{
		// first few bytes have no left pixel to reference (so use 'b' instead)
		for (int i = 0; i < bpp; i++)
			data[i] = (byte) ((data[i] & 0xFF) + (prev[i] & 0xFF));
		
		// now apply pixels that can reference a pixel to the left (with a
		// predictor-determined pixel replacing it)
		for (int i = bpp; i < count; i++)
			data[i] = (byte) ((data[i] & 0xFF) + paethPredictor(data[i - bpp] & 0xFF, prev[i] & 0xFF, prev[i - bpp] & 0xFF));
	}
	
	// Stream access through the shared read buffer of GameCanvas2
	private static byte getByte(int offset)
	{
		return GameCanvas2.readBuffer[GameCanvas2.readPos + offset];
	}
	
	private static byte[] getBytes()
	{
		return GameCanvas2.readBuffer;
	}
	
	private static int getOffset()
	{
		return GameCanvas2.readPos;
	}
	
	private static byte readByte()
	{
		return GameCanvas2.readByte();
	}
	
	private static int readInt()
	{
		return GameCanvas2.readInt();
	}
	
	private static long readLong()
	{
		return GameCanvas2.readLong();
	}
	
	private void inflate(int len)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(getBytes(), getOffset(), len);
		// Closing the stream also ends its own Inflater.
		try (InputStream in = new InflaterInputStream(bais))
		{
			int remaining = pixels.length;
			int idx = 0; // IDAT sub data index
			int read;
			do
			{
				// Reads until the pixel buffer is full or the stream ends; a short stream leaves
				// the remaining pixels at zero.
				read = in.read(pixels, idx, remaining);
				if (read == -1)
					break;
				idx += read;
				remaining -= read;
			}
			while (remaining > 0);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	private static void setOffset(int offset)
	{
		GameCanvas2.readPos = offset;
	}
	
	private static void skipBytes(int count)
	{
		GameCanvas2.readPos += count;
	}
	
	private void readTransparency(int len)
	{
		for (int i = 0; i < len; i++)
		{
			int a = getByte(i) & 0xFF;
			// Entry i takes alpha byte i; entries without a tRNS byte stay opaque.
			palette[i] = (a << 24) | (palette[i] & 0xFFFFFF); // paint alpha onto palette entry
			
			if (a != 0xFF)
				hasAlpha = true;
		}
	}
	
	public final GameImage toImage()
	{
		return GameCanvas2.createRgbImage(buildPixels(), width, height, hasAlpha);
	}
	
}
