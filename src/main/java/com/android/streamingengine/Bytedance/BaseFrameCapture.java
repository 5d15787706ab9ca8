/*
 * A backend builds each frame with newFrame(), fills in the pixels and passes it to deliver(),
 * which counts it and hands it to the listener. The public IFrameCapture calls store their values
 * on the caller's thread and then run open, resize, project or close on the backend's thread,
 * waiting for each to finish. showOn() and project() hold the virtual display and the surface it
 * renders into, and only the backend's thread touches them. Nothing is captured before init(), and
 * backends drop frames until start().
 */
package com.android.streamingengine.Bytedance;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.BlockingRunnable;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.YuvUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.FpsAnalyzer.FpsAnalysisManager;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;

import java.util.concurrent.TimeUnit;

/**
 * What the capture backends beside SurfaceTextureToYUVCapture share: the listener, the target
 * size, the rotation rules, one handler thread on which all of a backend's work runs, and the
 * virtual display that renders the screen into the backend's surface. A backend sets itself up in
 * open(), follows a new target size in resize() and frees its parts in close(), all on that
 * thread. init() after release() sets the backend up again, so a shared instance can be reused.
 */
public abstract class BaseFrameCapture implements IFrameCapture {
    private static final String TAG = "BaseFrameCapture";

    /** Frame formats the backends hand on; StreamNode keeps repainting after 4 and 5. */
    public static final int FORMAT_I420 = 1;
    public static final int FORMAT_TEXTURE_2D = 4;
    public static final int FORMAT_ENCODED = 5;
    public static final int FORMAT_TEXTURE_OES = 11;

    /** Names the thread and the virtual display. */
    protected final String mName;
    /**
     * Null before init() and again after release(). onThread() and init() treat null as "not set
     * up".
     */
    protected volatile Handler mHandler;
    /**
     * Written by start() and stop() on the caller's thread and read by backends on their own
     * thread to drop frames, hence volatile.
     */
    protected volatile boolean mStarted = false;
    /**
     * The target size is written by init() and updateResolution() on the caller's thread and read
     * on the backend's thread by resize() and newFrame().
     */
    protected volatile int mTargetWidth;
    protected volatile int mTargetHeight;
    /**
     * Set by openGL() and null again after closeGL().
     */
    protected OpenGLUtils mOpenGLUtils;
    /**
     * Replaced by every init() call and read once per frame in deliver().
     */
    private volatile IFrameAvailableListener mListener;
    private StreamStatistics mStreamStatistics;
    /**
     * Token of the virtual display. It is null until the first non-null showOn() and again after
     * release(). createDisplay can also return null, and then every later showOn() tries again.
     */
    private IBinder mDisplay;
    /**
     * The surface the display renders into, owned here. It is released when a different one
     * replaces it, and by showOn(null) during release().
     */
    private Surface mSurface;
    /**
     * The oversize is the area of the layer stack that is projected. It comes from the override
     * size at init() and from changeOversize().
     */
    private int mOversizeWidth;
    private int mOversizeHeight;
    private boolean mIsEnableRotation = true;
    private boolean mIsFixedRotation = false;
    private boolean mIsForceRotation0 = false;
    /**
     * Grows by one per newFrame() and is not reset when the backend is set up again after
     * release().
     */
    private long mFrameIndex = 0;

    protected BaseFrameCapture(String name) {
        mName = name;
    }

    /** Work that may fail; onThread logs the failure. */
    protected interface Task {
        void run() throws Exception;
    }

    /**
     * Runs on the backend's thread from init(), after the target and oversize fields are set. An
     * exception is only logged, so init() still returns true.
     */
    protected abstract void open() throws Exception;

    /**
     * Runs on the backend's thread after updateResolution() has stored the new target size.
     */
    protected abstract void resize() throws Exception;

    /**
     * Runs on the backend's thread during release(), after the display is destroyed and before
     * showOn(null) releases the last surface.
     */
    protected abstract void close();

    /** Runs the task on the backend's thread and waits for it; does nothing before init(). */
    protected void onThread(final Task task) {
        // The volatile field is read once, so a concurrent release() that nulls it cannot change
        // the handler between the check and the post.
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        // A failing task is logged and not rethrown, so the caller's result does not reflect it.
        // For example, updateResolution() returns true even when resize() throws.
        new BlockingRunnable(() -> {
            try {
                task.run();
            } catch (Exception e) {
                ALogUtil.e(TAG, mName + " failed", e);
            }
        }).postAndWait(handler, 0);
    }

