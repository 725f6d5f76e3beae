package unnamed;

/** Represents a Sprite */
public final class SpriteSet
{
	public byte					layerCount;
	
	public int					frameCount;
	
	public ImageHolder			images[];
	
	public Cell					cells[][];			// Cell[Image ID][Cell ID]
	
	public Animation			animations[];
	
	/** Used to Read Data */
	public DataReader			reader		= new DataReader();
	
	public Point				offset		= new Point();
	
	/** Constructor */
	public SpriteSet()
	{
	}
	
	private static void drawPart(GraphicsContext g,RegionPainter painter, ImageHolder image, boolean flipped, int x, int y, int sx, int sy, int width, int height, int axis)
	{
		if(!flipped)
		{
			RegionPainter.drawRegion(g,image, x, y, sx, sy, width, height, 0);
		}
		else if(flipped)
		{
			RegionPainter.drawRegion(g,image, x, y, sx, sy, width, height, 2);
		}
	}
	
	/**
	 * This function will convert local Coordinates to Global Coordinates
	 * @param mirrored
	 * @param state
	 * @param frameIndex
	 * @param cellIndex
	 * @param offsetX
	 * @param offsetY
	 * @return global Bounds
	 */
	public final Bounds computePartOffset(boolean mirrored, int state, int frameIndex, int cellIndex, int offsetX, int offsetY)
	{
		Bounds bounds = new Bounds();
		// Check for Frame Have this sub image
		int partCount = animations[state].frames[frameIndex].partCount;
		for(int partIndex = 0; partIndex < partCount; partIndex++)
		{
			// Returns the placement of the first part that uses cellIndex, in frame coordinates
			// plus the offset. If no part matches, all fields stay zero. When mirrored, x is
			// reflected within the frame width. For example, with frame width 40, part x 5 and
			// cell width 10, x becomes 25 plus offsetX.
			if(animations[state].frames[frameIndex].parts[partIndex].cellIndex != cellIndex)
			{
				continue;
			}
			int imageIndex = animations[state].frames[frameIndex].parts[partIndex].imageIndex;
			
			int frameW = animations[state].frames[frameIndex].width;
			bounds.width = cells[imageIndex][cellIndex].width;
			bounds.height = cells[imageIndex][cellIndex].height;
			if(mirrored)
			{
				bounds.x = frameW - animations[state].frames[frameIndex].parts[partIndex].x - bounds.width + offsetX;
			}
			else
			{
				bounds.x = animations[state].frames[frameIndex].parts[partIndex].x + offsetX;
			}
			bounds.y = animations[state].frames[frameIndex].parts[partIndex].y + offsetY;
			break;
		}
		return bounds;
	}
	
	/**
	 * draw Frame from Animation sequence from my sprite
	 * @param g
	 * @param painter RegionPainter
	 * @param mirrored Hotizontal flip
	 * @param state Animation ID
	 * @param frameIndex Frame ID
	 * @param offsetX Translation on X
	 * @param offsetY Translation on Y
	 * @param axis Horizontal Or Vertical
	 */
	public final void drawFrame(GraphicsContext g,RegionPainter painter, boolean mirrored, int state, int frameIndex, int offsetX, int offsetY, int axis)
	{
		if(animations == null)
		{
			return;
		}
		// Rejects a negative state, and a state or frame index past the last one.
		if(state < 0 || state >= frameCount || frameIndex >= animations[state].frameCount)
		{
			return;
		}
		int partCount = animations[state].frames[frameIndex].partCount;
		for(int partIndex = 0; partIndex < partCount; partIndex++)
		{
			int x, y, dx, dy, iw, ih, sx, sy, imageIndex;
			
			x = animations[state].frames[frameIndex].parts[partIndex].x;
			y = animations[state].frames[frameIndex].parts[partIndex].y;
			int cellIndex = animations[state].frames[frameIndex].parts[partIndex].cellIndex;
			imageIndex = animations[state].frames[frameIndex].parts[partIndex].imageIndex;
			int frameW = animations[state].frames[frameIndex].width;
			iw = cells[imageIndex][cellIndex].width;
			ih = cells[imageIndex][cellIndex].height;
			sy = cells[imageIndex][cellIndex].srcY;
			dy = y + offsetY;
			if(mirrored)
			{
				sx = cells[imageIndex][cellIndex].srcX;
				dx = frameW - x - iw + offsetX;
			}
			else
			{
				sx = cells[imageIndex][cellIndex].srcX;
				dx = x + offsetX;
			}
			// A part's own flipped flag inverts the sprite's mirroring, so a flipped part on a
			// mirrored sprite draws unflipped.
			boolean flip = mirrored;
			if(animations[state].frames[frameIndex].parts[partIndex].flipped)
			{
				flip = !flip;
			}
			drawPart(g,painter, images[imageIndex], flip, dx, dy, sx, sy, iw, ih, axis);
		}
	}
	
