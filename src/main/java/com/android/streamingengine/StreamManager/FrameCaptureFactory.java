/*
 * Decides which frame-capture backend a stream uses and then creates it. selectCaptureType turns a
 * requested type, two system properties and the stored extra capture type into a type constant.
 * getFrameCapture maps that constant to a shared instance, a new instance or an object from a
 * registered IFactoryFrameCapture. The static settings for zero copy, YUV buffer size, rotation
 * and extra type are process-wide and are read when a capture is built, so they have to be set
 * beforehand to take effect. releaseFrameCapture only reaches factory-registered types.
 */
package com.android.streamingengine.StreamManager;

import android.os.SystemProperties;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.Bytedance.BytedanceFrameCapture;
import com.android.streamingengine.Bytedance.FrameCaptureNative;
import com.android.streamingengine.Bytedance.StreamingSDKCapture;
import com.android.streamingengine.Bytedance.StreamingSDKTextureCapture;
import com.android.streamingengine.Bytedance.SurfaceTexture2DCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureEncoder;
import com.android.streamingengine.Bytedance.SurfaceTextureToYUVCapture;

import java.util.HashMap;
import java.util.Map;

public class FrameCaptureFactory {

    /**
     * Types 5 and 9 have no case of their own in getFrameCapture and resolve only through a
     * registered factory.
     */
    public static final int TYPE_BYTEDANCE_IMAGE = 1;
    public static final int TYPE_BYTEDANCE_TEXTURE = 2;
    public static final int TYPE_SURFACE_TEXTURE = 3;
    public static final int TYPE_SURFACE_TEXTURE_TO_YUV = 4;
    public static final int TYPE_BYTEDANCE_IMAGE_RGBA = 5;
    public static final int TYPE_NVHWCCLIENT_RGBA = 6;
    public static final int TYPE_SURFACE_TEXTURE_2D = 7;
    public static final int TYPE_SURFACE_TEXTURE_ENCODER = 8;
    public static final int TYPE_GAME_SURFACE = 9;
    public static final int TYPE_STEAMING_SDK = 10;
    public static final int TYPE_STREAMING_SDK_TEXTURE = 11;

    public static final int FRAMETYPE_I420 = 0;
    public static final int FRAMETYPE_TEXTUREID = 1;
    public static final int FRAMETYPE_H264 = 2;
    private static final String TAG = "FrameCaptureFactory";
    private static int mFrameCapturerType = 0;
    private static int mExCaptureType = 0;
    private static boolean mIsEnableRotation = true;
    private static boolean mIsZeroCopy = false; // control Zero Copy
    /**
     * Queue depth handed to SurfaceTextureToYUVCapture; 6 unless setYuvBufferSize changes it.
     */
    private static int mYuvBufferSize = 6;

    public static void setFrameCaptureType(int type) {
        mFrameCapturerType = type;
        ALogUtil.d(TAG, "setFrameCaptureType mFrameCapturerType = " + mFrameCapturerType);
    }

    public static int getFrameCapturerType() {
        return mFrameCapturerType;
    }

    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException on unboxing.
     */
    public static void setIsZeroCopy(Boolean isZeroCopy) {
        mIsZeroCopy = isZeroCopy;
        ALogUtil.d(TAG, "setZeroCopy mIsZeroCopy = " + mIsZeroCopy);
    }

    public static void setYuvBufferSize(int yuvBufferSize) {
        mYuvBufferSize = yuvBufferSize;
        ALogUtil.d(TAG, "setYuvBufferSize mYuvBufferSize = " + mYuvBufferSize);
    }

    public static Boolean getIsZeroCopy() {
        return mIsZeroCopy;
    }

    public static void setExCaptureType(int type) {
        mExCaptureType = type;
    }

    public static int getExCaptureType() {
        return mExCaptureType;
    }

    public static void enableRotation(boolean enable) {
        mIsEnableRotation = enable;
    }

    public static boolean IsEnableRotation() {
        return mIsEnableRotation;
    }

