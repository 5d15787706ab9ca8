package com.android.streamingengine.Bytedance;

/** Declared for the build; [capture] fills its behaviour. */
public class SurfaceControl {
    public static void repaintEverything() {
    }
}
