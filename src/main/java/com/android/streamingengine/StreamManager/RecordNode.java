package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.CaptureConfigure.VideoStreamDescription;
import com.android.streamingengine.GameStreamInfo;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;

/** Declared for the build; [nodes] fills its behaviour. */
public class RecordNode implements IStreamNode {
    public void initEncoder(int bufferSize, EncodedDataCallback callback) {
    }

    public boolean awaitStopComplete(long timeoutMs) {
        return true;
    }

    @Override
    public NodeType getNodeType() {
        return null;
    }

    @Override
    public boolean init(Context context, StreamingConfig stConfig, RoomInfo info, boolean isMain) {
        return false;
    }

    @Override
    public boolean startPush() {
        return false;
    }

    @Override
    public void stopPush() {
    }

    @Override
    public int refreshToken(String token) {
        return 0;
    }

    @Override
    public void publish(boolean isPublish) {
    }

    @Override
    public long sendMessage(String user, String msg, long seq) {
        return 0;
    }

    @Override
    public long sendBinaryMessage(String uid, byte[] message) {
        return 0;
    }

    @Override
    public void setupRemoteVideoSink(GameStreamInfo streamInfo, GameVideoSink sink, int mode) {
    }

    @Override
    public void setupAudioSink(GameAudioSink sink, GameAudioChannel channel, GameAudioSampleRate sampleRate) {
    }

    @Override
    public boolean pushAudioFrame(GameAudioFrame frame, long requestTime) {
        return false;
    }

    @Override
    public int setVideoEncodeConfigure(List<VideoStreamDescription> videoConfig) {
        return 0;
    }

    @Override
    public boolean muteStream(boolean mute) {
        return false;
    }

    @Override
    public boolean publishAudioStream(boolean publish) {
        return false;
    }

    @Override
    public void setRTCAudioEventListener(RTCAudioEventListener listener, GameAudioChannel channel, GameAudioSampleRate sampleRate) {
    }

    @Override
    public void setRTCVideoEventListener(RTCVideoEventListener listener) {
    }

    @Override
    public boolean createStreamingEngine(EngineFactory.EngineType type) {
        return false;
    }

    @Override
    public void destroyStreamingEngine() {
    }

    @Override
    public int pullExternalAudioFrame(GameAudioFrame frame) {
        return 0;
    }

    @Override
    public IStreamingEngine getStreamEngine() {
        return null;
    }

    @Override
    public void changeRotation(int rotation) {
    }

    @Override
    public void fixedRotation(boolean enable) {
    }

    @Override
    public void enableRotation(boolean enable) {
    }

    @Override
    public void updateResolution(int max, int min) {
    }

    @Override
    public void changeOversize(int w, int h) {
    }

    @Override
    public RoomInfo getRoomInfo() {
        return null;
    }

    @Override
    public ByteBuffer generateSei(DelayTest.TestCheckCmd checksCmd) {
        return null;
    }

    @Override
    public boolean isMainRoom() {
        return false;
    }

    @Override
    public boolean updateVideoProfile(int targetWidth, int targetHeight, int targetFps, int configureBitrate, boolean configBitrate) {
        return false;
    }

    @Override
    public void sendToClient(String targetUid, int cmd, String data) {
    }

    @Override
    public void dump(PrintWriter pw) {
    }

    @Override
    public void setRuntimeParameters(JSONObject params) {
    }

    @Override
    public void setAppSei(String appSei) {
    }

    @Override
    public void onAppLaunched(String pkgName) {
    }

    @Override
    public void requestKeyFrame() {
    }

    @Override
    public void onFrameAvailable(GameVideoFrame frame) {
        
    }
}
