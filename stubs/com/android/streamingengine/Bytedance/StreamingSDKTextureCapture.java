/*
 * Stand-in for the in-container streaming SDK's texture capture, which isn't here. Once started
 * it hands the listener 2D texture frames (format 4) of the current target size every 33 ms until
 * stopped; the texture is filled with generated RGBA content on the stand-in's own GL context.
 */
package com.android.streamingengine.Bytedance;

import android.opengl.GLES20;

import com.android.streamingengine.StreamManager.StreamNode;

import java.nio.ByteBuffer;

/**
 * Each frame reuses one GL texture, refilled for its index and flushed by glFinish before its id
 * goes out; the constructor ignores its node argument.
 */
public class StreamingSDKTextureCapture extends GeneratedFrameCapture {
    private int mTexture;
    private ByteBuffer mRgba;

    public StreamingSDKTextureCapture(StreamNode node) {
        super("streaming_sdk_texture_capture");
    }

    @Override
    protected void open() throws Exception {
        openGL();
        super.open();
    }

    /** The texture and its content buffer are made again whenever the target size changes. */
    @Override
    protected GameVideoFrame generate(long index) {
        GameVideoFrame frame = newFrame(FORMAT_TEXTURE_2D);
        int size = frame.width * frame.height * 4;
        if (mRgba == null || mRgba.capacity() != size) {
            OpenGLUtils.deleteTexture(mTexture);
            mTexture = createTexture2D(frame.width, frame.height);
            mRgba = ByteBuffer.allocate(size);
        }
        fillRamp(mRgba.array(), frame.width * 4, frame.height, index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, frame.width, frame.height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mRgba);
        GLES20.glFinish();
        frame.textureId = mTexture;
        return frame;
    }

    @Override
    protected void close() {
        OpenGLUtils.deleteTexture(mTexture);
        mTexture = 0;
        mRgba = null;
        closeGL();
        super.close();
    }
}
