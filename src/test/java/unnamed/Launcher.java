package unnamed;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game in its host for a while and writes what the screen shows to a PNG. Run by the
 * README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void run() throws Exception {
        final GameHost host = new GameHost();
        // Waits for the "seconds" system property, 20 by default. For example, -Dseconds=5 waits
        // 5000 ms.
        GameHost.waitFor(() -> false, Long.getLong("seconds", 20) * 1000);
        // Written to the path in the "png" property, target/screen.png by default.
        final FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/screen.png"));
        GameHost.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
