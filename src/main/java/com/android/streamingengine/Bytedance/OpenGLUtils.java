/*
 * The constructor initialises the default display, picks an RGBA8888 config that can render ES2
 * into a pbuffer, and creates the context and the pbuffer. makeCurrent() binds them to the calling
 * thread, and release() undoes everything. The static texture helpers act on whichever context is
 * current on the calling thread.
 */
package com.android.streamingengine.Bytedance;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.android.cloudgame.utils.log.ALogUtil;

/** An EGL14 context for GLES 2 on a 1x1 pbuffer, for off-screen GL work. */
public class OpenGLUtils {
    private static final String TAG = "OpenGLUtils";
    private EGLDisplay mDisplay;
    private EGLContext mContext;
    private EGLSurface mSurface;

    public OpenGLUtils(int glVersion) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Receives the EGL major and minor version, which are only logged.
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
        }
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // At most one config is asked for, and a count of 0 means no match.
        if (!EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no EGL config for GLES " + glVersion);
        }
        // The config always asks for ES2 rendering. glVersion only sets the context's client
        // version, and openGL() passes 2.
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE}, 0);
        // The 1x1 pbuffer only lets the context be made current. Drawing goes into framebuffer
        // objects, as in SurfaceTexture2DCapture.
        mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        ALogUtil.i(TAG, "EGL " + version[0] + "." + version[1] + " context for GLES " + glVersion);
    }

    /** Binds the context to the calling thread. */
    public void makeCurrent() {
        // A failure is logged, not thrown.
        if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
            ALogUtil.e(TAG, "eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    public EGLDisplay getNativeDisplay() {
        return mDisplay;
    }

    /** Unbinds and destroys the context and its pbuffer. */
    public void release() {
        // The null display makes a second release() do nothing.
        if (mDisplay == null) {
            return;
        }
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mDisplay, mSurface);
        EGL14.eglDestroyContext(mDisplay, mContext);
        // Frees the calling thread's EGL state, so release() belongs on the thread that made the
        // context current.
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(mDisplay);
        mDisplay = null;
    }

    /** A new external (OES) texture with linear filtering, bound on the current context. */
    public static int createTextureOES() {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /** A new texture of the target with linear filtering and clamped edges, bound on the current context. */
    static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // The texture stays bound, so the caller can upload to it right away.
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public static void deleteTexture(int textureId) {
        // GL ignores id 0, so deleting a texture never created is harmless.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }
}
