/*
 * The engine API a node drives: init with a context, app id, hardware device context, event
 * handler, info map and config; then joinRoom, frame pushing, publishing, muting and encode
 * settings; then leaveRoom and unint. The handler given to init receives the engine's events. Most
 * methods return an int status; the two send methods return a long for each message.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure.VideoStreamDescription;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A streaming engine that serves one room for one node. EngineFactory makes them.
 */
public interface IStreamingEngine {
    int init(Context context, String appId, HWDeviceContext hwContext, IStreamNodeEventHandler handler,
             Map<String, Object> info, StreamingConfig config);

    int joinRoom(String roomId, String token, String uid, boolean manualPublish, boolean encodedInput);

    int leaveRoom();

    int renewToken(String token);

    int publish(boolean isPublish);

    long sendMessage(String uid, String message, long seq);

    long sendBinaryMessage(String uid, byte[] message);

    /**
     * Calls an engine function picked by name with positional arguments; the type of the result
     * depends on that function.
     */
    Object callFun(String name, Object[] args);

    boolean pushVideoFrame(GameVideoFrame frame);

    boolean pushAudioFrame(GameAudioFrame frame);

    int setVideoEncodeConfigure(List<VideoStreamDescription> videoConfig);

    int muteLocalVideoStream(boolean mute);

    int muteLocalAudioStream(boolean mute);

    int muteRemoteVideoStream(boolean mute);

    int muteRemoteAudioStream(boolean mute);

    int setMinRenderFps(int fps);

    int changeRotation(int rotation);

    int enableAutoSubscribe(boolean enable);

    int setRTCAudioEventListener(RTCAudioEventListener listener, GameAudioChannel channel, GameAudioSampleRate sampleRate);

    int setRTCVideoEventListener(RTCVideoEventListener listener);

    int setRuntimeParameters(JSONObject params);

    int requestKeyFrame();

    void unint();
}