    /**
     * The listener is replaced on every call. A backend already set up stays as it is; otherwise
     * the target size restarts at the physical screen size and open() runs on a new thread.
     */
    @Override
    public boolean init(Context context, IFrameAvailableListener listener) {
        // The listener is set before the already-set-up check, so a second init() with a new
        // listener still takes effect.
        mListener = listener;
        if (mHandler != null) {
            ALogUtil.i(TAG, mName + " had init");
            return true;
        }
        // A new setup after release() starts again at the physical size, so a size given earlier
        // through updateResolution() is dropped.
        Point size = ScreenUtils.getPhysicalSize();
        mTargetWidth = size.x;
        mTargetHeight = size.y;
        Point oversize = ScreenUtils.getOverrideSize();
        mOversizeWidth = oversize.x;
        mOversizeHeight = oversize.y;
        HandlerThread thread = new HandlerThread(mName, Process.THREAD_PRIORITY_VIDEO);
        thread.start();
        // mHandler must be set before onThread(open); otherwise onThread returns at once and
        // open() never runs.
        mHandler = new Handler(thread.getLooper());
        ALogUtil.i(TAG, mName + " init " + mTargetWidth + "x" + mTargetHeight);
        onThread(this::open);
        return true;
    }

    /** Destroys the display, lets the backend free its parts, then ends the thread. */
    @Override
    public void release() {
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        // The display is destroyed first, then close() frees the backend's parts, then
        // showOn(null) releases mSurface and leaves it null.
        onThread(() -> {
            if (mDisplay != null) {
                SurfaceHelper.destroyDisplay(mDisplay);
                mDisplay = null;
            }
            close();
            showOn(null);
        });
        // mHandler is cleared only after the release work has finished. From here on onThread()
        // does nothing, and a later init() builds a new thread. quitSafely() still runs the
        // messages that are already due.
        mHandler = null;
        handler.getLooper().quitSafely();
        ALogUtil.i(TAG, mName + " released");
    }

    /**
     * Points the virtual display at surface, creating the display the first time, and releases
     * the surface it rendered into before. Runs on the backend's thread.
     */
    protected void showOn(Surface surface) {
        // Passing the same surface again does not release it. The old surface is released even
        // when the new one is null.
        if (mSurface != null && mSurface != surface) {
            mSurface.release();
        }
        mSurface = surface;
        if (surface == null) {
            return;
        }
        // The display is made only once a real surface exists.
        if (mDisplay == null) {
            mDisplay = SurfaceHelper.createDisplay(mName);
        }
        project();
    }

    /**
     * Maps the whole oversize area onto the whole target size; both pairs are swapped while the
     * device is rotated, and a forced rotation 0 leaves the display unrotated.
     */
    private void project() {
        if (mDisplay == null) {
            return;
        }
        boolean rotated = ScreenUtils.isDeviceRotated();
        // Example: with an oversize of 1080x2400, a target of 720x1600 and the device rotated,
        // layerStackRect is 2400x1080 and displayRect is 1600x720. The rotation is 1
        // (Surface.ROTATION_90) unless forceRotation0 is set.
        Rect layerStackRect = rotated ? new Rect(0, 0, mOversizeHeight, mOversizeWidth)
                : new Rect(0, 0, mOversizeWidth, mOversizeHeight);
        Rect displayRect = rotated ? new Rect(0, 0, mTargetHeight, mTargetWidth)
                : new Rect(0, 0, mTargetWidth, mTargetHeight);
        int rotation = rotated && !mIsForceRotation0 ? 1 : 0;
        ALogUtil.i(TAG, mName + " project " + layerStackRect + " to " + displayRect + " rotation " + rotation);
        SurfaceHelper.setDisplaySurface(mDisplay, mSurface, rotation, layerStackRect, displayRect);
        // A full repaint makes the compositor produce a frame in the new projection even while the
        // screen content is unchanged.
        SurfaceHelper.repaintEverything();
    }

    /** The GL context of the backend's thread, made current. */
    protected void openGL() {
        // Must run on the backend's thread: makeCurrent binds the context to the calling thread,
        // and GL calls from other threads would have no context.
        mOpenGLUtils = new OpenGLUtils(2);
        mOpenGLUtils.makeCurrent();
    }

    /**
     * The null check makes a repeated call harmless.
     */
    protected void closeGL() {
        if (mOpenGLUtils != null) {
            mOpenGLUtils.release();
            mOpenGLUtils = null;
        }
    }

    /** An RGBA 2D texture of the given size with no content yet. */
    protected static int createTexture2D(int width, int height) {
        // createTexture leaves the texture bound to GL_TEXTURE_2D, so glTexImage2D allocates
        // storage for it. A null pointer means no pixel data is uploaded. A GL context must be
        // current.
        int id = OpenGLUtils.createTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        return id;
    }

