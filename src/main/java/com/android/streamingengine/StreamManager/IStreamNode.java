/*
 * The lifecycle StreamManager's nodes follow: init with the config, the room and the main flag,
 * then startPush, then frames through onFrameAvailable, then stopPush. A node that owns an engine
 * creates, exposes and destroys it through createStreamingEngine, getStreamEngine and
 * destroyStreamingEngine. The defaults return false, 0 or null, so a node without the feature
 * reports that nothing was done.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.CaptureConfigure.VideoStreamDescription;
import com.android.streamingengine.GameStreamInfo;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;

/**
 * A node StreamManager drives: a room's push pipeline, a forward node or a record node. It takes
 * the main room's frames as an IFrameAvailableListener. A call that means nothing to a node does
 * nothing by default.
 */
public interface IStreamNode extends IFrameAvailableListener {
    NodeType getNodeType();

    /**
     * A node that keeps this default fails init, so any node needing setup overrides it;
     * RecordNode stores its arguments and returns true.
     */
    default boolean init(Context context, StreamingConfig stConfig, RoomInfo info, boolean isMain) {
        return false;
    }

    boolean startPush();

    void stopPush();

    default int refreshToken(String token) {
        return 0;
    }

    default void publish(boolean isPublish) {
    }

    /**
     * seq travels with the message; the default returns 0 without sending anything.
     */
    default long sendMessage(String user, String msg, long seq) {
        return 0;
    }

    default long sendBinaryMessage(String uid, byte[] message) {
        return 0;
    }

    default void setupRemoteVideoSink(GameStreamInfo streamInfo, GameVideoSink sink, int mode) {
    }

    default void setupAudioSink(GameAudioSink sink, GameAudioChannel channel, GameAudioSampleRate sampleRate) {
    }

    default boolean pushAudioFrame(GameAudioFrame frame, long requestTime) {
        return false;
    }

    default int setVideoEncodeConfigure(List<VideoStreamDescription> videoConfig) {
        return 0;
    }

    default boolean muteStream(boolean mute) {
        return false;
    }

    default boolean publishAudioStream(boolean publish) {
        return false;
    }

    default void setRTCAudioEventListener(RTCAudioEventListener listener, GameAudioChannel channel, GameAudioSampleRate sampleRate) {
    }

    default void setRTCVideoEventListener(RTCVideoEventListener listener) {
    }

    /**
     * False by default, meaning no engine exists; getStreamEngine then stays null, so a caller has
     * to check it before use.
     */
    default boolean createStreamingEngine(EngineFactory.EngineType type) {
        return false;
    }

    default void destroyStreamingEngine() {
    }

    default int pullExternalAudioFrame(GameAudioFrame frame) {
        return 0;
    }

    default IStreamingEngine getStreamEngine() {
        return null;
    }

    default void changeRotation(int rotation) {
    }

    default void fixedRotation(boolean enable) {
    }

    default void enableRotation(boolean enable) {
    }

    default void updateResolution(int width, int height) {
    }

    default void changeOversize(int w, int h) {
    }

    RoomInfo getRoomInfo();

    /**
     * A null result means no SEI payload for this delay-test command.
     */
    default ByteBuffer generateSei(DelayTest.TestCheckCmd checksCmd) {
        return null;
    }

    /**
     * False by default, so only a node that overrides this counts as the main room.
     */
    default boolean isMainRoom() {
        return false;
    }

    /**
     * The default returns false: the profile was not applied.
     */
    default boolean updateVideoProfile(int targetWidth, int targetHeight, int targetFps, int configureBitrate, boolean configBitrate) {
        return false;
    }

    default void sendToClient(String targetUid, int cmd, String data) {
    }

    default void dump(PrintWriter pw) {
    }

    default void setRuntimeParameters(JSONObject params) {
    }

    default void setAppSei(String appSei) {
    }

    default void onAppLaunched(String pkgName) {
    }

    default void requestKeyFrame() {
    }
}
