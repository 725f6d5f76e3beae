/*
 * Tests the in-walk pause menu and the activity's own pause and resume, each starting from a saved
 * story continued onto a walk. The first test checks that resuming keeps the hero's position and
 * that quitting writes the timer into the save record. The second checks that pausing the activity
 * stops the sound and the timer, and that resuming shows the pause menu rather than play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;

public class PauseTest extends Hosted
{
    @Test
    public void backInAWalkPausesAndQuitSavesTheStory() throws Exception {
        GameHost.savedStory(0, 1);
        final GameHost host = new GameHost();
        host.toMenu(false);
        final LevelScreen screen = host.continueToWalk();
        // Walks right past x 150 and then waits 300 ms so that the recorded x is final before Back
        // is pressed.
        host.hold(3, () -> screen.players[0].bounds.x > 150);
        GameHost.waitFor(() -> false, 300);
        final int x = screen.players[0].bounds.x;
        host.back();
        assertTrue(GameHost.state(2));
        // menuId 0 is the pause menu's top level, and its row 0 resumes play at state 4.
        assertEquals(0, LevelScreen.menuId);
        host.row(0);
        assertTrue(GameHost.state(4));
        assertEquals(x, screen.players[0].bounds.x);

        host.back();
        assertTrue(GameHost.state(2));
        host.row(2);
        assertTrue(GameHost.waitFor(() -> LevelScreen.menuId == 2, 3000));
        // Row 2 opens a confirmation (menuId 2) that the right soft key cancels back to 0. Row 3
        // then opens menuId 3, which the left soft key accepts, ending at the main menu.
        host.tap(GameEngine.screenWidth - 10, GameEngine.screenHeight - 10);
        assertTrue(GameHost.waitFor(() -> LevelScreen.menuId == 0, 3000));
        host.row(3);
        assertTrue(GameHost.waitFor(() -> LevelScreen.menuId == 3, 3000));
        GameHost.waitFor(() -> false, 300);
        final int time = GameEngine.timers[0];
        assertTrue(host.menuAfter(host::next));
        final DataInputStream record = new DataInputStream(RuntimeEnvironment.getApplication().openFileInput("JgDataPersistence1"));
        // The record follows the layout GameHost.savedStory writes. Byte 0 is the stage, then 19
        // bytes are skipped (three single bytes and the first 16 of the 24-byte block), so readInt
        // covers offsets 20 to 23 and must equal the timer read before quitting.
        assertEquals(1, record.readByte());
        record.skipBytes(19);
        assertEquals(time, record.readInt());
        assertTrue(time > 0);
    }

    @Test
    public void appPauseStopsTheGameAndResumeOpensThePauseMenu() throws Exception {
        GameHost.savedStory(0, 1);
        final GameHost host = new GameHost();
        host.toMenu(true);
        final LevelScreen screen = host.continueToWalk();
        // a sound to stop: sound off and on again in the pause menu plays the "sound on" cue
        host.back();
        assertTrue(GameHost.state(2));
        host.row(1);
        assertTrue(GameHost.waitFor(() -> GameEngine.soundMenuId == 11, 3000));
        host.row(1);
        // Slot 4 of the sound bank reaching STARTED confirms that a sound is playing before the
        // activity is paused.
        assertTrue(GameHost.waitFor(() -> shadowOf(GameHost.soundPlayers()[4]).getState() == State.STARTED, 3000));
        host.row(0);
        assertTrue(GameHost.state(4));

        host.controller.pause();
        assertTrue(GameHost.waitFor(() -> shadowOf(GameHost.soundPlayers()[4]).getState() != State.STARTED, 3000));
        GameHost.waitFor(() -> false, 300);
        final int ticks = GameEngine.timers[0];
        GameHost.waitFor(() -> false, 1000);
        // After the sound stops and 300 ms pass, the timer must stay the same over a further
        // second, which shows the game's clock is halted.
        assertEquals(ticks, GameEngine.timers[0]);

        host.controller.resume();
        // Resume goes to the pause menu (state 2), not straight to play. Row 0 continues play,
        // after which the timer advances again and the hero is still alive.
        assertTrue(GameHost.state(2));
        host.row(0);
        assertTrue(GameHost.state(4));
        assertTrue(GameHost.waitFor(() -> GameEngine.timers[0] > ticks, 3000));
        assertNotEquals(0, screen.players[0].health);
    }
}
