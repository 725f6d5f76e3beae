package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class FightTest extends Hosted
{
    /** Steps toward the opponent and attacks with the fight icon until it is down. */
    private static void beat(final GameHost host) {
        final LevelScreen screen = GameHost.level();
        // Holds the right icon until the opponent touches, then taps that icon once more.
        host.hold(3, () -> screen.enemies[0].touching);
        host.tap(LevelScreen.iconX[3] + 20, LevelScreen.iconY[3] + 20);
        // At most 100 hits, 200 ms apart. A fight that never ends leaves the loop after about 20
        // s, and the caller's next check fails.
        for (int i = 0; i < 100 && screen.enemies[0].health > 0; ++i) {
            host.tap(LevelScreen.iconX[4] + 20, LevelScreen.iconY[4] + 20);
            GameHost.waitFor(() -> false, 200);
        }
    }

    /** From the main menu, continues a saved story to the fight on its walk. */
    static LevelScreen toStoryFight(final GameHost host) {
        host.continueToWalk();
        host.actOn(0);
        assertTrue(GameHost.state(7));
        host.next();
        assertTrue(GameHost.state(28));
        return GameHost.level();
    }

    @Test
    public void versusFightIsWonByTaps() throws Exception {
        final GameHost host = new GameHost();
        // short sounds, so that the last hit's has ended when the fight does
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(100, 0));
        host.toMenu(true);
        host.tap(235, GameCanvas.slotY[1] + 5);
        assertTrue(GameHost.state(22));
        final LevelScreen screen = GameHost.level();
        // opponents 1 and 2 are locked until the story is won
        host.tap(GameEngine.screenWidth - 70, 198);
        assertTrue(GameHost.waitFor(() -> screen.selectedCharacter == 1, 3000));
        // Next on a locked opponent must leave the state at 22. The 500 ms pause gives any change
        // time to show.
        host.next();
        GameHost.waitFor(() -> false, 500);
        assertEquals(22, GameEngine.gameState);
        host.tap(GameEngine.screenWidth - 70, 122);
        assertTrue(GameHost.waitFor(() -> screen.selectedCharacter == 0, 3000));
        host.next();
        assertTrue(GameHost.state(9));
        // Opponent 0 was the one picked.
        assertEquals(0, screen.enemies[0].enemyType);

        // the opponent comes and hits; the player's health bar shortens
        assertTrue(GameHost.waitFor(() -> screen.players[0].health < 100, 20000));
        // shows allows each channel to be off by 8, so the bar colour need not be exact.
        assertTrue(GameHost.waitFor(() -> GameHost.shows(87, 36, 0x1c2c6c), 3000));
        beat(host);
        // Checked after beat, once the opponent's health has reached 0.
        assertTrue(GameHost.waitFor(() -> GameHost.shows(GameEngine.screenWidth - 9, 36, 0x6c1c1c), 3000));
        assertTrue(GameHost.state(23));
        // the win cue was played
        assertTrue(GameHost.waitFor(() -> shadowOf(GameHost.soundPlayers()[5]).getState() != State.IDLE, 3000));
        // After the fight, next leads back to the main menu.
        assertTrue(host.menuAfter(host::next));
    }

    @Test
    public void storyFightWonGoesOnWithTheWalk() throws Exception {
        GameHost.savedStory(0, 1);
        final GameHost host = new GameHost();
        host.toMenu(false);
        final LevelScreen screen = toStoryFight(host);
        beat(host);
        assertTrue(GameHost.state(7));
        host.next();
        // back on the walk, past the opponent's tile
        assertTrue(GameHost.waitFor(() -> GameEngine.gameState == 4 && screen.level.currentIndex == 2, 5000));
        assertTrue(LevelScreen.healthBonus > 0);
    }

    @Test
    public void finalFightWonWinsTheStoryAndOpensTheOpponents() throws Exception {
        // Location 4, stage 0.
        GameHost.savedStory(4, 0);
        final GameHost host = new GameHost();
        host.toMenu(false);
        host.continueStory();
        // the last place's map holds the last fight
        host.actOn(0);
        assertTrue(GameHost.state(7));
        host.next();
        assertTrue(GameHost.state(28));
        beat(host);
        assertTrue(GameHost.state(7));
        host.next();
        // Winning the last fight ends the game: gameWon is set, running is cleared, and next
        // reaches 15, the name entry a lost story also reaches.
        assertTrue(GameHost.state(13));
        assertTrue(GameEngine.gameWon);
        assertFalse(GameEngine.running);
        host.next();
        assertTrue(GameHost.state(15));
    }
}
