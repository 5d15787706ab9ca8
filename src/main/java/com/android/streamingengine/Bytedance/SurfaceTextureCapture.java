/*
 * Captures the virtual display through a SurfaceTexture bound to an OES texture and hands each
 * frame on as a texture id rather than pixels. open builds the GL context, then the texture, then
 * the SurfaceTexture, in that order, and then points the display at a Surface over it. Frame
 * callbacks arrive on mHandler, where onTexture latches the image, stamps capture and convert
 * times, attaches the node's SEI and delivers the frame. resize only changes the buffer size, and
 * close releases the SurfaceTexture before it deletes the texture and tears down GL.
 */
package com.android.streamingengine.Bytedance;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.DelayTest;
import com.android.streamingengine.StreamManager.StreamNode;

/**
 * Renders the virtual display into a SurfaceTexture. On the GL thread each new frame updates the
 * OES texture, which is handed to the listener as an OES texture frame (format 11) carrying the
 * SEI the node builds, since StreamNode adds none for this type.
 */
public class SurfaceTextureCapture extends BaseFrameCapture {
    private static final String TAG = "SurfaceTextureCapture";
    private final StreamNode mStreamNode;
    protected SurfaceTexture mSurfaceTexture;
    /**
     * Texture name from OpenGLUtils.createTextureOES; every frame carries this same id, and each
     * updateTexImage overwrites what the texture holds.
     */
    protected int mTextureOES;

    public SurfaceTextureCapture(StreamNode node) {
        this(node, "surface_texture_capture");
    }

    protected SurfaceTextureCapture(StreamNode node, String name) {
        super(name);
        mStreamNode = node;
    }

    @Override
    protected void open() throws Exception {
        openGL();
        mTextureOES = OpenGLUtils.createTextureOES();
        mSurfaceTexture = new SurfaceTexture(mTextureOES);
        mSurfaceTexture.setDefaultBufferSize(mTargetWidth, mTargetHeight);
        // Callbacks run on mHandler's looper; onTexture makes the GL context current itself before
        // it latches.
        mSurfaceTexture.setOnFrameAvailableListener(this::onTexture, mHandler);
        showOn(new Surface(mSurfaceTexture));
    }

    /** Runs on the GL thread. The texture is updated even while stopped, so frames keep draining. */
    private void onTexture(SurfaceTexture surfaceTexture) {
        long arrival = System.currentTimeMillis();
        mOpenGLUtils.makeCurrent();
        try {
            // A failed latch is only logged; the frame still goes out with whatever the texture
            // last held.
            surfaceTexture.updateTexImage();
        } catch (RuntimeException e) {
            ALogUtil.e(TAG, "updateTexImage failed " + e);
        }
        if (!mStarted) {
            return;
        }
        GameVideoFrame frame = newFrame(FORMAT_TEXTURE_OES);
        frame.textureId = mTextureOES;
        long captured = System.currentTimeMillis();
        // Time in ms from the callback's start to just after the latch; convertElapse below covers
        // convert alone.
        frame.captureElapse = captured - arrival;
        convert(frame);
        frame.convertElapse = System.currentTimeMillis() - captured;
        if (mStreamNode != null) {
            // A fresh check object for each frame; after generateSei its id and offer time are
            // read back onto the frame for delay matching.
            DelayTest.TestCheckCmd cmd = new DelayTest().new TestCheckCmd();
            frame.extentData = mStreamNode.generateSei(cmd);
            frame.mSeiDetectId = cmd.getCheckId();
            frame.mPodRecvDetectNano = cmd.getOfferTimeNano();
        }
        deliver(frame);
    }

    /** Turns the frame into what this backend hands on; the OES texture is handed as it is. */
    protected void convert(GameVideoFrame frame) {
    }

    @Override
    protected void resize() throws Exception {
        mSurfaceTexture.setDefaultBufferSize(mTargetWidth, mTargetHeight);
    }

    @Override
    protected void close() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        OpenGLUtils.deleteTexture(mTextureOES);
        closeGL();
    }
}
