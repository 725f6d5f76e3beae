package unnamed;

import main.BodyguardMIDlet;

/** Opens the "more games" link off the game thread. */
public final class SceneTask implements Runnable
{
    private final SceneScreen scene;

    public SceneTask(final SceneScreen scene) {
        this.scene = scene;
    }

    @Override
    public final void run() {
        // Only the URL is fixed here; how it is opened is up to the scene's app.
        this.scene.app.handlePlatformRequest(BodyguardMIDlet.moreGameUrl);
    }
}
