/*
 * Encodes the virtual display with a MediaCodec whose input surface the display draws into, and
 * delivers each encoded buffer as a FORMAT_ENCODED frame. open builds the format from the defaults
 * plus mParams, creates the codec for mMime with its callbacks on mHandler, and attaches the input
 * surface before start. Output callbacks keep the latest codec-config bytes and, once started,
 * hand the other buffers on, putting that config in front of key frames. setEncoderParameter
 * records the codec and params on the caller's thread, then rebuilds the codec on the capture
 * thread through resize.
 */
package com.android.streamingengine.Bytedance;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import com.android.cloudgame.utils.log.ALogUtil;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

/**
 * Renders the virtual display into the input surface of a MediaCodec encoder and hands each
 * encoded buffer to the listener as an encoded frame (format 5), the codec configuration put in
 * front of every key frame. setEncoderParameter picks the codec and its parameters, and its flag
 * asks for a key frame; a new target size reconfigures the encoder.
 */
public class SurfaceTextureEncoder extends BaseFrameCapture {
    private static final String TAG = "SurfaceTextureEncoder";
    private static final int DEFAULT_BITRATE = 4000000;
    private static final int DEFAULT_FRAME_RATE = 30;
    private static final int DEFAULT_KEY_FRAME_INTERVAL_S = 2;
    private MediaCodec mCodec;
    /**
     * Written by setEncoderParameter on the caller's thread and read by open on the capture
     * thread, hence volatile.
     */
    private volatile String mMime = MediaFormat.MIMETYPE_VIDEO_AVC;
    private volatile List<List<Object>> mParams;
    /**
     * The last BUFFER_FLAG_CODEC_CONFIG payload of the current codec; open clears it, so a rebuilt
     * codec never prefixes key frames with the old codec's config.
     */
    private byte[] mCodecConfig;

    public SurfaceTextureEncoder() {
        super("surface_texture_encoder");
    }

    /** h265/hevc, vp8 and vp9 by name; anything else is H.264. */
    private static String mimeOf(String codec) {
        // Example: "H265" lowercases to "h265", which contains "265", so it maps to HEVC; null or
        // "h264" fall through to AVC.
        String name = codec == null ? "" : codec.toLowerCase();
        if (name.contains("265") || name.contains("hevc")) {
            return MediaFormat.MIMETYPE_VIDEO_HEVC;
        } else if (name.contains("vp8")) {
            return MediaFormat.MIMETYPE_VIDEO_VP8;
        } else if (name.contains("vp9")) {
            return MediaFormat.MIMETYPE_VIDEO_VP9;
        }
        return MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    /**
     * The encoder is reconfigured only when the codec or the parameters differ from the ones in
     * use; the key frame is asked for afterwards.
     */
    @Override
    public void setEncoderParameter(EncoderSetting setting) {
        ALogUtil.i(TAG, "setEncoderParameter " + setting.codec + " " + setting.params + " keyFrame " + setting.requestKeyFrame);
        String mime = mimeOf(setting.codec);
        // Computed before the fields are overwritten and captured by the lambda, so a later call
        // cannot change this call's decision.
        boolean changed = !mime.equals(mMime) || !Objects.equals(setting.params, mParams);
        mMime = mime;
        mParams = setting.params;
        onThread(() -> {
            if (changed) {
                resize();
            }
            // A null codec means none is open, and the request is skipped.
            if (setting.requestKeyFrame && mCodec != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mCodec.setParameters(bundle);
            }
        });
    }

    @Override
    protected void open() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(mMime, mTargetWidth, mTargetHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, DEFAULT_BITRATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DEFAULT_KEY_FRAME_INTERVAL_S);
        // Key and value pairs; whole numbers are set as integers, other numbers as floats.
        if (mParams != null) {
            // Pairs are applied after the defaults, so a pair with the same key replaces a default
            // such as the bitrate.
            for (List<Object> pair : mParams) {
                String key = String.valueOf(pair.get(0));
                Object value = pair.get(1);
                // Example: 2 or 2.0 has no fractional part and is set with setInteger as 2; 2.5 is
                // set with setFloat; a string or any other object goes in as its string form.
                if (value instanceof Number && ((Number) value).doubleValue() % 1 == 0) {
                    format.setInteger(key, ((Number) value).intValue());
                } else if (value instanceof Number) {
                    format.setFloat(key, ((Number) value).floatValue());
                } else {
                    format.setString(key, String.valueOf(value));
                }
            }
        }
        ALogUtil.i(TAG, "open " + format);
        mCodecConfig = null;
        mCodec = MediaCodec.createEncoderByType(mMime);
        mCodec.setCallback(mCallback, mHandler);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface must be called between configure and start; showOn points the display
        // at it, so each rebuild moves the display onto the new codec's surface.
        showOn(mCodec.createInputSurface());
        mCodec.start();
    }

    @Override
    protected void resize() throws Exception {
        // A new size or codec needs a new codec and input surface, so the old codec is stopped and
        // released before a new one opens with the current mTargetWidth, mTargetHeight, mMime and
        // mParams.
        close();
        open();
    }

    @Override
    protected void close() {
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
    }

    private final MediaCodec.Callback mCallback = new MediaCodec.Callback() {
        // Nothing to do here: input comes through the surface, never through input buffers.
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            ByteBuffer output = codec.getOutputBuffer(index);
            // Empty buffers are skipped but are still released below.
            if (output != null && info.size > 0) {
                // Restricts the view to the valid bytes, so the copies below take exactly
                // info.size bytes.
                output.position(info.offset).limit(info.offset + info.size);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mCodecConfig = new byte[info.size];
                    output.get(mCodecConfig);
                } else if (mStarted) {
                    handOn(output, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                }
            }
            // Released in every case, so the codec does not run out of output buffers.
            codec.releaseOutputBuffer(index, false);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // Only logged; the codec is not rebuilt here.
            ALogUtil.e(TAG, "encoder error", e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            ALogUtil.i(TAG, "output format " + format);
        }
    };

    private void handOn(ByteBuffer output, boolean keyFrame) {
        // Example: a 5000-byte key frame after a 30-byte config becomes a 5030-byte buffer with
        // the config first; non-key frames get an empty prefix.
        byte[] config = keyFrame && mCodecConfig != null ? mCodecConfig : new byte[0];
        GameVideoFrame frame = newFrame(FORMAT_ENCODED);
        frame.buffer = ByteBuffer.allocate(config.length + output.remaining());
        // flip sets the position to 0 and the limit at the bytes written, so the consumer reads
        // the whole frame.
        frame.buffer.put(config).put(output).flip();
        deliver(frame);
    }
}
