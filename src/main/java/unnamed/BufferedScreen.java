/*
 * Off-screen double buffer for a canvas screen. getGraphics hands out drawing on an RGB_565 bitmap
 * the size of the screen, and flush copies that bitmap onto the Android surface in one locked
 * draw. getGraphics must run before the first flush, because flush reads the buffer without
 * creating it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class BufferedScreen extends CanvasScreen
{
    private GameImage buffer;
    private Canvas surfaceCanvas;

    public BufferedScreen(final boolean b) {
    }

    private void ensureBuffer(final int width, final int height) {
        if (this.buffer != null) {
            if (this.buffer.getWidth() == width && this.buffer.getHeight() == height) {
                return;
            }
            // The old bitmap is recycled before it is replaced, so its pixel memory is released at
            // once; it must not be drawn afterwards.
            this.buffer.bitmap.recycle();
        }
        this.buffer = GameImage.createBlank(width, height, Bitmap.Config.RGB_565);
    }

    public final GraphicsContext getGraphics() {
        // A size mismatch in either dimension rebuilds the buffer, so drawing always targets a
        // bitmap matching the current screen.
        if (this.buffer == null || this.buffer.getHeight() != this.getHeight() || this.buffer.getWidth() != this.getWidth()) {
            this.ensureBuffer(this.getWidth(), this.getHeight());
        }
        return this.buffer.getGraphics();
    }

    public final void flush() {
        final SurfaceHolder surfaceHolder = AppContext.getSurfaceHolder();
        if (surfaceHolder != null) {
            this.surfaceCanvas = surfaceHolder.lockCanvas();
            // lockCanvas returns null when the surface is not available; that frame is then
            // skipped and nothing is posted.
            if (this.surfaceCanvas != null) {
                this.surfaceCanvas.drawBitmap(this.buffer.bitmap, 0.0f, 0.0f, null);
                surfaceHolder.unlockCanvasAndPost(this.surfaceCanvas);
            }
        }
    }
}
