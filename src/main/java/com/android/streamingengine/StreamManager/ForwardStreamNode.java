/*
 * Runs a second engine that joins another room and republishes the main session's video and audio
 * there. The order is init (parse the target room), createStreamingEngine, startPush to join, then
 * stopPush and destroyStreamingEngine; frames and audio are pushed only while joined. As its own
 * engine's event handler it forwards events to StreamManager under this node's room id and keeps
 * the room's client list current; a few engine events are ignored.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.GameStreamInfo;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Forwards the main room into a second room: it joins the room named by a forward command with an
 * engine of its own and pushes the main room's frames and audio into it. The engine's events go
 * to StreamManager tagged with the forward room's id.
 */
public class ForwardStreamNode implements IStreamNode, IStreamNodeEventHandler {
    private static final String TAG = "ForwardStreamNode";
    /**
     * Receives every forwarded engine event.
     */
    private final StreamManager mStreamManager;
    private Context mContext;
    private RoomInfo mRoomInfo;
    private String mRtcDeviceId;
    /**
     * Set by createStreamingEngine and cleared by destroyStreamingEngine; each method reads it
     * once into a local, so a concurrent destroy cannot null it mid-call.
     */
    private volatile IStreamingEngine mEngine;
    /**
     * True only from a successful joinRoom until stopPush; gates all frame and audio pushes.
     */
    private volatile boolean mJoined = false;

    public ForwardStreamNode(StreamManager manager) {
        mStreamManager = manager;
    }

    /**
     * Reads the target room from the forwardInfo JSON: roomId, token, userId, appId. False when it
     * is not JSON or has no roomId.
     */
    public boolean init(Context context, String forwardInfo, String rtcDeviceId) {
        try {
            // Only roomId is required: getString throws when it is absent, while token, userId and
            // appId are optional.
            JSONObject info = new JSONObject(forwardInfo);
            mRoomInfo = new RoomInfo(info.getString("roomId"), info.optString("token"),
                    info.optString("userId"), info.optString("appId"));
        } catch (Exception e) {
            ALogUtil.e(TAG, "bad forwardInfo " + forwardInfo, e);
            return false;
        }
        mContext = context;
        mRtcDeviceId = rtcDeviceId;
        ALogUtil.i(TAG, "init " + mRoomInfo);
        return true;
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.TransferNode;
    }

    @Override
    public boolean createStreamingEngine(EngineFactory.EngineType type) {
        IStreamingEngine engine = EngineFactory.createStreamingEngine(type);
        if (engine == null) {
            return false;
        }
        StreamingConfig config = new StreamingConfig();
        config.mRTCDeviceId = mRtcDeviceId;
        // The engine gets the device id, and the forward room's id serves as the session id.
        Map<String, Object> info = new HashMap<>();
        info.put("device_id", mRtcDeviceId);
        info.put("session_id", mRoomInfo.getRoomId());
        // A negative init result drops the engine without keeping it, so getStreamEngine stays
        // null.
        if (engine.init(mContext, mRoomInfo.getAppId(), new HWDeviceContext(), this, info, config) < 0) {
            ALogUtil.e(TAG, "engine init failed");
            return false;
        }
        mEngine = engine;
        return true;
    }

    @Override
    public boolean startPush() {
        IStreamingEngine engine = mEngine;
        if (engine == null) {
            return false;
        }
        // Joins as the forward info's userId; any non-negative result counts as joined.
        mJoined = engine.joinRoom(mRoomInfo.getRoomId(), mRoomInfo.getToken(), mRoomInfo.getPodUserId(),
                false, false) >= 0;
        ALogUtil.i(TAG, "startPush joined:" + mJoined);
        return mJoined;
    }

    @Override
    public void stopPush() {
        IStreamingEngine engine = mEngine;
        // Leaves only once per join: the flag is cleared first, so repeated calls do nothing.
        if (mJoined && engine != null) {
            mJoined = false;
            engine.leaveRoom();
        }
    }

    @Override
    public void destroyStreamingEngine() {
        IStreamingEngine engine = mEngine;
        // Cleared before unint, so pushes racing with destroy find no engine.
        mEngine = null;
        if (engine != null) {
            engine.unint();
        }
    }

    @Override
    public IStreamingEngine getStreamEngine() {
        return mEngine;
    }

    @Override
    public RoomInfo getRoomInfo() {
        return mRoomInfo;
    }

