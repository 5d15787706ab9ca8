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
 * the main room's frames as an IFrameAvailableListener.
 */
public interface IStreamNode extends IFrameAvailableListener {
    NodeType getNodeType();

    boolean init(Context context, StreamingConfig stConfig, RoomInfo info, boolean isMain);

    boolean startPush();

    void stopPush();

    int refreshToken(String token);

    void publish(boolean isPublish);

    long sendMessage(String user, String msg, long seq);

    long sendBinaryMessage(String uid, byte[] message);

    void setupRemoteVideoSink(GameStreamInfo streamInfo, GameVideoSink sink, int mode);

    void setupAudioSink(GameAudioSink sink, GameAudioChannel channel, GameAudioSampleRate sampleRate);

    boolean pushAudioFrame(GameAudioFrame frame, long requestTime);

    int setVideoEncodeConfigure(List<VideoStreamDescription> videoConfig);

    boolean muteStream(boolean mute);

    boolean publishAudioStream(boolean publish);

    void setRTCAudioEventListener(RTCAudioEventListener listener, GameAudioChannel channel, GameAudioSampleRate sampleRate);

    void setRTCVideoEventListener(RTCVideoEventListener listener);

    boolean createStreamingEngine(EngineFactory.EngineType type);

    void destroyStreamingEngine();

    int pullExternalAudioFrame(GameAudioFrame frame);

    IStreamingEngine getStreamEngine();

    void changeRotation(int rotation);

    void fixedRotation(boolean enable);

    void enableRotation(boolean enable);

    void updateResolution(int max, int min);

    void changeOversize(int w, int h);

    RoomInfo getRoomInfo();

    ByteBuffer generateSei(DelayTest.TestCheckCmd checksCmd);

    boolean isMainRoom();

    boolean updateVideoProfile(int targetWidth, int targetHeight, int targetFps, int configureBitrate, boolean configBitrate);

    void sendToClient(String targetUid, int cmd, String data);

    void dump(PrintWriter pw);

    void setRuntimeParameters(JSONObject params);

    void setAppSei(String appSei);

    void onAppLaunched(String pkgName);

    void requestKeyFrame();
}
