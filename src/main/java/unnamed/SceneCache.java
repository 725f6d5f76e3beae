package unnamed;

/** Frame clock: the time between updates and the work time of the last frame. */
public final class SceneCache
{
    public int frameDelta;
    public int frameTime;
    private long lastTime = System.currentTimeMillis();

    /**
     * Call this before the first update after a pause, or that update's delta includes the pause.
     */
    public final void reset() {
        this.lastTime = System.currentTimeMillis();
        this.frameDelta = 0;
    }

    public final void update() {
        final long now = System.currentTimeMillis();
        // The int cast holds for gaps of up to about 24 days (2^31 ms).
        this.frameDelta = (int)(now - this.lastTime);
        this.lastTime = now;
        // The last frame's work time, less the padding after it; at least 1, so that padding goes on.
        this.frameTime = Math.max(1, this.frameDelta - GameCanvas.frameSleep);
    }
}
