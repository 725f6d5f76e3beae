package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
    /** The MediaPlayers behind the sound bank's slots. */
    private static MediaPlayer[] players() {
        try {
            return bank();
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MediaPlayer[] bank() throws ReflectiveOperationException {
        final Field slots = AudioPlayer.class.getDeclaredField("players");
        slots.setAccessible(true);
        final Field worker = DownloadTask.class.getDeclaredField("worker");
        worker.setAccessible(true);
        final Player[] bank = (Player[])slots.get(GameCanvas2.instance.audio);
        final MediaPlayer[] players = new MediaPlayer[bank.length];
        for (int i = 0; i < bank.length; ++i) {
            players[i] = MediaPlayerWrapper.getPlayer((MediaPlayerWrapper)worker.get(bank[i]));
        }
        return players;
    }

    private static State state(final MediaPlayer player) {
        // a player being rebuilt has none for a moment
        return player == null ? null : shadowOf(player).getState();
    }

    private static int playing() {
        int started = 0;
        for (MediaPlayer player : players()) {
            started += state(player) == State.STARTED ? 1 : 0;
        }
        return started;
    }

    @Test
    public void soundOnPlaysTheMenuMusicAndTheMenuSwitchesIt() throws Exception {
        final GameHost host = new GameHost();
        host.toMenu(true);
        assertTrue(GameHost.waitFor(() -> state(players()[0]) == State.STARTED, 3000));
        host.tap(235, GameCanvas.slotY[4] + 5);
        assertTrue(GameHost.waitFor(() -> GameEngine.cursorX == 11, 3000));
        assertEquals(0, playing());
        host.tap(235, GameCanvas.slotY[4] + 5);
        assertTrue(GameHost.waitFor(() -> GameEngine.cursorX == 10, 3000));
        assertTrue(GameHost.waitFor(() -> state(players()[4]) == State.STARTED, 3000));
        // a sound played a second time plays and ends again
        assertTrue(GameHost.waitFor(() -> state(players()[4]) == State.PLAYBACK_COMPLETED, 3000));
        host.tap(235, GameCanvas.slotY[4] + 5);
        host.tap(235, GameCanvas.slotY[4] + 5);
        assertTrue(GameHost.waitFor(() -> state(players()[4]) == State.STARTED, 3000));
        assertTrue(GameHost.waitFor(() -> state(players()[4]) == State.PLAYBACK_COMPLETED, 3000));

        final MediaPlayer[] players = players();
        host.tap(235, GameCanvas.slotY[6] + 5);
        assertTrue(GameHost.scene(4));
        host.tap(10, GameEngine.screenHeight - 10);
        assertTrue(GameHost.waitFor(() -> host.activity.isFinishing(), 3000));
        assertTrue(GameHost.waitFor(() -> state(players[0]) == State.END, 3000));
        for (MediaPlayer player : players) {
            assertEquals(State.END, state(player));
        }
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        final GameHost host = new GameHost();
        host.toMenu(false);
        GameHost.waitFor(() -> false, 500);
        assertEquals(0, playing());
        host.finish();
    }
}
