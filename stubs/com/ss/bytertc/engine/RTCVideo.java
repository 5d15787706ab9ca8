/*
 * Stand-in for the RTC engine SDK, which can't be had here. It acts as one plain RTC room with no
 * network: it logs what it is told, counts the frames pushed into the room and calls the node's
 * event handler back as an engine would. It is not the SDK and sends nothing anywhere.
 */
package com.ss.bytertc.engine;

import android.content.Context;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure.VideoStreamDescription;
import com.android.streamingengine.StreamManager.IStreamNodeEventHandler;
import com.android.streamingengine.StreamManager.IStreamingEngine;
import com.android.streamingengine.StreamManager.RTCAudioEventListener;
import com.android.streamingengine.StreamManager.RTCVideoEventListener;
import com.android.streamingengine.StreamManager.StreamingConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * State lives in volatile flags and atomic counters: joinRoom sets the joined flag and reports
 * success at once, frames and messages count only while joined and unmuted, and leaveRoom or unint
 * clear the flag.
 */
public class RTCVideo implements IStreamingEngine {
    private static final String TAG = "RTCVideoStandIn";

    public static String getSDKVersion() {
        return "rtc-stand-in-1.0";
    }

    private IStreamNodeEventHandler mHandler;
    private String mRoomId;
    private volatile boolean mJoined = false;
    private volatile boolean mVideoMuted = false;
    private volatile boolean mAudioMuted = false;
    private final AtomicLong mVideoFrames = new AtomicLong();
    private final AtomicLong mAudioFrames = new AtomicLong();
    private final AtomicLong mMessageId = new AtomicLong();
    private int mKeyFrameRequests = 0;

    @Override
    public int init(Context context, String appId, HWDeviceContext hwContext, IStreamNodeEventHandler handler,
                    Map<String, Object> info, StreamingConfig config) {
        ALogUtil.i(TAG, "init appId:" + appId + " info:" + info);
        mHandler = handler;
        return 0;
    }

    @Override
    public int joinRoom(String roomId, String token, String uid, boolean manualPublish, boolean encodedInput) {
        ALogUtil.i(TAG, "joinRoom room:" + roomId + " uid:" + uid + " manualPublish:" + manualPublish
                + " encodedInput:" + encodedInput);
        // A null or empty room id is the only rejection; token and uid are never checked.
        if (roomId == null || roomId.isEmpty()) {
            return -1;
        }
        mRoomId = roomId;
        mJoined = true;
        if (mHandler != null) {
            mHandler.onJoinRoomResult(roomId, uid, 0, 0, 0);
        }
        return 0;
    }

    @Override
    public int leaveRoom() {
        ALogUtil.i(TAG, "leaveRoom room:" + mRoomId + " took video frames:" + mVideoFrames.get()
                + " audio frames:" + mAudioFrames.get());
        boolean wasJoined = mJoined;
        mJoined = false;
        if (wasJoined && mHandler != null) {
            mHandler.onLeaveRoom();
        }
        return 0;
    }

    @Override
    public int renewToken(String token) {
        ALogUtil.i(TAG, "renewToken");
        return 0;
    }

    @Override
    public int publish(boolean isPublish) {
        ALogUtil.i(TAG, "publish " + isPublish);
        return 0;
    }

    @Override
    public long sendMessage(String uid, String message, long seq) {
        if (!mJoined) {
            return 0;
        }
        // Message ids start at 1, so a return of 0 always means not joined.
        long id = mMessageId.incrementAndGet();
        ALogUtil.i(TAG, "sendMessage #" + id + " to:" + uid + " msg:" + message);
        return id;
    }

    @Override
    public long sendBinaryMessage(String uid, byte[] message) {
        if (!mJoined) {
            return 0;
        }
        long id = mMessageId.incrementAndGet();
        ALogUtil.i(TAG, "sendBinaryMessage #" + id + " to:" + uid + " bytes:" + message.length);
        return id;
    }

    /** This room has no remote audio, so a pull fills 0 bytes. */
    @Override
    public Object callFun(String name, Object[] args) {
        ALogUtil.i(TAG, "callFun " + name);
        return 0;
    }

    /**
     * A zero-copy frame is handed back through frameRecycle once the room is done with it, taken
     * or not.
     */
    @Override
    public boolean pushVideoFrame(GameVideoFrame frame) {
        boolean taken = mJoined && !mVideoMuted;
        if (taken && mVideoFrames.incrementAndGet() == 1) {
            ALogUtil.i(TAG, "first video frame " + frame.width + "x" + frame.height + " format:" + frame.format);
        }
        if (frame.frameRecycle != null) {
            frame.frameRecycle.recycle();
        }
        return taken;
    }

    @Override
    public boolean pushAudioFrame(GameAudioFrame frame) {
        if (!mJoined || mAudioMuted) {
            return false;
        }
        mAudioFrames.incrementAndGet();
        return true;
    }

    @Override
    public int setVideoEncodeConfigure(List<VideoStreamDescription> videoConfig) {
        ALogUtil.i(TAG, "setVideoEncodeConfigure " + videoConfig);
        return 0;
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        ALogUtil.i(TAG, "muteLocalVideoStream " + mute);
        mVideoMuted = mute;
        return 0;
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        ALogUtil.i(TAG, "muteLocalAudioStream " + mute);
        mAudioMuted = mute;
        return 0;
    }

    @Override
    public int muteRemoteVideoStream(boolean mute) {
        return 0;
    }

    @Override
    public int muteRemoteAudioStream(boolean mute) {
        return 0;
    }

    @Override
    public int setMinRenderFps(int fps) {
        return 0;
    }

    @Override
    public int changeRotation(int rotation) {
        ALogUtil.i(TAG, "changeRotation " + rotation);
        return 0;
    }

    @Override
    public int enableAutoSubscribe(boolean enable) {
        return 0;
    }

    @Override
    public int setRTCAudioEventListener(RTCAudioEventListener listener, GameAudioChannel channel, GameAudioSampleRate sampleRate) {
        return 0;
    }

    @Override
    public int setRTCVideoEventListener(RTCVideoEventListener listener) {
        return 0;
    }

    @Override
    public int setRuntimeParameters(JSONObject params) {
        ALogUtil.i(TAG, "setRuntimeParameters " + params);
        return 0;
    }

    @Override
    public int requestKeyFrame() {
        mKeyFrameRequests++;
        ALogUtil.i(TAG, "requestKeyFrame #" + mKeyFrameRequests);
        return 0;
    }

    @Override
    public void unint() {
        ALogUtil.i(TAG, "unint room:" + mRoomId);
        mJoined = false;
        // With the handler cleared, a later joinRoom still returns 0 but calls no one back until
        // init runs again.
        mHandler = null;
    }
}
