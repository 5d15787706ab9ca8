package com.android.streamingengine.Bytedance;

/** Declared for the build; [capture] fills its behaviour. */
public class OpenGLUtils {
    public OpenGLUtils(int glVersion) {
    }

    public void makeCurrent() {
    }

    public long getNativeDisplay() {
        return 0;
    }

    public void release() {
    }

    public static int createTextureOES() {
        return 1;
    }

    public static void deleteTexture(int textureId) {
    }
}
