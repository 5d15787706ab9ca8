/*
 * Keeps a process-wide engine type code and creator in static volatile fields and builds engines
 * on request. Both RTC types get an RTCVideo, and every other type goes to the registered creator.
 * The stored type code is only set and read here; callers map it to an EngineType.
 */
package com.android.streamingengine.StreamManager;

import com.android.cloudgame.utils.log.ALogUtil;
import com.ss.bytertc.engine.RTCVideo;

/**
 * Makes the streaming engine of a node. The RTC engine is made here; the plug-in engines come from
 * the creator the library's caller registers.
 */
public class EngineFactory {
    private static final String TAG = "EngineFactory";

    public enum EngineType {
        BYTE_RTC,
        BYTERTC_NATIVE,
        LLAMA,
        WEBSOCKET,
        WEBTRANSPORT
    }

    /**
     * Made by the library's caller for the plug-in engine types.
     */
    public interface IStreamingEngineCreator {
        String getLlamaVersion();

        String getLlamaEngineVersionByPluginVersion(String pluginVersion);

        IStreamingEngine createStreamingEngine(EngineType type);
    }

    /**
     * 0 by default, which maps to BYTE_RTC.
     */
    private static volatile int mStreamingEngineType = 0;
    private static volatile IStreamingEngineCreator mStreamingEngineCreator = null;

    /**
     * 1 WEBSOCKET, 2 LLAMA, 3 BYTERTC_NATIVE, 4 WEBTRANSPORT, anything else BYTE_RTC.
     */
    public static void setStreamingEngineType(int type) {
        mStreamingEngineType = type;
    }

    public static int getStreamingEngineType() {
        return mStreamingEngineType;
    }

    public static void setStreamingEngineCreator(IStreamingEngineCreator creator) {
        mStreamingEngineCreator = creator;
    }

    public static IStreamingEngineCreator getStreamingEngineCreator() {
        return mStreamingEngineCreator;
    }

    /**
     * Returns null for a plug-in type when no creator is registered.
     */
    public static IStreamingEngine createStreamingEngine(EngineType type) {
        ALogUtil.i(TAG, "createStreamingEngine " + type);
        switch (type) {
            case BYTE_RTC:
            // BYTERTC_NATIVE shares the BYTE_RTC path and gets the same RTCVideo.
            case BYTERTC_NATIVE:
                return new RTCVideo();
            default:
                // Read once into a local, so a concurrent setStreamingEngineCreator cannot change
                // it between the null check and the call.
                IStreamingEngineCreator creator = mStreamingEngineCreator;
                if (creator == null) {
                    ALogUtil.e(TAG, "no creator registered for " + type);
                    return null;
                }
                return creator.createStreamingEngine(type);
        }
    }
}
