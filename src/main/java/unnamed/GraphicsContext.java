package unnamed;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;

public final class GraphicsContext {
	private static final Region clipRegion = new Region();
	private static final RectF roundRect = new RectF();
	private static final Rect srcRect = new Rect();
	private static final Rect dstRect = new Rect();

	private static final DashPathEffect pathEffect = new DashPathEffect(new float[] { 2F, 2F }, 0);
	private static final Path reusablePath = new Path();

	/**
	 * Saved transformation matrix, used when applying the affine transforms to restore the original state.
	 */
	private static final Matrix savedMatrix = new Matrix();

	/**
	 * Array populated with Matrix instances that represent the 8 possible flipping transformations supported by MIDP
	 * (combinations of mirroring and rotating).
	 */
	private static final Matrix[] flipMatrices = createFlipMatrices();

	/**
	 * Temporary matrix, used for affine transformations instead of <code>flipMatrices</code>. A matrix in
	 * <code>flipMatrices</code> is never modified.
	 */
	private static final Matrix tempMatrix = new Matrix();

	private static final Xfermode xfermodeSRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);

	private Canvas canvas;
	private Paint paint;
	public Font font;

	public int offsetX;
	public int offsetY;

	private boolean hasTransform;
	private boolean hasPivot;
	private float pivotX;
	private float pivotY;
	private float scaleX;
	private float scaleY;
	private float rotation;
	private boolean hasScale;
	private int baseSave;

	public GraphicsContext(Canvas canvas) {
		this.paint = new Paint();
		this.paint.setAntiAlias(false);
		this.paint.setDither(false);
		this.paint.setFilterBitmap(false);
		this.setCanvas(canvas);
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
		resetCanvas();
	}

	private void resetCanvas() {
		clipRegion.set(0, 0, canvas.getWidth(), canvas.getHeight());
		// Canvas.clipRegion does nothing on current Android, so clips are saved layers of clipRect.
		canvas.restoreToCount(1);
		baseSave = canvas.save();
		this.font = Font.getDefault();
		paint.setColor(0xFF << 24);
		font.paint.setColor(paint.getColor());
		paint.setPathEffect(null);
		offsetX = 0;
		offsetY = 0;
		savedMatrix.reset();
		canvas.setMatrix(savedMatrix);
	}

	/**
	 * Creates the array of transformation matrices used internally to implement image flipping. Images can be drawn
	 * flipped horizontally or vertically, or rotated 90°, 180°, 270°, or flipped horizontally and then rotated 90°, or
	 * flipped horizontally and then rotated 270°.
	 * 
	 * @return array consisting of 8 transformation matrices.
	 */
	private static Matrix[] createFlipMatrices() {
		// Index is the MIDP transform code; each entry holds only the rotate or mirror part, and
		// applyTransform adds the translation afterwards.
		final Matrix[] result = new Matrix[8];
		for (int i = 0; i < 8; i++) {
			Matrix matrix = new Matrix();
			result[i] = matrix;

			switch (i) {
			case 0: // no transform
				break;
			case 5: // rotate 90
				matrix.setRotate(90F);
				break;
			case 3: // rotate 180
				matrix.setRotate(180F);
				break;
			case 6: // rotate 270
				matrix.setRotate(270F);
				break;
			case 2: // mirror
				matrix.setScale(-1F, 1F);
				break;
			case 7: // mirror, rotate 90
				matrix.setScale(-1F, 1F);
				matrix.postRotate(90F);
				break;
			// Mirroring and then rotating by 180 is the same as a vertical flip, so a single scale
			// by (1, -1) is enough.
			case 1: // mirror, rotate 180
				matrix.setScale(1F, -1F);
				break;
			case 4: // mirror, rotate 270
				matrix.setScale(-1F, 1F);
				matrix.postRotate(270F);
				break;
			}
		}

		return result;
	}

	/**
	 * Adds the translation that places the transformed region at its destination.
	 */
	private static void applyTransform(int transform, Matrix matrix, int x, int y, int width, int height) {
		int translateX, translateY;

		switch (transform) {
		case 0:
			translateX = 0;
			translateY = 0;
			break;

		case 5:
			translateX = height + x + y;
			translateY = y - x;
			break;

		case 3:
			translateX = width + x + x;
			translateY = height + y + y;
			break;

		case 6:
			translateX = x - y;
			translateY = width + x + y;
			break;

		case 2:
			translateX = width + x + x;
			translateY = 0;
			break;

		case 7:
			translateX = height + x + y;
			translateY = width + x + y;
			break;

		case 1:
			translateX = 0;
			translateY = height + y + y;
			break;

		case 4:
			translateX = x - y;
			translateY = y - x;
			break;

		// Values outside 0..7 are rejected here, although getTransformMatrix only masks the index
		// with 0x07.
		default:
			throw new IllegalArgumentException("Invalid transformation: " + transform);
		}
		matrix.postTranslate(translateX, translateY);
	}

	private static void setTextAlignment(Paint paint, int anchor) {
		// 4 = left, 8 = right, 1 = horizontal center
		if (anchor == 0 || (anchor & 4) != 0) {
			paint.setTextAlign(Paint.Align.LEFT);
		} else if ((anchor & 8) != 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
		} else if ((anchor & 1) != 0) {
			paint.setTextAlign(Paint.Align.CENTER);
		}
	}

	/**
	 * Saves the canvas matrix and applies the global and the image transforms; returns whether the matrix must be
	 * restored afterwards.
	 */
	private boolean beginTransform(int transform, int x, int y, int width, int height) {
		Matrix matrix = null;
		// The field hasTransform holds the global transform state; hasImageTransform is this
		// image's own transform.
		boolean hasImageTransform = transform != 0;
		if (this.hasTransform || hasImageTransform) {
			canvas.getMatrix(savedMatrix);
			if (this.hasTransform) {
				if (hasPivot) {
					canvas.translate(pivotX, pivotY);
				}
				if (rotation != 0) {
					canvas.rotate(rotation);
				}
				if (hasScale) {
					canvas.scale(scaleX, scaleY);
				}
				if (hasPivot) {
					canvas.translate(-pivotX, -pivotY);
				}
			}
			if (hasImageTransform) {
				matrix = getTransformMatrix(transform, x, y, width, height);
				canvas.concat(matrix);
			}
		}
		return this.hasTransform || hasImageTransform;
	}

	private static Matrix getTransformMatrix(int transform, int x, int y, int width, int height) {
		// tempMatrix is shared and static, so the returned matrix is only valid until the next
		// call.
		tempMatrix.set(flipMatrices[transform & 0x07]);
		applyTransform(transform, tempMatrix, x, y, width, height);
		return tempMatrix;
	}

	private static int getAnchorOffsetX(int anchor, int width) {
		int result = 0;
		if (anchor != 0) {
			if ((anchor & 8) != 0) { // right
				result = -width;
			} else if ((anchor & 1) != 0) { // horizontal center
				// Unary minus binds tighter than the shift, so this is (-width) >> 1, which rounds
				// toward minus infinity. For width 5 the offset is -3.
				result = -width >> 1;
			}
		}
		return result;
	}

	private static int getAnchorOffsetY(int anchor, int height) {
		int result = 0;
		if (anchor != 0) {
			if ((anchor & 0x20) != 0) { // bottom
				result = -height;
			} else if ((anchor & 0x40) != 0 || (anchor & 2) != 0) { // baseline or vertical center
				// Baseline is handled here the same way as vertical center.
				result = -height >> 1;
			}
		}
		return result;
	}

	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
		final Paint paint = font.paint;
		paint.setStyle(Paint.Style.FILL);
		Paint.Align oldAlignment = paint.getTextAlign();
		setTextAlignment(paint, anchor);

		// The text is placed at the top of the anchored box plus the font baseline; a baseline
		// anchor puts the baseline on y.
		y = y + ((anchor & 0x40) != 0 ? -font.getBaselinePosition() : getAnchorOffsetY(anchor, font.getHeight()));
		y = y + font.getBaselinePosition();
		canvas.drawText(data, offset, length, x, y, paint);
		// The font's Paint is shared, so its alignment is put back after drawing.
		paint.setTextAlign(oldAlignment);
	}

	public void drawImage(GameImage img, int x, int y, int anchor) {
		drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
	}

	public void drawRect(int x, int y, int width, int height) {
		if (canvas == null) return;
		paint.setStyle(Paint.Style.STROKE);

		srcRect.set(x, y, x + width, y + height);
		canvas.drawRect(srcRect, paint);
	}

	public void drawRegion(GameImage image, int x_src, int y_src, int width, int height, int transform, int x_dest,
			int y_dest, int anchor) {
		final BitmapDrawable drawable;
		final int alpha = getAlpha();
		// Any alpha other than 255 takes the drawable path, which needs the clip changed, so the
		// current clip is saved first.
		boolean clipMerge = alpha != 255;

		if (clipMerge) {
			canvas.getClipBounds(srcRect);
			// The clip bounds are shifted by offsetX and offsetY here, the same way setClip shifts
			// its values.
			clipRegion.set(srcRect.left + offsetX, srcRect.top + offsetY, srcRect.right + offsetX, srcRect.bottom
					+ offsetY);
		}

		x_dest = x_dest + getAnchorOffsetX(anchor, width);
		y_dest = y_dest + getAnchorOffsetY(anchor, height);
		boolean transformed = beginTransform(transform, x_dest, y_dest, width, height);
		if (!clipMerge) {
			dstRect.set(x_dest, y_dest, x_dest + width, y_dest + height);
			srcRect.set(x_src, y_src, x_src + width, y_src + height);
			canvas.drawBitmap(image.bitmap, srcRect, dstRect, paint);
		} else {
			// The clip limits drawing to the destination, so the whole image can be drawn at an
			// offset while only the region shows; the save keeps it from outliving this draw.
			canvas.save();
			canvas.clipRect(x_dest, y_dest, x_dest + width, y_dest + height);
			final int dx = x_dest - x_src;
			final int dy = y_dest - y_src;
			drawable = image.getDrawable();
			drawable.setAlpha(alpha);
			drawable.setBounds(dx, dy, dx + image.getWidth(), dy + image.getHeight());
			drawable.draw(canvas);
			canvas.restore();
		}
		if (transformed) {
			// The matrix is restored before the clip, the reverse of the order they were changed.
			canvas.setMatrix(savedMatrix);
		}
		if (clipMerge) {
			canvas.clipRegion(clipRegion, Region.Op.REPLACE);
		}

	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (canvas == null) return;
		paint.setStyle(Paint.Style.STROKE);

		roundRect.set(x, y, x + width, y + height);
		canvas.drawRoundRect(roundRect, arcWidth, arcHeight, paint);
	}

	public void drawString(String str, int x, int y, int anchor) {
		final Paint paint = font.paint;
		paint.setStyle(Paint.Style.FILL);

		Paint.Align oldAlignment = paint.getTextAlign();
		setTextAlignment(paint, anchor);

		y = y + ((anchor & 0x40) != 0 ? -font.getBaselinePosition() : getAnchorOffsetY(anchor, font.getHeight()));
		y = y + font.getBaselinePosition();
		canvas.drawText(str, x, y, paint);

		paint.setTextAlign(oldAlignment);
	}

	public void fillRect(int x, int y, int width, int height) {
		if (canvas == null) return;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (canvas == null) return;
		paint.setStyle(Paint.Style.FILL);
		roundRect.set(x, y, x + width, y + height);
		canvas.drawRoundRect(roundRect, arcWidth, arcHeight, paint);
	}

	public int getAlpha() {
		return paint.getAlpha();
	}

	public int getClipHeight() {
		if (canvas == null) {
			return 0;
		} else {
			canvas.getClipBounds(srcRect);
			return srcRect.height();
		}
	}

	public int getClipY() {
		if (canvas == null) {
			return 0;
		} else {
			canvas.getClipBounds(srcRect);
			return srcRect.top;
		}
	}

	public int getColor() {
		if (canvas == null) {
			return 0;
		} else {
			// The alpha byte is dropped, so only 0xRRGGBB is returned.
			return paint.getColor() & 0x00FFFFFF;
		}
	}

	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	public void setClip(int x, int y, int width, int height) {
		if (canvas != null) {
			canvas.restoreToCount(baseSave);
			baseSave = canvas.save();
			canvas.translate(offsetX, offsetY);
			canvas.clipRect(x, y, x + width, y + height);
		}
	}

	public void setColor(int color) {
		if (canvas != null) {
			// Opaque alpha is forced here, so any alpha set earlier with setAlpha is replaced.
			color |= 0xFF000000;
			paint.setColor(color);
			font.paint.setColor(color);
		}
	}

	public void setColor(int red, int green, int blue) {
		if (canvas != null) {
			setColor((red << 16) + (green << 8) + blue);
		}
	}

	public void setFont(Font font) {
		if (canvas != null) {
			if (font == null) {
				this.font = Font.getDefault();
			} else {
				this.font = font;
			}
			// The color is copied so text is drawn in the current color.
			this.font.paint.setColor(paint.getColor());
		}
	}

	public void translate(int x, int y) {
		if (canvas != null) {
			this.offsetX += x;
			this.offsetY += y;
			// The canvas translation and offsetX/offsetY are kept in step; setClip relies on the
			// offsets.
			canvas.translate(x, y);
		}
	}
}
