package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import main.BodyguardMIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launcherActivityStartsTheMidletAndItsGameThread() throws Exception {
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("unnamed.bodyguard");
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        final GameHost host = new GameHost();
        assertSame(host.activity, AppContext.getActivity());
        assertEquals("1.0.0", BodyguardMIDlet.version);
        assertEquals("true", BodyguardMIDlet.leaderboardEnabled);
        assertSame(GameCanvas2.instance, host.activity.aR);
        assertTrue(GameCanvas2.gameThread.isAlive());
    }
}