    /**
     * A fixed rotation gives 270 and otherwise the screen's RTC rotation is used; disabled or
     * forced-0 rotation gives 0.
     */
    private int frameRotation() {
        // A disabled rotation gives 0 even when fixed rotation is set, so fixedRotation only
        // matters while rotation is enabled and not forced to 0.
        if (mIsForceRotation0 || !mIsEnableRotation) {
            return 0;
        }
        return mIsFixedRotation ? 270 : ScreenUtils.getRtcRotation();
    }

    /** A frame of the given format at the target size, stamped with the current time and index. */
    protected GameVideoFrame newFrame(int format) {
        GameVideoFrame frame = new GameVideoFrame();
        frame.format = format;
        frame.width = mTargetWidth;
        frame.height = mTargetHeight;
        // The stride counts pixels, not bytes.
        frame.stride = mTargetWidth;
        frame.rotation = frameRotation();
        // The wall-clock time has millisecond resolution, converted to nanoseconds. For example,
        // 1500 ms becomes 1,500,000,000 ns.
        frame.timestamp = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        // Monotonic time of capture, separate from the wall-clock timestamp.
        frame.mPodCapFrameNano = System.nanoTime();
        frame.mPodCapFrameIndex = mFrameIndex++;
        return frame;
    }

    /** Counts the frame and hands it to the listener. */
    protected void deliver(GameVideoFrame frame) {
        // With no statistics object set, counting is skipped.
        if (mStreamStatistics != null) {
            mStreamStatistics.onCaptureFrame(frame.captureElapse, frame.width, frame.height);
            mStreamStatistics.onConvertFrame(frame.convertElapse);
        }
        // The frame rate counts every delivered frame, even when there is no listener.
        FpsAnalysisManager.getInstance().onVideoCaptureFrame();
        // The volatile listener is read once, so a concurrent init() cannot swap it between the
        // check and the call.
        IFrameAvailableListener listener = mListener;
        if (listener != null) {
            listener.onFrameAvailable(frame);
        }
    }

    @Override
    public void start() {
        ALogUtil.i(TAG, mName + " start");
        mStarted = true;
    }

    @Override
    public void stop() {
        ALogUtil.i(TAG, mName + " stop");
        mStarted = false;
    }

    /** Rejects a zero width or height; otherwise the backend follows the new size. */
    @Override
    public boolean updateResolution(int width, int height) {
        ALogUtil.i(TAG, mName + " updateResolution " + width + "x" + height);
        // A zero in either side makes the product zero. For example, 1280x0 is rejected and the
        // target stays unchanged.
        if (width * height == 0) {
            return false;
        }
        // The size is stored before resize() runs, because resize() reads these fields on the
        // backend's thread.
        mTargetWidth = width;
        mTargetHeight = height;
        onThread(this::resize);
        return true;
    }

    /** A zero width or height takes the override size. The display is projected again. */
    @Override
    public void changeOversize(int oversizeWidth, int oversizeHeight, int scaleMode, boolean lockOrientation, boolean forceRotation0) {
        ALogUtil.i(TAG, mName + " changeOversize " + oversizeWidth + "x" + oversizeHeight + " forceRotation0 " + forceRotation0);
        // Either side being zero replaces both sides with the override size.
        if (oversizeWidth == 0 || oversizeHeight == 0) {
            oversizeWidth = ScreenUtils.getOverrideSize().x;
            oversizeHeight = ScreenUtils.getOverrideSize().y;
        }
        mOversizeWidth = oversizeWidth;
        mOversizeHeight = oversizeHeight;
        mIsForceRotation0 = forceRotation0;
        // When no display exists yet, project() does nothing, and the new values take effect at
        // the next showOn().
        onThread(this::project);
    }

    @Override
    public void getHwContext(HWDeviceContext hwContext) {
    }

    @Override
    public void enableRotation(boolean enable) {
        // Read by frameRotation() at the next newFrame(). Frames already made keep their rotation.
        mIsEnableRotation = enable;
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void fixedRotation(boolean fixedRotation) {
        mIsFixedRotation = fixedRotation;
    }

    /** These backends do not sharpen; the request is only logged. */
    @Override
    public void enableSharpen(boolean enable, String sharpnessJson) {
        ALogUtil.i(TAG, mName + " enableSharpen " + enable + " " + sharpnessJson + " not applied");
    }

    @Override
    public void setEncoderParameter(EncoderSetting encoderSetting) {
    }

    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
        // Passing null turns counting off in deliver().
        mStreamStatistics = streamStatistics;
    }

    /** Only a CPU frame with a heap buffer can be black. */
    @Override
    public boolean isBlackFrame(GameVideoFrame frame) {
        // Texture frames have a null buffer and direct buffers have no array, so both report not
        // black.
        return frame.buffer != null && frame.buffer.hasArray()
                && YuvUtils.isGrayFullBlack(frame.buffer.array(), frame.stride, frame.height, frame.mFrameDetectionAlgo);
    }
}
