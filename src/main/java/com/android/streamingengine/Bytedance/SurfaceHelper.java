/*
 * Every call goes to the native display service or a compositor transaction. createDisplay() and
 * destroyDisplay() log instead of failing when the native library is missing, so capture setup and
 * release keep going.
 */
package com.android.streamingengine.Bytedance;

import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.server.display.DisplayControl;

/** Virtual displays of the compositor, through the hidden display APIs. */
public class SurfaceHelper {
    private static final String TAG = "SurfaceHelper";

    /**
     * Returns the token of a new non-secure virtual display, or null where the process has no
     * native display service (its library is not loaded).
     */
    public static IBinder createDisplay(String name) {
        try {
            return DisplayControl.createVirtualDisplay(name, false);
        } catch (UnsatisfiedLinkError e) {
            ALogUtil.w(TAG, "no native display service, display " + name + " not created: " + e);
            return null;
        }
    }

    /**
     * Points the display at the surface on layer stack 0, projecting layerStackRect of the screen
     * onto displayRect with the rotation (a Surface.ROTATION_* value). A null token is skipped.
     */
    public static void setDisplaySurface(IBinder display, Surface surface, int rotation, Rect layerStackRect, Rect displayRect) {
        if (display == null) {
            ALogUtil.w(TAG, "setDisplaySurface without a display");
            return;
        }
        // All three display changes are applied together in one transaction, and close() then
        // frees the native transaction.
        android.view.SurfaceControl.Transaction t = new android.view.SurfaceControl.Transaction();
        t.setDisplaySurface(display, surface)
                .setDisplayProjection(display, rotation, layerStackRect, displayRect)
                .setDisplayLayerStack(display, 0)
                .apply();
        t.close();
    }

    /**
     * A missing native service is only logged, so release() goes on to free the backend's parts.
     */
    public static void destroyDisplay(IBinder display) {
        try {
            DisplayControl.destroyVirtualDisplay(display);
        } catch (UnsatisfiedLinkError e) {
            ALogUtil.w(TAG, "no native display service: " + e);
        }
    }

    public static void repaintEverything() {
        SurfaceControl.repaintEverything();
    }
}
