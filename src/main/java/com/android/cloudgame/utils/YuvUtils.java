package com.android.cloudgame.utils;

/** Declared for the build; [capture] fills its behaviour. */
public class YuvUtils {
    public static boolean isGrayFullBlack(byte[] data, int stride, int height, int algo) {
        return false;
    }
}