    /**
     * sessionId is used only for factory-registered types, and node only by the constructors that
     * take it.
     */
    public static IFrameCapture getFrameCapture(int type, String sessionId, StreamNode node) {
        IFrameCapture res = null;
        switch (type) {
            case TYPE_BYTEDANCE_IMAGE:
                // Types 1, 6 and 7 return getInstance objects, so repeated calls hand out the same
                // capture; the other built-in cases build a new one on each call.
                res = BytedanceFrameCapture.getInstance();
                break;
            case TYPE_BYTEDANCE_TEXTURE:
                // Type 2 leaves res null, so callers receive null for it.
                break;
            case TYPE_SURFACE_TEXTURE:
                res = new SurfaceTextureCapture(node);
                break;
            case TYPE_SURFACE_TEXTURE_TO_YUV:
                // Reads mIsZeroCopy and mYuvBufferSize as they are at this moment; later setter
                // calls do not change this instance.
                res = new SurfaceTextureToYUVCapture(node, mIsZeroCopy, mYuvBufferSize);
                break;
            case TYPE_NVHWCCLIENT_RGBA:
                res = FrameCaptureNative.getInstance();
                break;
            case TYPE_SURFACE_TEXTURE_2D:
                res = SurfaceTexture2DCapture.getInstance();
                break;
            case TYPE_SURFACE_TEXTURE_ENCODER:
                res = new SurfaceTextureEncoder();
                break;
            case TYPE_STEAMING_SDK:
                res = new StreamingSDKCapture(node, mIsZeroCopy);
                break;
            case TYPE_STREAMING_SDK_TEXTURE:
                res = new StreamingSDKTextureCapture(node);
                break;
            default:
                // Reached by any type without a case, including 5 and 9; an unregistered type, or
                // a factory that returns null, yields null.
                if (!mCaptureFactoryMap.isEmpty() && mCaptureFactoryMap.containsKey(type)) {
                    IFactoryFrameCapture captureFactory = mCaptureFactoryMap.get(type);
                    if (captureFactory != null) {
                        res = captureFactory.allocFrameCapture(sessionId);
                    }
                }
                break;
        }
        return res;
    }

    /**
     * Built-in types have no entry unless a factory was registered under the same number, so for
     * them this only logs.
     */
    public static void releaseFrameCapture(String sessionId, int types) {
        ALogUtil.d(TAG, "releaseFrameCapture sessionId = " + sessionId + " mapsize = " + mCaptureFactoryMap.size() + "type = " + types);
        if (!mCaptureFactoryMap.isEmpty() && mCaptureFactoryMap.containsKey(types)) {
            IFactoryFrameCapture captureFactory = mCaptureFactoryMap.get(types);
            if (captureFactory != null) {
                captureFactory.releaseFrameCapture(sessionId);
            }
        }
    }
    /**
     * put replaces any earlier factory for the same type. A factory registered under a number that
     * has its own case in getFrameCapture is never used to allocate, yet releaseFrameCapture still
     * calls it.
     */
    private static Map<Integer, IFactoryFrameCapture> mCaptureFactoryMap = new HashMap<>();
    public static void setFrameCapture(int type, IFactoryFrameCapture frameCapture) {
        mCaptureFactoryMap.put(type, frameCapture);
    }

    /**
     * A positive debug.capture.type wins outright and skips every later rule, including container
     * encode. Otherwise, on a 2G board card the type becomes TYPE_SURFACE_TEXTURE_TO_YUV or the
     * mExCaptureType mapping; off such a card the requested type is kept. Finally
     * debug.capture.container_encode set to true or 1 forces TYPE_NVHWCCLIENT_RGBA. Example: type
     * 3 on a 2G card with extra type 2 gives 8, or 6 if container encode is on.
     */
    public static int selectCaptureType(int type, boolean is2GenBoardCard) {
        int captureType = type;
        String prop = "debug.capture.type";
        String propvalue = SystemProperties.get(prop, "0");
        // A non-numeric property value makes parseInt throw NumberFormatException, which
        // propagates to the caller.
        int value = Integer.parseInt(propvalue);
        if (value > 0) {
            ALogUtil.i(TAG, "use property " + prop + "=" + value);
            captureType = value;
        } else {
            ALogUtil.i(TAG, "type " +  type + " , we will use  exCaptureType:" + mExCaptureType
                    + " is2GenBoardCard:" + is2GenBoardCard);
            if (is2GenBoardCard) {

                // default is surfacetexture_to_yuv on 2G card
                captureType = TYPE_SURFACE_TEXTURE_TO_YUV;

                // Extra types 1, 2, 3, 10 and 11 map to 7, 8, 3, 10 and 11; any other value keeps
                // type 4.
                switch (mExCaptureType) {
                    case 1:
                        captureType = TYPE_SURFACE_TEXTURE_2D;
                        break;
                    case 2:
                        captureType = TYPE_SURFACE_TEXTURE_ENCODER;
                        break;
                    case 3:
                        captureType = TYPE_SURFACE_TEXTURE;
                        break;
                    case 10:
                        captureType = TYPE_STEAMING_SDK;
                        break;
                    case 11:
                        captureType = TYPE_STREAMING_SDK_TEXTURE;
                        break;
                    default:
                        break;
                }
            }

            String property = "debug.capture.container_encode";
            String isContainerEncode = SystemProperties.get(property, "false");
            if ("true".equals(isContainerEncode) || "1".equals(isContainerEncode)) {
                captureType = TYPE_NVHWCCLIENT_RGBA;
            }

            ALogUtil.d(TAG, "selectCaptureType captureType = " + captureType);
        }
        return captureType;
    }

    /**
     * Supplies capture types beyond the built-in cases once registered through setFrameCapture;
     * allocFrameCapture receives the sessionId passed to getFrameCapture.
     */
    public interface IFactoryFrameCapture {
        IFrameCapture allocFrameCapture(String specialKey);
        void releaseFrameCapture(String sessionId);
    }
}
