/*
 * Boots the game and checks start-up: the launch intent, canvas, game thread and settings, the
 * publisher logo, then the title screen with its blinking prompt. With the logo setting removed,
 * the second logo shows instead. The remaining tests feed hand-built one-row PNGs to PngDecoder.
 * They also drive text drawing, text layout and sprite drawing with edge input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import main.BodyguardMIDlet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends Hosted
{
    /** Text of the title's blinking prompt: white pixels in the bottom rows near the middle. */
    private static boolean promptShown() {
        // Any exception while grabbing or reading the frame counts as the prompt not being shown.
        try {
            final Bitmap frame = GameHost.frame();
            for (int y = frame.getHeight() - 16; y < frame.getHeight(); ++y) {
                for (int x = frame.getWidth() / 2 - 50; x < frame.getWidth() / 2 + 50; ++x) {
                    // Compares the whole 24-bit value, so a pixel passes when its red byte is
                    // above F0, or equals F0 with green and blue above F0F0; 0xFFFFFF passes,
                    // 0xF0F0F0 does not.
                    if ((frame.getPixel(x, y) & 0xFFFFFF) > 0xF0F0F0) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    @Test
    public void launchLoadsAndReachesTheTitleScreen() throws Exception {
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("unnamed.bodyguard");
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        final GameHost host = new GameHost();
        assertSame(host.activity, AppContext.getActivity());
        assertEquals("1.0.0", BodyguardMIDlet.version);
        assertEquals("true", BodyguardMIDlet.leaderboardEnabled);
        assertSame(GameCanvas2.instance, host.activity.aR);
        assertTrue(GameCanvas2.gameThread.isAlive());

        final GameCanvas canvas = (GameCanvas)GameCanvas2.instance;
        // The longer 10 s wait covers loading, before any drawing is checked.
        assertTrue(GameHost.waitFor(() -> !canvas.initializing, 10000));
        // the publisher logo (a 160x80 oval) on white
        assertTrue(GameHost.waitFor(() -> SplashScreen.state == 2 && GameHost.shows(235, 160, 0x3050a0), 3000));
        host.toTitle(false);
        assertEquals(3, SplashScreen.state);
        // the title placeholder (a 360x200 rounded box) at the middle of the screen
        assertTrue(GameHost.waitFor(() -> GameHost.shows(235, 160, 0x802020), 3000));
        // The prompt blinks, so the bottom band is polled until a frame with it drawn turns up.
        assertTrue(GameHost.waitFor(StartTest::promptShown, 5000));
        assertFalse(GameCanvas.menuActive);
        host.finish();
        assertFalse(GameCanvas2.gameThread.isAlive());
    }

    @Test
    public void withoutTheLogoSettingTheSecondLogoShows() throws Exception {
        final Properties settings = new Properties();
        settings.load(MidletBase.class.getResourceAsStream("/midlet.properties"));
        // The edited copy goes into MidletBase's private static properties before the host starts,
        // so that host sees settings without this key.
        settings.remove("Glu-Logo-Enabled");
        final Field properties = MidletBase.class.getDeclaredField("properties");
        properties.setAccessible(true);
        properties.set(null, settings);
        try {
            new GameHost();
            // the second logo (a 200x100 oval) on white
            assertTrue(GameHost.waitFor(() -> SplashScreen.state == 1 && GameHost.shows(235, 160, 0x204080), 10000));
        }
        finally {
            // Runs even when the wait fails, so the edited settings never stay in the shared
            // static field for later tests.
            properties.set(null, null);
        }
    }

    /** A one-row PNG, CRCs left zero as the decoder does not read them. */
    private static byte[] png(final int colorType, final int width, final byte[] transparency, final byte[] row) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(0x89504E470D0A1A0AL);
        // IHDR holds the width, height 1, bit depth 8 and the colour type; compression, filter and
        // interlace stay 0 from the zero-filled buffer.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(1).put((byte)8).put((byte)colorType).array());
        if (transparency != null) {
            chunk(out, "tRNS", transparency);
        }
        final ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        final DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        // Each PNG row begins with a filter-type byte; 0 means the row bytes follow unfiltered.
        deflater.write(0);
        deflater.write(row);
        deflater.close();
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(final DataOutputStream out, final String type, final byte[] data) throws Exception {
        // Writes the length, type and data, then a zero in the CRC slot.
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt(0);
    }

    @Test
    public void pngDecoderTakesGrayAndKeyedTruecolourImages() throws Exception {
        // Colour type 0 with 8-bit gray: a row of 0 and 255 must decode to one black and one white
        // pixel.
        final byte[] gray = png(0, 2, null, new byte[] { 0, (byte)255 });
        final Bitmap grayImage = new PngDecoder(gray, 0, gray.length).toImage().bitmap;
        assertEquals(Color.BLACK, grayImage.getPixel(0, 0));
        assertEquals(Color.WHITE, grayImage.getPixel(1, 0));
        // Colour type 2 with a 6-byte tRNS, the size of a truecolour key (three 16-bit samples);
        // the single red pixel must come out as Color.RED.
        final byte[] keyed = png(2, 1, new byte[6], new byte[] { (byte)255, 0, 0 });
        assertEquals(Color.RED, new PngDecoder(keyed, 0, keyed.length).toImage().bitmap.getPixel(0, 0));
    }

    @Test
    public void textAndFramesDrawFromEdgeInput() throws Exception {
        // without glyphs a renderer draws in the system font, filled
        final Bitmap drawn = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        final GraphicsContext g = new GraphicsContext(new Canvas(drawn));
        new TextRenderer().drawString(g, "Hi", 0, 0, 20);
        final Bitmap filled = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        // A copy of the default font's paint, set to FILL and drawn at its baseline position,
        // gives the expected pixels.
        final Paint paint = new Paint(Font.getDefault().paint);
        paint.setStyle(Paint.Style.FILL);
        new Canvas(filled).drawText("Hi", 0, Font.getDefault().getBaselinePosition(), paint);
        // The reference must have ink; otherwise two blank bitmaps would compare equal and prove
        // nothing.
        assertFalse(filled.sameAs(Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888)));
        assertTrue(drawn.sameAs(filled));

        // a box narrower than a character takes one a line
        final int[] lines = new int[1];
        // Runs on a daemon thread joined for at most 5 s, so a layout that never returns fails the
        // count (lines[0] stays 0) instead of hanging the run.
        final Thread layout = new Thread(() -> lines[0] = new TextLayout(null).layoutText(new TextRenderer(), "Hi", 0));
        layout.setDaemon(true);
        layout.start();
        layout.join(5000);
        assertEquals(2, lines[0]);

        // frames and animations past the last, and a negative state, draw and move nothing
        final Animation still = new Animation();
        // The set holds a single animation with a single frame; the two drawFrame calls below pass
        // by throwing nothing.
        still.frameCount = 1;
        still.frames = new AnimationFrame[] { new AnimationFrame() };
        final SpriteSet set = new SpriteSet();
        set.animations = new Animation[] { still };
        set.frameCount = 1;
        set.drawFrame(g, null, false, 0, 1, 0, 0, 1);
        set.drawFrame(g, null, false, 1, 0, 0, 0, 1);
        // A negative state must get back the set's own offset object, checked by identity.
        assertSame(set.offset, set.getFrameOffset(-1, 0));
    }
}
