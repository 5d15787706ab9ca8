/*
 * Callbacks StreamManager raises toward its caller: join and leave results, remote users joining,
 * leaving, publishing and messaging, first-frame milestones, token expiry, clarity changes,
 * encoded frames and log reports. Unlike IStreamNodeEventHandler, the per-user callbacks carry the
 * room id, so the caller can tell which room an event came from.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.GameStreamInfo;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * The library's caller implements this to get StreamManager's events.
 */
public interface IStreamManagerEventHandler {
    void onJoinRoomResult(String roomId, String uid, int err, int joinType, int elapsed);

    void onWarning(int warn);

    void onError(int err);

    void onLeaveRoom();

    void onUserJoined(String roomId, String uid, int elapsed);

    void onUserLeave(String roomId, String uid, int reason);

    void onUserMessageReceived(String roomId, String uid, String message);

    void onUserBinaryMessageReceived(String roomId, String uid, ByteBuffer message);

    void onStreamInfo(JSONObject streamInfo);

    void onFirstVideoFrameSend(String userId);

    void onFirstRemoteVideoFrameDecoded(GameStreamInfo streamInfo);

    void onUserPublishStream(String uid, GameMediaStreamType type);

    void onUserUnPublishStream(String uid, GameMediaStreamType type, int reason);

    void onFirstVideoFramePushed();

    void onFirstNoBlackFrame();

    void onTokenWillExpire();

    void onClarityChanged(int fps, int kBitrate);

    void onEvent(String eventData);

    /**
     * Timestamps are in microseconds, presentation first and decode second; codec, picture type
     * and rotation arrive as raw ints.
     */
    void onEncodedVideoFrame(byte[] data, long timestampUs, long timestampDtsUs, int width, int height,
                             int videoCodecType, int videoPictureType, int videoRotation);

    void onLogReportDirect(String list, String jsonInfo);
}
