/*
 * Keeps one shared manager, tied to the last MidletBase passed to getInstance, and switches the
 * Android activity between canvas and alert screens. Passing a different display drops the old
 * manager together with the screens it tracked. show installs the first canvas as the activity's
 * content; after that it only tells that canvas it is shown again. Showing an alert first tells
 * the canvas it is hidden.
 */
package unnamed;

import com.javaground.android.AndroidBridgeActivity;

public final class ScreenManager
{
    private static ScreenManager instance;
    public MidletBase display;
    private CanvasScreen currentForm;
    private AlertScreen currentAlert;
    
    private ScreenManager() {
    }
    
    public static ScreenManager getInstance(final MidletBase display) {
        if (ScreenManager.instance != null && ScreenManager.instance.display != display) {
            ScreenManager.instance = null;
        }
        if (ScreenManager.instance == null) {
            (ScreenManager.instance = new ScreenManager()).display = display;
        }
        return ScreenManager.instance;
    }
    
    public final void show(final Displayable screen) {
        if (screen instanceof CanvasScreen) {
            // Any alert open over the canvas is closed before the canvas comes back.
            if (this.currentAlert != null) {
                this.currentAlert.hide();
                this.currentAlert = null;
            }
            final CanvasScreen canvas = (CanvasScreen)screen;
            // Only the first canvas is installed on the activity. Later canvases passed in are not
            // stored, and the existing currentForm receives onShown instead.
            if (this.currentForm == null) {
                this.currentForm = canvas;
                final AndroidBridgeActivity activity = AppContext.getActivity();
                activity.aR = canvas;
                activity.setContentView(AppContext.getView());
            }
            else {
                this.currentForm.onShown();
            }
        }
        else {
            if (this.currentForm != null) {
                this.currentForm.onHidden();
            }
            (this.currentAlert = (AlertScreen)screen).show();
        }
    }
}
