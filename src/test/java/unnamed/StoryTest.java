/*
 * Plays the story through GameHost by tapping, calling next and acting on tiles, and checks game
 * states, dialog titles and level fields along the way. One test starts a new story from menu slot
 * 0 and plays its opening stage back to the map. It then confirms that a fresh host offers to
 * continue. The others seed a save with GameHost.savedStory and continue it. They check the
 * results that end the last stage, and a walk at the fourth place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest extends Hosted
{
    /** Closes the tip the game shows the first time on a map, a walk or a fight. */
    private static void closeTip(final GameHost host, final int state) {
        assertTrue(GameHost.state(29));
        host.next();
        assertTrue(GameHost.state(state));
    }

    @Test
    public void newStoryRunsDialogMapWalkAndTileTexts() throws Exception {
        final GameHost host = new GameHost();
        host.toMenu(false);
        host.tap(235, GameCanvas.slotY[0] + 5);
        assertTrue(GameHost.state(27));
        final LevelScreen screen = GameHost.level();
        assertEquals("Day one", screen.dialog.title);
        host.next();
        // The first next moves to the second line; the second opens the next dialog, titled The
        // plan.
        assertTrue(GameHost.waitFor(() -> screen.dialogLine == 1, 3000));
        host.next();
        assertTrue(GameHost.waitFor(() -> "The plan".equals(screen.dialog.title), 3000));
        host.next();
        host.next();
        assertTrue(GameHost.state(29));
        host.next();
        assertTrue(GameHost.state(8));

        host.actOn(0);
        assertTrue(GameHost.state(7));
        host.next();
        assertTrue(GameHost.state(4));
        // The first walk shows the tip before play resumes in state 4.
        closeTip(host, 4);
        assertEquals(0, screen.level.variant);
        final int x = screen.players[0].bounds.x;
        host.actOn(0);
        // Acting on tile 0 moves the hero right and scrolls the level.
        assertTrue(screen.players[0].bounds.x > x);
        assertTrue(screen.level.scrollX > 0);
        assertTrue(GameHost.state(7));
        host.next();
        assertTrue(GameHost.state(4));
        assertEquals(1, screen.level.currentIndex);
        host.actOn(1);
        assertTrue(GameHost.state(7));
        host.next();
        // the last tile ends the stage: back on the map, at the next place
        assertTrue(GameHost.state(8));
        assertEquals(1, screen.level.currentIndex);
        assertEquals(1, GameEngine.keyStates[0]);

        host.finish();
        // the game saved the story as it closed; the next story start offers to continue it
        final GameHost again = new GameHost();
        again.toMenu(false);
        again.tap(235, GameCanvas.slotY[0] + 5);
        assertTrue(GameHost.state(11));
    }

    @Test
    public void lastStageEndsInTheResults() throws Exception {
        // Seeds a saved story; its second value comes back as currentIndex 2 below.
        GameHost.savedStory(0, 2);
        final GameHost host = new GameHost();
        host.toMenu(false);
        final LevelScreen screen = host.continueStory();
        assertEquals(2, screen.level.currentIndex);
        host.actOn(2);
        assertTrue(GameHost.state(7));
        host.next();
        assertTrue(GameHost.state(4));
        // a tile without text lets the hero pass at once
        host.actOn(0);
        // The state stays 4: the text-less tile opens no dialog and only moves currentIndex on.
        assertTrue(GameHost.waitFor(() -> screen.level.currentIndex == 1, 3000));
        assertEquals(4, GameEngine.gameState);
        host.actOn(1);
        assertTrue(GameHost.state(7));
        host.next();
        assertTrue(GameHost.state(13));
        final int ticks = GameEngine.timers[0];
        assertTrue(ticks > 0);
        // The time bonus is 1000 up to 240 ticks, then 2 less per extra tick, never below 200. For
        // example, 300 ticks gives 1000 - 120 = 880, and 640 ticks or more gives 200.
        assertEquals(ticks <= 240 ? 1000 : Math.max(200, 1000 - (ticks - 240) * 2), LevelScreen.timeBonus);
        // The two bonuses summed land in weights[0], which delays[0] must match.
        assertEquals(LevelScreen.timeBonus + LevelScreen.healthBonus, GameEngine.weights[0]);
        assertEquals(GameEngine.weights[0], GameEngine.delays[0]);
        assertEquals(1, GameEngine.keyBuffer[0]);
        // the next location's story
        host.next();
        assertTrue(GameHost.state(27));
        assertEquals(1, screen.level.kind);
        assertEquals("The docks", screen.dialog.title);
    }

    @Test
    public void fourthPlaceFirstWalkRuns() throws Exception {
        GameHost.savedStory(3, 0);
        final GameHost host = new GameHost();
        host.toMenu(false);
        final LevelScreen screen = host.continueStory();
        host.actOn(0);
        assertTrue(GameHost.state(7));
        host.next();
        assertTrue(GameHost.state(4));
        assertEquals(0, screen.level.variant);
        // a walk with no background image of its own is drawn and walked
        final int x = screen.players[0].bounds.x;
        // host.hold with 3 must see the hero's x rise above the value taken just before.
        assertTrue(host.hold(3, () -> screen.players[0].bounds.x > x));
    }
}
