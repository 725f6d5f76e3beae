/*
 * Drives the game under Robolectric and reads each media player's shadow state to check sound.
 * With sound on, the menu music starts on player 0, and the option in menu slot 4 stops every
 * player. Turned back on, the same option plays player 4 to completion. Quitting from scene 4
 * leaves every player at END. With sound off, nothing is playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;

public class SoundTest extends Hosted
{
    private static State state(final MediaPlayer player) {
        // a player being rebuilt has none for a moment
        return player == null ? null : shadowOf(player).getState();
    }

    /**
     * Counts players whose shadow is STARTED; a null entry yields a null state and so counts as
     * not playing.
     */
    private static int playing() {
        int started = 0;
        for (MediaPlayer player : GameHost.soundPlayers()) {
            started += state(player) == State.STARTED ? 1 : 0;
        }
        return started;
    }

    @Test
    public void soundOnPlaysTheMenuMusicAndTheMenuSwitchesIt() throws Exception {
        final GameHost host = new GameHost();
        host.toMenu(true);
        assertTrue(GameHost.waitFor(() -> state(GameHost.soundPlayers()[0]) == State.STARTED, 3000));
        host.tap(235, GameCanvas.slotY[4] + 5);
        assertTrue(GameHost.waitFor(() -> GameEngine.soundMenuId == 11, 3000));
        // After the first tap of the option, no player may still be in STARTED.
        assertEquals(0, playing());
        host.tap(235, GameCanvas.slotY[4] + 5);
        assertTrue(GameHost.waitFor(() -> GameEngine.soundMenuId == 10, 3000));
        assertTrue(GameHost.waitFor(() -> state(GameHost.soundPlayers()[4]) == State.STARTED, 3000));
        // a sound played a second time plays and ends again
        assertTrue(GameHost.waitFor(() -> state(GameHost.soundPlayers()[4]) == State.PLAYBACK_COMPLETED, 3000));
        // Off and on again, so player 4 must start and complete a second time.
        host.tap(235, GameCanvas.slotY[4] + 5);
        host.tap(235, GameCanvas.slotY[4] + 5);
        assertTrue(GameHost.waitFor(() -> state(GameHost.soundPlayers()[4]) == State.STARTED, 3000));
        assertTrue(GameHost.waitFor(() -> state(GameHost.soundPlayers()[4]) == State.PLAYBACK_COMPLETED, 3000));

        // Taken before quitting, so the END checks below look at the players that were in use.
        final MediaPlayer[] players = GameHost.soundPlayers();
        host.tap(235, GameCanvas.slotY[6] + 5);
        assertTrue(GameHost.scene(4));
        host.tap(10, GameEngine.screenHeight - 10);
        assertTrue(GameHost.waitFor(() -> host.activity.isFinishing(), 3000));
        // Waits on player 0 only; the loop then expects every player to be at END already, with no
        // further wait.
        assertTrue(GameHost.waitFor(() -> state(players[0]) == State.END, 3000));
        for (MediaPlayer player : players) {
            assertEquals(State.END, state(player));
        }
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        final GameHost host = new GameHost();
        assertTrue(host.toMenu(false));
        // Idles for half a second, so any sound that was going to start has had time to.
        GameHost.waitFor(() -> false, 500);
        assertEquals(0, playing());
    }
}
