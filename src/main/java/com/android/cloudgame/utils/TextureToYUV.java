/*
 * InitContext builds the program and an RGBA texture attached to a framebuffer, sized so its bytes
 * equal one frame. TextureToYUV draws a full-screen quad into that target, each fragment computing
 * four output bytes from its own position, and reads the pixels back into the caller's buffer.
 * UninitContext deletes what InitContext made. Every frame uses the sizes and format of the last
 * InitContext.
 */
package com.android.cloudgame.utils;

import android.opengl.EGLDisplay;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.android.cloudgame.utils.log.ALogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Converts an OES texture to YUV 4:2:0 (BT.601, limited range) on the GPU. One fragment writes
 * four output bytes, so the whole frame (luma plane, then chroma) is drawn into an RGBA target
 * of stride / 4 x height * 3 / 2 pixels and read back straight into the frame buffer. Format 1
 * writes NV21 (a VU-interleaved plane); any other format writes I420 (a U plane, then a V plane).
 * All calls run on the thread whose GL context is current.
 */
public class TextureToYUV {
    private static final String TAG = "TextureToYUV";
    private static final String VERTEX_SHADER = "attribute vec2 aPos;\n"
            + "void main() { gl_Position = vec4(aPos, 0.0, 1.0); }\n";
    // Output byte o of the frame: luma while o < stride * height, chroma after it. Each sample
    // is the texture at a target pixel centre, sharpened by an unsharp mask when uSharp > 0.
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision highp float;\n"
            + "uniform samplerExternalOES uTex;\n"
            + "uniform vec2 uSize;\n"
            + "uniform float uStride;\n"
            + "uniform float uSharp;\n"
            + "uniform float uNv21;\n"
            + "vec3 rgb(vec2 p) {\n"
            + "  vec2 uv = p / uSize;\n"
            + "  vec3 c = texture2D(uTex, uv).rgb;\n"
            + "  if (uSharp > 0.0) {\n"
            + "    vec2 d = 1.0 / uSize;\n"
            + "    vec3 n = texture2D(uTex, uv + vec2(d.x, 0.0)).rgb + texture2D(uTex, uv - vec2(d.x, 0.0)).rgb\n"
            + "        + texture2D(uTex, uv + vec2(0.0, d.y)).rgb + texture2D(uTex, uv - vec2(0.0, d.y)).rgb;\n"
            + "    c = clamp(c + uSharp * (4.0 * c - n), 0.0, 1.0);\n"
            + "  }\n"
            + "  return c;\n"
            + "}\n"
            + "float byteAt(float o) {\n"
            + "  float lumaBytes = uStride * uSize.y;\n"
            + "  if (o < lumaBytes) {\n"
            + "    float y = floor((o + 0.5) / uStride);\n"
            + "    return dot(rgb(vec2(o - y * uStride + 0.5, y + 0.5)), vec3(0.257, 0.504, 0.098)) + 0.0625;\n"
            + "  }\n"
            + "  o -= lumaBytes;\n"
            + "  float isV;\n"
            + "  float cx;\n"
            + "  float cy;\n"
            + "  if (uNv21 > 0.5) {\n"
            + "    cy = floor((o + 0.5) / uStride);\n"
            + "    float r = o - cy * uStride;\n"
            + "    cx = floor((r + 0.5) / 2.0);\n"
            + "    isV = 1.0 - (r - cx * 2.0);\n"
            + "  } else {\n"
            + "    float plane = lumaBytes / 4.0;\n"
            + "    isV = o >= plane ? 1.0 : 0.0;\n"
            + "    o -= isV * plane;\n"
            + "    cy = floor((o + 0.5) / (uStride / 2.0));\n"
            + "    cx = o - cy * uStride / 2.0;\n"
            + "  }\n"
            + "  vec3 c = rgb(vec2(2.0 * cx + 1.0, 2.0 * cy + 1.0));\n"
            + "  float u = dot(c, vec3(-0.148, -0.291, 0.439)) + 0.5;\n"
            + "  float v = dot(c, vec3(0.439, -0.368, -0.071)) + 0.5;\n"
            + "  return mix(u, v, isV);\n"
            + "}\n"
            + "void main() {\n"
            + "  float o = floor(gl_FragCoord.y) * uStride + floor(gl_FragCoord.x) * 4.0;\n"
            + "  gl_FragColor = vec4(byteAt(o), byteAt(o + 1.0), byteAt(o + 2.0), byteAt(o + 3.0));\n"
            + "}\n";
    /**
     * Two triangles in a strip cover all of clip space, so every target pixel gets exactly one
     * fragment.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * A direct buffer in native order, as glVertexAttribPointer needs for client-side data; put
     * leaves its position at the end, hence the reset before each draw.
     */
    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private int mWidth;
    private int mHeight;
    private int mStride;
    private int mFormat;
    private int mProgram;
    private int mFramebuffer;
    private int mTarget;

