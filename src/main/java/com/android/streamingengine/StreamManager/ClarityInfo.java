/*
 * Plain value object for one clarity row; the constructor takes values in the table's column
 * order, and toString logs all of them.
 */
package com.android.streamingengine.StreamManager;

/**
 * One entry of the clarity table: the stream's portrait size, fps and bitrate for a clarity id,
 * and the size used when rendering peer to peer.
 */
public class ClarityInfo {
    public int clarityId;
    public int width;
    public int height;
    public int fps;
    public int kbps;
    /**
     * The P2P size is kept apart because it is rounded to 16, e.g. 900x1600 becomes 896x1600,
     * while width and height keep the exact size.
     */
    public int widthP2P;
    public int heightP2P;

    public ClarityInfo(int clarityId, int width, int height, int fps, int kbps, int widthP2P, int heightP2P) {
        this.clarityId = clarityId;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.kbps = kbps;
        this.widthP2P = widthP2P;
        this.heightP2P = heightP2P;
    }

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

    @Override
    public String toString() {
        return "{id:" + clarityId + " " + width + "x" + height + " fps:" + fps + " kbps:" + kbps
                + " p2p:" + widthP2P + "x" + heightP2P + "}";
    }
}
