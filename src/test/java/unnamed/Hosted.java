package unnamed;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests that start the game; the game's thread is stopped after each, passed or failed. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted
{
    @After
    public void endGame() throws Exception {
        // Null only if no test in this run has started a host. Calling finish on an ended host
        // does nothing.
        if (GameHost.current != null) {
            GameHost.current.finish();
        }
    }
}
