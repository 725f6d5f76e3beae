package unnamed;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.View;

import com.javaground.android.AndroidBridgeActivity;

/**
 * Static registry of the host activity, its view and the view's surface holder, filled by the
 * activity when it is created.
 */
public final class AppContext
{
    private static AndroidBridgeActivity activity;
    private static View view;
    private static SurfaceHolder surfaceHolder;

    private AppContext() {
    }

    /**
     * Must run before any getter is used; until then every getter returns null.
     */
    public static void init(final AndroidBridgeActivity activity, final View view, final SurfaceHolder surfaceHolder) {
        AppContext.activity = activity;
        AppContext.view = view;
        AppContext.surfaceHolder = surfaceHolder;
    }

    public static AndroidBridgeActivity getActivity() {
        return activity;
    }

    /**
     * The activity also serves as the Context, so this is null before init too.
     */
    public static Context getContext() {
        return activity;
    }

    public static View getView() {
        return view;
    }

    public static SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }
}
