/*
 * Base for screens drawn on the host's view: the width and height come from the view registered in
 * AppContext, and are 0 while none is registered. onShown and onHidden set and clear the shown
 * flag, then call the showNotify and hideNotify hooks; suspend and resume go through that same
 * pair.
 */
package unnamed;

import android.view.View;

/**
 * A screen drawn on the host's view. The host forwards the view's surface, key and pointer
 * events; the drawing size is the view's size.
 */
public abstract class CanvasScreen extends Displayable
{
    /**
     * Changed only through onShown and onHidden, so subclasses keep it in step by calling those
     * rather than the hooks.
     */
    private volatile boolean shown;

    public CanvasScreen() {
    }

    public int getWidth() {
        final View view = AppContext.getView();
        return view != null ? view.getWidth() : 0;
    }

    public int getHeight() {
        final View view = AppContext.getView();
        return view != null ? view.getHeight() : 0;
    }

    /**
     * A view still sized 0 by 0 counts as not shown, even after onShown.
     */
    public boolean isShown() {
        return this.shown && this.getWidth() > 0 && this.getHeight() > 0;
    }

    public void setFullScreenMode(final boolean fullScreen) {
    }

    public void keyPressed(final int keyCode) {
    }

    public void keyReleased(final int keyCode) {
    }

    public void pointerPressed(final int x, final int y) {
    }

    public void pointerReleased(final int x, final int y) {
    }

    public void pointerDragged(final int x, final int y) {
    }

    public void sizeChanged() {
    }

    public void showNotify() {
    }

    public void hideNotify() {
    }

    public void onShown() {
        this.shown = true;
        this.showNotify();
    }

    public void onHidden() {
        this.shown = false;
        this.hideNotify();
    }

    /**
     * A suspend runs the same path as a lost surface, so showNotify and hideNotify alone see both.
     */
    public void suspend() {
        this.onHidden();
    }

    public void resume() {
        this.onShown();
    }
}
