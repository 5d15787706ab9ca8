/*
 * Manages a set of stream nodes: one main-room node, optional secondary-room nodes, at most one
 * forward node and at most one record node. It routes control calls to them and funnels their
 * events back to a single IStreamManagerEventHandler. The expected order is init, optionally
 * setRoomInfos and changeOversize, then createStreamingEngine, and later destroyStreamingEngine
 * followed by release. createStreamingEngine picks the capture and engine types and builds the
 * nodes. Most setters reach only the node reporting isMainRoom, while broadcast calls reach every
 * node in the shared list. Record nodes being stopped are parked in a pending list so a caller can
 * wait for them. Video frames bound for transfer or record nodes may be handed to a dedicated
 * pushFrame thread.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.cloudgame.Monitor.MonitorCaptureVideoHelper;
import com.android.cloudgame.Monitor.MonitorEngineHelper;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AppConfigManager;
import com.android.streamingengine.AudioFrameCapture.ExtAudioTrackDataFilling;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.GameMediaStreamType;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.GameVideoSink;
import com.android.streamingengine.FpsAnalyzer.FpsAnalysisManager;
import com.android.streamingengine.GameStreamInfo;
import com.ss.bytertc.engine.RTCVideo;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class StreamManager implements ExtAudioTrackDataFilling.IOnPushAudioData {

    /**
     * With ByteRTC the version comes from the RTC SDK; otherwise it comes from the engine creator,
     * and the fixed fallback string is returned when no creator is registered.
     */
    public static String getEngineVersion(boolean isByteRTC) {
        if (isByteRTC) {
            return RTCVideo.getSDKVersion();
        } else {
            if (EngineFactory.getStreamingEngineCreator() != null) {
                return EngineFactory.getStreamingEngineCreator().getLlamaVersion();
            }
        }
        return "unknown engine version";
    }

    /**
     * Same as getEngineVersion, except the non-ByteRTC branch asks the creator for the engine
     * version that matches the given plugin version.
     */
    public static String getEngineVersionPlugin(boolean isByteRTC, String version) {
        if (isByteRTC) {
            return RTCVideo.getSDKVersion();
        } else {
            if (EngineFactory.getStreamingEngineCreator() != null) {
                return EngineFactory.getStreamingEngineCreator().getLlamaEngineVersionByPluginVersion(version);
            }
        }
        return "unknown engine version";
    }

    String TAG = "StreamManager";
    private final Handler mHandler;
    private Context mContext;
    /**
     * Room list replaced by setRoomInfos and read by createStreamingEngine; each entry whose room
     * id differs from the main room id becomes one secondary node.
     */
    private Vector<RoomInfo> mSecondaryRoomInfos = new Vector<>();
    /**
     * Holds every live node. Being copy-on-write, each loop below walks a snapshot, so nodes added
     * from the mHandler thread or removed during a loop neither disturb nor appear in a loop
     * already running.
     */
    List<IStreamNode> mStreamNodeVector = new CopyOnWriteArrayList<>();

    private IStreamManagerEventHandler mCallback;

    private String mMainRoomId;
    private StreamingConfig mMainStreamConfig;
    private AudioNode mAudioNode;

    /**
     * Record nodes whose stopPush has been issued but whose shutdown has not yet been awaited;
     * filled by removeRecordNode and destroyStreamingEngine, drained by awaitRecordNodeStop.
     */
    private final List<RecordNode> mPendingStopRecordNodes = new CopyOnWriteArrayList<>();

    /**
     * Oversize remembered only while no node exists, so nodes created later by
     * createStreamingEngine start with it.
     */
    private int mOversizeWidth = 0;
    private int mOversizeHeight = 0;

    private boolean mIsEnableRotation = true;

    /**
     * Starts from the debug property and is re-read from it on every muteStream call, so a value
     * given to setFixedRotation lasts only until the next mute call.
     */
    private volatile boolean mFixedRotation =
            SystemProperties.getBoolean("debug.runtime.fixrotation", false);

    /**
     * Last known rotation; it is pushed to every node created in createStreamingEngine so new
     * nodes match the current screen.
     */
    private int mRotation = ScreenUtils.getOrientation();
    /**
     * Device id taken from the main config and handed to the forward node when one is created.
     */
    private String rtcDid = "";

    /**
     * Each instance starts its own pushFrame thread here; pushTransferNodeVideoFrame posts work to
     * it and destroyStreamingEngine drops its queued tasks.
     */
    private HandlerThread pushFrameThread;
    private Handler pushFrameHandler;

    /**
     * The supplied handler is where addForwardNode builds the forward node, and it is passed to
     * every StreamNode.
     */
    public StreamManager(Handler handler) {
        mHandler = handler;
        pushFrameThread = new HandlerThread("pushFrame");
        pushFrameThread.start();
        pushFrameHandler = new Handler(pushFrameThread.getLooper());
    }

    /**
     * Must run before createStreamingEngine, because the context saved here is what the nodes are
     * initialised with. Only the main process gets an AudioNode, and this class is passed to it as
     * the target for its pushed audio. Always returns true.
     */
    public boolean init(Context context, IStreamManagerEventHandler eventHandler, boolean isMainProcess) {
        ALogUtil.i(TAG, "init StreamManger audioCapture:" + isMainProcess);
        mContext = context;
        mCallback = eventHandler;

        FpsAnalysisManager.getInstance().init(context);
        if (isMainProcess) {
            mAudioNode = new AudioNode();
            mAudioNode.init(this, context);
        }

        return true;
    }

    /**
     * Clears the audio node and context, so any later node creation would receive a null context.
     */
    public void release() {
        if (mAudioNode != null) {
            mAudioNode.relese();
            mAudioNode = null;
        }

        mContext = null;
    }

    /**
     * Re-applies the fixed-rotation property before muting, then mutes every node. Only the main
     * node's result is returned, and the result is true when there is no main node.
     */
    public boolean muteStream(boolean mute) {
        boolean bRet = true;
        mFixedRotation =
                SystemProperties.getBoolean("debug.runtime.fixrotation", false);

        fixedRotation(mFixedRotation);
        for (IStreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                bRet = node.muteStream(mute);
            } else {
                node.muteStream(mute);
            }
        }
        return bRet;
    }

    /**
     * Targets the first node whose room id matches. The main node is added before any record node
     * that shares its id, so the main node wins that match.
     */
    public boolean publishAudioStream(String roomId, boolean enable) {
        for (IStreamNode node : mStreamNodeVector) {
            if (Objects.equals(node.getRoomInfo().getRoomId(), roomId)) {
                return node.publishAudioStream(enable);
            }
        }
        ALogUtil.e(TAG, "Can not find room[" + roomId + "] matched node to publishAudioStream");
        return false;
    }

    public void setRTCAudioEventListener(RTCAudioEventListener listener, GameAudioChannel audioChannel, GameAudioSampleRate sampleRate) {
        for (IStreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                node.setRTCAudioEventListener(listener, audioChannel, sampleRate);
            }
        }
    }

    public void setRTCVideoEventListener(RTCVideoEventListener listener) {
        for (IStreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                node.setRTCVideoEventListener(listener);
            }
        }
    }

    /**
     * Returns null both when no node exists yet and when no node reports itself as the main room.
     */
    public IStreamingEngine getStreamEngine() {
        for (IStreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                return node.getStreamEngine();
            }
        }
        ALogUtil.w(TAG, "can not find main room");
        return null;
    }

    public List<IStreamNode> getStreamNodes() {
        return mStreamNodeVector;
    }

    public void setupRemoteVideoSink(GameStreamInfo streamInfo, GameVideoSink videoFrameCaptureSink, int type) {
        ALogUtil.i(TAG, "setupRemoteVideoSink streamKey:" + streamInfo + " format:" + type);
        for (IStreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                node.setupRemoteVideoSink(streamInfo, videoFrameCaptureSink, type);
            }
        }
    }

    public void setupAudioSink(GameAudioSink gameAudioSink, GameAudioChannel gameAudioFormat, GameAudioSampleRate gameAudioSampleRate) {
        ALogUtil.i(TAG, "setupAudioSink + " + gameAudioSink);

        for (IStreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                node.setupAudioSink(gameAudioSink, gameAudioFormat, gameAudioSampleRate);
            }
        }
    }

    /**
     * Every node receives the profile, but the returned value is the main node's result, and it
     * stays false when there is no main node.
     */
    public boolean updateVideoProfile(int videoWidth, int videoHeight, int fps, int KBitrate, boolean forceUpdate) {
        boolean result = false;
        for (IStreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                result = node.updateVideoProfile(videoWidth, videoHeight, fps, KBitrate, forceUpdate);
            } else {
                node.updateVideoProfile(videoWidth, videoHeight, fps, KBitrate, forceUpdate);
            }
        }

        ALogUtil.w(TAG, "updateVideoProfile failed : can no find main room ");
        return result;
    }

    /**
     * Also stored so nodes created later start with the same rotation.
     */
    public void changeRotation(int rotation) {
        ALogUtil.i(TAG, "changeRotation " + rotation);
        mRotation = rotation;
        for (IStreamNode node : mStreamNodeVector) {
            node.changeRotation(rotation);
        }
    }

    public void enableRotation(boolean enable) {
        ALogUtil.i(TAG, "enableRotation" + enable);
        if (mStreamNodeVector.isEmpty()) {
            ALogUtil.i(TAG, "enableRotation failed : no streamNode exist");
        }
        for (IStreamNode node : mStreamNodeVector) {
            node.enableRotation(enable);
        }
    }

    /**
     * Reads the flag held by FrameCaptureFactory rather than any value kept in this class.
     */
    public boolean getIsEnableRotation() {
        return FrameCaptureFactory.IsEnableRotation();
    }

    /**
     * Pushes the flag to the live nodes and also to FrameCaptureFactory, which getIsEnableRotation
     * reads back.
     */
    public void setIsEnableRotation(boolean enable) {
        enableRotation(enable);
        FrameCaptureFactory.enableRotation(enable);
    }

    public boolean getFixedRotation() {
        return mFixedRotation;
    }

    /**
     * Also mirrored into AppConfigManager before being applied to the live nodes.
     */
    public void setFixedRotation(boolean enable) {
        mFixedRotation = enable;
        AppConfigManager.getInstance().mFixedRotation = enable;
        fixedRotation(mFixedRotation);
    }

    /**
     * False until createStreamingEngine has stored the main config.
     */
    public boolean getIsForceRotation() {
        if (mMainStreamConfig == null) {
            return false;
        }
        return mMainStreamConfig.mForceRotation;
    }

    /**
     * Returns 0 when no main node exists.
     */
    public int pullExternalAudioFrame(GameAudioFrame frame) {
        for (IStreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                return node.pullExternalAudioFrame(frame);
            }
        }
        return 0;
    }

    /**
     * A null userId broadcasts to every node and returns 0. Otherwise the message goes only to the
     * first node whose client list holds that user, and that node's result is returned. The method
     * returns 0 when no node lists the user.
     */
    public long sendMessage(String userId, String message, long internalChannId) {
        if (userId == null) {
            for (IStreamNode node : mStreamNodeVector) {
                node.sendMessage(null, message, internalChannId);
            }
            return 0;
        }
        for (IStreamNode node : mStreamNodeVector) {
            Vector<String> clientUserList = node.getRoomInfo().getClientUserList();
            for (String uid : clientUserList) {
                if (Objects.equals(uid, userId)) {
                    return node.sendMessage(userId, message, internalChannId);
                }
            }
        }
        return 0;
    }

    /**
     * Same routing as sendMessage: null broadcasts and returns 0, a known user gets that node's
     * result, and an unknown user returns 0.
     */
    public long sendBinaryMessage(String userId, byte[] message) {
        if (userId == null) {
            for (IStreamNode node : mStreamNodeVector) {
                node.sendBinaryMessage(userId, message);
            }
            return 0;
        }
        for (IStreamNode node : mStreamNodeVector) {
            Vector<String> clientUserList = node.getRoomInfo().getClientUserList();
            for (String uid : clientUserList) {
                if (Objects.equals(uid, userId)) {
                    return node.sendBinaryMessage(userId, message);
                }
            }
        }
        return 0;
    }

    /**
     * Goes to the first node listing the user. When userId is null or no node lists it, the
     * message falls back to the main room with a null user, and it is dropped if there is no main
     * node.
     */
    public void sendToClient(String userId, int type, String message) {

        if (userId != null) {
            for (IStreamNode node : mStreamNodeVector) {
                Vector<String> clientUserList = node.getRoomInfo().getClientUserList();
                for (String uid : clientUserList) {
                    if (Objects.equals(uid, userId)) {
                        node.sendToClient(userId, type, message);
                        return;
                    }
                }
            }
        }
        ALogUtil.e(TAG, "can not find match streamNode, send msg to main room. uid:" + userId);

        for (IStreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                node.sendToClient(null, type, message);
                return;
            }
        }
    }

    public void publish(boolean isPublish) {
        ALogUtil.i(TAG, "publish");
        for (IStreamNode node : mStreamNodeVector) {
            node.publish(isPublish);
        }
    }

    /**
     * Stored only when no node exists yet and both sizes are non-zero. For example, 1280x720
     * before createStreamingEngine is kept for the new nodes, while 0x720 is not. Once nodes exist
     * the values go straight to them and are not stored.
     */
    public void changeOversize(int oversizeWidth, int oversizeHeight) {
        ALogUtil.i(TAG, "changeOversize " + oversizeWidth + "x" + oversizeHeight + " NodeList:" + mStreamNodeVector.size());
        if (mStreamNodeVector.isEmpty() && oversizeWidth * oversizeHeight != 0) {
            mOversizeWidth = oversizeWidth;
            mOversizeHeight = oversizeHeight;
        }
        for (IStreamNode node : mStreamNodeVector) {
            node.changeOversize(oversizeWidth, oversizeHeight);
        }
    }

    public void fixedRotation(boolean isFixedRotation) {
        ALogUtil.i(TAG, "fixedRotation fixed:" + isFixedRotation);

        for (IStreamNode node : mStreamNodeVector) {
            node.fixedRotation(isFixedRotation);
        }
    }

    // TODO: 目前只通知了主房间，子房间统一的token更新与通知需要讨论
    public int refreshToken(String token) {
        ALogUtil.i(TAG, "refreshToken");
        // Stays 0 when no node is the main room.
        int code = 0;
        for (IStreamNode node : mStreamNodeVector) {
            if (node.isMainRoom()) {
                code = node.refreshToken(token);
            }
        }
        return code;
    }

    /**
     * Capture type is chosen first because getStreamingEngineType reads it: an NV card requests
     * NVHWCCLIENT RGBA and otherwise Bytedance texture, refined by the board generation. The main
     * node is created before any secondary node, so it is first in the list, and its room id makes
     * isMainRoom true for its events.
     */
    public boolean createStreamingEngine(String uid, String mainRoomId, String appId, String roomToken, StreamingConfig streamingConfig) {
        FrameCaptureFactory.setFrameCaptureType(FrameCaptureFactory.selectCaptureType(streamingConfig.mIsNvCard
                ? FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA : FrameCaptureFactory.TYPE_BYTEDANCE_TEXTURE,
                streamingConfig.mBoardCard2Gen));

        ALogUtil.i(TAG, "GameStartup createStreamingEngine "
                + mainRoomId + " capture type " + FrameCaptureFactory.getFrameCapturerType());

        MonitorEngineHelper.reportStreamCreate(FrameCaptureFactory.getFrameCapturerType(),
                0,
                streamingConfig.toString());

        MonitorEngineHelper.reportStreamStart();
        EngineFactory.EngineType engineType = getStreamingEngineType();

        mMainRoomId = mainRoomId;
        mMainStreamConfig = streamingConfig;
        rtcDid = streamingConfig.mRTCDeviceId;
        StreamNode streamNode = new StreamNode(mHandler, this);
        mStreamNodeVector.add(streamNode);
        streamNode.init(mContext, streamingConfig, new RoomInfo(mainRoomId, roomToken, uid, appId), true);
        streamNode.changeOversize(mOversizeWidth, mOversizeHeight);
        streamNode.createStreamingEngine(engineType);

        // addForwardNode only posts the work to mHandler, so the forward node is not necessarily
        // in the list yet when rotation is applied below.
        if (streamingConfig.mForwardInfo != null && !streamingConfig.mForwardInfo.isEmpty()) {
            addForwardNode(streamingConfig.mForwardInfo);
        }
        ALogUtil.i(TAG, "Create " + mSecondaryRoomInfos.size() + " Secondary engine" + mSecondaryRoomInfos);
        // Secondary nodes share the main config, uid and appId, and use their own room id and
        // token.
        for (int i = 0; i < mSecondaryRoomInfos.size(); i++) {
            RoomInfo roomInfo = mSecondaryRoomInfos.get(i);
            // 剔除与主房间roomId相同的房间
            if (!Objects.equals(roomInfo.getRoomId(), mainRoomId)) {
                StreamNode secondaryStreamNode = new StreamNode(mHandler, this);
                mStreamNodeVector.add(secondaryStreamNode);

                secondaryStreamNode.init(mContext, streamingConfig, new RoomInfo(roomInfo.getRoomId(), roomInfo.getToken(), uid, appId), false);
                secondaryStreamNode.changeOversize(mOversizeWidth, mOversizeHeight);
                secondaryStreamNode.createStreamingEngine(engineType);
            }
        }

        for (IStreamNode node : mStreamNodeVector) {
            node.changeRotation(mRotation);
        }

        if (mAudioNode != null) {
            mAudioNode.start();
        }

        if (streamingConfig.mFpsAnalyzeConfig != null) {
            FpsAnalysisManager.getInstance().start(streamingConfig.mFpsAnalyzeConfig);
        }

        return true;
    }

    /**
     * Relies on createStreamingEngine having set the main room id and config, which the record
     * node reuses with an empty token, uid and appId. A second record node is refused and the
     * callback is told so. The node joins the list only after its encoder is set up and push has
     * started, so a failure on the way returns false without adding it.
     */
    public boolean addRecordNode(int bufferSize, EncodedDataCallback encodedDataCallback) {
        try {
            ALogUtil.i(TAG, "addRecordNode " + mMainRoomId);
            // 校验是否重复开启
            for (IStreamNode node : mStreamNodeVector) {
                if (node.getNodeType() == NodeType.Record) {
                    encodedDataCallback.onEncodingError("repeat record");
                    ALogUtil.e(TAG, "addRecordNode error repeat record");
                    return false;
                }
            }

            RecordNode node = new RecordNode();
            node.init(mContext, mMainStreamConfig, new RoomInfo(mMainRoomId, "", "", ""), false);
            node.initEncoder(bufferSize, encodedDataCallback);
            node.startPush();

            mStreamNodeVector.add(node);

            return true;
        } catch (Exception e) {
            ALogUtil.e(TAG, "add Record Node error", e);
            return false;
        }
    }

    /**
     * Copy-on-write iteration allows removing inside the loop. Each record node goes onto the
     * pending list before stopPush, so awaitRecordNodeStop can wait for it. Returns true even when
     * there was no record node to remove.
     */
    public boolean removeRecordNode() {
        try {
            Iterator<IStreamNode> iterator = mStreamNodeVector.iterator();
            while (iterator.hasNext()) {
                IStreamNode node = iterator.next();
                if (node.getNodeType() == NodeType.Record) {
                    mStreamNodeVector.remove(node);
                    if (node instanceof RecordNode) {
                        mPendingStopRecordNodes.add((RecordNode) node);
                    }
                    node.stopPush();
                }
            }
        } catch (Throwable t) {
            ALogUtil.e(TAG, "removeForWareNode", t);
            return false;
        }
        return true;
    }

    /**
     * 等待所有 RecordNode 停止渲染完成
     *
     * @param timeoutMs 总等待超时时间（毫秒）
     * @return true: 所有 RecordNode 均已完成停止; false: 存在未在超时内完成停止的 RecordNode
     */
    public boolean awaitRecordNodeStop(long timeoutMs) {
        // The timeout is one budget shared by all pending nodes. For example, with 1000 ms, if the
        // first node takes 700 ms the next gets 300. If the first takes 1200 ms, the remainder is
        // clamped to 0 for the rest. The pending list is cleared whatever the result, so each stop
        // is awaited only once.
        if (mPendingStopRecordNodes.isEmpty()) {
            return true;
        }

        boolean allReady = true;
        long remaining = timeoutMs;

        for (RecordNode node : mPendingStopRecordNodes) {
            long start = System.currentTimeMillis();
            boolean ok = node.awaitStopComplete(remaining);
            if (!ok) {
                allReady = false;
            }
            remaining -= (System.currentTimeMillis() - start);
            if (remaining <= 0) {
                remaining = 0;
            }
        }

        ALogUtil.i(TAG, "awaitRecordNodeStop result: " + allReady + ", nodeCount: " + mPendingStopRecordNodes.size());
        mPendingStopRecordNodes.clear();
        return allReady;
    }

    /**
     * Record nodes are parked for waiting before their stopPush, every node is stopped and
     * destroyed, and then the list is emptied. Frames still queued for the pushFrame thread are
     * dropped, and the method blocks for up to 30000 ms while record nodes finish stopping.
     */
    public void destroyStreamingEngine() {
        ALogUtil.i(TAG, "destroyStreamingEngine");

        FpsAnalysisManager.getInstance().stop();
        if (mAudioNode != null) {
            mAudioNode.stop();
        }

        for (IStreamNode node : mStreamNodeVector) {
            if (node.getNodeType() == NodeType.Record && node instanceof RecordNode) {
                mPendingStopRecordNodes.add((RecordNode) node);
            }
            node.stopPush();
            node.destroyStreamingEngine();
        }
        mStreamNodeVector.clear();

        MonitorCaptureVideoHelper.getInstance().clear();

        pushFrameHandler.removeCallbacksAndMessages(null);

        awaitRecordNodeStop(30000L);
    }


    public boolean hasAudioRecordingException() {
        if (mAudioNode != null) {
            return mAudioNode.hasRecordingException();
        }
        return false;
    }

    /**
     * Maps the factory's integer: 1 is WEBSOCKET, 2 LLAMA, 3 BYTERTC_NATIVE, 4 WEBTRANSPORT, and
     * any other value BYTE_RTC. NV RGBA capture overrides the choice, so a value of 2 still yields
     * BYTERTC_NATIVE with that capture type.
     */
    private EngineFactory.EngineType getStreamingEngineType() {
        EngineFactory.EngineType engineType;
        switch (EngineFactory.getStreamingEngineType()) {
            case 2:
                engineType = EngineFactory.EngineType.LLAMA;
                break;
            case 3:
                engineType = EngineFactory.EngineType.BYTERTC_NATIVE;
                break;
            case 4:
                engineType = EngineFactory.EngineType.WEBTRANSPORT;
                break;
            case 1:
                engineType = EngineFactory.EngineType.WEBSOCKET;
                break;
            default:
                engineType = EngineFactory.EngineType.BYTE_RTC;
                break;
        }
        if (FrameCaptureFactory.getFrameCapturerType() == FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA) {
            engineType = EngineFactory.EngineType.BYTERTC_NATIVE;
        }

        ALogUtil.i(TAG, " getStreamingEngineType type "
                + engineType + "getengineType " + EngineFactory.getStreamingEngineType());
        return engineType;
    }

    public void updateResolution(int width, int height) {
        ALogUtil.i(TAG, "updateResolution w:" + width + " h:" + height);
        for (IStreamNode node : mStreamNodeVector) {
            node.updateResolution(width, height);
        }
    }

    /**
     * The given vector itself is kept, and it only affects nodes built by a later
     * createStreamingEngine.
     */
    public void setRoomInfos(Vector<RoomInfo> roomInfos) {
        ALogUtil.i(TAG, "setRoomInfos:" + roomInfos);
        mSecondaryRoomInfos = roomInfos;
    }

    /**
     * Only transfer and record nodes get frames. Formats 0 to 3 are posted to the pushFrame
     * thread, so the node receives the frame after this method has returned. Any other format is
     * delivered on the caller's thread.
     */
    public void pushTransferNodeVideoFrame(GameVideoFrame gameVideoFrame) {
        for (IStreamNode node : mStreamNodeVector) {
            if (node.getNodeType() == NodeType.TransferNode || node.getNodeType() == NodeType.Record) {
                switch (gameVideoFrame.format) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // 线程切换
                        pushFrameHandler.post(() -> node.onFrameAvailable(gameVideoFrame));
                        break;
                    default:
                        node.onFrameAvailable(gameVideoFrame);
                        break;
                }
            }
        }
    }

    /**
     * Audio pushed by the AudioNode is offered to every node, and the method always reports true.
     */
    @Override
    public boolean pushExternalAudioFrame(GameAudioFrame frame, long requestTime) {
        for (IStreamNode node : mStreamNodeVector) {
            node.pushAudioFrame(frame, requestTime);
        }
        return true;
    }

    // --------------------
    // IStreamManagerEventHandler
    // 流事件回调统一在这里处理，经mCallback回调
    public boolean isMainRoom(String roomid) {
        // False while no main room id is set, for example before createStreamingEngine, so
        // main-room-only events are dropped then.
        if (!TextUtils.isEmpty(mMainRoomId)) {
            return mMainRoomId.equals(roomid);
        }
        return false;
    }

    public void onJoinRoomResult(String roomid, String uid, int err, int joinType, int elapsed) {
        if (null != mCallback && isMainRoom(roomid)) {
            mCallback.onJoinRoomResult(roomid, uid, err, joinType, elapsed);
        }
    }

    /**
     * Warnings, errors, user join/leave and messages are relayed from any room, whereas the
     * main-room-only events below are filtered by isMainRoom; the room id is not passed on here.
     */
    public void onWarning(String roomid, int warn) {
        if (null != mCallback) {
            mCallback.onWarning(warn);
        }
    }

    public void onError(String roomid, int err) {
        if (null != mCallback) {
            mCallback.onError(err);
        }
    }

    public void onLeaveRoom(String roomid) {
        if (null != mCallback && isMainRoom(roomid)) {
            mCallback.onLeaveRoom();
        }
    }

    public void onUserJoined(String roomid, String uid, int elapsed) {
        if (null != mCallback) {
            mCallback.onUserJoined(roomid, uid, elapsed);
        }
    }

    public void onUserLeave(String roomid, String uid, int reason) {
        if (null != mCallback) {
            mCallback.onUserLeave(roomid, uid, reason);
        }
    }

    /**
     * A null or malformed JSON string is only logged, never thrown.
     */
    public void handleForwardCmd(String string)
    {
        if (string == null) {
            ALogUtil.i(TAG, "handleForwardCmd but eventData == null");
            return;
        }

        try {
            JSONObject cmd = new JSONObject(string);
            handleForwardCmd(cmd);
        } catch (Exception e) {
            ALogUtil.e(TAG, "handleForwardCmd error " + string, e);
        }
    }

    /**
     * A missing action reads as an empty string and falls into the logged default. For start, a
     * missing forwardInfo is passed on as an empty string.
     */
    public void handleForwardCmd(JSONObject eventData) {
        if (eventData == null) {
            ALogUtil.i(TAG, "handleForwardCmd but eventData == null");
            return;
        }

        String action = eventData.optString("action");
        switch (action) {
            case "start":
                addForwardNode(eventData.optString("forwardInfo"));
                break;
            case "stop":
                removeForWareNode();
                break;
            default:
                ALogUtil.e(TAG, "handleForwardCmd but action is " + action);
                break;
        }
    }

    /**
     * Runs on mHandler. The duplicate check happens there, so two quick start commands are
     * serialised and the second is reported with code -1. The node joins the list only if init
     * returns true, and after push has started.
     */
    private void addForwardNode(String forwardInfo) {
        ALogUtil.i(TAG, "addForWardNode info= " + forwardInfo);
        mHandler.post(() -> {
            ALogUtil.i(TAG, "real add forwardNode");
            MonitorEngineHelper.ForwardInfo info = new MonitorEngineHelper.ForwardInfo();
            info.stage = "receive_forward_cmd";
            if (mStreamNodeVector.stream().anyMatch(node -> node.getNodeType() == NodeType.TransferNode)) {
                ALogUtil.e(TAG, "addForwardNode but has TransferNode already");
                info.code = -1;
                info.msg = "repeat forward!";
                MonitorEngineHelper.reportForwardState(info);
                return;
            }

            MonitorEngineHelper.reportForwardState(info);
            try {
                ForwardStreamNode node = new ForwardStreamNode(this);
                if (node.init(mContext, forwardInfo, rtcDid)) {
                    node.createStreamingEngine(EngineFactory.EngineType.BYTE_RTC);
                    node.startPush();
                    mStreamNodeVector.add(node);
                }
            } catch (Throwable t) {
                ALogUtil.e(TAG, "addForwardNode fail", t);
            }
        });
    }

    /**
     * Runs on the caller's thread, not mHandler. A stop handled while a posted start has not yet
     * run finds no transfer node, and that node is added afterwards.
     */
    private void removeForWareNode() {
        try {
            Iterator<IStreamNode> iterator = mStreamNodeVector.iterator();
            while (iterator.hasNext()) {
                IStreamNode node = iterator.next();
                if (node.getNodeType() == NodeType.TransferNode) {
                    mStreamNodeVector.remove(node);
                    node.stopPush();
                    node.destroyStreamingEngine();
                }
            }
        } catch (Throwable t) {
            ALogUtil.e(TAG, "removeForWareNode", t);
        }
    }

    public void onUserMessageReceived(String roomid, String uid, String message) {
        if (null != mCallback) {
            mCallback.onUserMessageReceived(roomid, uid, message);
        }
    }

    public void onUserBinaryMessageReceived(String roomid, String uid, ByteBuffer message) {
        if (null != mCallback) {
            mCallback.onUserBinaryMessageReceived(roomid, uid, message);
        }
    }

    public void onStreamInfo(String roomid, JSONObject streamInfoJson) {
        if (null != mCallback && isMainRoom(roomid)) {
            mCallback.onStreamInfo(streamInfoJson);
        }
    }

    public void onFirstVideoFrameSend(String roomid, String userId) {
        if (null != mCallback && isMainRoom(roomid)) {
            mCallback.onFirstVideoFrameSend(userId);
        }
    }

    public void onFirstRemoteVideoFrameDecoded(String roomid, GameStreamInfo streamInfo) {
        if (null != mCallback && isMainRoom(roomid)) {
            mCallback.onFirstRemoteVideoFrameDecoded(streamInfo);
        }
    }

    public void onUserPublishStream(String roomid, String uid, GameMediaStreamType type) {
        if (null != mCallback && isMainRoom(roomid)) {
            mCallback.onUserPublishStream(uid, type);
        }
    }

    public void onUserUnPublishStream(String roomid, String uid, GameMediaStreamType type, int reason) {
        if (null != mCallback && isMainRoom(roomid)) {
            mCallback.onUserUnPublishStream(uid, type, reason);
        }
    }

    public void onFirstVideoFramePushed(String roomid) {
        if (null != mCallback && isMainRoom(roomid)) {
            mCallback.onFirstVideoFramePushed();
        }
    }

    public void onFirstNoBlackFrame(String roomid) {
        if (null != mCallback && isMainRoom(roomid)) {
            mCallback.onFirstNoBlackFrame();
        }
    }

    public void onTokenWillExpire(String roomid) {
        if (null != mCallback && isMainRoom(roomid)) {
            mCallback.onTokenWillExpire();
        }
    }

    public void onClarityChanged(String roomid, int fps, int kBitrate) {
        if (null != mCallback && isMainRoom(roomid)) {
            mCallback.onClarityChanged(fps, kBitrate);
        }
    }

    public void onEvent(String roomid, String eventData) {
        if (null != mCallback && isMainRoom(roomid)) {
            mCallback.onEvent(eventData);
        }
    }

    public void dump(PrintWriter printDump) {
        for (IStreamNode node : mStreamNodeVector) {
            node.dump(printDump);
        }
    }

    /**
     * True whenever any secondary room info was set, even if the entry matched the main room id
     * and no node was built for it.
     */
    public boolean isMultiPlayerMode() {
        return mSecondaryRoomInfos.size() > 0;
    }

    /**
     * First match wins, and the main node precedes a record node with the same room id, so SEI
     * goes to the main node.
     */
    public void setAppSei(String roomId, String eventData) {
        for (IStreamNode node : mStreamNodeVector) {
            RoomInfo roomInfo = node.getRoomInfo();
            if (Objects.equals(roomInfo.getRoomId(), roomId)) {
                node.setAppSei(eventData);
                return;
            }
        }
        ALogUtil.w(TAG, "cant not find match sei node");
    }

    public void setRuntimeParameters(JSONObject params) {
        for (IStreamNode node : mStreamNodeVector) {
            node.setRuntimeParameters(params);
        }
    }


    public void onAppLaunched(String packageName) {
        for (IStreamNode node : mStreamNodeVector) {
            node.onAppLaunched(packageName);
        }
    }

    /**
     * Unlike the other relays there is no null check, so init must have supplied the handler
     * before any node reports encoded frames.
     */
    public void onEncodedVideoFrame(byte[] data, long timestampUs, long timestampDtsUs,
                                    int width, int height, int videoCodecType, int videoPictureType, int videoRotation) {
        mCallback.onEncodedVideoFrame(data, timestampUs, timestampDtsUs, width, height, videoCodecType, videoPictureType, videoRotation);
    }

    /**
     * Also needs the handler from init, since it is called without a null check.
     */
    public void onLogReportDirect(String list, String jsonInfo) {
        mCallback.onLogReportDirect(list, jsonInfo);
    }

    public void requestKeyFrame() {
        for (IStreamNode node : mStreamNodeVector) {
            node.requestKeyFrame();
        }
    }

    /**
     * Passed straight to the FPS analysis singleton, which init set up and createStreamingEngine
     * may have started.
     */
    public void onFpsStats(int type, double fps, double renderAvgTime, double renderMaxTime, double renderMinTime) {
        FpsAnalysisManager.getInstance().onFpsStats(type, fps, renderAvgTime, renderMaxTime, renderMinTime);
    }
}
