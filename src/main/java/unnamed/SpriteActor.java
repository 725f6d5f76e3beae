package unnamed;

// Animated sprite with a position that is clamped to moveArea
public class SpriteActor
{
	
	/**
	 * Direction
	 */
	public int				lastState;
	
	/**
	 * Length of Ghost in X
	 */
	
	public int				boxWidth;
	
	/**
	 * Length of Ghost in Y
	 */
	public int				boxHeight;
	
	public boolean			facingLeft;
	
	public boolean			prevFacingLeft;
	
	/**
	 * Current Frame
	 */
	public int				frame;
	
	public SpriteSet		sprites;
	
	public int				axis;
	
	public int				state;
	
	public Bounds			bounds			= new Bounds();
	
	public Bounds			moveArea		= new Bounds();
	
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
	
	public final void setDirection(byte lastState, boolean prevFacingLeft)
	{
		this.lastState = lastState;
		this.prevFacingLeft = prevFacingLeft;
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
		sprites.drawFrame(g, GameEngine.painter, facingLeft, state, frame, bounds.x - offx, bounds.y
				- offy, axis);
	}
	
	/**
	 * Shows the next frame, remembering the state and facing it leaves. Reactions, guards and
	 * attacks (states 3 to 12) play once, the KO (13) stays on its last frame, the others loop.
	 */
	public final void nextFrame()
	{
		setDirection((byte)state, facingLeft);
		if(frame < sprites.animations[state].frameCount - 1)
		{
			frame++;
		}
		else if(state >= 3 && state <= 12)
		{
			setState((byte)0, facingLeft);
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
		facingLeft = mirror;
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
		if(facingLeft)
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
	 * Moves bounds by the frame delta and resizes it to the new frame. When mirrored, the far edge
	 * stays fixed instead of the near one. For example, with old width 20, new width 30 and
	 * delta.x 4, x drops by 30-20-4=6.
	 */
	public final void updatePosition()
	{
		// axis 0 is horizontal
		if(axis == 0)
		{
			if(facingLeft)
			{
				// Growth of the new frame along x; subtracting it keeps the right edge anchored
				// while mirrored.
				int dx = (sprites.animations[state].frames[frame].width - bounds.width);
				bounds.x -= dx - delta.x;
			}
			else
			{
				bounds.x += delta.x;
			}
			// Adds the height difference so the frame grows upward and keeps its bottom edge.
			bounds.y += delta.y
					+ (bounds.height - sprites.animations[state].frames[frame].height);
		}
		else
		{
			if(facingLeft)
			{
				// Same anchoring as the horizontal case, applied on y for the vertical axis.
				int dy = (sprites.animations[state].frames[frame].height - bounds.height);
				bounds.y -= dy - delta.y;
			}
			else
			{
				bounds.y += delta.y;
			}
			bounds.x += delta.x;
		}
		// Size must be updated last; the offsets above compare against the previous frame size.
		bounds.width = sprites.animations[state].frames[frame].width;
		bounds.height = sprites.animations[state].frames[frame].height;
	}
	
	/**
	 * Keeps bounds inside moveArea using the box size. When mirrored, the left test uses the right edge
	 * (x+width), so the box side of a mirrored sprite is measured from its far edge.
	 */
	public final void clampToBounds()
	{
		//applying Constraints
		// Check for limiting movement
		if(facingLeft)
		{
			if(bounds.x + bounds.width < moveArea.x + boxWidth)
			{
				bounds.x = moveArea.x;
			}
			else if(bounds.x > moveArea.x + moveArea.width - bounds.width)
			{
				bounds.x = moveArea.x + moveArea.width - bounds.width;
			}
		}
		else
		{
			if(bounds.x < moveArea.x)
			{
				bounds.x = moveArea.x;
			}
			else if(bounds.x > moveArea.x + moveArea.width - boxWidth)
			{
				bounds.x = moveArea.x + moveArea.width - boxWidth;
			}
		}
		// Vertical limits use the same right-edge style test as the facingLeft horizontal case.
		if(bounds.y + bounds.height < moveArea.y + boxHeight)
		{
			bounds.y = moveArea.y;
		}
		else if(bounds.y > moveArea.y + moveArea.height - boxHeight)
		{
			bounds.y = moveArea.y + moveArea.height - boxHeight;
		}
	}
}
