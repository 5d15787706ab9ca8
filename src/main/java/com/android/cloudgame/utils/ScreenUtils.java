/*
 * Reads the default display through DisplayManagerGlobal on every call, so each result reflects
 * the display at that moment. All the rotation helpers derive from getRotation.
 */
package com.android.cloudgame.utils;

import android.graphics.Point;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;

/** Sizes and rotation of the default display. */
public class ScreenUtils {

    private static Display getDisplay() {
        return DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
    }

    /** The size of the display's current physical mode. */
    public static Point getPhysicalSize() {
        Display.Mode mode = getDisplay().getMode();
        return new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
    }

    /** The size the display is set to show, in its natural (unrotated) orientation. */
    public static Point getOverrideSize() {
        Point size = new Point();
        getDisplay().getRealSize(size);
        if (isDeviceRotated()) {
            // getRealSize reports the size in the current rotation, so at 90 or 270 degrees the
            // sides are swapped back. Example: 2400x1080 at 90 gives 1080x2400.
            size.set(size.y, size.x);
        }
        return size;
    }

    /** The display's rotation in degrees: 0, 90, 180 or 270. */
    public static int getRotation() {
        // Display.getRotation counts quarter turns from 0 to 3, so 1 becomes 90.
        return getDisplay().getRotation() * 90;
    }

    public static boolean isDeviceRotated() {
        int rotation = getRotation();
        return rotation == 90 || rotation == 270;
    }

    /** The rotation in degrees a session starts with. */
    public static int getOrientation() {
        return getRotation();
    }

    /** The rotation in degrees a captured frame carries so the receiver turns it upright. */
    public static int getRtcRotation() {
        // Example: 90 gives 270, 270 gives 90, and 0 gives 360 % 360 = 0.
        return (360 - getRotation()) % 360;
    }
}
