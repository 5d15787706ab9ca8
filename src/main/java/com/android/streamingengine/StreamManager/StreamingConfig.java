/*
 * Collects the settings for a streaming session as public mutable fields that callers assign
 * directly, plus two nested groups for engine credentials and business data. EngineConfig and
 * BizConfig are inner classes, so each instance is tied to its StreamingConfig. The constructor
 * creates one of each, and the getters always return those same objects, so changes made through a
 * getter persist. toString gathers a subset of the fields for logging.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.FpsAnalyzer.FpsAnalyzeConfig;

import java.util.List;
import java.util.Vector;

public class StreamingConfig {

    /**
     * Private and assigned only in the constructor, so both are non-null for the object's whole
     * life.
     */
    private EngineConfig mEngineConfig;
    private BizConfig mBizConfig;

    public int mInitFps = 0;
    public int mInitBitrate = 0;
    public boolean mExpectFpsKbps = false;
    public int mExpectWidth = 0;
    public int mExpectHeight = 0;
    /**
     * Same value space as the extra capture type in FrameCaptureFactory, where 1, 2, 3, 10 and 11
     * select a capture type on 2G board cards and any other value leaves type 4.
     */
    public int mExCaptureType = 0;
    /**
     * Same default of 6 as the YUV buffer size in FrameCaptureFactory.
     */
    public int mYuvBufferSize = 6;
    public boolean mEnableTouchDump = false;
    public int mTargetMinFps = 0;
    public boolean mDisablePushBlackFrame = false;
    public boolean mEnableSharpen = false;
    public String mSharpnessJsonStr = null;
    public boolean mFullDisplayFlag;
    public String mWebVideoCodec = "";
    public String mContainerEncode;
    public boolean mExpectResolution = false;
    public boolean mP2PRender = false;
    /**
     * Defaults to 4, the type selectCaptureType also falls back to on a 2G board card.
     */
    public int mCaptureType = FrameCaptureFactory.TYPE_SURFACE_TEXTURE_TO_YUV;
    /**
     * Null until assigned, unlike mIceInfos, which starts as an empty Vector; readers need to
     * check it before iterating.
     */
    public List<ClarityInfo> mClarityInfoList = null;
    /**
     * Starts at -1 rather than 0, like the playout, port and other fields below, so a value that
     * was never assigned can be told apart from an assigned 0.
     */
    public int mInitClarityId = -1;
    public int mMaxBitrate = -1;
    public int mResolution = -1;

    public boolean mIsBTD2 = false;
    public String mVpaasConfig;
    public String mRtcAbLabel;
    public String mRtcExpectIDC;
    public String mRtcBussiness;
    public String mRTCDeviceId;
    public String mWebTransportEndPointIp;
    public String mVideoSimulcast;
    public int mWebTransportEndPointPort;
    public int mMinQP = 0;
    public int mMaxQP = 0;
    public String mVideoStandard = "";
    public int mMinBitratePer = 0;
    public int mH265BitratePer = 100;
    public int mPlayoutMinMs = -1;
    public int mPlayoutMaxMs = -1;
    public boolean mCropMode = false;
    public boolean mIsFusion = false;
    public boolean mIsBybox = false;
    public boolean mforceSeiJson = false;
    public int mWebTsTimeOut = 5;
    public int mLlamaPort = -1;
    public int mInnerLlamaPort = -1;
    public int mInnerLlamaPortMax = -1;
    public String mLlamaIp;
    public String mLlamaIdcName;
    public String mLlamaPreJoinRoomInfo;
    public String llamaPluginVersion;
    public boolean mIsBoeEnv = false;
    public String mPodId;
    public String mMediaProvider;
    public String mPodAbLabel;
    public int mCaptureReportInterval = 0;
    public boolean mBoardCard2Gen = true;
    public boolean mIsNvCard = false;
    public int mIceStartPort = -1;
    public int mIceEndPort = -1;
    public int mP2sStartPort = -1;
    public int mP2sEndPort = -1;
    public String mP2sIp = "";
    public String mEngineLogPath = "";
    /**
     * Boxed Boolean: if it is set to null, any code that unboxes it throws NullPointerException.
     */
    public Boolean mIsUploadEngineLog = false;
    public boolean mAudioInnerCapture = true;
    public int mMultiRoomPushStreamMode = 0;
    /**
     * Left null by the constructor, like mFpsAnalyzeConfig; the inner lists hold Object, so
     * entries carry no compile-time type.
     */
    public List<List<Object>> mEncoderPar;
    public String mClientIp = "";
    public boolean mIsDouyin = false;
    public int mFrameDetectionAlgo = 0;
    /**
     * Defaults to false, the same as the zero-copy default in FrameCaptureFactory.
     */
    public boolean mIsZeroCopy = false;
    public String mEncodedFrameCapturePath = "";
    public int mEncodeFrameCaptureCount = 0;
    public boolean mForceRotation = false;
    public int recordFps = 30;
    public int recordBitrate = 4000000;
    public String mForwardInfo = "";
    public String mStreamSceneId = "";
    /**
     * Vector synchronizes each single call, but a check followed by a read still needs external
     * locking when several threads share it.
     */
    public Vector<ICEInfo> mIceInfos = new Vector<>();
    public boolean mNoStreaming = false;
    public FpsAnalyzeConfig mFpsAnalyzeConfig = null;
    public String mEnv = "";

    public StreamingConfig() {
        // The outer instance is passed implicitly as the enclosing instance of both nested
        // objects.
        mBizConfig = new BizConfig();
        mEngineConfig = new EngineConfig();
    }

    public BizConfig getBizConfig() {
        return mBizConfig;
    }

    public EngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    /**
     * Non-static inner class: creating one needs an enclosing StreamingConfig, and each instance
     * keeps a reference to it.
     */
    public class EngineConfig {
        public String mRoomId;
        public String mPodUserid;
        public String mRtcAppid;
        public String mRtcToken;
        public String mRtcDeviceId;
        public String mRtcBussinessId;
    }

    /**
     * Neither nested class overrides toString, so both print only as class name and hash code in
     * StreamingConfig.toString.
     */
    public class BizConfig {
        public boolean mIsSupportPb = false;
        public String mClientSDKVersion = null;

        public String mPackageId = null;
        public String mDeepLink = null;
        public boolean mRemoteInitedLocation = false;
        public double mRemoteInitLongitude = 0;
        public double mRemoteInitLatitude = 0;
        public boolean mPreLauncher = false;

        public String mProductId = null;
        public String mAccountId = null;
        public long mGameId = 0L;

        public String mPlanId = null;
        public String mGameCpTraceId = null;
    }

    /**
     * Prints only part of the fields: mYuvBufferSize, mClientIp, mIsZeroCopy, mIceInfos, the port
     * ranges and the clarity list, among others, are absent, so they never appear in logs built
     * from it.
     */
    @Override
    public String toString() {
        return "StreamingConfig{"
                + "mEngineConfig=" + mEngineConfig
                + ", mBizConfig=" + mBizConfig
                + ", mInitFps=" + mInitFps
                + ", mInitBitrate=" + mInitBitrate
                + ", mExpectFpsKbps=" + mExpectFpsKbps
                + ", mExCaptureType=" + mExCaptureType
                + ", mEnableTouchDump=" + mEnableTouchDump
                + ", mTargetMinFps=" + mTargetMinFps
                + ", mDisablePushBlackFrame=" + mDisablePushBlackFrame
                + ", mEnableSharpen=" + mEnableSharpen
                + ", mSharpnessJsonStr='" + mSharpnessJsonStr + '\''
                + ", mFullDisplayFlag=" + mFullDisplayFlag
                + ", mForwardInfo = " + mForwardInfo
                + ", mWebVideoCodec='" + mWebVideoCodec + '\''
                + ", mContainerEncode='" + mContainerEncode + '\''
                + ", mExpectResolution=" + mExpectResolution
                + ", mExpectWidth=" + mExpectWidth
                + ", mExpectHeight=" + mExpectHeight
                + ", mP2PRender=" + mP2PRender
                + ", mCaptureType=" + mCaptureType
                + ", mInitClarityId=" + mInitClarityId
                + ", mMaxBitrate=" + mMaxBitrate
                + ", mResolution=" + mResolution
                + ", mIsBTD2=" + mIsBTD2
                + ", mVpaasConfig='" + mVpaasConfig + '\''
                + ", mRtcAbLabel='" + mRtcAbLabel + '\''
                + ", mRtcExpectIDC='" + mRtcExpectIDC + '\''
                + ", mRtcBussiness='" + mRtcBussiness + '\''
                + ", mRTCDeviceId='" + mRTCDeviceId + '\''
                + ", mWebTransportEndPointIp='" + mWebTransportEndPointIp + '\''
                + ", mWebTransportEndPointPort=" + mWebTransportEndPointPort
                + ", mMinQP=" + mMinQP
                + ", mMaxQP=" + mMaxQP
                + ", mVideoStandard='" + mVideoStandard + '\''
                + ", mMinBitratePer=" + mMinBitratePer
                + ", mH265BitratePer=" + mH265BitratePer
                + ", mPlayoutMinMs=" + mPlayoutMinMs
                + ", mPlayoutMaxMs=" + mPlayoutMaxMs
                + ", mCropMode=" + mCropMode
                + ", mIsFusion=" + mIsFusion
                + ", mIsBybox=" + mIsBybox
                + ", mWebTsTimeOut=" + mWebTsTimeOut
                + ", mPodid='" + mPodId + '\''
                + ", mLlamaPort=" + mLlamaPort
                + ", mLlamaIp='" + mLlamaIp + '\''
                + ", mInnerLlamaPort=" + mInnerLlamaPort
                + ", mInnerLlamaPortMax=" + mInnerLlamaPortMax
                + ", mLlamaIdcName='" + mLlamaIdcName + '\''
                + ", mLlamaPreJoinRoomInfo='" + mLlamaPreJoinRoomInfo + '\''
                + ", mIsBoeEnv=" + mIsBoeEnv
                + ", mEncodedFrameCapturePath='" + mEncodedFrameCapturePath + '\''
                + ", mEncodeFrameCaptureCount=" + mEncodeFrameCaptureCount
                + ", recordFps=" + recordFps
                + ", recordBitrate=" + recordBitrate
                + ", FpsAnalyzeConfig=" + mFpsAnalyzeConfig
                + '}';
    }
}
