/*
 * Tests the online score flow end to end against a score server started on port 8765. A saved
 * story's fight is lost, a one-letter name is typed and submitted, and the client's fetched table
 * must list the entries with the higher score first. The test then opens the menu's online table
 * and, after stopping the server, expects the connection error. The finally block stops the server
 * even when an assertion fails first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scoreserver.ScoreServer;

public class LeaderboardTest extends Hosted
{
    /** Loses the saved story's fight, types the name and submits the score online. */
    private static int submit(final GameHost host, final int key) {
        HighScoreTest.toNameEntry(host);
        // The score is taken before the key tap because it is the value the board should show. One
        // tap of a keypad digit gives its first letter (2 gives A, 3 gives D), matching the names
        // the board strings expect. State 19 is the offer to submit and 17 the submission.
        final int score = GameEngine.highScores.score;
        HighScoreTest.key(host, key);
        GameHost.waitFor(() -> false, 1000);
        host.next();
        assertTrue(GameHost.state(19));
        host.next();
        assertTrue(GameHost.state(17));
        return score;
    }

    private static String board() {
        // Joins the client's entries in their stored order as name,points; so that one string
        // comparison checks both the contents and the ranking.
        final ScoreBoardClient client = GameHost.level().engine.scoreBoard;
        final StringBuilder rows = new StringBuilder();
        for (int i = 0; i < client.entryCount; ++i) {
            rows.append(client.entries[i].playerName).append(',').append(client.entries[i].points).append(';');
        }
        return rows.toString();
    }

    @Test
    public void scoresSubmittedFromNameEntryShowRankedOnline() throws Exception {
        final ScoreServer server = ScoreServer.start(8765);
        try {
            GameHost.savedStory(0, 1);
            final GameHost host = new GameHost();
            host.toMenu(false);
            final int first = submit(host, 2);
            assertTrue(GameHost.waitFor(() -> board().equals("A," + first + ";"), 5000));
            assertEquals("YES", ScoreBoardClient.statusMessage);
            assertTrue(host.menuAfter(() -> host.tap(GameEngine.screenWidth - 10, GameEngine.screenHeight - 10)));

            // the story goes on from where it was lost; its total has grown
            final int second = submit(host, 3);
            // The second loss continues the same saved story, so its total is higher and must rank
            // above the first entry.
            assertTrue(second > first);
            assertTrue(GameHost.waitFor(() -> board().equals("D," + second + ";A," + first + ";"), 5000));
            assertTrue(host.menuAfter(() -> host.tap(GameEngine.screenWidth - 10, GameEngine.screenHeight - 10)));

            // the menu's online table
            ScoreBoardClient.statusMessage = "";
            // Row 3 opens the scores submenu (scene 8), and its row 1 opens the online table
            // (scene 6). The status was cleared just before, so a YES seen next can only come from
            // this fetch.
            host.tap(235, GameCanvas.slotY[3] + 5);
            assertTrue(GameHost.scene(8));
            host.tap(235, GameCanvas.slotY[1] + 5);
            assertTrue(GameHost.scene(6));
            assertTrue(GameHost.waitFor(() -> "YES".equals(ScoreBoardClient.statusMessage), 5000));
            assertEquals("D," + second + ";A," + first + ";", board());

            // without the server the connecting screen ends in the error
            server.stop();
            // The right soft key backs out to the scores submenu, so the table can be requested
            // again with no server running.
            host.tap(GameEngine.screenWidth - 10, GameEngine.screenHeight - 10);
            assertTrue(GameHost.scene(8));
            host.tap(235, GameCanvas.slotY[1] + 5);
            assertTrue(GameHost.waitFor(() -> "Connection Error.".equals(ScoreBoardClient.statusMessage), 5000));
            assertTrue(GameHost.scene(6));
        }
        finally {
            server.stop();
        }
    }
}
