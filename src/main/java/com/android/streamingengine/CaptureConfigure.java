/*
 * Holds one size, frame rate and kbps range for each video stream as public fields, with toString
 * for logs.
 */
package com.android.streamingengine;

import java.util.ArrayList;
import java.util.List;

/**
 * The encoder configuration handed to the engine: one description per stream.
 */
public class CaptureConfigure {
    public List<VideoStreamDescription> videoStreamDescriptions = new ArrayList<>();

    /**
     * toString example: {720x1280 fps:30 maxKbps:3500 minKbps:2000} with the class name in front.
     */
    public static class VideoStreamDescription {
        public int width;
        public int height;
        public int frameRate;
        public int maxKbps;
        public int minKbps;

        @Override
        public String toString() {
            return "VideoStreamDescription{" + width + "x" + height + " fps:" + frameRate
                    + " maxKbps:" + maxKbps + " minKbps:" + minKbps + '}';
        }
    }
}
