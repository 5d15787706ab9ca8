package com.android.streamingengine.StreamManager;

/** Declared for the build; [clarity] fills its behaviour. */
public class ClarityInfo {
    public int clarityId;
    public int width;
    public int height;
    public int fps;
    public int kbps;
    public int widthP2P;
    public int heightP2P;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getKbps() {
        return kbps;
    }
}
