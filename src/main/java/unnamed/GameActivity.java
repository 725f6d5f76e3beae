/*
 * Creates a focusable SurfaceView and registers it with AppContext before building the MIDlet. It
 * then forwards the activity lifecycle to the MIDlet: resume starts it, pause pauses it, and
 * destroy ends it before the superclass does. Surface creation, change and loss call onShown,
 * sizeChanged and onHidden on aR. Keys go through translate and KeyMapper, and touches become
 * pointer calls; every one of these is skipped while aR is null.
 */
package unnamed;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.javaground.android.AndroidBridgeActivity;

import main.BodyguardMIDlet;

/**
 * The host: fills AppContext with itself and its surface view, runs the MIDlet's lifecycle and
 * hands surface, key and touch events to the current screen.
 */
public final class GameActivity extends AndroidBridgeActivity implements SurfaceHolder.Callback, View.OnTouchListener
{
    private MidletBase midlet;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SurfaceView view = new SurfaceView(this);
        view.setFocusable(true);
        view.getHolder().addCallback(this);
        view.setOnTouchListener(this);
        // AppContext is filled before the MIDlet is built, so its constructor can already reach
        // the activity, view and holder.
        AppContext.init(this, view, view.getHolder());
        this.midlet = new BodyguardMIDlet();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.midlet.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.midlet.onPause();
    }

    @Override
    protected void onDestroy() {
        // The MIDlet is shut down before the superclass teardown, while the activity is still
        // whole.
        this.midlet.onDestroy();
        super.onDestroy();
    }

    public void surfaceCreated(final SurfaceHolder holder) {
        if (this.aR != null) {
            this.aR.onShown();
        }
    }

    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        if (this.aR != null) {
            this.aR.sizeChanged();
        }
    }

    public void surfaceDestroyed(final SurfaceHolder holder) {
        if (this.aR != null) {
            this.aR.onHidden();
        }
    }

    /** Keys the game does not map, and the system's own keys but Back, stay with the system. */
    private int translate(final int keyCode, final KeyEvent event) {
        // Codes past the end of KeyMapper.keyCodes are rejected before lookup. The value 0 tells
        // both callers the key is unhandled.
        if (this.aR == null || keyCode >= KeyMapper.keyCodes.length || event.isSystem() && keyCode != KeyEvent.KEYCODE_BACK) {
            return 0;
        }
        return KeyMapper.translateKey(keyCode, event);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        final int key = this.translate(keyCode, event);
        // An unhandled key goes back to the system's default handling; a mapped key is consumed by
        // returning true.
        if (key == 0) {
            return super.onKeyDown(keyCode, event);
        }
        this.aR.keyPressed(key);
        return true;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        final int key = this.translate(keyCode, event);
        if (key == 0) {
            return super.onKeyUp(keyCode, event);
        }
        this.aR.keyReleased(key);
        return true;
    }

    public boolean onTouch(final View view, final MotionEvent event) {
        if (this.aR != null) {
            final int x = (int)event.getX();
            final int y = (int)event.getY();
            // Masking drops the pointer index. Secondary-pointer downs and ups match no case, so
            // only the primary gesture reaches aR.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    this.aR.pointerPressed(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.aR.pointerDragged(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                // A cancel is reported as a release at its last position, so a press is never left
                // open.
                case MotionEvent.ACTION_CANCEL:
                    this.aR.pointerReleased(x, y);
                    break;
            }
        }
        // Returning true even while aR is null keeps the view receiving the rest of each gesture.
        return true;
    }
}
