package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import main.BodyguardMIDlet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends Hosted
{
    /** Text of the title's blinking prompt: white pixels in the bottom rows near the middle. */
    private static boolean promptShown() {
        try {
            final Bitmap frame = GameHost.frame();
            for (int y = frame.getHeight() - 16; y < frame.getHeight(); ++y) {
                for (int x = frame.getWidth() / 2 - 50; x < frame.getWidth() / 2 + 50; ++x) {
                    if ((frame.getPixel(x, y) & 0xFFFFFF) > 0xF0F0F0) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    @Test
    public void launchLoadsAndReachesTheTitleScreen() throws Exception {
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("unnamed.bodyguard");
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        final GameHost host = new GameHost();
        assertSame(host.activity, AppContext.getActivity());
        assertEquals("1.0.0", BodyguardMIDlet.version);
        assertEquals("true", BodyguardMIDlet.leaderboardEnabled);
        assertSame(GameCanvas2.instance, host.activity.aR);
        assertTrue(GameCanvas2.gameThread.isAlive());

        final GameCanvas canvas = (GameCanvas)GameCanvas2.instance;
        assertTrue(GameHost.waitFor(() -> !canvas.initializing, 10000));
        host.toTitle(false);
        assertEquals(3, SplashScreen.state);
        // the title placeholder (a 360x200 rounded box) at the middle of the screen
        assertTrue(GameHost.waitFor(() -> GameHost.shows(235, 160, 0x802020), 3000));
        assertTrue(GameHost.waitFor(StartTest::promptShown, 5000));
        assertFalse(GameCanvas.menuActive);
        host.finish();
        assertFalse(GameCanvas2.gameThread.isAlive());
    }
}
