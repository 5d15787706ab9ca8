/* Stand-in: [backends] writes it. */
package com.android.streamingengine.Bytedance;

import android.content.Context;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;
import com.android.streamingengine.StreamManager.StreamNode;

/** Declared for the build; [backends] fills its behaviour. */
public class StreamingSDKTextureCapture implements IFrameCapture {
    public StreamingSDKTextureCapture(StreamNode node) {
    }

    @Override
    public boolean init(Context context, IFrameAvailableListener listener) {
        return false;
    }

    @Override
    public void start() {
    }

    @Override
    public void getHwContext(HWDeviceContext hwContext) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void enableRotation(boolean enable) {
    }

    @Override
    public void changeOversize(int imageWidth, int imageHeight, int oversize, boolean enableSharpen, boolean enableRotation) {
    }

    @Override
    public boolean updateResolution(int width, int height) {
        return false;
    }

    @Override
    public boolean isEnableRotation() {
        return false;
    }

    @Override
    public void enableSharpen(boolean enable, String sharpness_json_str) {
    }

    @Override
    public void setEncoderParameter(EncoderSetting encoderSetting) {
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isBlackFrame(GameVideoFrame frame) {
        return false;
    }

    @Override
    public void fixedRotation(boolean fixedRotation) {
    }

    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
    }
}
