/*
 * Wraps an Android Bitmap as a game image. It can be built from a pixel array, a byte array, a
 * stream or a named raw resource, and it exposes its size and a lazily cached unfiltered drawable.
 * Mutable bitmaps also get a drawing context. Named resources resolve under /res/raw, are read
 * fully into bytes by the bridge activity and are decoded by BitmapFactory, with PngDecoder as a
 * fallback for PNG data the platform decoder rejects. Drawing goes through the Canvas made in the
 * constructor, which getGraphics rebinds to the context on each call.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import com.javaground.android.AndroidBridgeActivity;

import java.io.IOException;
import java.io.InputStream;

public class GameImage {
  /**
   * Created on the first getDrawable call and reused after that, so it keeps wrapping the bitmap
   * that was current at that moment.
   */
  private BitmapDrawable cachedDrawable;
  public Bitmap bitmap;
  private Canvas canvas;
  private GraphicsContext graphics;

  public final BitmapDrawable getDrawable() {
    // Get (or create) a bitmap drawable for this image
    BitmapDrawable drawable = this.cachedDrawable;
    // Dithering, anti-aliasing and bitmap filtering are all turned off, so a scaled drawable
    // repeats pixels instead of smoothing them.
    if (drawable == null) {
      drawable = new BitmapDrawable(bitmap);
      drawable.setDither(false);
      drawable.setAntiAlias(false);
      drawable.setFilterBitmap(false);

      cachedDrawable = drawable;
    }
    return drawable;
  }

  public GameImage(Bitmap bm) {
    this.bitmap = bm;
    // A Canvas can only wrap a mutable bitmap, so decoded (immutable) images get neither a canvas
    // nor a graphics context.
    if (bm.isMutable()) {
      canvas = new Canvas(bm);

      // Only mutable images get a graphics context drawing onto them
      graphics = new GraphicsContext(canvas);
    }
  }

  public final int getHeight() {
    return bitmap.getHeight();
  }

  public final int getWidth() {
    return bitmap.getWidth();
  }

  public static GameImage createBlank(int width, int height, Bitmap.Config config) {
    Bitmap blank = Bitmap.createBitmap(width, height, config);
    // Blank images start as opaque white, not transparent.
    blank.eraseColor(0xFFFFFFFF);
    return new GameImage(blank);
  }

  public static GameImage createRGBImage(int[] rgb, int width,
      int height, boolean processAlpha) {
    Bitmap buffer = null;
    boolean hasAlpha = false;

    // Without processAlpha the pixels are never scanned and RGB_565 is used, which drops alpha.
    // With it, a single non-opaque pixel selects ARGB_8888.
    if (processAlpha) {
      hasAlpha = hasAlpha(rgb);
    }

    try {
      // If creation fails the error is logged and no image is returned.
      buffer = Bitmap.createBitmap(rgb, width,
          height, (hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565));
    } catch (Throwable e) {
      System.out.println("Exception in createRGBImage: " + ((rgb == null) ? rgb
                                                                         : (rgb.length + " " + width + " " + height)));
      e.printStackTrace();
    }

    return buffer != null ? new GameImage(buffer) : null;
  }

  public static GameImage createImage(InputStream source) throws IOException {
    // The whole stream is read into a byte array, which is then decoded from offset 0 over its
    // full length.
    byte[] data = AndroidBridgeActivity.a(source);
    return createImage(data, 0, data.length);
  }

  public final GraphicsContext getGraphics() {
    graphics.setCanvas(canvas);
    return graphics;
  }

  public static GameImage createImage(String resourceName)
      throws IOException {

    String resourcePath = resourceName;
    // Example: "logo.png" and "/logo.png" both become "/res/raw/logo.png", while
    // "/res/raw/logo.png" is used unchanged.
    if (!resourceName.startsWith("/res/raw")) {
      StringBuffer sb = new StringBuffer();
      sb.append("/res/raw");

      if (!resourceName.startsWith("/")) {
        sb.append('/');
      }
      sb.append(resourceName);
      resourcePath = sb.toString();
    }
    InputStream stream = GameImage.class.getResourceAsStream(resourcePath);

    GameImage result = null;
    if (stream == null) {
      throw new IOException("Image.createImage failed, resource not found: "
          + resourcePath);
    }

    // The stream is closed even when decoding throws, and a failure to close is discarded so it
    // cannot hide the decode result or error.
    try {
      result = createImage(stream);
    } finally {
      // Try to close the stream if possible,
      // ignore exception if it occurs.
      try {
        stream.close();
      } catch (IOException e) {
      }
    }

    return result;
  }

  public static GameImage createImage(byte[] imageData, int offset,
      int length) {

    int arrayLength = imageData.length;

    // Only the end of the range is checked. With a 100-byte array, offset 90 and length 20 give
    // 110 > 100 and throw.
    if (offset + length > arrayLength) {
      throw new ArrayIndexOutOfBoundsException(
          "Failed to create image, invalid offset/length: "
              + offset + " + " + length + " > " + arrayLength);
    }

    GameImage result = null;

    // BitmapFactory returns null for data it cannot decode. Only then is the PNG decoder tried,
    // and data that is neither decodable nor PNG raises IllegalArgumentException.
    Bitmap buffer = BitmapFactory.decodeByteArray(imageData, offset, length);
    if (buffer != null) {
      result = new GameImage(buffer);
    } else if (PngDecoder.isPng(imageData, offset, length)) {
      PngDecoder decoder = new PngDecoder(imageData, offset, length);
      result = decoder.toImage();
    } else {
      throw new IllegalArgumentException("Failed to decode image!");
    }

    return result;
  }

  public static boolean hasAlpha(int[] argb) {
    boolean result = false;
    // Scans from the last pixel backwards and stops at the first alpha byte that is not 0xFF. For
    // example, 0x80FFFFFF makes the result true, and an empty array gives false.
    for (int i = (argb.length - 1); i >= 0; --i) {
      // Check if alpha value is not
      // opaque for the potential color.
      if ((argb[i] & 0xFF000000) != 0xFF000000) {
        result = true;
        break;
      }
    }
    return result;
  }
}
