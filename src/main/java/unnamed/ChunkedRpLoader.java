package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ChunkedRpLoader extends ResourceReader {

	private ChunkEntry[] chunks;
	private MediaTypeTable chunkIndex;

	private void readChunkedData(int index) throws IOException {
		final ChunkEntry c = this.requireChunk(ChunkEntry.PARTS_CHUNK);
		DataInputStream f = new DataInputStream(new ByteArrayInputStream(c.getData()));
		int i;
		this.cached = true;
		/* 输入数据流的总大小 */
		int l = f.readInt();
		this.data = new byte[l];
		/* # 数据块 */
		l = f.readInt();
		int[] partSizes = new int[l];
		for (i = 0; i < partSizes.length; ++i) {
			partSizes[i] = f.readInt();
		}
		int p = 0;
		for (i = 0; i < partSizes.length; ++i) {
			/*
			 *  获取文件名,读取
			 */
			DataInputStream dis = this.openResource(this.getPath(index, i + 1));
			try {
				/* read the data */
				dis.readFully(this.data, p, partSizes[i]);
			}
			finally {
				dis.close();
			}
			p += partSizes[i];
		}
	}

	private boolean hasChunk(final int c) {
		return (this.findChunk(c) != null);
	}

	private ChunkEntry findChunk(final int c) {
		ChunkEntry o = null;
		for (int i = 0; i < chunks.length; ++i) {
			final ChunkEntry p = chunks[i];
			if (p.isType(c)) {
				o = p;
				break;
			}
		}
		return o;
	}

	private ChunkEntry requireChunk(final int c) throws IOException {
		final ChunkEntry p = this.findChunk(c);
		if (p == null) {
			throw new IOException("Missing RP chunk '" + ChunkEntry.typeName(c) + "'");
		}
		return p;
	}

	private void loadIndex() throws IOException {
		this.cached = false;
		this.chunkIndex = (MediaTypeTable) this.requireChunk(ChunkEntry.INDEX_CHUNK);
	}

	private static String getString(int c) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; ++i) {
			bytes[i] = (byte) ((c >> (8 * i)) & 0xFF);
		}
		return new String(bytes);
	}

	private static void checkHeader(DataInputStream sw) throws IOException {
		/* file id */
		{
			int ld = sw.readInt();
			if (ld != ChunkEntry.FILE_MARKER) {
				throw new IOException("Invalid chunked RP file marker, expecting '"
						+ getString(ChunkEntry.FILE_MARKER) + "' instead of '" + getString(ld) + "'");
			}
		}
		/* file version */
		{
			char c = sw.readChar();
			if (c != '\u0004') {
				throw new IOException("Invalid RP version, expecting '4' instead of '" + c + "'");
			}
		}
	}

	private void readChunkTable(DataInputStream dis) throws IOException {
		/* load the chunk table */
		{
			final int l = dis.readChar();
			chunks = new ChunkEntry[l];
			for (int i = 0; i < l; ++i) {
				chunks[i] = ChunkEntry.read(dis);
			}
		}
	}

	private static void closeQuietly(DataInputStream dis) {
		try {
			dis.close();
		}
		catch (Exception e) {
			// Ignore any exception
		}
	}

	@Override
	public final DataInputStream openRawStream(int index) {
		this.chunks = null;
		this.chunkIndex = null;
		final boolean needChunkedLoading;
		if (index <= 0x20)
			needChunkedLoading = (0x800e6d7d & (0x0000000000000001 << (index - 0x1))) != 0x0;
		else
			needChunkedLoading = ((0x1 << (index - 0x21)) & 0xe) != 0x0;
		if (!needChunkedLoading) {
			return super.openRawStream(index);
		}
		else {
			final DataInputStream f = this.openResource(this.getPath(index, 0));
			try {
				/* verify the file */
				checkHeader(f);
				/* read the chunks */
				readChunkTable(f);
				/* grab the ids */
				final ChunkEntry c = this.requireChunk(ChunkEntry.TABLE_CHUNK);
				this.readBody = false;
				this.loadChunk(new DataInputStream(new ByteArrayInputStream(c.getData())));
				if (this.hasChunk(ChunkEntry.INDEX_CHUNK)) {
					this.loadIndex();
				}
				else {
					this.readChunkedData(index);
				}
				closeQuietly(f);
				this.chunks = null;
			}
			catch (Exception e) {
				closeQuietly(f);
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
			return null;
		}
	}

	@Override
	public final String getName(int i) {
		this.ensureChunk(i);
		String name;
		if (this.chunkIndex != null) {
			int j = this.chunkIndex.getId(i);
			String ext = this.chunkIndex.getExtension(i);
			name = buildPath(ResourceReader.currentChunk, j, ext);
		}
		else {
			name = super.getName(i);
		}
		return name;
	}

	@Override
	public final GameImage createImage(int i, byte[] data) {
		this.ensureChunk(i);
		GameImage image = null;
		if (data == null && chunkIndex != null) {
			i &= 0x3FF;
			int len = this.chunkIndex.getLength(i);
			if (len == 0) {
				try {
					/* Read the image */
					image = GameImage.createImage(buildPath(ResourceReader.currentChunk, this.chunkIndex.getId(i),
							this.chunkIndex.getExtension(i)));
				}
				catch (IOException err) {
					throw new RuntimeException(err.toString());
				}
			}
		}
		if (image == null) {
			image = super.createImage(i, data);
		}
		return image;
	}

	@Override
	public final void readInto(int id, byte[] target) {
		if (chunkIndex != null) {
			String path = getName(id);
			final DataInputStream dis = this.openResource(path);
			try {
				final int q = chunkIndex.getLength(id);
				if (q != 0) {
					dis.skipBytes(q);
				}
				dis.readFully(target, 0, target.length);
			}
			catch (final Exception err) {
				closeQuietly(dis);
				throw new RuntimeException(err.toString());
			}
			closeQuietly(dis);
		}
		else {
			super.readInto(id, target);
		}
	}
}
