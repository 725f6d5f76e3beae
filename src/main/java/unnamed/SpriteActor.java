package unnamed;

// Animated sprite with a position that is clamped to bounds
public class SpriteActor
{
	
	/**
	 * Direction
	 */
	public int				direction;
	
	/**
	 * Length of Ghost in X
	 */
	
	public int				boxWidth;
	
	/**
	 * Length of Ghost in Y
	 */
	public int				boxHeight;
	
	public boolean			mirrored;
	
	public boolean			flipped;
	
	/**
	 * Current Frame
	 */
	public int				frame;
	
	public SpriteSet		sprites;
	
	public int				axis;
	
	public int				state;
	
	public Bounds			pos			= new Bounds();
	
	public Bounds			bounds		= new Bounds();
	
	public Point			delta		= new Point();
	
	/**
	 * Copies all four fields so dst can be reused without sharing the src object.
	 */
	public static void copyPosition(Bounds dst, Bounds src)
	{
		dst.x = src.x;
		dst.y = src.y;
		dst.width = src.width;
		dst.height = src.height;
	}
	
	public final void setDirection(byte direction, boolean flipped)
	{
		this.direction = direction;
		this.flipped = flipped;
	}
	
	/**
	 * It Loads Sprite
	 * @param ghost id of ghost
	 * @param partIds rp ids of components
	 */
	public final void loadSprites(int ghost, int partIds[])
	{
		sprites = new SpriteSet();
		sprites.load(ghost);
		sprites.loadImages(partIds);
	}
	
	/**
	 * Draw Sprite
	 * @param g graphics to draw on
	 * @param offx view offset in X
	 * @param offy view offset in Y
	 */
	public final void draw(GraphicsContext g, int offx, int offy)
	{
		sprites.drawFrame(g, GameEngine.painter, mirrored, state, frame, pos.x - offx, pos.y
				- offy, axis);
	}
	
	/**
	 * Shows the next frame, remembering the state and facing it leaves. Reactions, guards and
	 * attacks (states 3 to 12) play once, the KO (13) stays on its last frame, the others loop.
	 */
	public final void nextFrame()
	{
		setDirection((byte)state, mirrored);
		if(frame < sprites.animations[state].frameCount - 1)
		{
			frame++;
		}
		else if(state >= 3 && state <= 12)
		{
			setState((byte)0, mirrored);
		}
		else if(state != 13)
		{
			frame = 0;
		}
	}
	
	/**
	 * Set state and start animating from 0 frame
	 * @param newState state
	 * @param mirror flip state
	 */
	public final void setState(byte newState, boolean mirror)
	{
		state = newState;
		mirrored = mirror;
		frame = 0;
	}
	
	/**
	 * Loading Ghost From Object, Complete Body(all Parts in One Image)
	 * @param ghostId Id of Ghost
	 * @param carrierId Id of Image
	 */
	public final void loadSingleSprite(int ghostId, int carrierId)
	{
		sprites = new SpriteSet();
		sprites.load(ghostId);
		sprites.loadSingleImage(carrierId);
	}
	
	/**
	 * Reads this frame's origin offset and negates it on the active axis when mirrored. The
	 * returned Point is shared by SpriteSet, so this negation also changes its stored offset until
	 * the next lookup.
	 */
	public final void applyFrameDelta()
	{
		delta = sprites.getFrameOffset(state, frame);
		if(mirrored)
		{
			// axis 0 is horizontal
			if(axis == 0)
			{
				delta.x = -delta.x;
			}
			else
			{
				delta.y = -delta.y;
			}
		}
	}
	
	/**
	 * Moves pos by the frame delta and resizes it to the new frame. When mirrored, the far edge
	 * stays fixed instead of the near one. For example, with old width 20, new width 30 and
	 * delta.x 4, x drops by 30-20-4=6.
	 */
	public final void updatePosition()
	{
		// axis 0 is horizontal
		if(axis == 0)
		{
			if(mirrored)
			{
				// Growth of the new frame along x; subtracting it keeps the right edge anchored
				// while mirrored.
				int dx = (sprites.animations[state].frames[frame].width - pos.width);
				pos.x -= dx - delta.x;
			}
			else
			{
				pos.x += delta.x;
			}
			// Adds the height difference so the frame grows upward and keeps its bottom edge.
			pos.y += delta.y
					+ (pos.height - sprites.animations[state].frames[frame].height);
		}
		else
		{
			if(mirrored)
			{
				// Same anchoring as the horizontal case, applied on y for the vertical axis.
				int dy = (sprites.animations[state].frames[frame].height - pos.height);
				pos.y -= dy - delta.y;
			}
			else
			{
				pos.y += delta.y;
			}
			pos.x += delta.x;
		}
		// Size must be updated last; the offsets above compare against the previous frame size.
		pos.width = sprites.animations[state].frames[frame].width;
		pos.height = sprites.animations[state].frames[frame].height;
	}
	
	/**
	 * Keeps pos inside bounds using the box size. When mirrored, the left test uses the right edge
	 * (x+width), so the box side of a mirrored sprite is measured from its far edge.
	 */
	public final void clampToBounds()
	{
		//applying Constraints
		// Check for limiting movement
		if(mirrored)
		{
			if(pos.x + pos.width < bounds.x + boxWidth)
			{
				pos.x = bounds.x;
			}
			else if(pos.x > bounds.x + bounds.width - pos.width)
			{
				pos.x = bounds.x + bounds.width - pos.width;
			}
		}
		else
		{
			if(pos.x < bounds.x)
			{
				pos.x = bounds.x;
			}
			else if(pos.x > bounds.x + bounds.width - boxWidth)
			{
				pos.x = bounds.x + bounds.width - boxWidth;
			}
		}
		// Vertical limits use the same right-edge style test as the mirrored horizontal case.
		if(pos.y + pos.height < bounds.y + boxHeight)
		{
			pos.y = bounds.y;
		}
		else if(pos.y > bounds.y + bounds.height - boxHeight)
		{
			pos.y = bounds.y + bounds.height - boxHeight;
		}
	}
}