    @Override
    public void onFrameAvailable(GameVideoFrame frame) {
        IStreamingEngine engine = mEngine;
        // Frames that arrive before the join or after stopPush are dropped silently.
        if (mJoined && engine != null && frame != null) {
            engine.pushVideoFrame(frame);
        }
    }

    @Override
    public boolean pushAudioFrame(GameAudioFrame frame, long requestTime) {
        IStreamingEngine engine = mEngine;
        // False when not joined or without an engine; otherwise the engine's own result.
        return mJoined && engine != null && engine.pushAudioFrame(frame);
    }

    @Override
    public void onJoinRoomResult(String roomId, String uid, int errorCode, int joinType, int elapsed) {
        // Passed through with the engine's own room id, unlike the other events, which use
        // mRoomInfo's id.
        mStreamManager.onJoinRoomResult(roomId, uid, errorCode, joinType, elapsed);
    }

    @Override
    public void onWarning(int warn) {
        mStreamManager.onWarning(mRoomInfo.getRoomId(), warn);
    }

    @Override
    public void onError(int error) {
        mStreamManager.onError(mRoomInfo.getRoomId(), error);
    }

    @Override
    public void onLeaveRoom() {
        mStreamManager.onLeaveRoom(mRoomInfo.getRoomId());
    }

    @Override
    public void onUserJoined(String uid, int elapsed) {
        // Checked first, so a repeated join event does not add the uid twice.
        if (!mRoomInfo.getClientUserList().contains(uid)) {
            mRoomInfo.addClientUser(uid);
        }
        mStreamManager.onUserJoined(mRoomInfo.getRoomId(), uid, elapsed);
    }

    @Override
    public void onUserLeave(String uid, int reason) {
        // Removed from the room's list before StreamManager is told.
        mRoomInfo.removeClientUser(uid);
        mStreamManager.onUserLeave(mRoomInfo.getRoomId(), uid, reason);
    }

    @Override
    public void onUserMessageReceived(String uid, String message) {
        mStreamManager.onUserMessageReceived(mRoomInfo.getRoomId(), uid, message);
    }

    @Override
    public void onUserBinaryMessageReceived(String uid, ByteBuffer message) {
        mStreamManager.onUserBinaryMessageReceived(mRoomInfo.getRoomId(), uid, message);
    }

    @Override
    public void onStreamInfo(JSONObject data) {
        mStreamManager.onStreamInfo(mRoomInfo.getRoomId(), data);
    }

    @Override
    public void onFirstVideoFrameSend(String userid) {
        mStreamManager.onFirstVideoFrameSend(mRoomInfo.getRoomId(), userid);
    }

    @Override
    public void onFirstRemoteVideoFrameDecoded(GameStreamInfo info) {
        mStreamManager.onFirstRemoteVideoFrameDecoded(mRoomInfo.getRoomId(), info);
    }

    @Override
    public void onUserPublishStream(String uid, GameMediaStreamType type) {
        mStreamManager.onUserPublishStream(mRoomInfo.getRoomId(), uid, type);
    }

    @Override
    public void onUserUnPublishStream(String uid, GameMediaStreamType type, int reason) {
        mStreamManager.onUserUnPublishStream(mRoomInfo.getRoomId(), uid, type, reason);
    }

    @Override
    public void onTokenWillExpire() {
        mStreamManager.onTokenWillExpire(mRoomInfo.getRoomId());
    }

    @Override
    public void onEncodedVideoFrame(byte[] data, long pts, long dts, int width, int height,
                                    int videoCodecType, int videoPictureType, int videoRotation) {
        // Encoded frames and, below, log reports are forwarded without a room id.
        mStreamManager.onEncodedVideoFrame(data, pts, dts, width, height, videoCodecType, videoPictureType, videoRotation);
    }

    @Override
    public void onLogReportDirect(String op, String json) {
        mStreamManager.onLogReportDirect(op, json);
    }

    /**
     * The events from here on are not forwarded from the forward room's engine.
     */
    @Override
    public void onAudioFrameSendStateChanged(String userId, GameFirstFrameSendState state) {
    }

    @Override
    public void onFirstAudioFrameSend(String userid) {
    }

    @Override
    public void onEvent(String key, String value) {
    }

    @Override
    public void onEncoderParameter(EncoderSetting encoderSetting) {
    }

    @Override
    public void onCaptureConfig(int width, int height, int fps) {
    }

    @Override
    public void onStreamConfig(int w, int h, int fps, int kbps) {
    }
}
