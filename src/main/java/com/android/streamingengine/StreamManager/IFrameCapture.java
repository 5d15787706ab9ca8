/*
 * Declares the operations every capture backend returned by FrameCaptureFactory.getFrameCapture
 * provides: setup through init with a context and a frame-available listener, start and stop,
 * rotation, oversize and resolution changes, sharpening and encoder settings, black-frame checks,
 * statistics hookup and final release.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;

public interface IFrameCapture {
    boolean init(Context context, IFrameAvailableListener listener);

    void start();

    void getHwContext(HWDeviceContext hwContext);

    void stop();

    void enableRotation(boolean enable);

    void changeOversize(int oversizeWidth, int oversizeHeight, int scaleMode, boolean lockOrientation, boolean forceRotation0);

    boolean updateResolution(int width, int height);

    boolean isEnableRotation();

    void enableSharpen(boolean enable, String sharpness_json_str);

    void setEncoderParameter(EncoderSetting encoderSetting);

    void release();

    boolean isBlackFrame(GameVideoFrame frame);

    void fixedRotation(boolean fixedRotation);

    void setStreamStatistics(StreamStatistics streamStatistics);
}
