package unnamed;

/** An alert the screen manager can show over the canvas. */
public class AlertScreen extends Displayable
{
    /**
     * Showing and hiding do nothing at this level.
     */
    public void show() {
    }

    public void hide() {
    }
}
