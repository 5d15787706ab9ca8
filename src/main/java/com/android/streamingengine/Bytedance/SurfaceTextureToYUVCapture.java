/*
 * Mirrors the screen onto a virtual display whose output surface is a SurfaceTexture bound to an
 * external OES texture, converts each arriving image to YUV with TextureToYUV, and hands the
 * result to an IFrameAvailableListener as a GameVideoFrame. GL setup, the frame-available callback
 * and converter rebuilds all run on the single RTC handler thread, and the GL context is only made
 * current there. Converted frames go into a bounded deque. A separate push thread drains it and,
 * when nothing new arrives within 50 ms, resends the last frame with fresh timing. In zero-copy
 * mode pushed frames are registered with pushPendingMgr; otherwise the capture keeps the last
 * frame itself and returns older ones to frameInfoManager.
 */
package com.android.streamingengine.Bytedance;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.BlockingRunnable;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.TextureToYUV;
import com.android.cloudgame.utils.YuvUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.Bytedance.FrameInfoManager.FrameInfo;
import com.android.streamingengine.FpsAnalyzer.FpsAnalysisManager;
import com.android.streamingengine.StreamManager.DelayTest;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;
import com.android.streamingengine.StreamManager.StreamNode;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SurfaceTextureToYUVCapture implements IFrameCapture{
    private static final String TAG = "SurfaceTextureToYUVCapture";
    private Context context;

    /**
     * Hand-off from the RTC thread (producer) to the push thread (consumer). Its capacity equals
     * i420BufferSize, so with the default of 6 a seventh unconsumed frame is dropped and recycled
     * instead of blocking the GL thread.
     */
    private final LinkedBlockingDeque<FrameInfo> frameInfoQueue;
    private final FrameInfoManager frameInfoManager;
    private final PushPendingMgr pushPendingMgr;
    private final int i420BufferSize;
    /**
     * Set from isZeroCopy. It selects whether pushed frames are tracked by pushPendingMgr or the
     * last frame is owned and recycled here.
     */
    private boolean isRecycleFrame = false;
    /**
     * Guards lastVideoFrame, which both the frame-available callback and the push thread read and
     * replace.
     */
    private final Object lastVideoFrameLock = new Object();

    private IBinder mDisplay;
    private Surface mInputSurface;

    /**
     * Gates conversion: while false, images are still latched from the SurfaceTexture but not
     * converted or queued.
     */
    private volatile boolean mIsRecordStarted = false;
    /**
     * Loop condition of the push thread; release clears it before joining that thread.
     */
    private volatile boolean mIsImageProcessStarted = false;

    private RtcHandler mRtcHandler;
    /**
     * The one thread that owns the GL context: the SurfaceTexture callback, initGL, reInitText2YUV
     * and GL teardown all run here.
     */
    private final HandlerThread mRtcHandlerThread = new HandlerThread("RenderTextureCaptureThread", Process.THREAD_PRIORITY_VIDEO);

    private boolean mIsEnableRotation = true;
    private boolean mIsFixedRotation = false;
    private boolean mIsForceRotation0 = false;
    private Thread mImageProcessThread = null;
    private FrameInfoManager.FrameStatistics imageReaderFrameStatistics;
    private FrameInfoManager.FrameStatistics rtcFrameStatistics;
    private FrameInfo lastVideoFrame = null;

    private SurfaceTexture mSurfaceTexture;
    private OpenGLUtils mOpengGlUtils;
    private int mTxtureIDOES;
    private TextureToYUV mTextureToYUV;
    /**
     * Row stride returned by TextureToYUV.InitContext; frame buffers are sized from it, not from
     * the width.
     */
    private int mStride = 0;
    /**
     * Number of frames still allowed to be dumped to /sdcard while the debug property is on.
     */
    private int mMaxFrameDump = 10000;
    private int mScreenWidth = ScreenUtils.getPhysicalSize().x;
    private int mScreenHeight = ScreenUtils.getPhysicalSize().y;
    private int mTargetWidth = ScreenUtils.getPhysicalSize().x;
    private int mTargetHeight = ScreenUtils.getPhysicalSize().y;
    /**
     * Size last requested through updateResolution or initTextToYUV, while mTargetWidth and
     * mTargetHeight hold the size actually used after cropping.
     */
    private int mSetTargetWidth = ScreenUtils.getPhysicalSize().x;
    private int mSetTargetHeight = ScreenUtils.getPhysicalSize().y;
    private int mFormat = 1;
    /**
     * Static, so the 2-second property-check throttle is shared by all instances.
     */
    private static long mLastCheckDumpTime = System.currentTimeMillis();
    private boolean mInited = false;
    private IFrameAvailableListener frameAvailableListener;
    private int mRealTimeFps;
    /**
     * Copy of scaleMode from changeOversize. 0 uses the requested target size as is; any other
     * value fits the override aspect ratio inside it.
     */
    private int mCropMode = 0;
    private boolean mEnableSharpen = false;
    private float mSharpness = 0.0f;
    private StreamNode mStreamNode = null;
    private StreamStatistics mStreamStatistics;
    private long mFrameIndex = 0;
    private int frameCount = 0;
    /**
     * Serializes display teardown and rebuild between changeOversize and release.
     */
    private Object mLock = new Object();

    public SurfaceTextureToYUVCapture(StreamNode node, Boolean isZeroCopy) {
        this(node, isZeroCopy, 6);
    }

    /**
     * Sizes the queue and both frame managers from bufferSize, starts the RTC thread and builds
     * the GL context on it through initGL, so init can later create the SurfaceTexture from
     * mTxtureIDOES.
     */
    public SurfaceTextureToYUVCapture(StreamNode node, Boolean isZeroCopy, final int bufferSize) {
        i420BufferSize = bufferSize;
        frameInfoQueue = new LinkedBlockingDeque<>(i420BufferSize);
        frameInfoManager = new FrameInfoManager(i420BufferSize);
        pushPendingMgr = new PushPendingMgr(frameInfoManager, i420BufferSize);
        mStreamNode = node;
        isRecycleFrame = isZeroCopy;
        if (mRtcHandler == null) {
            mRtcHandlerThread.start();
            mRtcHandler = new RtcHandler(mRtcHandlerThread.getLooper());
        }
        initGL(mTargetWidth,mTargetHeight);
    }

    /**
     * Runs on the RTC thread via BlockingRunnable.postAndWait. The GL context and OES texture are
     * created only the first time, while the converter setup runs on every call.
     */
    private void initGL(final int targetWidth, final int targetHeight) {
        BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
            @Override
            public void run() {
                ALogUtil.i(TAG, "init opengl, i420BufferSize:" + i420BufferSize);
                if (mOpengGlUtils == null) {
                    mOpengGlUtils = new OpenGLUtils(2);
                    mOpengGlUtils.makeCurrent();
                    mTxtureIDOES = OpenGLUtils.createTextureOES();
                }
                initTextToYUV(targetWidth, targetHeight);
            }
        });
        blockingRunnable.postAndWait(mRtcHandler,0);
    }

    /**
     * Runs on the RTC thread with the GL context current. With forced rotation 0 the converter is
     * always rebuilt at the current mTargetWidth/mTargetHeight, which init or changeOversize has
     * already oriented, and the arguments are not used. Otherwise the requested size is recorded,
     * and the converter is rebuilt only when none exists or the effective size changed.
     */
    private void initTextToYUV(int targetWidth, int targetHeight) {
        if(mIsForceRotation0){
            if (null != mTextureToYUV) {
                mTextureToYUV.UninitContext();
                mTextureToYUV = null;
            }
            mOpengGlUtils.makeCurrent();
            mTextureToYUV = new TextureToYUV();
            mStride = mTextureToYUV.InitContext(mOpengGlUtils.getNativeDisplay(), mTargetWidth, mTargetHeight, mFormat);
            ALogUtil.i(TAG, " [forceRotation0] SurfaceTextureToYUVCapture: stride " + mStride + " foramt " + mFormat
                    + " oversizeWidth " + ScreenUtils.getOverrideSize().x
                    + " oversizeHeight " + ScreenUtils.getOverrideSize().y
                    + " targetWidth " + mTargetWidth
                    + " targetHeight " + mTargetHeight);
        } else {
            boolean targetSizeChanged = false;
            mSetTargetWidth = targetWidth;
            mSetTargetHeight = targetHeight;
            if(0 == mCropMode) {
                if(mTargetWidth != targetWidth || mTargetHeight != targetHeight) {
                    mTargetWidth = targetWidth;
                    mTargetHeight = targetHeight;
                    targetSizeChanged = true;
                }
            } else {
                // Fits the override aspect ratio inside the target box by cross-multiplying.
                // Example: override 1080x2400, target 720x1280. 720*2400=1728000 is greater than
                // 1080*1280=1382400, so the width becomes 1280*1080/2400=576 and the height stays
                // 1280.
                int cropWidth = ScreenUtils.getOverrideSize().x;
                int cropHeight = ScreenUtils.getOverrideSize().y;
                if (targetWidth * cropHeight > cropWidth * targetHeight) {
                    cropWidth = targetHeight * cropWidth / cropHeight;
                    cropHeight = targetHeight;
                } else if (targetWidth * cropHeight < cropWidth * targetHeight) {
                    cropHeight = targetWidth * cropHeight / cropWidth;
                    cropWidth = targetWidth;
                } else {
                    cropWidth = targetWidth;
                    cropHeight = targetHeight;
                }
                // align to even sizes
                cropWidth = (cropWidth & ~(2 - 1));
                // Masking with ~1 clears the low bit, so an odd size such as 577 rounds down to
                // 576.
                cropHeight = (cropHeight & ~(2 - 1));
                if (mTargetWidth != cropWidth || mTargetHeight != cropHeight) {
                    mTargetWidth = cropWidth;
                    mTargetHeight = cropHeight;
                    targetSizeChanged = true;
                }
            }
            // InitContext returns the stride that onFrameAvailable uses to size buffers, so
            // mStride and the target size change together here.
            if (null == mTextureToYUV || targetSizeChanged) {
                if (null != mTextureToYUV) {
                    mTextureToYUV.UninitContext();
                    mTextureToYUV = null;
                }
                mOpengGlUtils.makeCurrent();
                mTextureToYUV = new TextureToYUV();
                mStride = mTextureToYUV.InitContext(mOpengGlUtils.getNativeDisplay(), mTargetWidth, mTargetHeight, mFormat);
                ALogUtil.i(TAG, "SurfaceTextureToYUVCapture: stride " + mStride + " foramt " + mFormat
                        + " oversizeWidth " + ScreenUtils.getOverrideSize().x
                        + " oversizeHeight " + ScreenUtils.getOverrideSize().y
                        + " targetWidth " + mTargetWidth
                        + " targetHeight " + mTargetHeight);
            }
        }
    }

    @Override
    public void getHwContext(HWDeviceContext context) {}

    /**
     * Only 90 and 270 count as rotated; init and changeOversize turn this into the 1/0 rotation
     * flag passed to setDisplaySurface.
     */
    private static boolean isDeviceRotated(int rotation) {
        return rotation == 90 || rotation == 270;
    }

    /**
     * Reads the debug.capture.dump property at most once per 2000 ms. Calls inside that window
     * return false, so at most one frame per window is dumped even while the property is "true" or
     * "1".
     */
    private static boolean isDump() {
        if (System.currentTimeMillis() - mLastCheckDumpTime > 2000) {
            mLastCheckDumpTime = System.currentTimeMillis();
            final String flag = SystemProperties.get("debug.capture.dump", "");
            return "true".equals(flag) || "1".equals(flag);
        }
        return false;
    }

    /**
     * Refreshes the screen sizes, context and listener on every call, even when already
     * initialised, before returning early. The first call creates the virtual display and wires it
     * to a new SurfaceTexture on the OES texture, with callbacks delivered on the RTC thread. It
     * then starts the push thread. Exceptions are logged after calling stop.
     */
    @Override
    public boolean init(Context ctx, IFrameAvailableListener listener) {
        mScreenWidth = ScreenUtils.getPhysicalSize().x;
        mScreenHeight = ScreenUtils.getPhysicalSize().y;
        mTargetWidth = ScreenUtils.getPhysicalSize().x;
        mTargetHeight = ScreenUtils.getPhysicalSize().y;
        this.context = ctx;
        frameAvailableListener = listener;
        if (mInited) {
            ALogUtil.i(TAG, "had init");
            return true;
        }
        if(isRecycleFrame){
            ALogUtil.i(TAG, "ZeroCopy if Llama");
        }else{
            ALogUtil.i(TAG, "Copy Llama Frame When Push Frame");
        }
        try {
            ALogUtil.d(TAG, "init");
            mDisplay = SurfaceHelper.createDisplay("toyuv_capture");
            mSurfaceTexture = new SurfaceTexture(mTxtureIDOES);
            mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
            // 1 when the device rotation is 90 or 270, else 0. Forced rotation 0 overrides this to
            // 0 and instead swaps the target width and height when the device is rotated.
            int rotation = isDeviceRotated(ScreenUtils.getRotation()) ? 1 : 0;
            if (mIsForceRotation0) {
                boolean isRotated = ScreenUtils.isDeviceRotated();
                rotation = 0;
                if(isRotated) {
                    int tmp = mTargetWidth;
                    mTargetWidth = mTargetHeight;
                    mTargetHeight = tmp;
                }
            }
            // Sets the size of the image buffers the display output is rendered into.
            mSurfaceTexture.setDefaultBufferSize(mTargetWidth, mTargetHeight);
            mInputSurface = new Surface(mSurfaceTexture);
            Rect layerStackRect = new Rect();
            Rect displayRect = new Rect();
            Log.i(TAG, "input surface "+mInputSurface);
            getDisplayProjectionArea(layerStackRect,displayRect,ScreenUtils.getOverrideSize().x, ScreenUtils.getOverrideSize().y, mTargetWidth, mTargetHeight);
            SurfaceHelper.setDisplaySurface(mDisplay, mInputSurface, rotation, layerStackRect, displayRect);
            SurfaceHelper.repaintEverything();

            imageReaderFrameStatistics = new FrameInfoManager.FrameStatistics("opengltoyuv");
            rtcFrameStatistics = new FrameInfoManager.FrameStatistics("RTC");

            mIsImageProcessStarted = true;
            // Each imageProcess call waits up to 50 ms for a frame, so the loop sees
            // mIsImageProcessStarted turn false within about that time.
            mImageProcessThread = new Thread(()-> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_VIDEO);
                while (mIsImageProcessStarted) {
                    imageProcess();
                }
            });
            mImageProcessThread.setName("pushFrameThread");
            ALogUtil.d(TAG, "mPushRTCThread start");
            mImageProcessThread.start();
        } catch (Exception e) {
            this.stop();
            ALogUtil.i(TAG, "Exception: " + e.toString());
            e.printStackTrace();
        }
        mInited = true;
        return true;
    }

    /**
     * Consumes one queued frame or, when none arrived within 50 ms, resends the last one so output
     * continues while the screen is static. It stamps wall-clock time and optional SEI data,
     * builds a GameVideoFrame around the frame's buffer, and calls the listener, all under
     * lastVideoFrameLock.
     */
    private void imageProcess() {
        FrameInfo byteframe;
        try {
            byteframe = frameInfoQueue.poll(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        synchronized (lastVideoFrameLock) {
            // Nothing to send: no new frame, and either nothing to repeat or frames still pending
            // in pushPendingMgr, in which case the repeat is skipped.
            if (byteframe == null && (lastVideoFrame == null || pushPendingMgr.size() > 0)) {
                return;
            }
            if (byteframe == null) {
                // In zero-copy mode the frame to repeat comes from pushPendingMgr rather than from
                // the local field.
                if (isRecycleFrame) {
                    lastVideoFrame = pushPendingMgr.getLastVideoFrame();
                }
                if (lastVideoFrame == null) {
                    return;
                }
                // no new frame arrived: resend the last one with refreshed timing
                byteframe = lastVideoFrame;
                // Capture and conversion times are set equal and elapsed times zeroed, because no
                // capture or conversion happened for this repeat.
                byteframe.frameCaptureTimeNano = System.nanoTime();
                byteframe.frameCaptureConvTimeNano = byteframe.frameCaptureTimeNano;
                byteframe.captureElapse = 0;
                byteframe.convertElapse = 0;
                mStreamStatistics.onDuplicateFrame();
            }
            // Push time in milliseconds; it becomes the frame timestamp in nanoseconds below, e.g.
            // 5 ms gives 5000000 ns.
            byteframe.timeStamp = System.currentTimeMillis();
            if (mStreamNode != null) {
                // A new check command for each frame; its id and offer time are copied onto the
                // frame next to the SEI bytes from generateSei.
                DelayTest.TestCheckCmd cmd = new DelayTest().new TestCheckCmd();
                byteframe.extentBuffer = mStreamNode.generateSei(cmd);
                byteframe.seiCheckId = cmd.getCheckId();
                byteframe.seiOfferTimeNano = cmd.getOfferTimeNano();
            }
            rtcFrameStatistics.setBufferType("texturetoyuv");
            if (frameAvailableListener != null) {
                // The GameVideoFrame refers to byteframe's ByteBuffer rather than a copy, so when
                // that buffer may be reused is decided by the recycling steps below.
                GameVideoFrame gameVideoFrame = new GameVideoFrame();
                gameVideoFrame.buffer = byteframe.buffer;
                gameVideoFrame.stride = byteframe.stride;
                gameVideoFrame.width = byteframe.width;
                gameVideoFrame.height = byteframe.height;
                gameVideoFrame.format = byteframe.format;
                gameVideoFrame.rotation = byteframe.rotation;
                gameVideoFrame.timestamp = byteframe.timeStamp * TimeUnit.MILLISECONDS.toNanos(1);
                gameVideoFrame.captureElapse = byteframe.captureElapse;
                gameVideoFrame.convertElapse = byteframe.convertElapse;
                gameVideoFrame.extentData = byteframe.extentBuffer;
                gameVideoFrame.mSeiDetectId = byteframe.seiCheckId;
                gameVideoFrame.mPodRecvDetectNano = byteframe.seiOfferTimeNano;
                gameVideoFrame.mPodCapFrameNano = byteframe.frameCaptureTimeNano;
                // Begin equals the capture time because onFrameAvailable records that nanotime
                // just before calling TextureToYUV.
                gameVideoFrame.mPodRgb2YuvBeginNano = byteframe.frameCaptureTimeNano;
                gameVideoFrame.mPodRgb2YuvEndNano = byteframe.frameCaptureConvTimeNano;
                gameVideoFrame.mPodCapFrameIndex = byteframe.frameIndex;
                // Zero-copy: the frame is registered with pushPendingMgr, which is passed as the
                // frame's recycler instead of recycling here.
                if (isRecycleFrame) {
                    pushPendingMgr.add(byteframe);
                    gameVideoFrame.frameRecycle = pushPendingMgr;
                }
                frameAvailableListener.onFrameAvailable(gameVideoFrame);
                if (isRecycleFrame) {
                    lastVideoFrame = pushPendingMgr.getLastVideoFrame();
                } else {
                    // Copy mode: once a new frame has been pushed, the previous one goes back to
                    // frameInfoManager and the new one becomes the repeat candidate. When the
                    // repeat itself was pushed, nothing changes.
                    if (byteframe != lastVideoFrame && lastVideoFrame != null && lastVideoFrame.buffer != null) {
                        frameInfoManager.recycle(lastVideoFrame);
                        lastVideoFrame = null;
                    }
                    if (byteframe != lastVideoFrame) {
                        lastVideoFrame = byteframe;
                    }
                }
                rtcFrameStatistics.onFrame();
            } else {
                // No listener: the frame is only counted as dropped.
                rtcFrameStatistics.dropFrame();
                ALogUtil.e(TAG, Thread.currentThread().getName() + "-" + "mRecordStateListener is null");
            }
        }
    }

    @Override
    public void fixedRotation(boolean fixed) {
        mIsFixedRotation = fixed;
    }

    /**
     * Opens the conversion gate and resets the dump budget; the display and push thread have been
     * running since init.
     */
    @Override
    public void start() {
        ALogUtil.i(TAG, "start");
        this.mIsRecordStarted = true;
        this.mMaxFrameDump = 10000;
    }
    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
        mStreamStatistics = streamStatistics;
    }
    /**
     * Clears mIsRecordStarted only; the display, texture callbacks and push thread keep running.
     */
    @Override
    public void stop() {
        ALogUtil.i(TAG, "stop");
        this.mIsRecordStarted = false;
    }

    /**
     * Rebuilds the virtual display and SurfaceTexture for a new override size under mLock, then
     * posts a converter rebuild to the RTC thread. A zero width or height falls back to
     * ScreenUtils.getOverrideSize(). With scaleMode 0 the buffer is the physical screen size;
     * otherwise it is the override size. With forceRotation0 the target takes the override
     * dimensions ordered by device orientation, e.g. 1080x1920 on a rotated device gives a
     * 1920x1080 target.
     */
    @Override
    public void changeOversize(int oversizeWidth, int oversizeHeight, int scaleMode, boolean lockOrientation, boolean forceRotation0) {
        mCropMode = scaleMode;
        mIsForceRotation0 = forceRotation0;

        ALogUtil.i(TAG, String.format("Change oversize to [%dx%d] scaleMode %d lockOrientation %b", oversizeWidth, oversizeHeight, scaleMode, lockOrientation));
        if(oversizeWidth == 0 || oversizeHeight == 0) {
            int tmp1 = oversizeWidth;
            int tmp2 = oversizeHeight;
            oversizeWidth = ScreenUtils.getOverrideSize().x;
            oversizeHeight = ScreenUtils.getOverrideSize().y;
            ALogUtil.i(TAG, String.format("Change oversize from [%dx%d] to [%dx%d]", tmp1, tmp2, oversizeWidth, oversizeHeight));
        }
        synchronized (mLock) {
            // The old display, SurfaceTexture and surface are released and queued or pending
            // frames discarded before new ones are made. The new SurfaceTexture reuses the same
            // OES texture.
            releaseInner();
            int createDisplayWidth = oversizeWidth;
            int createDisplayHeight = oversizeHeight;
            if(0 == scaleMode) {
                createDisplayWidth = mScreenWidth;
                createDisplayHeight = mScreenHeight;
            }
            mDisplay = SurfaceHelper.createDisplay("toyuv_capture");
            mSurfaceTexture = new SurfaceTexture(mTxtureIDOES);
            mSurfaceTexture.setOnFrameAvailableListener(mListener, mRtcHandler);
            int rotation = isDeviceRotated(ScreenUtils.getRotation()) ? 1 : 0;
            if (mIsForceRotation0) {
                boolean isRotated = ScreenUtils.isDeviceRotated();
                rotation = 0;
                // 横屏
                if(isRotated) {
                    mTargetWidth = Math.max(oversizeWidth, oversizeHeight);
                    mTargetHeight = Math.min(oversizeWidth, oversizeHeight);
                    oversizeWidth = Math.max(ScreenUtils.getOverrideSize().x,ScreenUtils.getOverrideSize().y);
                    oversizeHeight = Math.min(ScreenUtils.getOverrideSize().x,ScreenUtils.getOverrideSize().y);
                    ALogUtil.i(TAG, "changeOversize to landscape mTargetWidth " + mTargetWidth + " mTargetHeight " + mTargetHeight);
                } else {
                    mTargetWidth = Math.min(oversizeWidth, oversizeHeight);
                    mTargetHeight = Math.max(oversizeWidth, oversizeHeight);
                    oversizeWidth = Math.min(ScreenUtils.getOverrideSize().x,ScreenUtils.getOverrideSize().y);
                    oversizeHeight = Math.max(ScreenUtils.getOverrideSize().x,ScreenUtils.getOverrideSize().y);
                    ALogUtil.i(TAG, "changeOversize to portrait mTargetWidth " + mTargetWidth + " mTargetHeight " + mTargetHeight);
                }
                mSetTargetWidth = mTargetWidth;
                mSetTargetHeight = mTargetHeight;
                mSurfaceTexture.setDefaultBufferSize(mTargetWidth, mTargetHeight);
            } else {
                mSurfaceTexture.setDefaultBufferSize(createDisplayWidth, createDisplayHeight);
            }

            mInputSurface = new Surface(mSurfaceTexture);
            Log.i(TAG, "input surface "+mInputSurface);
            Rect layerStackRect = new Rect();
            Rect displayRect = new Rect();
            getDisplayProjectionArea(layerStackRect, displayRect,oversizeWidth, oversizeHeight, createDisplayWidth, createDisplayHeight);
            SurfaceHelper.setDisplaySurface(mDisplay, mInputSurface, rotation, layerStackRect, displayRect);
            // Posted, not waited on, so images already queued to the RTC thread may still be
            // converted at the previous size.
            reInitText2YUV();
        }
        SurfaceHelper.repaintEverything();
    }

    /**
     * Computes the source rectangle (layerStackRect) and where it lands in the output
     * (displayRect). Forced rotation 0 maps the full override area onto the full target. Otherwise
     * the override area is centred in the screen area, with both sizes swapped when the device is
     * rotated. Example: screen 1080x2400, override 720x1600, not rotated: the offsets are
     * (1080-720)/2=180 and (2400-1600)/2=400, so displayRect is (180, 400, 900, 2000).
     */
    private void getDisplayProjectionArea(Rect layerStackRect, Rect displayRect, int oversizeWidth, int oversizeHeight, int screenWidth, int screenHeight) {
        if(mIsForceRotation0) {
            layerStackRect.set(0, 0, oversizeWidth, oversizeHeight);
            displayRect.set(0, 0, mTargetWidth, mTargetHeight);
            ALogUtil.i(TAG, "mIsForceRotation0 getDisplayProjectionArea layerStackRect:" + layerStackRect + " displayRect:" + displayRect);
        } else {
            int screenMin = screenWidth;
            int screenMax = screenHeight;
            int oversizeMin = oversizeWidth;
            int oversizeMax = oversizeHeight;
            if(ScreenUtils.isDeviceRotated()) {
                int tmp = screenMin;
                screenMin = screenMax;
                screenMax = tmp;
                tmp = oversizeMin;
                oversizeMin = oversizeMax;
                oversizeMax = tmp;
            }
            // center the content inside the display area
            int diffx = (screenMin - oversizeMin) / 2;
            int diffy = (screenMax - oversizeMax) / 2;
            layerStackRect.set(new Rect(0, 0, oversizeMin, oversizeMax));
            displayRect.set(new Rect(diffx, diffy, diffx + oversizeMin, diffy + oversizeMax));
            ALogUtil.i(TAG, "getDisplayProjectionArea layerStackRect:" + layerStackRect.toString() + "displayRect:" + displayRect.toString());
        }
    }

    /**
     * Runs on the RTC thread, because mRtcHandler is passed with the listener. Each call drops the
     * frame held for repeating and latches the new image into the OES texture. When recording, it
     * converts the image into a pooled or new buffer and offers it to the queue.
     */
    private SurfaceTexture.OnFrameAvailableListener mListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surface) {
            // The new image supersedes the frame the push thread would repeat. In copy mode that
            // frame goes back to frameInfoManager; in zero-copy mode only the reference is
            // dropped.
            if (lastVideoFrame != null) {
                synchronized (lastVideoFrameLock) {
                    if (!isRecycleFrame) {
                        frameInfoManager.recycle(lastVideoFrame);
                    }
                    lastVideoFrame = null;
                }
            }
            long frameArrivalTime = System.currentTimeMillis();
            // updateTexImage needs this thread's GL context current. It runs even when not
            // recording, so the SurfaceTexture keeps consuming images.
            mOpengGlUtils.makeCurrent();
            try {
                surface.updateTexImage();
            } catch (RuntimeException re) {
                ALogUtil.e(TAG, "Error calling updateTexImage " + re.toString());
            }

            if (!mIsRecordStarted) {
                return;
            }
            // Reuses a pooled frame when one is available; otherwise a new FrameInfo is created.
            FrameInfo byteframe = frameInfoManager.obtain();
            if (byteframe == null) {
                byteframe = new FrameInfo();
            }
            byteframe.stride = mStride;
            int bufferSize;
            byteframe.height = mTargetHeight;
            byteframe.width = mTargetWidth;
            // One full luma plane plus half as much chroma: with stride 1088 and height 1920 that
            // is 1088*1920*3/2 = 3133440 bytes. The buffer is reallocated only when its capacity
            // differs, as after a resolution change.
            bufferSize = byteframe.stride * byteframe.height * 3 / 2;
            if (byteframe.buffer == null || byteframe.buffer.capacity() != bufferSize) {
                byteframe.buffer = ByteBuffer.allocateDirect(bufferSize);
                frameCount++;
                ALogUtil.i(TAG,"frameCount is " + frameCount);
            }

            // mFormat 1 is reported as frame format 2, and any other value as 1.
            if (mFormat == 1) {
                byteframe.format = 2;
            } else {
                byteframe.format = 1;
            }

            // Fixed rotation reports 270 degrees; otherwise the current RTC rotation from
            // ScreenUtils is used. Disabled rotation gives 0, and forced rotation 0 overrides
            // both.
            if (mIsFixedRotation) {
                byteframe.rotation = mIsEnableRotation ? (3 * 90) : (0 * 90);
            } else {
                byteframe.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : (0 * 90);
            }

            if (mIsForceRotation0) {
                byteframe.rotation = 0;
            }

            // captureElapse runs from callback entry to here, covering updateTexImage;
            // convertElapse below covers only TextureToYUV.
            long captureTime = System.currentTimeMillis();
            long captureElapsetime = captureTime - frameArrivalTime;
            byteframe.captureElapse = captureElapsetime;
            byteframe.timeStamp = System.currentTimeMillis();
            mStreamStatistics.onCaptureFrame(captureElapsetime, mTargetWidth, mTargetHeight);
            FpsAnalysisManager.getInstance().onVideoCaptureFrame();
            // Frame index and capture nanotime are filled only when a StreamNode exists, as is the
            // SEI data added in imageProcess.
            if (mStreamNode != null) {
                byteframe.frameIndex = mFrameIndex++;
                byteframe.frameCaptureTimeNano = System.nanoTime();
            }
            mOpengGlUtils.makeCurrent();
            // Sharpness applies only while enabled; otherwise 0.0 is passed.
            mTextureToYUV.TextureToYUV(mTxtureIDOES, byteframe.buffer, mEnableSharpen ? mSharpness : 0.0f);
            byteframe.convertElapse = System.currentTimeMillis() - captureTime;
            byteframe.frameCaptureConvTimeNano = System.nanoTime();
            mStreamStatistics.onConvertFrame(byteframe.convertElapse);
            boolean isDump = isDump();
            // Each dump writes the whole buffer to a file named from stride and height, counting
            // down mMaxFrameDump.
            if (isDump) {
                if (mMaxFrameDump > 0) {
                    mMaxFrameDump--;
                    String dumpFile = "/sdcard/dump_" + byteframe.stride + "_" + byteframe.height + ".nv21";
                    DumpHelper.dumpByteBuffer(byteframe.buffer, dumpFile, true);
                }
            }
            if (!isDump) {
                mMaxFrameDump = 10000;
            }

            // offer never blocks. When the queue is full, the frame is counted as dropped and
            // returned to the pool at once.
            if (!frameInfoQueue.offer(byteframe)) {
                imageReaderFrameStatistics.dropFrame();
                frameInfoManager.recycle(byteframe);
            } else {
                imageReaderFrameStatistics.onFrame();
            }
        }
    };

    /**
     * Rejects a size whose width times height is zero. Otherwise it records the request and posts
     * a converter rebuild, returning true before the rebuild has run.
     */
    @Override
    public boolean updateResolution(int width, int height) {
        ALogUtil.i(TAG, "call updateResolution width " + width + " height " + height + " cropMode " + mCropMode);
        if(width * height == 0) {
            return false;
        }
        mSetTargetWidth = width;
        mSetTargetHeight = height;
        reInitText2YUV();
        return true;
    }

    /**
     * Posts initTextToYUV to the RTC thread that owns the GL context. It reads mSetTargetWidth and
     * mSetTargetHeight when it runs, so if several are posted, each uses the latest request.
     */
    void reInitText2YUV() {
        mRtcHandler.post(new Runnable() {
            @Override
            public void run() {
                long t1 = System.currentTimeMillis();
                ALogUtil.i(TAG, "reInitText2YUV updateResolution width " + mSetTargetWidth + " height " + mSetTargetHeight + " cropMode " + mCropMode);
                initTextToYUV(mSetTargetWidth, mSetTargetHeight);
                ALogUtil.i(TAG, "reInitText2YUV updateResolution success eleasp time " + (System.currentTimeMillis() - t1));
            }
        });
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void setEncoderParameter(EncoderSetting parm) {

    }

    /**
     * Stores the switch and, from a JSON string, the "sharpness" number. A null param resets
     * sharpness to 0; a missing or null key, or invalid JSON, keeps the previous value.
     */
    @Override
    public void enableSharpen(boolean enable, String param) {
        mEnableSharpen = enable;
        if (null != param) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                if(null != jsonObject && jsonObject.has("sharpness") && !jsonObject.isNull("sharpness"))
                {
                    mSharpness = (float) jsonObject.getDouble("sharpness");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mSharpness = 0.0f;
        }
        ALogUtil.i(TAG, "enableSharpen " + mEnableSharpen +" sharpness:" + mSharpness + " parm : " + param);
    }

    @Override
    public void enableRotation(boolean enable) {
        mIsEnableRotation = enable;
    }

    /**
     * Tears down in dependency order. First the display and surfaces under mLock, then the push
     * thread, stopped by its flag and joined within about one 50 ms poll. Then the GL objects on
     * the RTC thread, the RTC thread itself, and finally the frame pools. GL teardown must come
     * before quitting the RTC thread because it is posted there.
     */
    @Override
    public void release() {
        ALogUtil.i(TAG, "release start");
        synchronized (mLock) {
            releaseInner();
        }
        mIsImageProcessStarted = false;
        if (mImageProcessThread != null) {
            try {
                mImageProcessThread.join();
                mImageProcessThread.interrupt();
            } catch (InterruptedException e) {
                ALogUtil.i(TAG, "release " + e.toString());
                e.printStackTrace();
            }
        }
        // Runs only when a texture exists. The texture, GL context and converter are freed on the
        // RTC thread, where they were made current.
        if(mTxtureIDOES > 0) {
            BlockingRunnable blockingRunnable = new BlockingRunnable(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "release opengl "+mTxtureIDOES);
                    OpenGLUtils.deleteTexture(mTxtureIDOES);
                    mOpengGlUtils.release();
                    mTxtureIDOES = 0;
                    if (mTextureToYUV != null) {
                        mTextureToYUV.UninitContext();
                        mTextureToYUV = null;
                    }

                }
            });
            blockingRunnable.postAndWait(mRtcHandler,0);
        }
        if (null != mRtcHandlerThread) {
            try {
                // quitSafely lets messages already due, such as a pending converter rebuild, run
                // before the looper stops.
                mRtcHandlerThread.quitSafely();
                mRtcHandlerThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pushPendingMgr.release();
        frameInfoManager.release();
        lastVideoFrame = null;
        ALogUtil.i(TAG, "release end");
    }

    /**
     * Copies the first stride*height bytes, the luma plane, from a duplicate so the frame buffer's
     * position is untouched. YuvUtils then decides using the frame's detection setting. A frame
     * without a buffer is never reported black.
     */
    @Override
    public boolean isBlackFrame(GameVideoFrame videoFrame) {
        if (videoFrame.buffer != null) {
            byte[] luma = new byte[videoFrame.stride * videoFrame.height];
            videoFrame.buffer.duplicate().get(luma);
            return YuvUtils.isGrayFullBlack(luma, videoFrame.stride, videoFrame.height, videoFrame.mFrameDetectionAlgo);
        } else {
            return false;
        }
    }

    /**
     * Releases whichever display and surface objects exist, empties the frame queue and pending
     * set, and marks the capture uninitialised so a later init rebuilds everything. Callers hold
     * mLock.
     */
    private void releaseInner() {
        if (null != mDisplay) {
            SurfaceHelper.destroyDisplay(mDisplay);
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        if(mInputSurface != null) {
            mInputSurface.release();
        }
        frameInfoQueue.clear();
        pushPendingMgr.clear();
        mInited = false;

    }

    /**
     * Plain Handler on the RTC thread's looper, used for posted GL work and as the SurfaceTexture
     * callback target.
     */
    private class RtcHandler extends Handler {

        public RtcHandler(Looper looper) {
            super(looper);
        }
    }
}
