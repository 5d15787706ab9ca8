/*
 * open() builds the shader program and a framebuffer on the backend's thread. convert() then draws
 * the current OES image through the SurfaceTexture's transform into mTexture2D, attached to that
 * framebuffer. The same 2D texture is reused for every frame, so the consumer must be done with
 * one frame before the next convert(). close() deletes the program, framebuffer and texture before
 * the parent's cleanup.
 */
package com.android.streamingengine.Bytedance;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * As SurfaceTextureCapture, but each frame's OES texture is drawn into a 2D texture of the target
 * size, which is handed on as a 2D texture frame (format 4). One instance serves the process.
 */
public class SurfaceTexture2DCapture extends SurfaceTextureCapture {
    /**
     * Applies the SurfaceTexture's transform to the texture coordinates, and passes the positions
     * through unchanged.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;attribute vec4 aTexCoord;"
            + "uniform mat4 uTexMatrix;varying vec2 vTexCoord;"
            + "void main(){gl_Position=aPosition;vTexCoord=(uTexMatrix*aTexCoord).xy;}";
    /**
     * Samples the external texture, which needs the OES extension and a samplerExternalOES.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;varying vec2 vTexCoord;uniform samplerExternalOES sTexture;"
            + "void main(){gl_FragColor=texture2D(sTexture,vTexCoord);}";
    /** x, y, s, t of a strip covering the whole target. */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};
    private static final SurfaceTexture2DCapture mInstance = new SurfaceTexture2DCapture();
    /**
     * glVertexAttribPointer reads client memory, which must be a direct buffer in native order.
     */
    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    /**
     * Refilled from the SurfaceTexture for every frame.
     */
    private final float[] mTexMatrix = new float[16];
    private int mProgram;
    private int mFramebuffer;
    private int mTexture2D;
    private int mTextureWidth;
    private int mTextureHeight;

    public static SurfaceTexture2DCapture getInstance() {
        return mInstance;
    }

    private SurfaceTexture2DCapture() {
        super(null, "surface_texture_2d_capture");
    }

    @Override
    protected void open() throws Exception {
        // Runs on the backend's thread after the parent's setup, and the GL objects below belong
        // to the context current there.
        super.open();
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        int[] id = new int[1];
        GLES20.glGenFramebuffers(1, id, 0);
        mFramebuffer = id[0];
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** The 2D texture is made again whenever the target size differs from its size. */
    @Override
    protected void convert(GameVideoFrame frame) {
        // Example: frames of 1280x720 followed by 1920x1080 delete the texture and create a new
        // one of 1920x1080. On the first frame mTexture2D is 0, and deleting it does nothing.
        if (mTexture2D == 0 || mTextureWidth != frame.width || mTextureHeight != frame.height) {
            OpenGLUtils.deleteTexture(mTexture2D);
            mTexture2D = createTexture2D(frame.width, frame.height);
            mTextureWidth = frame.width;
            mTextureHeight = frame.height;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        // Drawing now lands in mTexture2D instead of the pbuffer.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTexture2D, 0);
        // The viewport covers the whole texture, so the quad fills it.
        GLES20.glViewport(0, 0, frame.width, frame.height);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureOES);
        // The transform for the most recently updated image.
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
        attribute("aPosition", 0);
        attribute("aTexCoord", 2);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Blocks until the draw is done, so the texture is complete when the consumer reads it.
        GLES20.glFinish();
        // Unbinding keeps later GL work from drawing into the texture that was handed on.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        frame.format = FORMAT_TEXTURE_2D;
        // The same id every frame until the size changes.
        frame.textureId = mTexture2D;
    }

    private void attribute(String name, int offset) {
        int location = GLES20.glGetAttribLocation(mProgram, name);
        mQuad.position(offset);
        // A stride of 16 bytes steps to the next vertex, and the buffer position selects which
        // pair of floats the attribute reads.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(location);
    }

    @Override
    protected void close() {
        OpenGLUtils.deleteTexture(mTexture2D);
        // Reset to 0, so the next convert() after a new open() makes a fresh texture.
        mTexture2D = 0;
        GLES20.glDeleteFramebuffers(1, new int[] {mFramebuffer}, 0);
        GLES20.glDeleteProgram(mProgram);
        // Runs last, after this class's GL objects are deleted.
        super.close();
    }
}
