/*
 * Drives the main menu with taps and the Back key and checks each screen through the scene number
 * the menu reports. shownText reads the scroll box's current text by reflection on private fields,
 * so those field names must match ScrollText and TextLayout. The second test checks that Back on
 * the splash finishes the activity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MenuTest extends Hosted
{
    /** The text the scrolling text box shows. */
    private static String shownText(final ScrollText renderer) throws Exception {
        final Field layout = ScrollText.class.getDeclaredField("layout");
        layout.setAccessible(true);
        final Field text = TextLayout.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String)text.get(layout.get(renderer));
    }

    @Test
    public void mainMenuScreensWorkByTouchAndBack() throws Exception {
        final GameHost host = new GameHost();
        host.toMenu(false);
        final ScrollText renderer = ((GameCanvas)GameCanvas2.instance).renderer;

        // Row 5 opens a submenu (scene 14) whose rows 0 and 1 lead to the text screens, scenes 2
        // and 3.
        host.row(5);
        assertTrue(GameHost.scene(14));
        host.row(0);
        assertTrue(GameHost.scene(2));
        assertTrue(renderer.arrowDownShown);
        // the down arrow under the text scrolls it
        host.tap(GameCanvas.buttonX[GameCanvas.buttonRight] + 25, GameCanvas.buttonY[GameCanvas.buttonRight] + 2);
        assertTrue(GameHost.waitFor(() -> renderer.scrollY < 0 && renderer.arrowUpShown, 3000));
        host.back();
        assertTrue(GameHost.scene(14));
        host.row(1);
        assertTrue(GameHost.scene(3));
        // Checked as a substring because the screen shows more text than the version.
        assertTrue(shownText(renderer).contains("1.0.0"));
        host.back();
        assertTrue(GameHost.scene(14));
        host.back();
        assertTrue(GameHost.scene(0));

        // exit asks; No keeps the game
        host.row(6);
        assertTrue(GameHost.scene(4));
        host.tap(GameEngine.screenWidth - 10, GameEngine.screenHeight - 10);
        assertTrue(GameHost.scene(0));
        assertFalse(host.activity.isFinishing());

        // after a game the same menu still takes taps
        host.row(1);
        // Row 1 starts a versus game (state 22). menuAfter waits for the menu to be laid out anew,
        // so the next row tap uses fresh slotY values.
        assertTrue(GameHost.waitFor(() -> GameEngine.gameState == 22, 10000));
        assertTrue(host.menuAfter(() -> host.back()));
        host.row(5);
        assertTrue(GameHost.scene(14));
    }

    @Test
    public void backOnTheSplashQuits() throws Exception {
        final GameHost host = new GameHost();
        // Back is pressed only once the splash is in state 2 and initialization has finished.
        assertTrue(GameHost.waitFor(() -> SplashScreen.state == 2 && !((GameCanvas)GameCanvas2.instance).initializing, 10000));
        host.back();
        assertTrue(GameHost.waitFor(() -> host.activity.isFinishing(), 3000));
    }
}