    /**
     * Prepares the conversion at width x height (even sizes) on the context current on display,
     * and returns the row stride: the width rounded up to a multiple of 16.
     */
    public int InitContext(EGLDisplay display, int width, int height, int format) {
        mWidth = width;
        mHeight = height;
        // Example: width 1080 gives (1080 + 15) & ~15 = 1088; a width that is already a multiple
        // of 16 is kept.
        mStride = (width + 15) & ~15;
        mFormat = format;
        mProgram = GLES20.glCreateProgram();
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(mProgram, vertex);
        GLES20.glAttachShader(mProgram, fragment);
        GLES20.glLinkProgram(mProgram);
        // Attached shaders are freed with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTarget = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTarget);
        // Each RGBA pixel holds four bytes, so stride / 4 columns make one stride-byte row, and
        // height * 3 / 2 rows hold luma plus half-height chroma. Example: 1088 x 1920 gives a 272
        // x 2880 target, 3,133,440 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mStride / 4, mHeight * 3 / 2, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glGenFramebuffers(1, ids, 0);
        mFramebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTarget, 0);
        // Rebinding 0 leaves the default framebuffer bound between calls; TextureToYUV binds its
        // own each time.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // display is used only in this log line.
        ALogUtil.i(TAG, "InitContext " + width + "x" + height + " stride " + mStride + " format " + format + " on " + display);
        return mStride;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            ALogUtil.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Draws the texture (sharpened when sharpness > 0) and writes the YUV frame, stride x height x
     * 3 / 2 bytes, into buffer from its start.
     */
    public void TextureToYUV(int textureId, ByteBuffer buffer, float sharpness) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
        // The viewport matches the target exactly, so gl_FragCoord covers whole pixels, which
        // main() turns into byte offsets row * stride + column * 4.
        GLES20.glViewport(0, 0, mStride / 4, mHeight * 3 / 2);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The external texture goes on unit 0, matching the uTex sampler set to 0 below.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTex"), 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgram, "uSize"), mWidth, mHeight);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uStride"), mStride);
        // Each sample becomes c + s * (4c - its four neighbours), clamped to 0..1: with s = 0.5, c
        // = 0.5 and neighbours at 0.4, that is 0.7. At 0 the neighbours are not read.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uSharp"), sharpness);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uNv21"), mFormat == 1 ? 1f : 0f);
        int pos = GLES20.glGetAttribLocation(mProgram, "aPos");
        mQuad.position(0);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, mQuad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        // glReadPixels fills from the buffer's position, so it is reset; the read's first row is
        // target row 0, which main() gave the first stride bytes, so no flip is needed.
        buffer.position(0);
        GLES20.glReadPixels(0, 0, mStride / 4, mHeight * 3 / 2, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Frees the GL objects; the context must still be current. */
    public void UninitContext() {
        GLES20.glDeleteProgram(mProgram);
        GLES20.glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
        GLES20.glDeleteTextures(1, new int[]{mTarget}, 0);
    }
}
