/*
 * Reads packed rp resources from the classpath under /res/raw. An id keeps a chunk number above
 * bit 10 and a resource index in the low 10 bits. ensureChunk loads a chunk's header into sizes
 * and kinds and, when the body is read, its bytes into data, and most accessors call it before
 * indexing those arrays. When the body is cached, a resource's offset is the sum of the sizes
 * before it; otherwise the bytes come from a separate per-part file through readInto. currentChunk
 * and pathBuffer are static, so every instance shares them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class ResourceReader {
	
	/**
	 * -1 means no chunk is loaded. loadChunk sets it to 0, and ensureChunk then stores the real
	 * chunk number.
	 */
	public static int currentChunk = -1;
	
	private static StringBuffer pathBuffer = new StringBuffer(8);
	
	/**
	 * rp format
	 * head format
	 * head + data
	 */
	public int[] sizes;
	public byte[] kinds;
	
	// 当读取资源数据块的资源标志块
	public boolean readBody;
	/**
	 * True when the whole chunk body is in data, so resources are sliced from memory instead of
	 * read from part files.
	 */
	public boolean cached;
	public byte[] data;

	
	/**
	 * ID format : chunk value wrapped with 10 bits at left side and (ResourceValue & 0x3ff) at
	 * right side.
	 */
	public static String buildPath(int chunk, int id, String ext) {
		// The shared buffer is reset on every call, and toString copies its contents, so the
		// returned path does not change when the buffer is reused.
		final StringBuffer buffer = ResourceReader.pathBuffer;
		buffer.setLength(0);
		buffer.append("/res/raw");
		buffer.append('/');
		buffer.append("rp");
		GameCanvas2.appendInt(buffer, chunk);
		// An id of -1 leaves out the part segment, which names the whole-chunk file instead of one
		// part.
		if (id != -1) {
			buffer.append("part");
			GameCanvas2.appendInt(buffer, id);
		}
		buffer.append('.');
		/* Default to runtime package extension */
		final String e;
		if (ext == null) {
			e = "rp";
		}
		else {
			e = ext;
		}
		buffer.append(e);
		return buffer.toString();
	}

	public final String getPath(int chunk, int id) {
		return buildPath(chunk, id, null);
	}
	
	public DataInputStream openRawStream(int i) {
		this.cached = true;
		this.readBody = true;
		return openResource(this.getPath(i, -1));
	}

	public final int getOffset(int i) {
		ensureChunk(i);
		i = (i & 0x3FF);
		int l = 0;
		// For sizes {10, 20, 5} and index 2, the loop adds 20 and then 10, giving 30. Without a
		// cached body the offset is always 0.
		if (cached) {
			while (--i >= 0) l += sizes[i];
		}
		return l;
	}

	public final byte[] getData(int i) {
		ensureChunk(i);
		return (cached ? data : getBytes(i));
	}

	public final void ensureChunk(int id) {
		// Chunk 0 never triggers a load, so ids that are already masked to their low 10 bits reuse
		// the chunk that is loaded.
		int currentChunk_ = (id >> 10);
		if (currentChunk_ != 0 && currentChunk_ != currentChunk){
			clearCache();
			if (currentChunk_ > 0) {
				try {
					final DataInputStream dis = this.openRawStream(currentChunk_);
					if (dis != null) {
						// load all resources
						this.loadChunk(dis);
						dis.close();
					}
				}
				catch (final Exception err) {
				}
				// Set even when opening or parsing failed, so a later call for the same chunk does
				// not retry the load.
				currentChunk = currentChunk_;
			}
		}
	}
	
	public final int getLength(int i) {
		this.ensureChunk(i);
		i &= 0x3FF;
		// Besides returning the size, this points the static GameCanvas2 read buffer and position
		// at the resource.
		GameCanvas2.readBuffer = this.getData(i);
		GameCanvas2.readPos = this.getOffset(i);
		return this.sizes[i];
	}

	public final DataInputStream openStream(final int i) {
	    this.ensureChunk(i);
	    // Masking first means that the nested getOffset and getData calls see chunk 0 and do not
	    // reload anything.
	    final int resId = i & 0x3FF, off = this.getOffset(resId);
	    byte[] source = this.getData(resId);
	    return RpResources.wrapStream(source, off, this.sizes[resId]);
	}

	public final byte getFlag(int i) {
		this.ensureChunk(i);
		return kinds[(i & 0x3FF)];
	}

	public String getName(int i) {
		// Returns null when the body is cached, since the resource then has no file of its own,
		// and otherwise returns its part-file path.
		return (!this.cached) ? this.getPath(i >> 0x000A, i & 0x03FF) : null;
	}

	public GameImage createImage(int id, byte[] data) {
		this.ensureChunk(id);
		id &= 0x3FF;
		byte[] source = this.getData(id);
		int offset = this.getOffset(id);
		// Puts the palette into the PNG bytes. The second swapData below exchanges the same bytes
		// again, which restores both the cached data and the caller's palette array.
		RpResources.swapData(source, offset, data);
		GameImage gi = RpResources.createImageFromBytes(source, offset, this.sizes[id]);
		RpResources.swapData(source, offset, data);
		return gi;
	}

	public final boolean loadChunk(DataInputStream dis) {
		clearCache();
		currentChunk = 0x00;
		try {
			// The low bit of the first byte chooses the width of each size field: 0 gives x = 2
			// bytes and 1 gives x = 4.
			int x = 1 + (0x00 | (1 & dis.read()));
			x <<= 0x1;
			int l = dis.readChar();
			byte[] header = new byte[(l * x)];
			dis.readFully(header);
			this.sizes = new int[l];
			for (int i = 0, q = 0; i < l; i++) {
				for (int j = (x - 0x1); j >= 0; j--, ++q) {
					// Sizes are big-endian, and each byte is shifted by j*8. With x = 2 and bytes
					// 0x01 0x2C, the size is 256 + 44 = 300.
					this.sizes[i] |= ((0xFF & header[q]) << (j << (0x4 - 0x1)));
				}
			}
			// assign cache fields
			kinds = new byte[l];
			dis.readFully(kinds);
			// When readBody is false only the header is parsed, and data stays null after
			// clearCache.
			if (readBody) {
				// fill the image data
				this.data = new byte[dis.readInt()];
				dis.readFully(this.data);
			}
		}
		catch (Exception err) {
			// Any read failure leaves the cache empty, with currentChunk at -1, and returns false.
			clearCache();
			return false;
		}
		return true;
	}

	public final DataInputStream openResource(String path) {
		// The whole path is lowercased before it is looked up.
		String p = path.toLowerCase();
		if (!p.startsWith("/res/raw")) {
			final StringBuffer buffer = pathBuffer;
			buffer.setLength(0x0);
			buffer.append("/res/raw");
			// Adds the slash only when it is missing, so "img.png" and "/img.png" both become
			// "/res/raw/img.png".
			if (!p.startsWith("/")) {
				buffer.append('/');
			}
			buffer.append(p);
			p = buffer.toString();
		}
		InputStream s = this.getClass().getResourceAsStream(p);
		if (s != null) {
			return new DataInputStream(s);
		}
		else {
			// A missing resource gives null rather than an exception, so callers must check before
			// they read.
			return null;
		}
	}

	/**
	 * 
	 * 
	 * 清理所有内存缓存资源
	 */
	public final void clearCache() {
		sizes = null;
		kinds = null;
		data = null;
		// Resetting to -1 makes the next ensureChunk for any positive chunk load it again.
		currentChunk = -1;
		System.gc();
		System.runFinalization();
	}

	public void readInto(int id, byte[] target) {
		// The part file is chosen with the static currentChunk, so this reads from whichever chunk
		// was loaded last.
		final DataInputStream dis = this.openResource(this.getPath(currentChunk, id));
		try {
			dis.readFully(target, 0, target.length);
		}
		catch (final Exception err) {
			throw new RuntimeException(err.toString());
		}
		finally {
			try {
				dis.close();
			}
			catch (final Exception err) {
				/* Ignore closing error */
			}
		}
	}

	public final byte[] getBytes(int i) {
		ensureChunk(i);
		i &= 0x3FF;
		byte[] p = new byte[(sizes[i])];
		// The array is sized from the header, so a missing or short part file fails inside
		// readInto rather than here.
		if (this.cached) {
			System.arraycopy(data, getOffset(i), p, 0, p.length);
		}
		else {
			this.readInto(i, p);
		}
		return p;
	}

	public final int getSize(int i) {
		this.ensureChunk(i);
		return this.sizes[(i & 0x3FF)];
	}
	
}
