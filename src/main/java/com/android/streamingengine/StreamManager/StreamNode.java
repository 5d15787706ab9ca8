/*
 * Runs the outgoing stream for one room. It owns a frame-capture source and a real-time streaming
 * engine, takes captured video and audio frames, filters them and attaches SEI data, then pushes
 * them into the engine. It also handles client messages that change clarity, bitrate and
 * resolution. The expected order is init, which builds the capture and picks a starting clarity,
 * then createStreamingEngine, which creates the engine, joins the room through startPush and sets
 * mEngineReady. Video is forwarded only after muteStream(false) sets mHasPushStream. Engine
 * callbacks are mostly reported to monitoring and passed to the owning StreamManager with this
 * room's id, and clarity or parameter commands run on the supplied Handler.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.cloudgame.Monitor.MonitorCaptureVideoHelper;
import com.android.cloudgame.Monitor.MonitorEngineHelper;
import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AppConfigManager;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.Bytedance.OpInfo;
import com.android.streamingengine.Bytedance.SurfaceControl;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.CaptureConfigure.VideoStreamDescription;
import com.android.streamingengine.FpsAnalyzer.FpsAnalysisManager;
import com.android.streamingengine.GameStreamInfo;
import com.bytedance.datachannelpb.MessageData;
import com.bytedance.datachannelpb.command.CommandDelayTest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ss.bytertc.engine.RTCVideo;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamNode implements IStreamNode, IStreamNodeEventHandler {
    /**
     * init appends "[roomId]" to this tag, so each node's log lines name their room.
     */
    private String TAG = "StreamNode";
    /**
     * Runs mRepaintRunnable and the posted clarity and streaming-parameter commands. Those
     * commands therefore run on this handler's thread, not on the thread that delivered the client
     * message.
     */
    private final Handler mHandler;
    private StreamManager mStreamManager;
    private IStreamingEngine mStreamingEngine = null;
    private Context mContext;
    /**
     * Collects check ids from touch messages and from op_type 255 messages, then turns them into
     * delay-test SEI payloads for outgoing frames.
     */
    DelayTest mDelayTest = new DelayTest();
    /**
     * Fed by op_type 256 messages. While its SEI flag is set, its payload replaces the delay-test
     * payload.
     */
    NetTest mNetTest = new NetTest();

    /**
     * Guards creation, teardown and most calls on mStreamingEngine, so reconfiguration, repaint
     * and token renewal never overlap destroyStreamingEngine tearing the engine down.
     */
    private final Object mEngineLock = new Object();

    /**
     * Read from the screen once, when the node is built. changeRotation replaces it, and startPush
     * hands it to the engine before joining the room.
     */
    private int mRotation = ScreenUtils.getOrientation();
    private static final long UPDATE_SCREEN_PERIOD = 50; // 50ms
    /**
     * Delay in ms before mRepaintRunnable forces a repaint. It is 33 on one specific product model
     * and 34 elsewhere, which gives roughly 30 forced repaints a second when no frames arrive.
     */
    private static final long REPAINT_SCREEN_PERIOD = "Kbox".equals(SystemProperties.get("ro.product.model")) ? 33 : 34;
    /**
     * Becomes true only as the last step of createStreamingEngine, and destroyStreamingEngine
     * clears it first. It gates messaging, token renewal, muting, profile updates and every audio
     * and video push.
     */
    private volatile boolean mEngineReady = false; // Is rtc engine ready ?
    /**
     * Re-armed by each startPush. pushVideoFrame clears it on the first frame pushed in the main
     * room, so the first-frame notices fire once per join.
     */
    private volatile boolean mFirstFrame;
    /**
     * Wall-clock ms of the last SEI generation. Zero means none has happened yet, so the first
     * reported gap is 0.
     */
    private long mLastFrameTime = 0;
    /**
     * While this is true and the config disables black-frame pushing, ignoreBlackFrame checks each
     * frame and drops black ones. The first frame that passes clears it; muteStream(false) and
     * onAppLaunched set it again.
     */
    private volatile boolean mIsBlackFrame = true; // Is Black Frame  ?
    private volatile boolean isUserFramePushed = false;

    /**
     * Set only by muteStream(false) and cleared by mute or stopPush. pushVideoFrame drops every
     * frame while it is false, even when the engine is ready.
     */
    private volatile boolean mHasPushStream = false;

    /**
     * Raised by updateVideoProfile while the capture is stopped and resized, so frames that arrive
     * mid-change are recycled instead of pushed.
     */
    private volatile boolean mPausePushStream = false;
    private boolean isMainRoom = false;
    private RoomInfo mRoomInfo = new RoomInfo();
    private StreamingConfig mStreamingConfig;
    private ClarityManager mClarityManager = new ClarityManager();
    /**
     * The current clarity level. A value of -1 means none is recorded: it is set that way at init
     * and destroy, and by the forced 720 or smooth modes in selectClarity.
     */
    private int mClarityIndex = -1;
    private VideoConfigManager mVideoConfigManager = new VideoConfigManager();
    /**
     * True when the starting clarity index is 0 or less. Client clarity commands then use
     * updateClarity, which changes bitrate only, unless the online_list property is "1".
     */
    private boolean mUseDefauleClarityList = true;
    private IFrameCapture mFrameCapture;
    /**
     * The capture type chosen in initAndStartFrameCapture. Resolution, SEI and teardown paths
     * compare it with FrameCaptureFactory constants.
     */
    private int mCaptureType = 0;
    private StreamStatistics mStreamStatistics;
    private boolean mFirstAudioFrame = false;
    /**
     * Set by onAppLaunched and consumed by notifyFistVideoFrame. Writes that also touch
     * mStreamStatistics hold the node's own monitor.
     */
    private volatile boolean mAppLaunched = false;
    /**
     * Set only by notifyFistVideoFrame, and nothing in this class clears it, so the push-based
     * first-frame notice fires once per node.
     */
    private boolean mFirstFrameReported = false;
    /**
     * When true and the device is rotated, setVideoEncodeConfigure swaps the width and height of
     * the first description.
     */
    private boolean mForceRotation = false;

    /**
     * Guards mOpInfo and mOpIndex. Messages add entries while the frame callback drains them, so
     * both sides lock this object.
     */
    private final Object mOpInfoLock = new Object();
    /**
     * Recent touch messages kept for the touch dump, capped at 100 entries. The oldest is dropped
     * once the cap is exceeded.
     */
    private Queue<OpInfo> mOpInfo = new LinkedList<>();
    /**
     * Counts every touch op recorded since the node was built. The frame callback renumbers the
     * ops it takes from 1.
     */
    private long mOpIndex = 0;

    /**
     * Result codes sent back to clients. streamingParameterCommand adds the stream dimensions only
     * for RESULT_SUCCESS.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_PARAMETER_ERROR = 2;

    /**
     * Keeps frames flowing for frame formats 4 and 5. onFrameAvailable pushes this back with every
     * such frame, so it only runs after a full period with no frame. It then forces a repaint,
     * counts a duplicate frame and reschedules itself.
     */
    private final Runnable mRepaintRunnable = new Runnable() {
        @Override
        public void run() {
            if (mEngineReady) {
                // Holding the engine lock keeps the forced repaint from overlapping the engine
                // teardown in destroyStreamingEngine, which takes the same lock.
                synchronized (mEngineLock) {
                    SurfaceControl.repaintEverything();
                    if(mStreamStatistics!=null) {
                        mStreamStatistics.onDuplicateFrame();
                    }
                }
                // Rescheduling stops once destroyStreamingEngine has nulled the capture, or once
                // mEngineReady is false at the next run.
                if (mFrameCapture != null)
                    mHandler.postDelayed(mRepaintRunnable, REPAINT_SCREEN_PERIOD);
            }
        }
    };

    /**
     * Only stores the handler and manager. No capture or engine exists until init and
     * createStreamingEngine run.
     */
    public StreamNode(Handler handler, StreamManager control) {
        mHandler = handler;
        mStreamManager = control;
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.StreamNode;
    }

    @Override
    public boolean init(Context context, StreamingConfig stConfig, RoomInfo info, boolean isMain) {
        MonitorEngineHelper.initStreamEngine(info.getAppId(),info.getRoomId(),info.getPodUserId());
        MonitorEngineHelper.reportStreamCreateEngine(info.getRoomId());

        mContext = context;
        mStreamingConfig = stConfig;
        TAG = TAG + "[" + info.getRoomId() + "]";
        mRoomInfo = info;
        isMainRoom = isMain;
        mForceRotation = stConfig.mForceRotation;
        ALogUtil.i(TAG, "init ,setExCaptureType " + mStreamingConfig.mExCaptureType + " ,isbtd2:"
                + stConfig.mIsBTD2 + " ,max_bitrate:" + stConfig.mMaxBitrate + " ,clarity_index:" + stConfig.mInitClarityId);

        // The clarity list and index are reset before selection, so a reused node does not keep an
        // old level.
        mClarityManager.initList();
        mClarityManager.reset();
        mClarityIndex = -1;
        // These factory-wide settings are written before initAndStartFrameCapture asks the factory
        // for a capture.
        FrameCaptureFactory.setIsZeroCopy(stConfig.mIsZeroCopy);
        FrameCaptureFactory.setYuvBufferSize(stConfig.mYuvBufferSize);
        FrameCaptureFactory.setExCaptureType(mStreamingConfig.mExCaptureType);
        // The capture must exist before selectClarity runs, because updateVideoProfile stops,
        // resizes and restarts it and reads the capture type.
        initAndStartFrameCapture(mRoomInfo.getRoomId());

        // Set default clarity.
        mClarityIndex = mStreamingConfig.mInitClarityId;
        // No engine exists yet, so updateVideoProfile inside returns false and onClarityChanged is
        // not sent. The chosen resolution, fps and kbps still stay in mVideoConfigManager for
        // createStreamingEngine and startPush to read.
        selectClarity(mClarityIndex, mStreamingConfig.mInitFps, mStreamingConfig.mInitBitrate);
        mVideoConfigManager.setEncodeInfo(stConfig.mMinBitratePer, stConfig.mH265BitratePer);

        // 设置档位的最大比特率限制
        mClarityManager.mMaxBitrate = stConfig.mMaxBitrate;
        // The clarity list is loaded after the initial selection, so that selection looked up the
        // list built by initList.
        if (stConfig.mIsBTD2) {
            ALogUtil.i(TAG, "init setClarityInfos Ex");
            mClarityManager.setClarityInfosExBTD2();
        } else if (stConfig.mClarityInfoList != null) {
            mClarityManager.setClarityInfos(stConfig.mClarityInfoList);
        }
        return true;
    }

    @Override
    public boolean startPush() {
        if (mStreamingEngine == null) {
            ALogUtil.e(TAG, "startPush error engine is null");
            return false;
        }

        // A repeated start leaves the room first. stopPush only leaves when the engine is ready,
        // and the first call from createStreamingEngine happens before that.
        if (mHasPushStream == true) {
            stopPush();
        }
        List<VideoStreamDescription> videoConfig = new ArrayList<>();
        videoConfig.add(mVideoConfigManager.getTargetStreamDsp());
        setVideoEncodeConfigure(videoConfig);

        mFirstFrame = true;
        reportStartPush();
        ALogUtil.i(TAG, "GameStartup pod ready to joinChannel userId = " +
                mRoomInfo.getPodUserId() + " roomId = " + mRoomInfo.getRoomId());

        mStreamingEngine.changeRotation(mRotation);
        // Passed to joinRoom as the manual-publish flag. The publish method then turns publishing
        // on and off.
        boolean manualPublish = true;

        MonitorEngineHelper.reportStreamJoinRoom(mRoomInfo.getRoomId());
        // The last argument is true only for the surface-texture-encoder capture type.
        int ret = mStreamingEngine.joinRoom(
                mRoomInfo.getRoomId(),
                mRoomInfo.getToken(),
                mRoomInfo.getPodUserId(),
                manualPublish,
                getCaptureType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER);
        if (ret < 0) {
            MonitorEngineHelper.reportStreamPodJoinFailed(mRoomInfo.getRoomId(),ret);
            ALogUtil.e(TAG, "joinRoom roomId = "
                    + mRoomInfo.getRoomId() + " podUserId = "
                    + mRoomInfo.getPodUserId() + " mRotation = " + mRotation + " ret = " + ret);
            return false;
        }
        reportPodJoinRoom(mRoomInfo.getToken(), getCaptureType(), mRotation);
        ALogUtil.i(TAG, "startPush roomId = " + mRoomInfo.getRoomId() + " podUserId = " + mRoomInfo.getPodUserId() + " mRotation = " + mRotation);
        return true;
    }

    @Override
    public void stopPush() {
        ALogUtil.i(TAG, "stopPush mEngineReady:" + mEngineReady);
        mHasPushStream = false;

        if (!mEngineReady) {
            return;
        }
        if (mStreamingEngine != null)
            mStreamingEngine.leaveRoom();
    }

    @Override
    public int refreshToken(String token) {
        // Avoid calling rtc before engine ready.
        if (!mEngineReady)
            return 0;
        int ret = 0;
        synchronized (mEngineLock) {
            if (mStreamingEngine != null)
                ret = mStreamingEngine.renewToken(token);
        }
        return ret;
    }

    @Override
    public void publish(boolean is_publish) {
        ALogUtil.i(TAG, "publish " + is_publish);
        if(mStreamingEngine!=null) {
            mStreamingEngine.publish(is_publish);
        }
    }

    @Override
    public long sendMessage(String user, String msg, long seq) {
        IStreamingEngine engine = null;
        synchronized (mEngineLock) {
            engine = mStreamingEngine;
        }
        if ( engine != null && mEngineReady ) {
            if (user == null) {
                long id = 0;
                List<String> uList = mRoomInfo.getClientUserList();
                for (String u : uList) {
                    ALogUtil.i(TAG, " uid is null , broadcast to " + u);
                    id = engine.sendMessage(u, msg, seq);
                }
                return id;
            }

            return engine.sendMessage(user, msg, seq);
        }
        ALogUtil.e(TAG, "sendMessage err ");
        return 0;
    }

    @Override
    public long sendBinaryMessage(String uid, byte[] message) {
        if(mStreamingEngine!=null && mEngineReady) {
            return mStreamingEngine.sendBinaryMessage(uid, message);
        }
        return 0;
    }

    @Override
    public void setupRemoteVideoSink(GameStreamInfo streamInfo, GameVideoSink sink, int mode) {
        ALogUtil.i(TAG, "setupRemoteVideoSink " + sink);
        if(mStreamingEngine!=null) {
            mStreamingEngine.callFun("setupRemoteVideoSink",new Object[]{streamInfo, sink, mode});
        }
    }

    @Override
    public void setupAudioSink(GameAudioSink sink, GameAudioChannel channel, GameAudioSampleRate sampleRate) {
        ALogUtil.i(TAG, "GameAudioSink " + sink);
        if(mStreamingEngine!=null) {
            mStreamingEngine.callFun("setupAudioSink",new Object[]{sink, channel, sampleRate});
        }
    }
    @Override
    public boolean pushAudioFrame(GameAudioFrame frame, long size) {
        // Reads the volatile flag once, so a concurrent destroy cannot change the decision partway
        // through.
        final boolean isAppAlive = mEngineReady;
        // avoid illegal state.
        if (!isAppAlive)
            return false;
        if (mStreamStatistics != null) {
            mStreamStatistics.onCaptureAudioFrame();
        }
        IStreamingEngine engine = mStreamingEngine;
        if (engine != null) {
            // Nothing in this class clears mFirstAudioFrame, so the first-audio report happens
            // once per node, not once per join.
            if (!mFirstAudioFrame) {
                mFirstAudioFrame = true;
                MonitorEngineHelper.reportStreamFirstAudioFrame(mRoomInfo.getRoomId(),mRoomInfo.getPodUserId());
                ALogUtil.i(TAG, "GameStartup push first AudioFrame");
            }
            boolean res = engine.pushAudioFrame(frame);
            FpsAnalysisManager.getInstance().DumpAudioFrame(frame.buffer);
            return res;
        }
        return false;
    }

    @Override
    public int setVideoEncodeConfigure(List<VideoStreamDescription> videoConfig) {
        if (mStreamingEngine != null) {

            if(!videoConfig.isEmpty() && mStreamStatistics!=null) {
                mStreamStatistics.setTargetInfo(videoConfig.get(0).width, videoConfig.get(0).height, videoConfig.get(0).maxKbps, videoConfig.get(0).minKbps, videoConfig.get(0).frameRate);
            }
            FpsAnalysisManager.getInstance().setTargetFps(videoConfig.get(0).frameRate);
            // For example, a 720x1280 description becomes 1280x720. The swap edits the description
            // object in place.
            if( mForceRotation == true && ScreenUtils.isDeviceRotated()) {
                CaptureConfigure.VideoStreamDescription config = videoConfig.get(0);
                int tmp = config.width;
                config.width = config.height;
                config.height = tmp;
            }
            // The engine's return value is passed through. updateVideoProfile counts 0 as success;
            // when no engine exists this method also returns 0.
            return mStreamingEngine.setVideoEncodeConfigure(videoConfig);
        }
        ALogUtil.i(TAG, "setVideoEncodeConfigure failed");
        return 0;
    }

    @Override
    public boolean muteStream(boolean mute) {
        ALogUtil.i(TAG, "muteStream " + mute + " cfg:" + mStreamingConfig.toString());
        if (!mEngineReady)
            return false;
        if (mStreamingEngine == null)
            return false;
        mHasPushStream = !mute;
        mIsBlackFrame = !mute;
        boolean success = true;
        synchronized (mEngineLock) {
            int ret = mStreamingEngine.muteLocalVideoStream(mute);
            if (ret != 0) {
                success = false;
            }
            ret = mStreamingEngine.muteLocalAudioStream(mute);
            if (ret != 0) {
                success = false;
            }
        }

        // After the change, a surface-texture-encoder capture is sent its encoder settings again
        // with the flag true. Other capture types get a forced repaint instead.
        if( getCaptureType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER ) {
            if (mFrameCapture != null) {
                mFrameCapture.setEncoderParameter(new EncoderSetting(mStreamingConfig.mWebVideoCodec, mStreamingConfig.mEncoderPar, true));
            }
        } else {
            SurfaceControl.repaintEverything();
        }

        return success;
    }

    @Override
    public boolean publishAudioStream(boolean publish) {
        ALogUtil.i(TAG, "publishAudioStream " + publish);
        return mStreamingEngine.muteLocalAudioStream(!publish) == 0;
    }

    @Override
    public void setRTCAudioEventListener(RTCAudioEventListener listener, GameAudioChannel channel, GameAudioSampleRate sampleRate) {
        ALogUtil.i(TAG, "setRTCAudioEventListener " + listener + " channel:" + channel + " sampleRate:" + sampleRate);
        if (mStreamingEngine != null)
            mStreamingEngine.setRTCAudioEventListener(listener, channel, sampleRate);
    }

    @Override
    public void setRTCVideoEventListener(RTCVideoEventListener listener) {
        ALogUtil.i(TAG, "setRTCVideoEventListener " + listener);
        if (mStreamingEngine != null) {
            mStreamingEngine.setRTCVideoEventListener(listener);
        }
    }

    @Override
    public boolean createStreamingEngine(EngineFactory.EngineType type) {
        int fps = mStreamingConfig.mInitFps;
        int bitrate = mStreamingConfig.mInitBitrate;

        // The clarity table seeds the targets only for a positive index outside BTD2 mode. An
        // unknown index leaves the targets as they were.
        if (mClarityIndex > 0 && !mStreamingConfig.mIsBTD2) {
            ClarityInfo info = mClarityManager.getClarityInfo(mClarityIndex);
            if (info != null) {
                // With mExpectFpsKbps set, the configured fps and kbps win over the clarity
                // table's values.
                if (!mStreamingConfig.mExpectFpsKbps) {
                    mVideoConfigManager.setTargetFps(info.fps);
                    mVideoConfigManager.setTargetKbps(info.kbps);
                }
                // NVHWCCLIENT_RGBA capture keeps its own resolution, so the table's size is
                // skipped for it.
                if(getCaptureType() != FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA) {
                    mVideoConfigManager.setTargetResolution(info.width, info.height);
                }
                if (mStreamingConfig.mExpectWidth > 0 && mStreamingConfig.mExpectHeight > 0) {
                    mVideoConfigManager.setExpectResolution(mStreamingConfig.mExpectWidth, mStreamingConfig.mExpectHeight);
                }
            }
        }
        // The expected resolution is applied whether or not a clarity was used, so it wins over
        // the table's size.
        if (mStreamingConfig.mExpectWidth > 0 && mStreamingConfig.mExpectHeight > 0) {
            mVideoConfigManager.setExpectResolution(mStreamingConfig.mExpectWidth, mStreamingConfig.mExpectHeight);
        }
        mVideoConfigManager.setConfigureFpsKbps(fps, bitrate, false);
        // Falls back to the initial config values when nothing set a target. For example, with
        // mInitFps 30 and no clarity, the target fps becomes 30.
        if (mVideoConfigManager.getTargetFps() == 0) {
            mVideoConfigManager.setTargetFps(fps);
        }
        if (mVideoConfigManager.getTargetKbps() == 0) {
            mVideoConfigManager.setTargetKbps(bitrate);
        }
        synchronized (mEngineLock) {
            ALogUtil.i(TAG, "createRtcEngine " +
                    " fps:" + fps + " kbps:" + bitrate
                    + " podid: rtcVersion = " + RTCVideo.getSDKVersion() + " mClarityIndex:" + mClarityIndex
                    + " capture:" + mFrameCapture);
            if (mStreamingEngine == null) {
                // Filled by the capture when one exists, then passed to the engine's init.
                HWDeviceContext context = new HWDeviceContext();
                if (mFrameCapture != null) {
                    mFrameCapture.getHwContext(context);
                }
                mStreamingEngine = EngineFactory.createStreamingEngine(type);
                if (mStreamingEngine == null) {
                    ALogUtil.e(TAG, "streamingengine creation failed!");
                    return false;
                }
                // Keyed parameters passed to the engine's init. session_id is the room id.
                Map<String, Object> info = new HashMap<>();
                info.put("min_qp", mStreamingConfig.mMinQP);
                info.put("max_qp", mStreamingConfig.mMaxQP);

                info.put("playout_min", mStreamingConfig.mPlayoutMinMs);
                info.put("playout_max", mStreamingConfig.mPlayoutMaxMs);
                info.put("encode_name", mStreamingConfig.mVideoStandard);
                info.put("expected_idc", mStreamingConfig.mRtcExpectIDC);
                info.put("business_id", mStreamingConfig.mRtcBussiness);

                info.put("device_id", mStreamingConfig.mRTCDeviceId);

                info.put("ip", mStreamingConfig.mWebTransportEndPointIp);
                info.put("port", mStreamingConfig.mWebTransportEndPointPort);
                info.put("rtcab_config", mStreamingConfig.mRtcAbLabel);
                info.put("session_id", mRoomInfo.getRoomId());
                ALogUtil.i(TAG, "init parameter " +
                        " min_qp " + mStreamingConfig.mMinQP +
                        " max_qp " + mStreamingConfig.mMaxQP +
                        " encode_name " + mStreamingConfig.mVideoStandard +
                        " device_id " + mStreamingConfig.mRTCDeviceId +
                        " ip " + mStreamingConfig.mWebTransportEndPointIp +
                        " port " + mStreamingConfig.mWebTransportEndPointPort +
                        " bid " + mStreamingConfig.mRtcBussiness);

                int ret = mStreamingEngine.init(mContext, mRoomInfo.getAppId(), context, this, info, mStreamingConfig);
                // A negative init result discards the engine and reports -1, and mEngineReady
                // stays false.
                if (ret < 0) {
                    ALogUtil.i(TAG, "streamingengine  init error ");
                    mStreamingEngine = null;
                    MonitorEngineHelper.reportStreamCreateEngineCompleted(mRoomInfo.getRoomId(),-1);
                    return false;
                }
                MonitorEngineHelper.reportStreamCreateEngineCompleted(mRoomInfo.getRoomId(),0);
                // The manager is told the final target fps and kbps once the engine is up.
                mStreamManager.onClarityChanged(mRoomInfo.getRoomId(), mVideoConfigManager.getTargetFps(), mVideoConfigManager.getTargetKbps());
            } else {
                ALogUtil.i(TAG, "streamingEngine not is null !!!");
            }
            // Re-arms black-frame filtering for the new session, and the user-frame marker is
            // reset.
            if (mStreamingConfig.mDisablePushBlackFrame) {
                mIsBlackFrame = true;
            }
            isUserFramePushed = false;
            boolean enableCamera = AppConfigManager.getInstance().mEnableCamera;
            boolean enableMic = AppConfigManager.getInstance().mEnableMic;
            // The order matters: auto-subscribe and the remote camera and mic flags are set before
            // startPush joins the room. The remote streams are muted to match the flags after
            // joining, and the ready flag is set last.
            enableRemoteStreams(enableCamera, enableMic);
            mStreamingEngine.callFun("remoteCameraMicCtl",new Object[]{enableCamera, enableMic});
            startPush();
            mStreamingEngine.muteRemoteVideoStream(!enableCamera);
            mStreamingEngine.muteRemoteAudioStream(!enableMic);
            mStreamingEngine.setMinRenderFps(mStreamingConfig.mTargetMinFps);
            mEngineReady = true;

            // Reports the initial configured bitrate, not the clarity target, as the middleware
            // bitrate.
            sendMiddlewareBitrate(bitrate);
            return true;
        }
    }

    /**
     * Turns on auto-subscribe when the camera or mic is enabled. It never turns it off.
     */
    private void enableRemoteStreams(boolean enableCamera, boolean enableMic) {
        if (enableCamera || enableMic) {
            ALogUtil.i(TAG, "enableRemoteStreams: " + enableCamera + ", " + enableMic);
            if (mStreamingEngine != null) {
                mStreamingEngine.enableAutoSubscribe(true);
            }
        }
    }

    @Override
    public void destroyStreamingEngine() {
        mEngineReady = false;
        ALogUtil.i(TAG, "destroyStreamingEngine start");
        if (mFrameCapture != null) {
            mFrameCapture.stop();
            // An NVHWCCLIENT_RGBA capture is stopped and returned to the factory but not released
            // here.
            if( getCaptureType() != FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA ) {
                mFrameCapture.release();
            }
            FrameCaptureFactory.releaseFrameCapture(mRoomInfo.getRoomId(), mCaptureType);
            mFrameCapture = null;
        }

        synchronized (mEngineLock) {
            ALogUtil.i(TAG, "destroyRtcEngine: mStreamingEngine="+mStreamingEngine);
            // Returns early when no engine exists. The client list, clarity, statistics and
            // repaint resets below then do not run.
            if (mStreamingEngine == null)
                return;
            reportDestroy();
            if (mStreamingEngine != null) {
                mStreamingEngine.callFun("remoteCameraMicCtl",new Object[]{false, false});
                mStreamingEngine.unint();
                mStreamingEngine = null;
            }
        }
        mRoomInfo.removeClientUserAll();

        mVideoConfigManager.reset();
        mClarityManager.reset();
        mClarityIndex = -1;
        if (mStreamStatistics != null) {
            mStreamStatistics.clear();
            mStreamStatistics = null;
        }

        if (mHandler != null) {
            // Handler.hasCallbacks exists from API 29. There the loop removes every pending
            // repaint, while older versions get a single removeCallbacks call.
            if (Build.VERSION.SDK_INT >= 29) {
                while(mHandler.hasCallbacks(mRepaintRunnable)) {
                    mHandler.removeCallbacks(mRepaintRunnable);
                }
            } else {
                mHandler.removeCallbacks(mRepaintRunnable);
            }
        }
        ALogUtil.i(TAG, "destroyStreamingEngine end");
    }

    @Override
    public int pullExternalAudioFrame(GameAudioFrame frame) {
        if (mStreamingEngine != null) {
            return (int) mStreamingEngine.callFun("pullExternalAudioFrame",new Object[]{frame});
        }
        return -1;
    }

    @Override
    public IStreamingEngine getStreamEngine() {
        return mStreamingEngine;
    }

    @Override
    public void changeRotation(int rotation) {
        ALogUtil.i(TAG, "changeRotation " + rotation);
        if (rotation != mRotation) {
            mVideoConfigManager.setVideoOrientation(rotation);
            List<VideoStreamDescription> videoConfig = new ArrayList<>();
            videoConfig.add(mVideoConfigManager.getTargetStreamDsp());

            synchronized (mEngineLock) {
                setVideoEncodeConfigure(videoConfig);
            }
            ALogUtil.i(TAG, "changeRotation captureType:" + getCaptureType());

            if (mFrameCapture != null) {
                // Non-encoder captures take VideoConfigManager's target width and height. The
                // encoder capture takes the target stream description's size.
                if (!(getCaptureType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER)) {
                    mFrameCapture.updateResolution(mVideoConfigManager.getTargetWidth(), mVideoConfigManager.getTargetHeight());
                }
                else {
                    VideoStreamDescription des = mVideoConfigManager.getTargetStreamDsp();
                    mFrameCapture.updateResolution(des.width, des.height );
                    ALogUtil.i(TAG, "changeRotation updateResolution width:" + des.width + " height:" + des.height);
                }
                // Passes 0x0 as the size together with the current crop flag (1 or 0), orientation
                // lock and force-rotation setting.
                mFrameCapture.changeOversize(0, 0, mVideoConfigManager.getCrop() ? 1 : 0, mVideoConfigManager.getLockOrientation(), mStreamingConfig.mForceRotation);
            }
        }
        mRotation = rotation;
        if (mStreamingEngine != null)
            mStreamingEngine.changeRotation(rotation);
    }

    /**
     * Picks and starts the capture. NV cards start from NVHWCCLIENT_RGBA and others from
     * SURFACE_TEXTURE_TO_YUV, then the factory refines the choice with the board generation.
     * Multi-room rules apply next, and one specific media provider value overrides everything with
     * TYPE_SURFACE_TEXTURE.
     */
    private void initAndStartFrameCapture(String roomId) {
        int target = FrameCaptureFactory.selectCaptureType(mStreamingConfig.mIsNvCard
                ? FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA : FrameCaptureFactory.TYPE_SURFACE_TEXTURE_TO_YUV,
                mStreamingConfig.mBoardCard2Gen);
        // multiroom push stream mode .
        target = selectMultiRoomCaptureType(target);
        if (Objects.equals(mStreamingConfig.mMediaProvider, "llama")) {
            target = FrameCaptureFactory.TYPE_SURFACE_TEXTURE;
        }
        ALogUtil.i(TAG, "initAndStartFrameCapture  target " + target + " room:" + roomId);
        mFrameCapture = FrameCaptureFactory.getFrameCapture(target, roomId, this);

        //上报抓帧类型，直接创建并缓存监控数据对象
        MonitorCaptureVideoHelper.getInstance().setCaptureReportInterval(mStreamingConfig.mCaptureReportInterval);
        // Locks with onAppLaunched so that a launch arriving before the statistics exist is
        // replayed onto the new statistics object.
        synchronized ( this ) {
            mStreamStatistics = MonitorCaptureVideoHelper.getInstance().createStreamStatistics(roomId,target);
            if (mAppLaunched) {
                mStreamStatistics.onAppLaunched();
            }
        }
        mCaptureType = target;
        // Only the main room writes the factory-wide capture type.
        if (isMainRoom) {
            FrameCaptureFactory.setFrameCaptureType(target);
        }

        // Statistics are attached before init and start, so the capture reports from its first
        // frame.
        if (mFrameCapture != null) {
            mFrameCapture.setStreamStatistics(mStreamStatistics);
            mFrameCapture.init(mContext, this);
            mFrameCapture.enableRotation(FrameCaptureFactory.IsEnableRotation());
            mFrameCapture.enableSharpen(mStreamingConfig.mEnableSharpen, mStreamingConfig.mSharpnessJsonStr);
            mFrameCapture.start();
        }
    }

    /**
     * Applies only in multiplayer mode. Mode 0 moves non-main rooms to TYPE_GAME_SURFACE, mode 1
     * moves every room there, and any other mode keeps the target.
     */
    private int selectMultiRoomCaptureType(int target) {
        // multiroom push stream mode .
        if (mStreamManager.isMultiPlayerMode()) {
            ALogUtil.i(TAG, " selectMultiRoomCaptureType mode " + mStreamingConfig.mMultiRoomPushStreamMode);
            switch (mStreamingConfig.mMultiRoomPushStreamMode) {
                case 0:
                    if (!isMainRoom) {
                        target = FrameCaptureFactory.TYPE_GAME_SURFACE;
                    }
                    break;
                case 1:
                    target = FrameCaptureFactory.TYPE_GAME_SURFACE;
                    break;
                default:
                    break;
            }
        }
        ALogUtil.i(TAG, " selectMultiRoomCaptureType " + target);
        return target;
    }

    @Override
    public void fixedRotation(boolean enable) {
        if (mFrameCapture != null) {
            mFrameCapture.fixedRotation(enable);
        }
    }

    @Override
    public void enableRotation(boolean enable) {
        if (mFrameCapture != null) {
            mFrameCapture.enableRotation(enable);
        }
    }

    @Override
    public void updateResolution(int width, int height) {
        ALogUtil.i(TAG, "updateResolution " + width + "x" +
                " capture_type " + getCaptureType());

        if (mFrameCapture != null) {
            VideoStreamDescription des = mVideoConfigManager.getTargetStreamDsp();
            if( getCaptureType() != FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER) {
                mFrameCapture.updateResolution(width, height);
            }
            else {
                mFrameCapture.updateResolution(des.width, des.height);
            }
        }
    }

    @Override
    public void changeOversize(int w, int h) {
        ALogUtil.i(TAG, "changeOversize " + w + "x" + h + " crop:" + mStreamingConfig.mCropMode);
        mVideoConfigManager.setVideoCropInfo(w, h, mStreamingConfig.mCropMode);
        if (mFrameCapture != null) {
            mFrameCapture.changeOversize(w, h, mVideoConfigManager.getCrop() ? 1 : 0,
                    mVideoConfigManager.getLockOrientation(), mStreamingConfig.mForceRotation);
        }

        synchronized (mEngineLock) {
            if (mStreamingEngine != null) {
                List<VideoStreamDescription> videoConfig = new ArrayList<>();
                videoConfig.add(mVideoConfigManager.getTargetStreamDsp());
                setVideoEncodeConfigure(videoConfig);
            }

        }
    }

    /**
     * Pushes a frame only when all four checks pass: an engine exists, the frame is non-null,
     * streaming is on and no profile change is running. Frames that fail these checks are returned
     * to their recycler.
     */
    private void pushVideoFrame(GameVideoFrame frame) {
        final IStreamingEngine engine = mStreamingEngine;
        if (engine != null && frame != null && mHasPushStream && !mPausePushStream) {
            // SEI is attached before the readiness check, so a frame's SEI is generated even if
            // the frame is not pushed.
            videoFrameAddSei(frame);
            try {
                if (mEngineReady) {
                    // Only the main room reports the first pushed frame, once per startPush.
                    if (mFirstFrame && isMainRoom) {
                        mFirstFrame = false;
                        mStreamManager.onFirstVideoFramePushed(mRoomInfo.getRoomId());
                        reportPodFirstFramePushed();
                        ALogUtil.d(TAG, "GameStartup pushed first video frame");
                        MonitorEngineHelper.reportStreamFirstVideoFrame(mRoomInfo.getRoomId(),mRoomInfo.getPodUserId());
                    }

                    // The push time is measured in ns and stored in µs. For example, 2,500,000 ns
                    // becomes 2500.
                    long pushFrametTime = System.nanoTime();
                    boolean bOk = engine.pushVideoFrame(frame);
                    pushFrametTime = System.nanoTime() - pushFrametTime;
                    pushFrametTime = pushFrametTime/1000;
                    // Main-room frames also go to the transfer node, whatever the push result.
                    if(isMainRoom)  {
                        mStreamManager.pushTransferNodeVideoFrame(frame);
                    }

                    if (bOk) {
                        if (!isUserFramePushed)
                            isUserFramePushed = true;
                        if (mStreamStatistics != null)
                            mStreamStatistics.onPushFrame(frame.stride, frame.height , pushFrametTime);
                        FpsAnalysisManager.getInstance().onVideoPushFrame();
                    }
                    else {
                        reportLostVideoFrame();
                        ALogUtil.e(TAG, "lost a frame......");
                    }
                }
            } catch (Exception err) {
                // Exceptions are printed and not rethrown, so the frame callback returns normally.
                err.printStackTrace();
            }
        } else {
            if (frame != null && frame.frameRecycle != null)
                frame.frameRecycle.recycle();
        }
    }

    public int getCaptureType() {
        return mCaptureType;
    }

    /**
     * Returns true only while filtering is armed and the capture reports the frame as black. With
     * the pre-launcher setting, or on the first non-black frame, it disarms the filter, so later
     * frames skip detection.
     */
    private boolean ignoreBlackFrame(GameVideoFrame frame) {
        if (mStreamingConfig == null)
            return false;
        if (mStreamingConfig.mDisablePushBlackFrame && mIsBlackFrame) {
            if (!mStreamingConfig.getBizConfig().mPreLauncher
                    && mFrameCapture.isBlackFrame(frame)) {
                ALogUtil.d(TAG, "GameStartup ignore black frame ...... , algo:" + frame.mFrameDetectionAlgo);
                return true;
            } else {
                ALogUtil.d(TAG, "GameStartup is not black frame");
                mIsBlackFrame = false;
            }
        }
        return false;
    }

    @Override
    public RoomInfo getRoomInfo() {
        return mRoomInfo;
    }

    /**
     * Pulls extra_data.check_id from a touch message into the delay test. A missing or null field
     * returns silently, and parse errors are printed.
     */
    private void onTouchEvent(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            if (!jsonObject.has("extra_data") || jsonObject.isNull("extra_data")) {
                return;
            }
            JSONObject extraData = jsonObject.getJSONObject("extra_data");
            if (!extraData.has("check_id") || extraData.isNull("check_id")) {
                return;
            }

            int checkid = extraData.getInt("check_id");
            mDelayTest.offer(checkid);

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Attaches SEI to frames of capture types other than SURFACE_TEXTURE and
     * SURFACE_TEXTURE_TO_YUV. Net-test data comes first; otherwise any pending delay-test event is
     * encoded as protobuf or JSON.
     */
    private void videoFrameAddSei(GameVideoFrame frame) {
        if( (getCaptureType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE
                || getCaptureType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE_TO_YUV)) {
            return;
        }

        // Ms since the previous SEI generation. For example, 1000 then 1033 gives 33.
        long sendLocalTime = 0;
        if (mLastFrameTime != 0) {
            sendLocalTime = System.currentTimeMillis() - mLastFrameTime;
        }
        mLastFrameTime = System.currentTimeMillis();
        // Cleared first so a frame never carries SEI when no event is pending or encoding fails.
        frame.extentData = null;
        boolean isNetTest = mNetTest.getNetTestSEI();
        try {
            if (isNetTest) {
                JSONObject jsonObject = mNetTest.generateNetTestEvent(frame.captureElapse, frame.convertElapse);
                frame.extentData = ByteBuffer.wrap(jsonObject.toString().getBytes());
                return;
            }
            JSONObject jsonObject;
            jsonObject = mDelayTest.generateDelayTestEvent(sendLocalTime);
            if (jsonObject != null) {
                // Protobuf is used only when JSON is not forced, the business config supports it,
                // the device is not Bybox, and either fusion is on or the client SDK passes
                // isSupportSeiPB. Otherwise the JSON text bytes are sent, and a null wrap leaves
                // no SEI.
                if (!mStreamingConfig.mforceSeiJson
                        && mStreamingConfig.getBizConfig().mIsSupportPb &&
                        !mStreamingConfig.mIsBybox &&
                        (mStreamingConfig.mIsFusion || isSupportSeiPB())) {
                    byte[] data = CommandDelayTest.wrapData(jsonObject);
                    if (data != null) {
                        frame.extentData = ByteBuffer.wrap(data);
                    }
                } else {
                    frame.extentData = ByteBuffer.wrap(jsonObject.toString().getBytes());
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public ByteBuffer generateSei(DelayTest.TestCheckCmd checksCmd) {
        ByteBuffer data = null;

        long sendLocalTime = 0;
        if (mLastFrameTime != 0) {
            sendLocalTime = System.currentTimeMillis() - mLastFrameTime;
        }
        mLastFrameTime = System.currentTimeMillis();

        boolean isNetTest = mNetTest.getNetTestSEI();
        try {
            if (isNetTest) {
                JSONObject jsonObject = mNetTest.generateNetTestEvent(0, 0);
                data = ByteBuffer.wrap(jsonObject.toString().getBytes());
                return data;
            }
            JSONObject jsonObject;
            jsonObject = mDelayTest.generateDelayTestEvent(sendLocalTime);
            if (jsonObject != null) {
                DelayTest.TestCheckCmd checkCmd = mDelayTest.getCurrentCheckCmd();
                if (checksCmd != null && checkCmd != null) {
                    checksCmd.frames = checkCmd.frames;
                    checksCmd.check_id = checkCmd.check_id;
                    checksCmd.offer_time_nano = checkCmd.offer_time_nano;
                }

                if (!mStreamingConfig.mforceSeiJson &&
                        mStreamingConfig.getBizConfig().mIsSupportPb &&
                        !mStreamingConfig.mIsBybox &&
                        (mStreamingConfig.mIsFusion || isSupportSeiPB())) {
                    byte[] pbConvert = CommandDelayTest.wrapData(jsonObject);
                    if (pbConvert != null) {
                        data =  ByteBuffer.wrap(pbConvert);
                    }
                }else{
                    data =  ByteBuffer.wrap(jsonObject.toString().getBytes());
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return data;
    }

    @Override
    public void onFrameAvailable(GameVideoFrame frame) {
        if (frame != null) {
            frame.mFrameDetectionAlgo = mStreamingConfig.mFrameDetectionAlgo;
            if (mStreamingConfig.mEnableTouchDump) {
                // Moves the ops queued since the last frame onto this frame, renumbered from 1,
                // and empties the queue. For example, queued indexes 41, 42 and 43 become 1, 2 and
                // 3.
                synchronized (mOpInfoLock) {
                    if (mOpInfo.isEmpty() == false) {
                        frame.mOpList = new ArrayList<>(mOpInfo);
                        for (int i = 0; i < frame.mOpList.size(); i++) {
                            frame.mOpList.get(i).mIndex = i + 1;
                        }
                        mOpInfo.clear();
                    }
                }
            }

            // Formats 0 to 3 get black-frame filtering on buffer or cuArray data. Formats 4 and 5
            // only restart the repaint timer, format 11 filters a texture frame, and any other
            // format is pushed unfiltered.
            switch (frame.format) {
                case 0:
                case 1:
                case 2:
                case 3:
                    if (frame.buffer != null) {
                        if (ignoreBlackFrame(frame)) {
                            ALogUtil.d(TAG, "onFrameAvailable ignore black frame");
                            return;
                        }
                    }

                    // A frame with both a buffer and a cuArray is checked twice. The first check
                    // may already have disarmed the filter.
                    if (frame.cuArray != 0) {
                        if (ignoreBlackFrame(frame)) {
                            ALogUtil.d(TAG, "onFrameAvailable nv hw ignore black frame");
                            return;
                        }
                    }

                    notifyFistVideoFrame();

                    FpsAnalysisManager.getInstance().DumpYuvFrame(frame.buffer, frame.stride, frame.width, frame.height);
                    break;
                case 4:
                case 5:
                    // Removing before posting keeps at most one repaint pending and restarts its
                    // delay with each frame.
                    mHandler.removeCallbacks(mRepaintRunnable);
                    mHandler.postDelayed(mRepaintRunnable, REPAINT_SCREEN_PERIOD);
                    break;
                case 11:
                    if (ignoreBlackFrame(frame)) {
                        return;
                    }

                    notifyFistVideoFrame();

                    FpsAnalysisManager.getInstance().DumpTextureOESFrame(frame.textureId, frame.stride, frame.height);
                    break;
                default:
                    break;
            }
        }
        // Null frames also get here, and pushVideoFrame ignores them.
        pushVideoFrame(frame);
    }

    /**
     * Notifies the manager of the first non-black frame. It fires after an app launch, or on the
     * first frame once pushing has started, and then clears the launch flag.
     */
    private void notifyFistVideoFrame() {
        // remove black frame.
        if (mAppLaunched || (mHasPushStream && !mFirstFrameReported)) {
            mStreamManager.onFirstNoBlackFrame(mRoomInfo.getRoomId());
            mAppLaunched = false;
            mFirstFrameReported = true;
        }
    }

    /*
     * 收到播控的码流配置
     */
    @Override
    public void onStreamConfig(int w, int h, int fps, int kbps) {
        ALogUtil.i(TAG, "onStreamConfig " + w + "x" + h + " fps:" + fps + " bitrate:" + kbps);
        mVideoConfigManager.setTargetResolution(w, h);
        mVideoConfigManager.setTargetKbps(kbps);
        mVideoConfigManager.setTargetFps(fps);

        if (mStreamingEngine != null) {
            List<VideoStreamDescription> videoConfig = new ArrayList<>();
            videoConfig.add(mVideoConfigManager.getTargetStreamDsp());
            setVideoEncodeConfigure(videoConfig);
        }
    }

    @Override
    public boolean isMainRoom() {
        return isMainRoom;
    }

    @Override
    public void onJoinRoomResult(String roomId, String uid, int errorCode, int joinType, int elapsed) {
        if (errorCode == 0) {
            MonitorEngineHelper.reportStreamPodJoined(roomId, elapsed);
        } else {
            MonitorEngineHelper.reportStreamPodJoinFailed(roomId, errorCode);
        }
        mStreamManager.onJoinRoomResult(roomId, uid, errorCode, joinType, elapsed);
    }

    @Override
    public void onWarning(int warn) {
        mStreamManager.onWarning(mRoomInfo.getRoomId(), warn);
    }

    @Override
    public void onError(int error) {
        MonitorEngineHelper.reportStreamEngineError(mRoomInfo.getRoomId(), error);
        mStreamManager.onError(mRoomInfo.getRoomId(), error);
    }

    @Override
    public void onLeaveRoom() {
        mStreamManager.onLeaveRoom(mRoomInfo.getRoomId());
    }

    @Override
    public void onUserJoined(String uid, int elapsed) {
        if(!mRoomInfo.getClientUserList().contains(uid)) {
            mRoomInfo.addClientUser(uid);
        }
        MonitorEngineHelper.reportStreamClientUserJoined(mRoomInfo.getRoomId(), uid);
        mStreamManager.onUserJoined(mRoomInfo.getRoomId(), uid, elapsed);
    }

    @Override
    public void onUserLeave(String uid, int reason) {
        mRoomInfo.removeClientUser(uid);
        mStreamManager.onUserLeave(mRoomInfo.getRoomId(), uid, reason);
        MonitorEngineHelper.reportStreamClientUserLeave(mRoomInfo.getRoomId(), uid, reason);
    }

    @Override
    public void onUserMessageReceived(String uid, String message) {

        // This fixed marker string is dropped before any JSON parsing.
        if ("__web__rtc__rtt__".equals(message)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(message);
            // A missing op_type or non-JSON text throws and is caught, so that message is not
            // forwarded.
            int eventType = jsonObject.getInt("op_type");
            if (eventType == 0) {
                onTouchEvent(message);
            }
            if (eventType == 11) {
                MonitorEngineHelper.reportStreamClientStartUP(mRoomInfo.getRoomId(), uid);
            }
            // op_types 0, 1 and 3 count as input messages in statistics.
            if (eventType == 0 || eventType == 1 || eventType == 3) {
                if (mStreamStatistics != null) {
                    mStreamStatistics.onInputMessage();
                }
            }

            switch (eventType) {
                case 70: {
                    ALogUtil.i(TAG, "receive forward cmd");
                    // event_data may arrive as a JSON string or as an object. Anything else is
                    // only logged.
                    Object eventData = jsonObject.opt("event_data");
                    if (eventData instanceof String) {
                        mStreamManager.handleForwardCmd((String) eventData);
                    } else if (eventData instanceof JSONObject) {
                        mStreamManager.handleForwardCmd((JSONObject) eventData);
                    } else {
                        ALogUtil.e(TAG, "receive forward cmd but eventData is " + eventData);
                    }
                    break;
                }

                case 20://老设备规格设置 命令事件
                    ALogUtil.e(TAG, "received EVENT_TYPE_CLARITY_INDEX");
                    onClarityIndexEvent(jsonObject);
                    return;

                case 50://设置 码率
                    ALogUtil.i(TAG, "EVENT_TYPE_STREAMING_PARAMETER");
                    onStreamingParameterEvent(jsonObject);
                    return;

                // The delay test receives event_data as a string.
                case 255:
                    mDelayTest.offer(jsonObject.getString("event_data"));
                    return;

                case 256:
                    mNetTest.offer(jsonObject.getString("event_data"));
                    return;
                default: {
                    break;
                }
            }
            // Reached for every op_type except 20, 50, 255 and 256.
            mStreamManager.onUserMessageReceived(mRoomInfo.getRoomId(), uid, message);
            // Touch ops are recorded after forwarding. When the queue goes over 100, the oldest
            // entry is dropped; for example, the 101st add removes the first.
            if (eventType == 0 && mStreamingConfig.mEnableTouchDump) {
                OpInfo opInfo = new OpInfo();
                opInfo.mOpStr = message;
                opInfo.mOpTimeMs = System.currentTimeMillis();
                synchronized (mOpInfoLock) {
                    mOpIndex++;
                    opInfo.mIndex = mOpIndex;
                    mOpInfo.add(opInfo);
                    if (mOpInfo.size() > 100 ) {
                        ALogUtil.i(TAG, "op info is large");
                        mOpInfo.poll();
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void onAudioFrameSendStateChanged(String userId, GameFirstFrameSendState state) {
    }

    @Override
    public void onStreamInfo(JSONObject data) {
        if (data != null && !data.isNull("onLocalStreamStats")) {
            try {
                int code_type = 0;
                JSONObject jsonObject = data.getJSONObject("onLocalStreamStats");
                if (jsonObject != null) {
                    JSONObject videoStats = jsonObject.getJSONObject("videoStats");
                    // A missing videoStats or codecType throws and skips the codec update.
                    // code_type stays 0 only when onLocalStreamStats itself is null.
                    code_type = videoStats.getInt("codecType");
                    boolean isPSNROn = videoStats.optBoolean("isPSNROn", false);
                    int rtt = videoStats.optInt("rtt", -1);
                    double videoLossRate = videoStats.optDouble("videoLossRate", 0d);
                    MonitorCaptureVideoHelper.getInstance().updateStreamInfo(rtt,videoLossRate,isPSNROn);
                }

                if (mVideoConfigManager.setVideoCodecType(code_type) && mHasPushStream) {
                    List<VideoStreamDescription> videoConfig = new ArrayList<>();
                    videoConfig.add(mVideoConfigManager.getTargetStreamDsp());
                    setVideoEncodeConfigure(videoConfig);
                    ALogUtil.d(TAG, "code type " + code_type + "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mStreamManager.onStreamInfo(mRoomInfo.getRoomId(), data);
    }

    @Override
    public void onFirstVideoFrameSend(String userid) {
        MonitorEngineHelper.reportStreamFirstVideoFrameSuccess(mRoomInfo.getRoomId(), userid);
        mStreamManager.onFirstVideoFrameSend(mRoomInfo.getRoomId(), userid);
    }

    @Override
    public void onFirstAudioFrameSend(String userid) {
        MonitorEngineHelper.reportStreamFirstAudioFrameSuccess(mRoomInfo.getRoomId(), userid);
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
    public void onUserBinaryMessageReceived(String uid, ByteBuffer buffermessage) {
        try {
            MessageData messageData = MessageData.obtain(buffermessage);
            mStreamManager.onUserBinaryMessageReceived(mRoomInfo.getRoomId(), uid, buffermessage);
            String json = MessageData.toJson(messageData);
            if (!TextUtils.isEmpty(json)) {
                onUserMessageReceived(uid, json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTokenWillExpire() {
        mStreamManager.onTokenWillExpire(mRoomInfo.getRoomId());
    }

    @Override
    public void onEvent(String key, String value) {
        JSONObject data = new JSONObject();
        try {
            data.put("key", "onEvent");
            data.put("event_key", key);
            data.put("value", value);

            mStreamManager.onEvent(mRoomInfo.getRoomId(), data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEncoderParameter(EncoderSetting encoderSetting) {
        if (mFrameCapture != null) {
            mFrameCapture.setEncoderParameter(encoderSetting);
        }
    }

    @Override
    public void onCaptureConfig(int width, int height, int fps) {
        if (width == 0 || height == 0) {
            ALogUtil.i(TAG, "onCaptureConfig return width:" + width + " height:" + height + " fps:" + fps);
            return;
        }
        if (mFrameCapture != null) {
            ALogUtil.i(TAG, "onCaptureConfig width:" + width + " height:" + height + " fps:" + fps);
            int oversizeWidth = Math.min(width, height);
            int oversizeHeight = Math.max(width, height);
            mVideoConfigManager.setExpectResolution(oversizeWidth, oversizeHeight);
            changeOversize(oversizeWidth, oversizeHeight);
        }
    }

    @Override
    public void onEncodedVideoFrame(byte[] data, long pts, long dts,int width, int height,
                                    int videoCodecType, int videoPictureType, int videoRotation) {
        mStreamManager.onEncodedVideoFrame(data,
                pts,dts,
                width,
                height,
                videoCodecType,
                videoPictureType,
                videoRotation);
    }

    @Override
    public void onLogReportDirect(String op, String json) {
        mStreamManager.onLogReportDirect(op,json);
    }

    /**
     * Needs at least two numeric dot-separated parts and rejects versions whose major is at most 1
     * and minor is below 22. For example, "1.21.3" gives false, while "1.22" and "2.0" give true.
     * Empty or unparsable text gives false.
     */
    private  boolean isSupportSeiPB(){
        String clientSDKVersion = mStreamingConfig.getBizConfig().mClientSDKVersion;
        if(TextUtils.isEmpty(clientSDKVersion)){
            return false;
        }
        try {
            String[] sdk = clientSDKVersion.split("\\.");
            if(sdk.length < 2){
                return false;
            }
            int first = Integer.parseInt(sdk[0]);
            int second = Integer.parseInt(sdk[1]);
            if( first <= 1 && second < 22) {
                return false;
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Applies a clarity level. It looks up the level, adjusts it for the bitrate limit and forced
     * modes, lets nonzero fps, kbps and expected size override it, reports it and applies it
     * through updateVideoProfile. An index of 0 or less only switches to the default list and
     * returns true.
     */
    private boolean selectClarity(int clarityIndex, int fps, int kbps) {
        ALogUtil.i(TAG, "selectClarity id:" + clarityIndex + " clarity_info:" + mClarityManager.getClarityInfos());
        ClarityInfo clarityInfo = null;
        boolean ret = true;
        if (clarityIndex <= 0) {
            mUseDefauleClarityList = true;
            ALogUtil.e(TAG, "clarity = 0, using ClarityList...");
            return true;
        } else {
            mUseDefauleClarityList = false;
        }
        clarityInfo = mClarityManager.getClarityInfo(clarityIndex);
        ALogUtil.i(TAG, "selectClarity find with :" + clarityInfo);
        if (clarityInfo == null) {
            ALogUtil.e(TAG, "selectClarity failed, clarity not exist :" + clarityIndex);
            return false;
        }

        boolean shouldUpgrade = false;
        // With a bitrate limit, the lookup may return a different level. The index is then
        // replaced and the result is forced to false even though the profile was applied.
        if (mClarityManager.mMaxBitrate > 0) {
            if (clarityIndex != clarityInfo.clarityId) {
                clarityIndex = clarityInfo.clarityId;
                shouldUpgrade = true;
            }
            mClarityManager.mTargetIndex = clarityInfo.clarityId;
        }

        // Sets the index only when none is recorded, so later selections leave mClarityIndex to
        // the caller.
        if (mClarityIndex < 0) {
            mClarityIndex = clarityIndex;
        }

        int targetKbps = clarityInfo.getKbps();
        int targetFps = clarityInfo.getFps();
        int width = clarityInfo.getWidth();
        int height = clarityInfo.getHeight();

        // Forced 720 mode replaces sizes wider than 720 with level 6's size, and forced smooth
        // mode always uses level 17's. The P2P sizes are used when P2P render is on, and the index
        // is cleared.
        if (mStreamingConfig.mResolution == 2 && width > 720) {  // 强制720P的 情况下
            ClarityInfo info = mClarityManager.getClarityInfo(6);
            width = mStreamingConfig.mP2PRender ? info.widthP2P : info.width;
            height = mStreamingConfig.mP2PRender ? info.heightP2P : info.height;
            mClarityIndex = -1;
        } else if (mStreamingConfig.mResolution == 6) { // 强制流畅模式
            ClarityInfo info = mClarityManager.getClarityInfo(17);
            width = mStreamingConfig.mP2PRender ? info.widthP2P : info.width;
            height = mStreamingConfig.mP2PRender ? info.heightP2P : info.height;
            mClarityIndex = -1;
        }

        // Nonzero fps or kbps arguments replace the table values. Clarity commands pass 0 to keep
        // the table values.
        if (fps > 0) {
            targetFps = fps;
        }
        if (kbps > 0) {
            targetKbps = kbps;
        }
        mVideoConfigManager.setConfigureFpsKbps(targetFps, targetKbps, true);
        if (mStreamingConfig.mExpectWidth > 0 && mStreamingConfig.mExpectHeight > 0) {
            width = mStreamingConfig.mExpectWidth;
            height = mStreamingConfig.mExpectHeight;
        }

        ALogUtil.i(TAG, "selectClarity targetKbps = " + targetKbps + " setbitrate = " + targetKbps
                + " targetFps:" + targetFps + " width:" + width + " height:" + height);

        reportClarity(clarityIndex, width, height, targetFps, targetKbps);
        ret = updateVideoProfile(width, height, targetFps, targetKbps, false);
        if (ret) {
            mStreamManager.onClarityChanged(mRoomInfo.getRoomId(), targetFps, targetKbps);
        }

        if (shouldUpgrade) {
            ret = false;
        }
        return ret;
    }

    private boolean updateClarity(int clarity) {
        // Accepts levels 0 to 8 only. It derives the bitrate from the default table and the
        // configured bitrate, and applies it with 0 for width, height and fps.
        if (clarity < 0 || clarity > 8) {
            ALogUtil.e(TAG, "updateClarity index  =" + clarity);
            return false;
        }
        int bitrate = ClarityManager.getDefaultBitrate(clarity, mVideoConfigManager.getConfigureBitrate());
        mVideoConfigManager.setConfigureFpsKbps(0, bitrate, true);
        int setbitrate = mVideoConfigManager.getConfigureBitrate();

        ALogUtil.i(TAG, "updateVideoProfile setbitrate = " + bitrate + " setbitrate = " + setbitrate
                + " index:" + clarity);

        reportClarity(clarity, 0, 0, 0, setbitrate);

        return updateVideoProfile(0, setbitrate, false);
    }

    /**
     * Replies to the client with command 50. The result is always included; on success the current
     * target size, fps and max kbps are added, with min_kbps fixed at 0.
     */
    private void streamingParameterCommand(int code) {//命令回复
        JSONObject cmd = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("result", code);
            VideoStreamDescription des = mVideoConfigManager.getTargetStreamDsp();
            if (code == RESULT_SUCCESS) {
                data.put("width", des.width);
                data.put("height", des.height);
                data.put("frame_rate", des.frameRate);
                data.put("max_kbps", des.maxKbps);
                data.put("min_kbps", 0);
            }
            cmd.put("command", 50);
            cmd.put("data", data);
            ALogUtil.d(TAG, "CMD_STREAMING_PARAMETER data = " + cmd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendToClient(50, cmd);
    }

    /**
     * Sends the clarity reply built by the clarity manager. An empty reply sends nothing.
     */
    private void clarityCommand(int result, int from, int to) {//命令回复
        String replyStr = mClarityManager.getClarityCommandInfo(result, from, to);
        if (!TextUtils.isEmpty(replyStr))
            sendToClient(20, replyStr);
    }

    /**
     * Runs on the handler. Forced resolution modes only accept levels within their width limit.
     * One specific package id handles indexes above 8 as bitrate-only. Otherwise it uses
     * updateClarity or selectClarity, then replies and may update mClarityIndex.
     */
    private void onClarityIndexEvent(JSONObject jsonObject) {
        mHandler.post(() -> {
            try {
                Object eventData = jsonObject.get("event_data");
                JSONObject clarityData = null;
                if (eventData instanceof String) {
                    clarityData = new JSONObject((String) eventData);
                } else {
                    clarityData = jsonObject.getJSONObject("event_data");
                }
                if (clarityData != null) {
                    int index = clarityData.getInt("clarity");
                    ALogUtil.e(TAG, "begin to handle EVENT_TYPE_CLARITY_INDEX " + index);
                    // Forced 720 mode rejects levels wider than 720, and forced smooth mode
                    // rejects levels wider than 540. A rejected or unknown level replies with
                    // RESULT_FAILED.
                    if (mStreamingConfig.mResolution == 2
                            || mStreamingConfig.mResolution == 6) { // 强制流畅模式和强制高分辩率模式下强制使用android档位
                        boolean ret = false;
                        int currentClarityIndex = mClarityIndex;
                        ClarityInfo androidInfo = mClarityManager.getClarityInfo(index);
                        if (androidInfo == null
                                || (mStreamingConfig.mResolution == 2 && androidInfo.width > 720)
                                || (mStreamingConfig.mResolution == 6 && androidInfo.width > 540)) {
                            ALogUtil.e(TAG, "selectClarity failed:" + index + " resoultion " + mStreamingConfig.mResolution
                                    + (androidInfo != null ? " kbps: " + androidInfo.kbps + " fps: " + androidInfo.fps : ""));
                        } else {
                            ret = selectClarity(index, 0, 0);
                            ALogUtil.i(TAG, "EVENT_TYPE_CLARITY_beforeINDEX currentClarityIndex:" + currentClarityIndex + " targetClarityIndex:" + index + " success:" + ret);
                        }
                        // On success the clarity report and manager notice are sent again with the
                        // level's own table values.
                        if (ret) {
                            reportClarity(index, androidInfo.width, androidInfo.height, androidInfo.fps, androidInfo.kbps);
                            mStreamManager.onClarityChanged(mRoomInfo.getRoomId(), androidInfo.fps, androidInfo.kbps);
                        }

                        boolean keepClarity = false;
                        // With a bitrate limit, the reply and the stored index use the level
                        // actually chosen. For example, a request for 9 mapped to 7 replies 7, and
                        // mClarityIndex becomes 7 even if applying failed.
                        if (mClarityManager.mMaxBitrate > 0) { // 有限制需要将设置的档位改为符合限制的档位
                            if (mClarityManager.mTargetIndex != -1) {
                                if (index != mClarityManager.mTargetIndex) {
                                    index = mClarityManager.mTargetIndex;
                                    keepClarity = true;
                                }
                            }
                            mClarityManager.mTargetIndex = -1;
                        }
                        clarityCommand((ret ? RESULT_SUCCESS : RESULT_FAILED), currentClarityIndex, index);
                        if (ret || keepClarity) {
                            mClarityIndex = index;
                        }
                        return;
                    }

                    // An online_list property of "1" sends commands through selectClarity even
                    // when the default list is in use.
                    String onlineList = SystemProperties.get("persist.sys.online_list", "");
                    String packageId = "";
                    if (mStreamingConfig != null) {
                        packageId = mStreamingConfig.getBizConfig().mPackageId;
                    }
                    // This package applies only the level's kbps. It replies with result 2 on
                    // success and 1 otherwise, and leaves mClarityIndex unchanged.
                    if ("gemini.2g.cpu2".equals(packageId) && index > 8) {
                        ClarityInfo clarityInfo = mClarityManager.getClarityInfo(index);
                        int result = 1;
                        if (clarityInfo == null) {
                            ALogUtil.e(TAG, "selectClarity failed:" + index);
                        } else {
                            int bitrate = clarityInfo.getKbps();
                            mVideoConfigManager.setConfigureFpsKbps(0, bitrate, true);
                            reportClarity(index, 0, 0, 0, bitrate);
                            boolean ret = updateVideoProfile(0, 0, 0, bitrate, false);
                            if (ret) {
                                mStreamManager.onClarityChanged(mRoomInfo.getRoomId(), mVideoConfigManager.getTargetFps(), bitrate);
                                result = 2;
                            }
                        }
                        clarityCommand(result, mClarityIndex, index);
                        return;
                    }

                    boolean ret = false;
                    if (mUseDefauleClarityList && !"1".equals(onlineList)) {
                        ret = updateClarity(index);
                    } else {
                        if (index > 0)
                            ret = selectClarity(index, 0, 0);
                    }

                    boolean keepClarity = false;
                    if (mClarityManager.mMaxBitrate > 0) { // 有限制需要将设置的档位改为符合限制的档位
                        if (mClarityManager.mTargetIndex != -1) {
                            if (index != mClarityManager.mTargetIndex) {
                                index = mClarityManager.mTargetIndex;
                                keepClarity = true;
                            }
                        }
                        mClarityManager.mTargetIndex = -1;
                    }

                    ALogUtil.i(TAG, "EVENT_TYPE_CLARITY_beforeINDEX end currentClarityIndex:" + mClarityIndex + " targetClarityIndex:" + index + " success:" + ret);
                    clarityCommand((ret ? RESULT_SUCCESS : RESULT_FAILED), mClarityIndex, index);
                    if (ret || keepClarity) {
                        mClarityIndex = index;
                    }
                    return;

                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        });

    }

    /**
     * Convenience form that passes 0 for width and height.
     */
    private boolean updateVideoProfile(int targetFps, int configureBitrate, boolean configBitrate) {
        return updateVideoProfile(0, 0, targetFps, configureBitrate, configBitrate);
    }

    @Override
    public boolean updateVideoProfile(int targetWidth, int targetHeight, int targetFps, int configureBitrate, boolean configBitrate) {
        ALogUtil.i(TAG, "updateVideoProfile w:" + targetWidth + " h:" + targetHeight + " fps:" + targetFps + " kbps:" + configureBitrate + " force:" + configBitrate);
        boolean isSuccess = false;

        // NVHWCCLIENT_RGBA keeps its resolution, and only kbps and fps change for it.
        if (!(getCaptureType() == FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA)) {
            mVideoConfigManager.setTargetResolution(targetWidth, targetHeight);
        }
        mVideoConfigManager.setTargetKbps(configureBitrate);
        mVideoConfigManager.setTargetFps(targetFps);
        mVideoConfigManager.setConfigureFpsKbps(targetFps, configureBitrate, configBitrate);
        CaptureConfigure configure = new CaptureConfigure();
        VideoStreamDescription des = mVideoConfigManager.getTargetStreamDsp();
        configure.videoStreamDescriptions.add(des);

        try {
            synchronized (mEngineLock ){
                mPausePushStream = true;
            }
            if( mFrameCapture != null ){
                mFrameCapture.stop();
            }
            // A zero width or height leaves the capture's size as it was.
            if (mFrameCapture != null
                    && targetWidth > 0 && targetHeight > 0 ) {
                if( !(getCaptureType() == FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER) )
                    mFrameCapture.updateResolution(targetWidth, targetHeight);
                else {
                    mFrameCapture.updateResolution(des.width, des.height);
                }
            }

            if (mStreamingEngine != null && mEngineReady) {
                synchronized (mEngineLock) {
                    isSuccess = 0 == setVideoEncodeConfigure(configure.videoStreamDescriptions);
                }
            } else {
                ALogUtil.e(TAG, "setVideoResolutions failed rtc ready " + mEngineReady);
            }

            // Forces a repaint so the restarted capture produces a frame with the new settings.
            SurfaceControl.repaintEverything();
        } catch (Exception err) {
            isSuccess = false;
        } finally {
            // Runs even after a failure, so the capture is never left stopped and pushing never
            // left paused.
            if (mFrameCapture != null) {
                mFrameCapture.start();
            }
            mPausePushStream = false;
        }
        return isSuccess;
    }


    /**
     * Runs on the handler. It reads width, height, frameRate, maxKbps and minKbps, applies them
     * through updateVideoProfile, replies with the result and reports maxKbps as the middleware
     * bitrate.
     */
    private void onStreamingParameterEvent(JSONObject jsonObject) {
        mHandler.post(() -> {
            try {
                Object eventData = jsonObject.get("event_data");
                JSONObject parameters;
                if (eventData instanceof String) {
                    parameters = new JSONObject((String) eventData);
                } else if (eventData instanceof JSONObject) {
                    parameters = jsonObject.getJSONObject("event_data");
                } else {
                    ALogUtil.e(TAG, "EVENT_TYPE_STREAMING_PARAMETER eventData error, break");
                    return;
                }
                int width = parameters.getInt("width");
                int height = parameters.getInt("height");
                int frameRate = parameters.getInt("frameRate");
                int maxKbps = parameters.getInt("maxKbps");
                int minKbps = parameters.getInt("minKbps");
                // A negative width, height, frameRate or maxKbps replies with
                // RESULT_PARAMETER_ERROR and changes nothing. For example, a width of -1 is
                // rejected.
                if (width < 0 || height < 0 || frameRate < 0 || maxKbps < 0) {
                    streamingParameterCommand(RESULT_PARAMETER_ERROR);
                    return;
                }
                ALogUtil.i(TAG, "EVENT_TYPE_STREAMING_PARAMETER minKbps = " + minKbps + " maxKbps:" + maxKbps
                        + " frameRate = " + frameRate + " width:" + width + " height:" + height);
                mVideoConfigManager.setConfigureFpsKbps(frameRate, maxKbps, true);
                boolean ret = updateVideoProfile(width, height, frameRate, maxKbps, false);
                streamingParameterCommand(ret ? RESULT_SUCCESS : RESULT_FAILED);
                sendMiddlewareBitrate(maxKbps);
            } catch (Exception err) {
                err.printStackTrace();
            }
        });
    }

    /**
     * Builds {"op":"user_switch_bitrate","data":{"bitrate":N}} with Gson and sends it through
     * onLogReportDirect with an empty op.
     */
    private void sendMiddlewareBitrate(int bitrate) {
        JsonObject body = new JsonObject();
        body.addProperty("bitrate", bitrate); // Kbps
        JsonObject object = new JsonObject();
        object.addProperty("op", "user_switch_bitrate");
        object.add("data", body);
        String report = new Gson().toJson(object);
        onLogReportDirect("", report);
    }

    private void sendToClient(int cmd, JSONObject data) {
        sendToClient(null, cmd, data.toString());
    }

    private void sendToClient(int cmd, String data) {
        sendToClient(null, cmd, data);
    }

    @Override
    public void sendToClient(String targetUid, int cmd, String data) {
        if (mRoomInfo.getClientUserList().isEmpty() && TextUtils.isEmpty(targetUid))
            return;
        try {
            // The set drops duplicate ids before sending.
            Set<String> userList = new HashSet<>();
            if (targetUid == null) {
                userList.addAll(mRoomInfo.getClientUserList());
            } else {
                userList.add(targetUid);
            }
            for (String uid : userList) {
                ALogUtil.d(TAG, "sendUserMessage msg=" + data + " to user="
                        + uid + " support pb :" + mStreamingConfig.getBizConfig().mIsSupportPb );

                // Each send goes through sendMessage, which needs a ready engine.
                // reportMessageSend runs for each recipient whatever the send returns.
                sendMessage(uid, data, 0);
                reportMessageSend(cmd);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void dump(PrintWriter pw) {
        pw.println("==>start dump stream node room:" + mRoomInfo.getRoomId());
        mClarityManager.dump(pw);
        pw.println("<==end");
    }

    /**
     * Wraps the clarity values as {key:"reportClarity", value:{idx,width,height,fps,kbps}} and
     * passes them to the manager's onEvent. Bitrate-only paths pass 0 for width, height and fps.
     */
    private void reportClarity(int index, int width, int height, int fps, int configureBitrate) {
        JSONObject data = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            value.put("idx", index);
            value.put("width", width);
            value.put("height", height);
            value.put("fps", fps);
            value.put("kbps", configureBitrate);

            data.put("key", "reportClarity");
            data.put("value", value);

            mStreamManager.onEvent(mRoomInfo.getRoomId(), data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other report helpers, it sends only a key so the manager can record the moment.
     */
    private void reportStartPush() {
        JSONObject data = new JSONObject();
        try {
            data.put("key", "reportStartPush");
            mStreamManager.onEvent(mRoomInfo.getRoomId(), data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportPodJoinRoom(String token, int type, int orientation) {
        JSONObject data = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            value.put("token", token);
            value.put("capture_type", type);
            value.put("rotation", orientation);

            data.put("key", "reportPodJoinRoom");
            data.put("value", value);

            mStreamManager.onEvent(mRoomInfo.getRoomId(), data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportDestroy() {
        JSONObject data = new JSONObject();
        try {
            data.put("key", "reportDestroy");
            mStreamManager.onEvent(mRoomInfo.getRoomId(), data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportMessageSend(int type) {
        JSONObject data = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            value.put("type", type);

            data.put("key", "reportMessageSend");
            data.put("value", value);

            mStreamManager.onEvent(mRoomInfo.getRoomId(), data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportPodFirstFramePushed() {
        JSONObject data = new JSONObject();
        try {
            data.put("key", "reportodFirstFramePushed");
            mStreamManager.onEvent(mRoomInfo.getRoomId(), data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportLostVideoFrame() {
        JSONObject data = new JSONObject();
        try {
            data.put("key", "reportLostVideoFrame");
            mStreamManager.onEvent(mRoomInfo.getRoomId(), data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setRuntimeParameters(JSONObject params) {
        if (mStreamingEngine != null)
            mStreamingEngine.setRuntimeParameters(params);
    }

    @Override
    public void setAppSei(String appSei){
        mDelayTest.setSeiInfo(appSei);
    }

    @Override
    public void onAppLaunched(String pkgName) {
        ALogUtil.i(TAG, "GameStartup onAppLaunched " + pkgName + " mHasPushStream:" + mHasPushStream + " mIsBlackFrame" + mIsBlackFrame);
        if (pkgName.contains("middleware")) {
            return;
        }
        if (!mHasPushStream) {
            mIsBlackFrame = true;
        }
        // Locks with initAndStartFrameCapture so the launch reaches statistics created before or
        // after this call.
        synchronized ( this ) {
            mAppLaunched = true;
            if (mStreamStatistics != null) {
                mStreamStatistics.onAppLaunched();
            }
        }
    }

    @Override
    public void requestKeyFrame() {
        ALogUtil.i(TAG,"requestKeyFrame");
        mStreamingEngine.requestKeyFrame();
    }
}
