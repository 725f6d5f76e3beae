package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
    /** The host a test started last; Hosted ends it after the test. */
    static GameHost current;

    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;
    private boolean finished;

    public GameHost() {
        // Hosted ends whichever host was made last.
        current = this;
        // Every sound is described as 2000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        this.controller = Robolectric.buildActivity(GameActivity.class).setup();
        this.activity = this.controller.get();
        // Runs the work setup posted to the main looper before the view's surface is looked up.
        idle();
        final View view = AppContext.getView();
        final ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView)Shadow.extract(view)).getFakeSurfaceHolder();
        // Robolectric calls no surface callbacks by itself. Calling them with the view's size
        // hands the game its surface as a device would.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
    }

    /** Leaves a saved story behind, in the game's record layout, for the next start to find. */
    public static void savedStory(final int location, final int stage, final String... storyScores) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier record.
        final DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("JgDataPersistence1", 0));
        out.writeByte(stage);
        out.writeByte(0);
        out.writeByte(location);
        out.writeByte(0);
        // Bytes 4 to 27 are zeros. PauseTest reads a saved timer back from bytes 20 to 23 of this
        // span.
        out.write(new byte[24]);
        out.writeBoolean(true);
        // the story's score table ("NAME=points" each), then the versus one, empty
        for (int i = 0; i < 20; ++i) {
            // Entries past those given are written as an empty name with 0 points. A string
            // without '=' fails with an index error.
            final String[] entry = i < storyScores.length ? storyScores[i].split("=") : new String[] { "", "0" };
            // A length prefix, then one byte per char. writeBytes drops the high byte of each
            // char.
            out.writeShort(entry[0].length());
            out.writeBytes(entry[0]);
            out.writeInt(Integer.parseInt(entry[1]));
        }
        out.close();
    }

    public static void idle() {
        // Runs every task now due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to the time given for the condition, letting the main thread run meanwhile. */
    public static boolean waitFor(final BooleanSupplier condition, final long millis) {
        // Uses the real clock, so the timeout holds however the looper's clock moves.
        final long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // With a condition that is always false, waitFor is a pause of about the time given,
            // with the main looper still running.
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
        // A copy, so a frame drawn later into the buffer does not change what the caller reads.
        return buffer.bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Whether the frame's pixel shows the colour, within what a 16-bit frame keeps. */
    public static boolean shows(final int x, final int y, final int rgb) {
        try {
            final int pixel = frame().getPixel(x, y);
            // Compares blue, green and red (shifts 0, 8, 16), each allowed off by 8. Alpha is not
            // compared. For example, 0x1c2c6c matches a pixel 0x1f2a70.
            for (int shift = 0; shift < 24; shift += 8) {
                if (Math.abs((pixel >> shift & 255) - (rgb >> shift & 255)) > 8) {
                    return false;
                }
            }
            return true;
        }
        catch (Exception e) {
            // No frame yet, or a point outside it, counts as not shown, so waitFor keeps trying.
            return false;
        }
    }

    public void touch(final int action, final int x, final int y) {
        // The down time and the event time are the same.
        final long now = SystemClock.uptimeMillis();
        AppContext.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public void tap(final int x, final int y) {
        // Down and up with no wait between them: a tap, not a hold.
        this.touch(MotionEvent.ACTION_DOWN, x, y);
        this.touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Waits for the menu scene to be shown. */
    public static boolean scene(final int scene) {
        // Both the scene and GameEngine.highScore must equal the number given.
        return waitFor(() -> SceneScreen.currentScene == scene && GameEngine.highScore == scene, 3000);
    }

    /** Goes from the launch to the title screen, answering the sound question by its soft keys. */
    public void toTitle(final boolean sound) {
        waitFor(() -> SplashScreen.state == 4 && GameEngine.selectedLeft == 2, 30000);
        // The left soft key answers yes, the right one no, each 10 px in from its bottom corner.
        this.tap(sound ? 10 : GameEngine.screenWidth - 10, GameEngine.screenHeight - 10);
        waitFor(() -> SplashScreen.state == 3, 5000);
    }

    /** Does what leads to the main menu and waits for it, laid out anew. */
    public boolean menuAfter(final Runnable action) {
        // Keeps the old array. The menu counts as laid out anew only once slotY is a different
        // array, so a menu already up before the action does not pass.
        final int[] rows = GameCanvas.slotY;
        action.run();
        return waitFor(() -> GameCanvas.slotY != rows && GameCanvas.slotY[0] > 0
                && ((GameCanvas)GameCanvas2.instance).sequencer.getActiveIndex() == 1, 8000) && scene(0);
    }

    /** Goes from the launch to the main menu; false if it is not shown. */
    public boolean toMenu(final boolean sound) {
        this.toTitle(sound);
        // A tap at the centre of the screen leaves the title.
        return this.menuAfter(() -> this.tap(GameEngine.screenWidth / 2, GameEngine.screenHeight / 2));
    }

    /** The level screen, slot 2 of the game's sequencer. */
    public static LevelScreen level() {
        try {
            // Reads a private field. If that field is renamed, this throws IllegalStateException.
            final Field slots = PlaybackController.class.getDeclaredField("slots");
            slots.setAccessible(true);
            return (LevelScreen)((ActionSlot[])slots.get(ActionSlot.controller))[2];
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MediaPlayers behind the sound bank's slots. */
    public static MediaPlayer[] soundPlayers() {
        try {
            final Field slots = AudioPlayer.class.getDeclaredField("players");
            slots.setAccessible(true);
            final Field worker = DownloadTask.class.getDeclaredField("worker");
            worker.setAccessible(true);
            // One Player per sound slot. Index i here is the slot number the tests use.
            final Player[] bank = (Player[])slots.get(GameCanvas2.instance.audio);
            final MediaPlayer[] players = new MediaPlayer[bank.length];
            for (int i = 0; i < bank.length; ++i) {
                players[i] = MediaPlayerWrapper.getPlayer((MediaPlayerWrapper)worker.get(bank[i]));
            }
            return players;
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the level screen to show the state, loaded. */
    public static boolean state(final int gameState) {
        // a state set during play loads its actors on the game thread (busy) just after it is set
        final boolean shown = waitFor(() -> GameEngine.gameState == gameState && !level().loading && !level().busy, 20000);
        // a frame drawn in the state sets its soft keys
        waitFor(() -> false, 300);
        // busy again if the check above fell between the state and its loading
        return shown && waitFor(() -> !level().busy, 10000);
    }

    /** Presses and releases the Back key. */
    public void back() {
        // Down and up are 300 ms apart, and the main looper runs in between.
        this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> false, 300);
        this.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Taps a row of the menu shown. */
    public void row(final int row) {
        this.tap(GameEngine.screenWidth / 2, GameCanvas.slotY[row] + 5);
    }

    /** Taps the left soft key (select, next). */
    public void next() {
        this.tap(10, GameEngine.screenHeight - 10);
    }

    /** Holds a touch icon of the level screen (2 left, 3 right, 4 act or fight) until the condition holds. */
    public boolean hold(final int icon, final BooleanSupplier until) {
        // 20 px in from the icon's x and y.
        final int x = LevelScreen.iconX[icon] + 20;
        final int y = LevelScreen.iconY[icon] + 20;
        this.touch(MotionEvent.ACTION_DOWN, x, y);
        // Waits at most 15 s. The touch is released whether or not the condition held.
        final boolean held = waitFor(until, 15000);
        this.touch(MotionEvent.ACTION_UP, x, y);
        return held;
    }

    /** Walks right on the map or a walk until the hero stands on the tile, and acts on it. */
    public void actOn(final int tile) {
        final SpriteGroup level = level().level;
        // tile indexes the current level's tiles. The overlap is checked at each step of the wait.
        this.hold(3, () -> GameEngine.overlaps(level().players[0].bounds, level.tiles[tile].bounds));
        this.tap(LevelScreen.iconX[4] + 20, LevelScreen.iconY[4] + 20);
    }

    /** From the main menu, continues a saved story to its stage map. */
    public LevelScreen continueStory() {
        this.tap(235, GameCanvas.slotY[0] + 5);
        assertTrue(state(11));
        this.next();
        assertTrue(state(8));
        return level();
    }

    /** From the main menu, continues a saved story to the second walk of the first place. */
    public LevelScreen continueToWalk() {
        this.continueStory();
        this.actOn(1);
        assertTrue(state(7));
        this.next();
        assertTrue(state(4));
        return level();
    }

    /** Ends the activity and waits for the game thread to stop. */
    public void finish() throws Exception {
        // A second call, such as Hosted's after a test that already called finish, does nothing.
        if (this.finished) {
            return;
        }
        this.finished = true;
        // Taken before the activity is ended, so the join waits on the thread that was running.
        final Thread thread = GameCanvas2.gameThread;
        this.controller.pause().stop().destroy();
        idle();
        // Waits at most 5 s and does not fail if the thread is still alive.
        thread.join(5000);
    }
}
