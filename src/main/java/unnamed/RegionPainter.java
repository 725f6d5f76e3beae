package unnamed;

/** Draws cell regions of images */
public final class RegionPainter
{
	
	public RegionPainter(int sizeX, int sizeY)
	{
		
	}
	
	/**
	 * Draw the region for a cell
	 * @param g graphics to draw on
	 * @param holder the image to draw from
	 * @param x Dest X
	 * @param y Dest Y
	 * @param sx srcX
	 * @param sy srcY
	 * @param w width
	 * @param h height
	 * @param axis transform (0 none, 2 mirrored)
	 */
	public static void drawRegion(GraphicsContext g,ImageHolder holder,int x, int y, int sx, int sy, int w, int h, int axis)
	{
		// Clamps the source rectangle to the image so drawRegion gets valid bounds. The width or
		// height can still become zero or negative when sx or sy lies past the image; that throws
		// and is only logged.
		if(sx < 0)
		{
			sx = 0;
		}
		if(sy < 0)
		{
			sy = 0;
		}
		if(sx + w > holder.image.getWidth())
		{
			w = holder.image.getWidth() - sx;
		}
		if(sy + h > holder.image.getHeight())
		{
			h = holder.image.getHeight() - sy;
		}
		
		try
		{
			// 20: top-left anchor
			g.drawRegion(holder.image, sx, sy, w, h, axis, x, y, 20);
		}
		catch(Exception e)
		{
			System.out.println("imgX : " + sx + " imgY: " + sy + "  screenX  : " + x + "  screenY: "
					+ y);
		}
		
	}
}
