/*
 * Callbacks a streaming engine sends to the node it serves; IStreamingEngine.init receives one.
 * Compared with IStreamManagerEventHandler, user events carry no room id because each engine
 * serves a single room, and there are node-only events: audio first-frame send state, encoder
 * parameters, capture and stream configuration, and an onEvent split into key and value.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.GameStreamInfo;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * The engine's events for the node whose room it serves.
 */
public interface IStreamNodeEventHandler {
    void onJoinRoomResult(String roomId, String uid, int errorCode, int joinType, int elapsed);

    void onWarning(int warn);

    void onError(int error);

    void onLeaveRoom();

    void onUserJoined(String uid, int elapsed);

    void onUserLeave(String uid, int reason);

    void onUserMessageReceived(String uid, String message);

    void onAudioFrameSendStateChanged(String userId, GameFirstFrameSendState state);

    void onStreamInfo(JSONObject data);

    void onFirstVideoFrameSend(String userid);

    void onFirstAudioFrameSend(String userid);

    void onFirstRemoteVideoFrameDecoded(GameStreamInfo info);

    void onUserPublishStream(String uid, GameMediaStreamType type);

    void onUserUnPublishStream(String uid, GameMediaStreamType type, int reason);

    void onUserBinaryMessageReceived(String uid, ByteBuffer message);

    void onTokenWillExpire();

    void onEvent(String key, String value);

    void onEncoderParameter(EncoderSetting encoderSetting);

    void onCaptureConfig(int width, int height, int fps);

    void onEncodedVideoFrame(byte[] data, long pts, long dts, int width, int height,
                             int videoCodecType, int videoPictureType, int videoRotation);

    void onLogReportDirect(String op, String json);

    /**
     * w, h, fps and kbps are the same quantities VideoConfigManager keeps as resolution, frame
     * rate and bitrate.
     */
    void onStreamConfig(int w, int h, int fps, int kbps);
}
