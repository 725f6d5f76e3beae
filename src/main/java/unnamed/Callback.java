/*
 * Holds a slot's delay, its looping and its switch flags; setCallback copies only the delay and
 * loop from another Callback and leaves every flag as it was.
 */
package unnamed;

/** Timing and switch settings of a slot. */
public final class Callback
{
    public long delay;
    public boolean loop;
    public boolean resetKeysOnStart;
    public boolean restartOnResume = true;
    public boolean pauseOnSwitch = true;
    public boolean releaseOnSwitch;

    public final void setCallback(final Callback c) {
        this.delay = c.delay;
        this.loop = c.loop;
    }
}
