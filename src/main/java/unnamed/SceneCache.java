package unnamed;

/** Frame clock: the time between updates and the work time of the last frame. */
public final class SceneCache
{
    public int frameDelta;
    public int frameTime;
    private long lastTime = System.currentTimeMillis();

    public final void reset() {
        this.lastTime = System.currentTimeMillis();
        this.frameDelta = 0;
    }

    public final void update() {
        final long now = System.currentTimeMillis();
        this.frameDelta = (int)(now - this.lastTime);
        this.lastTime = now;
        this.frameTime = this.frameDelta - GameCanvas.frameDelay2;
    }
}
