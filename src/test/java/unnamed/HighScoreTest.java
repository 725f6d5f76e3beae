package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Field;

import org.junit.Test;

public class HighScoreTest extends Hosted
{
    /** Taps a key of the name-entry keypad: a digit, or 10 for '#'. */
    static void key(final GameHost host, final int key) {
        // 0 maps to digitButton10, 10 ('#') to digitButton11, and 1 to 9 map from digitButton1 on.
        // For example, key 3 is digitButton1 + 2.
        final int button = key == 0 ? GameCanvas.digitButton10 : key == 10 ? GameCanvas.digitButton11 : GameCanvas.digitButton1 + key - 1;
        host.tap(GameCanvas.buttonX[button] + 25, GameCanvas.buttonY[button] + 25);
        GameHost.waitFor(() -> false, 250);
    }

    /** Whether each key's touch box shows its word, white on the pad. */
    static boolean keysShowTheirWords() {
        try {
            final Bitmap frame = GameHost.frame();
            for (int button = GameCanvas.digitButton1; button <= GameCanvas.digitButton11; ++button) {
                int ink = 0;
                // Counts pure white pixels in a 50 by 30 box starting 10 px below the button's
                // corner. i % 50 is the column and i / 50 the row. One white pixel is enough.
                for (int i = 0; i < 50 * 30; ++i) {
                    ink += frame.getPixel(GameCanvas.buttonX[button] + i % 50, GameCanvas.buttonY[button] + 10 + i / 50) == Color.WHITE ? 1 : 0;
                }
                if (ink == 0) {
                    return false;
                }
            }
            return true;
        }
        catch (final Exception e) {
            return false;
        }
    }

    /** Loses the fight of a saved story and goes from the results to the name entry. */
    static void toNameEntry(final GameHost host) {
        FightTest.toStoryFight(host);
        // No taps are sent, so the opponent wins on its own. This can take up to 60 s.
        assertTrue(GameHost.waitFor(() -> GameEngine.gameState == 13 && !GameHost.level().loading, 60000));
        // Also waits for the level to be loaded and idle in state 13.
        GameHost.state(13);
        // a lost story shows the loss, not the won story's end
        assertTrue(GameEngine.levelLost);
        assertFalse(GameEngine.gameWon);
        host.next();
        assertTrue(GameHost.state(15));
    }

    /** The story's score table, "NAME=points" per entry. */
    static String[] storyTable() throws ReflectiveOperationException {
        final Field field = HighScores.class.getDeclaredField("entries");
        field.setAccessible(true);
        final ScoreEntry[] entries = ((ScoreEntry[][])field.get(GameEngine.highScores))[0];
        int count = 0;
        // Entries fill from the start, and the first null ends the table.
        while (count < entries.length && entries[count] != null) {
            ++count;
        }
        final String[] table = new String[count];
        for (int i = 0; i < count; ++i) {
            table[i] = entries[i].playerName + "=" + entries[i].points;
        }
        return table;
    }

    @Test
    public void aNameTypedOnTheKeypadJoinsTheLocalTable() throws Exception {
        // The new score must fall between these two, so the typed name becomes the middle row.
        GameHost.savedStory(0, 1, "AAA=5000", "ZZZ=10");
        final GameHost host = new GameHost();
        host.toMenu(false);
        toNameEntry(host);
        final HighScores scores = GameEngine.highScores;
        final int score = scores.score;
        assertTrue(score > 10 && score < 5000);
        assertTrue(GameHost.waitFor(HighScoreTest::keysShowTheirWords, 10000));

        // '#' on an empty name takes nothing; the entry starts again
        key(host, 10);
        assertTrue(scores.active);
        assertArrayEquals(new String[] { "AAA=5000", "ZZZ=10" }, storyTable());
        // 2 twice is B, then D, G; '#' deletes the G
        key(host, 2);
        key(host, 2);
        // The 1 s pause ends the letter, so the next key starts a new one. Two quick 2s make the
        // single B.
        GameHost.waitFor(() -> false, 1000);
        key(host, 3);
        GameHost.waitFor(() -> false, 1000);
        key(host, 4);
        GameHost.waitFor(() -> false, 1000);
        assertEquals("BDG", scores.text);
        key(host, 10);
        assertTrue(GameHost.waitFor(() -> "BD".equals(scores.text), 3000));
        host.next();
        // with the leaderboard on the game offers to submit; No goes back to the menu
        assertTrue(GameHost.state(19));
        // The right soft key is No.
        assertTrue(host.menuAfter(() -> host.tap(GameEngine.screenWidth - 10, GameEngine.screenHeight - 10)));
        // Ordered by points, highest first.
        final String[] table = { "AAA=5000", "BD=" + score, "ZZZ=10" };
        assertArrayEquals(table, storyTable());
        host.tap(235, GameCanvas.slotY[3] + 5);
        assertTrue(GameHost.scene(8));
        host.tap(235, GameCanvas.slotY[0] + 5);
        assertTrue(GameHost.scene(5));
        // Ends the first host before the second is made, because Hosted only ends the last one.
        host.finish();

        // a fresh start of the app reads the table back from the record
        GameEngine.highScores = null;
        final GameHost again = new GameHost();
        again.toMenu(false);
        assertArrayEquals(table, storyTable());
    }
}
