/*
 * Checks the menu's more-games row, which depends on an upsell key in the settings file. settings
 * swaps the static properties MidletBase reads before the GameHost starts, so the menu is built
 * from them. rowLabels reads the menu scene's rows by reflection and returns each row's startLine,
 * the label value the tests look for as 19.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MoreGamesTest extends Hosted
{
    /** Replaces the settings file's values as read, the upsell one set or left out. */
    private static void settings(final boolean upsell) throws Exception {
        // Loads the bundled file afresh. For the off case the key is removed entirely rather than
        // set to false, so the test covers an absent key.
        final Properties properties = new Properties();
        properties.load(MidletBase.class.getResourceAsStream("/midlet.properties"));
        if (!upsell) {
            properties.remove("Glu-Upsell-Enabled");
        }
        final Field field = MidletBase.class.getDeclaredField("properties");
        field.setAccessible(true);
        // The target is null because the field is static. This has to run before new GameHost so
        // that startup reads the replaced values.
        field.set(null, properties);
    }

    private static int[] rowLabels() throws Exception {
        final Field slots = PlaybackController.class.getDeclaredField("slots");
        slots.setAccessible(true);
        final SceneScreen scene = (SceneScreen)((ActionSlot[])slots.get(ActionSlot.controller))[1];
        // The row count comes from items[0].count, and slots past it are not read.
        final int[] labels = new int[scene.sceneManager.items[0].count];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = scene.sceneManager.slots[i].startLine;
        }
        return labels;
    }

    @Test
    public void moreGamesOpensTheUpsellLink() throws Exception {
        settings(true);
        final GameHost host = new GameHost();
        host.toMenu(false);
        assertEquals(19, rowLabels()[2]);
        host.tap(235, GameCanvas.slotY[2] + 5);
        assertTrue(GameHost.scene(12));
        // The right soft key cancels the confirmation screen (scene 12), so no activity may have
        // been started.
        host.tap(GameEngine.screenWidth - 10, GameEngine.screenHeight - 10);
        assertTrue(GameHost.scene(0));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        host.tap(235, GameCanvas.slotY[2] + 5);
        assertTrue(GameHost.scene(12));
        host.tap(10, GameEngine.screenHeight - 10);
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        final Intent[] started = new Intent[1];
        assertTrue(GameHost.waitFor(() -> (started[0] = shadowOf(host.activity).getNextStartedActivity()) != null, 3000));
        // The left soft key confirmed, so a VIEW intent for the configured address is expected. It
        // is polled for because it arrives only after the tap has been handled.
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("http://127.0.0.1:8765/games", started[0].getDataString());
        host.tap(GameEngine.screenWidth - 10, GameEngine.screenHeight - 10);
        assertTrue(GameHost.scene(0));
    }

    @Test
    public void withTheUpsellOffTheRowIsAbsent() throws Exception {
        settings(false);
        final GameHost host = new GameHost();
        assertTrue(host.toMenu(false));
        for (int label : rowLabels()) {
            assertNotEquals(19, label);
        }
    }
}
