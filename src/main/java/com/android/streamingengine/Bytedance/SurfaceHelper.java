package com.android.streamingengine.Bytedance;

import android.graphics.Rect;
import android.os.IBinder;
import android.view.Surface;

/** Declared for the build; [capture] fills its behaviour. */
public class SurfaceHelper {
    public static IBinder createDisplay(String name) {
        return null;
    }

    public static void setDisplaySurface(IBinder display, Surface surface, int rotation, Rect layerStackRect, Rect displayRect) {
    }

    public static void destroyDisplay(IBinder display) {
    }

    public static void repaintEverything() {
        SurfaceControl.repaintEverything();
    }
}
