/*
 * The params list is stored as given, not copied; only the references are final.
 */
package com.android.streamingengine.Bytedance;

import java.util.List;

/**
 * Codec name, its key and value parameters, and whether a key frame is asked for.
 */
public class EncoderSetting {
    public final String codec;
    public final List<List<Object>> params;
    public final boolean requestKeyFrame;

    public EncoderSetting(String codec, List<List<Object>> params, boolean requestKeyFrame) {
        this.codec = codec;
        this.params = params;
        this.requestKeyFrame = requestKeyFrame;
    }
}
