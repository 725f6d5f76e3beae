/*
 * A static front for one shared ChunkedRpLoader, to which most id-based lookups are handed on. It
 * also walks PNG chunks: findPaletteSize finds the PLTE chunk and records its distance in
 * dataOffset, and swapData uses that distance to exchange palette bytes in place, while
 * readPalette copies the palette out. parseChunks decodes a packed record into an array of Sprite
 * objects. It reuses the static flags, types and values arrays as scratch space on every call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class RpResources
{
	/**
	 *  槽标志
	 */
	public static boolean[] flags;

	/**
	 *  槽类型
	 */
	public static byte[] types;

	/**
	 *  槽值
	 */
	public static short[] values;

	/** 
	 * RP 块起始对大小的偏离量
	 */
	private static int dataOffset;
	/**
	 * Holds the id of the record last parsed, with the chunk bits of the resource id merged in.
	 */
	private static char chunkId;
	final private static ResourceReader resources  = new ChunkedRpLoader();

	private RpResources() {
	}

	/**
	 * 两端交换获取的数据
	 */
	public static void swapData(byte[] data, int offset, byte[] palette) {
		if (palette == null) {
			return;
		}
		// The stream runs from offset to the end of the array, and any error while parsing leaves
		// the data unchanged.
		DataInputStream in = wrapStream(data, offset, data.length - offset);
		try {
			int size = findPaletteSize(in);
			if (size != -1) {
				// findPaletteSize has set dataOffset to the distance from offset to the first PLTE
				// payload byte. That is 8 for the signature, 8 per chunk header, and length plus 4
				// (CRC) per skipped chunk. With one 13-byte chunk before PLTE it is 8+8+17+8 = 41.
				for (int i = 0, j = offset + dataOffset; i < palette.length; i++, j++) {
					byte t = data[j];
					data[j] = palette[i];
					palette[i] = t;
				}
			}
		}
		catch (Exception e) {
		}
	}

	private static Sprite[] loadChunks(int i, byte[] img) {
		return parseChunks(i, img, openStream(i), null);
	}

	private static Sprite[] parseChunks(int i, byte[] img,
			DataInputStream dis, DataInputStream unusedStream) {
		try {
			/* ID */
			chunkId = (char) (dis.readChar() | (i & 0xFC00));
			/* 标志位 */
			dis.readByte();
			// The declared size counts the two flag chars read next, hence the subtraction of 4 to
			// get the block length.
			int dataSize = dis.readShort(); // block_size
			dataSize -= 4;
			byte[] block = new byte[dataSize];
			/* 标志位 */
			char flag0 = dis.readChar();
			/* 标志位 */
			char flag1 = dis.readChar();
			/* 读一整个数据块 */
			dis.readFully(block);
			/* 标志位 */
			if (flags == null) {
				// 20 flags and 10 field types, allocated once and shared by every later call.
				flags = new boolean[4 * 4 + 4];
				types = new byte[5 * 2];
				values = new short[types.length];
			}
			{
				// flags[16] to flags[19] take the top four bits of flag1, starting from bit 15.
				int mask = 0x1 << (8 * 2 - 1);
				for (int c = 0; c < 4; c++, mask >>= 1) {
					flags[16 + c] = (flag1 & mask) != 0x0;
				}
			}
			// The low 12 bits that remain are the number of sprites in the record.
			flag1 &= 0x0FFF;
			// A field group counts as present when its bit in flag0 is clear.
			for (int j = 0; j < 16; j++) {
				flags[j] = (((flag0 >> j) & 0x1) == 0x0);
			}
			// Three groups of 2, 4 and 4 fields fill all 10 types. flags[5] onward choose 2-byte
			// or 1-byte width, and one of them is used only for each field whose group is present.
			for (int k = 0, l = 5, b = 0; k < 3; k++) {
				final byte groupSize = (byte) (k == 0 ? 2 : 4);
				for (int j = 0; j < groupSize; j++) {
					byte type;
					/* 2: 双字节值, 1: 单字节值, 0: 无 */
					type = (byte) (flags[k] ? ((flags[l++] ? 2 : 1)) : 0x0);
					/* 类型 */
					types[b++] = type;
				}
			}
			/*
			 *  加载一个精灵
			 */
			Sprite[] sprites = new Sprite[flag1];
			for (int z = 0; z < flag1; z++) {
				sprites[z] = new Sprite();
			}
			/*
			 *  设置图像的索引
			 */
			Sprite.setImage(sprites, chunkId, img);
			/* AddRPFrame */
			for (int z = 0, p; z < flag1; z++) {
				p = 0;
				for (int j = 0; j < values.length; j++) {
					int data = 0x0;
					final int k = types[j] - 1;
					if (k >= 0) {
						// The block is stored by column, with each field's values for all sprites
						// stored one after another. Sprite z's entry starts z widths into the
						// column.
						final int q = p + (z << k);
						if (k == 0) {
							data = block[q];
							/* 支持无符号的值 */
							if (j > 1 && j != 6 && j != 7) {
								// One-byte fields 0, 1, 6 and 7 stay sign-extended, and the others
								// are read as 0 to 255.
								data = 0xFF & data;
							}
						}
						else {
							// Two-byte values are big-endian and become signed when cast to short.
							data = (((0xFF & block[q]) << 8) | (0xFF & block[q + 1]));
						}
						// Moves p to the next column. With 3 sprites, 2-byte fields, p = 0 and z =
						// 1, q is 2 and the next p is 2 + 4 = 6, which is 3 entries of 2 bytes.
						p = q + ((flag1 - z) << k);
					}
					values[j] = (short) data;
				}
				// The same values array is refilled for the next sprite.
				sprites[z].setFromArray(values);
			}
			return sprites;
		}
		catch (Exception err) {
			return null;
		}
	}

	public static Sprite[] getChunks(int i) {
		return loadChunks(i, null);
	}

	public static byte[] readBytes(int i) {
		return readPalette(openStream(i));
	}

	public static int getLength(int i) {
		return resources.getLength(i);
	}

	public static DataInputStream openStream(int i) {
		DataInputStream dis = resources.openStream(i);
		if (dis.markSupported()) {
			// ByteArrayInputStream supports mark, so a caller can reset() back to the start of the
			// resource.
			dis.mark(0);
		}
		return dis;
	}

	public static byte getFlag(int i) {
		return resources.getFlag(i);
	}

	public static String getName(int i) {
		return resources.getName(i);
	}

	public static StringTable openSizedStream(int i) {
		DataInputStream dis = openStream(i);
		int size = getSize(i);
		return new StringTable(dis, size);
	}

	public static GameImage createImage(int i, byte[] data) {
		return resources.createImage(i, data);
	}

	public static void clearCache() {
		resources.clearCache();
	}

	public static GameImage createImageFromBytes(byte[] data, int offset,
			int length) {
		return GameImage.createImage(data, offset, length);
	}

	public static DataInputStream wrapStream(byte[] data, int offset,
			int length) {
		return new DataInputStream(
				new ByteArrayInputStream(data, offset, length));
	}

	/**
	 * 读取调色板块数据 (含 CRC)
	 */
	private static byte[] readPalette(DataInputStream dis) {
		byte[] data = null;
		try {
			int size = findPaletteSize(dis);
			if (size >= 0) {
				// Adds the 4-byte CRC. A 16-colour palette of 48 bytes gives 52 bytes.
				size += 4;
				data = new byte[size];
				dis.readFully(data);
			}
		}
		catch (Exception err) {
		}
		// Null when IEND comes before any PLTE chunk or when reading fails.
		return data;
	}

	/**
	 * 查找 PNG 调色板 (PLTE) 块的大小, 遇到 IEND 时返回 -1
	 * @throws IOException 
	 */
	private static int findPaletteSize(DataInputStream dis) throws IOException {
		/* PNG 块类型 */
		final int PLTE_TAG = 0x504C5445;
		final int IEND_TAG = 0x49454E44;

		int length = -1;

		dis.skipBytes(8);
		// Counts from the first byte after the 8-byte PNG signature.
		dataOffset = 8;

		while (true) {
			int type;

			length = dis.readInt();
			type = dis.readInt();

			dataOffset += 8;

			if (PLTE_TAG == type) {
				return length;
			}

			if (IEND_TAG == type) {
				return -1;
			}

			// Skips the chunk's data and its CRC. The scan ends only at PLTE, at IEND or on an
			// exception from the stream.
			dis.skipBytes(length + 4);

			dataOffset += length + 4;
		}
	}

	public static byte[] getBytes(int index) {
		return resources.getBytes(index);
	}

	// 资源获得
	public static GameImage getImage(int i) {
		// Passing no palette means swapData leaves the image bytes as they are.
		return createImage(i, null);
	}

	// 获取 Rp 资源大小
	public static int getSize(int i) {
		return resources.getSize(i);
	}
}
