package com.android.cloudgame.utils;

import android.opengl.EGLDisplay;

import java.nio.ByteBuffer;

/** Declared for the build; [capture] fills its behaviour. */
public class TextureToYUV {
    public int InitContext(EGLDisplay display, int width, int height, int format) {
        return width;
    }

    public void TextureToYUV(int textureId, ByteBuffer buffer, float sharpness) {
    }

    public void UninitContext() {
    }
}