	/**
	 * it loads  images from from my rp
	 * @param imageIds rp ids of images
	 */
	public final void loadImages(int imageIds[])
	{
		images = new ImageHolder[imageIds.length];
		for(int i = 0; i < imageIds.length; i++)
		{
			images[i] = new ImageHolder();
			images[i].load(imageIds[i]);
		}
	}
	
	/**
	 * Get Out from Corner of Bounding Box while Mirroring
	 * @param state Current animation
	 * @param frame Frame Index
	 * @return Offset
	 */
	public final Point getFrameOffset(int state, int frame)
	{
		// When state or frame is out of range, this returns the last offset it computed, not zero.
		// The same Point is returned on every call.
		if(state >= 0 && frame >= 0 && state < frameCount && frame < animations[state].frameCount)
		{
			offset.x = animations[state].frames[frame].originX;
			offset.y = animations[state].frames[frame].originY;
		}
		return offset;
	}
	
	/**
	 * Load Single Image for Whole body
	 * @param bodyId rp id of image
	 */
	public final void loadSingleImage(int bodyId)
	{
		images = new ImageHolder[1];
		for(int i = 0; i < images.length; i++)
		{
			images[i] = new ImageHolder();
		}
		images[0].load(bodyId);
	}
	
	/**
	 * Load Ghost by id form sprite , always keep an eye on ghost ids Like render Ids of image
	 * @param ghostId rp id of ghost
	 */
	public final void load(int ghostId)
	{
		// Positions the reader on the ghost resource before reading from it.
		RpResources.getLength(ghostId);
		layerCount = reader.readByte();
		cells = new Cell[layerCount][];
		for(int l = 0; l < layerCount; l++)
		{
			short len = reader.readShort();
			cells[l] = new Cell[len];
			short args[] = new short[4];
			// Cells For Each Img
			for(int i = 0; i < (len >> 3); i++)
			{
				for(int j = 0; j < 4; j++)
				{
					args[j] = reader.readShort();
				}
				cells[l][i] = new Cell(args[0], args[1], args[2], args[3]);
			}
		}
		short numAnimations = reader.readShort();
		// frameCount holds the number of animations, not frames; getFrameOffset uses it as the
		// state bound.
		frameCount = numAnimations;
		animations = new Animation[numAnimations];
		for(int a = 0; a < numAnimations; a++)
		{
			short num = reader.readShort();
			short cycle = reader.readShort();
			// The width of animation 0 of a level layer is the width of its world.
			short animationWidth = reader.readShort();
			animations[a] = new Animation();
			animations[a].frameCount = num;
			animations[a].cycle = cycle;
			animations[a].width = animationWidth;
			animations[a].frames = new AnimationFrame[num];
			for(int f = 0; f < num; f++)
			{
				short count = reader.readShort();
				short width = reader.readShort();
				short height = reader.readShort();
				short originX = reader.readShort();
				short originY = reader.readShort();
				animations[a].frames[f] = new AnimationFrame();
				animations[a].frames[f].partCount = count;
				animations[a].frames[f].width = width;
				animations[a].frames[f].height = height;
				animations[a].frames[f].originX = originX;
				animations[a].frames[f].originY = originY;
				animations[a].frames[f].parts = new FramePart[count];
				for(int p = 0; p < count; p++)
				{
					AnimationFrame frame = animations[a].frames[f];
					FramePart part = new FramePart();
					part.x = reader.readShort();
					part.y = reader.readShort();
					part.cellIndex = reader.readShort();
					part.flipped = reader.readBoolean();
					part.imageIndex = reader.readByte();
					frame.parts[p] = part;
				}
			}
		}
	}
}
