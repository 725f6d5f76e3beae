package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the game's activity under Robolectric as a device would: it describes every sound file to
 * the shadow MediaPlayer, gives the view a surface, and lets the game thread run.
 */
public final class GameHost
{
    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;

    public GameHost() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        this.controller = Robolectric.buildActivity(GameActivity.class).setup();
        this.activity = this.controller.get();
        idle();
        final View view = AppContext.getView();
        final ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView)Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to the time given for the condition, letting the main thread run meanwhile. */
    public static boolean waitFor(final BooleanSupplier condition, final long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            GameCanvas2.sleepMs(20);
            // the main looper's clock follows the real one, as on a device
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** A copy of the game canvas's off-screen frame. */
    public static Bitmap frame() throws Exception {
        final Field field = BufferedScreen.class.getDeclaredField("buffer");
        field.setAccessible(true);
        final GameImage buffer = (GameImage)field.get(GameCanvas2.instance);
        return buffer.bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Whether the frame's pixel shows the colour, within what a 16-bit frame keeps. */
    public static boolean shows(final int x, final int y, final int rgb) {
        try {
            final int pixel = frame().getPixel(x, y);
            for (int shift = 0; shift < 24; shift += 8) {
                if (Math.abs((pixel >> shift & 255) - (rgb >> shift & 255)) > 8) {
                    return false;
                }
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public void touch(final int action, final int x, final int y) {
        final long now = SystemClock.uptimeMillis();
        AppContext.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public void tap(final int x, final int y) {
        this.touch(MotionEvent.ACTION_DOWN, x, y);
        this.touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Waits for the menu scene to be shown. */
    public static boolean scene(final int scene) {
        return waitFor(() -> SceneScreen.currentScene == scene && GameEngine.highScore == scene, 3000);
    }

    /** Goes from the launch to the title screen, answering the sound question by its soft keys. */
    public void toTitle(final boolean sound) {
        waitFor(() -> SplashScreen.state == 4 && GameEngine.selectedLeft == 2, 30000);
        this.tap(sound ? 10 : GameEngine.screenWidth - 10, GameEngine.screenHeight - 10);
        waitFor(() -> SplashScreen.state == 3, 5000);
    }

    /** Goes from the launch to the main menu. */
    public void toMenu(final boolean sound) {
        this.toTitle(sound);
        // the menu lays its rows out anew when it opens
        final int[] rows = GameCanvas.slotY;
        this.tap(GameEngine.screenWidth / 2, GameEngine.screenHeight / 2);
        waitFor(() -> GameCanvas.slotY != rows && GameCanvas.slotY[0] > 0, 5000);
        scene(0);
    }

    /** Ends the activity and waits for the game thread to stop. */
    public void finish() throws Exception {
        final Thread thread = GameCanvas2.gameThread;
        this.controller.pause().stop().destroy();
        idle();
        thread.join(5000);
    }
}
