package unnamed;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.util.Properties;

/**
 * Application base in the MIDlet manner: start, pause and destroy callbacks, the application
 * properties (read from /midlet.properties on the class path), platform requests and exit.
 */
public abstract class MidletBase
{
    private static Properties properties;

    public MidletBase() {
    }

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onDestroy();

    public String getProperty(final String key) {
        // Loaded once, on first use, and never retried; without the file every key gives null.
        if (properties == null) {
            properties = new Properties();
            try {
                final InputStream in = MidletBase.class.getResourceAsStream("/midlet.properties");
                if (in != null) {
                    properties.load(in);
                    in.close();
                }
            }
            catch (Exception e) {
            }
        }
        return properties.getProperty(key);
    }

    /**
     * Opens the URL outside the application; the application never has to exit for it.
     */
    public static boolean platformRequest(final String url) {
        // Returns false: the link opens in another activity while this one keeps running.
        AppContext.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return false;
    }

    public static void notifyDestroyed() {
        // Ends the host activity rather than the process.
        AppContext.getActivity().finish();
    }
}
