package com.android.cloudgame.utils;

import android.graphics.Point;

/** Declared for the build; [capture] fills its behaviour. */
public class ScreenUtils {
    public static Point getPhysicalSize() {
        return new Point(720, 1280);
    }

    public static Point getOverrideSize() {
        return new Point(720, 1280);
    }

    public static int getRotation() {
        return 0;
    }

    public static boolean isDeviceRotated() {
        return false;
    }

    public static int getOrientation() {
        return 0;
    }

    public static int getRtcRotation() {
        return 0;
    }
}
