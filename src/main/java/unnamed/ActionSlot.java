package unnamed;

/**
 * One slot of the PlaybackController: the screens override the hooks it calls on switch, tick,
 * key and suspend.
 */
public class ActionSlot
{
    /**
     * The controller must be set before the first switchTo, or that call throws
     * NullPointerException.
     */
    public static PlaybackController controller;
    public static Object game;
    public Callback settings = new Callback();
    public int keyFlags;
    public boolean keysReset;

    public void onKeySet(final int key) {
    }

    public void onKeyCleared(final int key) {
    }

    public void restart(final GraphicsContext g) {
    }

    public void pause(final boolean suspend) {
    }

    public void resume(final boolean resumed) {
    }

    public Object getEngine() {
        return game;
    }

    /**
     * Hands the target slot and restart flag to the controller as pending; nothing else is done
     * here.
     */
    public static void switchTo(final int slot, final boolean restart) {
        controller.setPending(slot, restart);
    }
}
