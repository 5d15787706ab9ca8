/*
 * Calls must come in order: init keeps the config and room, initEncoder makes the queue, callback
 * and codec, startPush starts the encoder thread, then frames arrive, then stopPush, optionally
 * followed by awaitStopComplete. onFrameAvailable copies each frame on the caller's thread into a
 * bounded queue. The encoder thread is its only consumer and alone configures, feeds, drains and
 * releases the MediaCodec. Besides the queue, the two threads share only mStopRequested and the
 * mStopped latch.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.Bytedance.GameVideoFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Records the main room: encodes the CPU frames it is handed with an H.264 MediaCodec encoder on
 * its own thread and gives every encoded buffer to an EncodedDataCallback. The encoder is
 * configured from the first frame (its size and layout) and the config's recordFps and
 * recordBitrate.
 */
public class RecordNode implements IStreamNode {
    private static final String TAG = "RecordNode";
    /**
     * 10 ms, used both for polling the queue and for every codec dequeue, so the loop checks for a
     * stop at least that often.
     */
    private static final long TIMEOUT_US = 10000;
    /** GameVideoFrame.format of the NV21 layout; the other CPU formats are taken as I420. */
    private static final int FORMAT_NV21 = 2;

    private StreamingConfig mConfig;
    private RoomInfo mRoomInfo;
    private EncodedDataCallback mCallback;
    private MediaCodec mEncoder;
    private BlockingQueue<GameVideoFrame> mFrames;
    /**
     * volatile because stopPush writes it on one thread while the encode loop and onFrameAvailable
     * read it on others.
     */
    private volatile boolean mStopRequested = false;
    /**
     * Counted down once in encodeLoop's finally, whether encoding ended normally or failed; it
     * never resets, so after a second start awaitStopComplete returns at once.
     */
    private final CountDownLatch mStopped = new CountDownLatch(1);

    @Override
    public NodeType getNodeType() {
        return NodeType.Record;
    }

    @Override
    public boolean init(Context context, StreamingConfig stConfig, RoomInfo info, boolean isMain) {
        mConfig = stConfig;
        mRoomInfo = info;
        return true;
    }

    /**
     * Creates the encoder and a queue of bufferSize frames; frames beyond it are dropped.
     */
    public void initEncoder(int bufferSize, EncodedDataCallback callback) throws IOException {
        mCallback = callback;
        // ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException, so
        // bufferSize has to be positive.
        mFrames = new ArrayBlockingQueue<>(bufferSize);
        mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    @Override
    public boolean startPush() {
        // Must follow initEncoder, since the loop uses mFrames and mEncoder; each call starts
        // another thread.
        new Thread(this::encodeLoop, "RecordEncoder").start();
        return true;
    }

    /**
     * Asks the encoder to finish: frames already queued are encoded, then it drains and is
     * released.
     */
    @Override
    public void stopPush() {
        ALogUtil.i(TAG, "stopPush");
        // Only a flag: the loop sees it after its next poll timeout, so this returns before
        // anything drains.
        mStopRequested = true;
    }

    /**
     * Waits until the encoder has drained and been released; false when that took longer.
     */
    public boolean awaitStopComplete(long timeoutMs) {
        try {
            // Returns true at once if the loop has already ended, including after an encoding
            // error.
            return mStopped.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public RoomInfo getRoomInfo() {
        return mRoomInfo;
    }

    /**
     * Queues a copy of a CPU frame (stride x height YUV 4:2:0); other frames are not recorded.
     */
    @Override
    public void onFrameAvailable(GameVideoFrame frame) {
        // Formats above 3 are skipped; the copy reads stride*height*3/2 bytes, e.g. 32x16 needs
        // 768, and a smaller buffer makes get throw BufferUnderflowException.
        if (mStopRequested || frame == null || frame.buffer == null || frame.format > 3) {
            return;
        }
        byte[] data = new byte[frame.stride * frame.height * 3 / 2];
        // duplicate plus clear reads from index 0 without moving the caller's position or limit;
        // the queued copy owns its bytes, which the encoder thread reads later.
        ByteBuffer src = frame.buffer.duplicate();
        src.clear();
        src.get(data);
        GameVideoFrame copy = new GameVideoFrame();
        copy.buffer = ByteBuffer.wrap(data);
        copy.width = frame.width;
        copy.height = frame.height;
        copy.stride = frame.stride;
        copy.format = frame.format;
        copy.timestamp = frame.timestamp;
        // offer never blocks the capture thread; if the queue is full the frame is lost.
        if (!mFrames.offer(copy)) {
            ALogUtil.d(TAG, "queue full, frame dropped");
        }
    }

    private void encodeLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean configured = false;
        boolean eosQueued = false;
        try {
            while (true) {
                // Once end of stream is queued, no more frames are taken; the loop only drains
                // until the EOS buffer comes out.
                GameVideoFrame frame = eosQueued ? null : mFrames.poll(TIMEOUT_US, TimeUnit.MICROSECONDS);
                if (frame != null) {
                    // Configured lazily from the first frame, because size, stride and layout are
                    // only known then.
                    if (!configured) {
                        configure(frame);
                        configured = true;
                    }
                    queueFrame(frame, info);
                } else if (mStopRequested && mFrames.isEmpty() && !eosQueued) {
                    // This branch runs only after a stop with an empty queue, so queued frames are
                    // encoded first; with no frame ever seen, the codec was never configured and
                    // the loop goes straight to release.
                    if (!configured) {
                        break;
                    }
                    // An empty input flagged END_OF_STREAM makes the codec flush; drain returns
                    // true when that flag reaches the output.
                    mEncoder.queueInputBuffer(inputIndex(info), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    eosQueued = true;
                }
                // Drains on every pass, even without a new frame, so output keeps flowing while
                // the queue is idle.
                if (configured && drain(info)) {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupt during poll, ends the loop; the callback gets
            // the exception's string form.
            ALogUtil.e(TAG, "encoding failed", e);
            mCallback.onEncodingError(String.valueOf(e));
        } finally {
            // finally releases the codec on every exit path, then the latch wakes
            // awaitStopComplete.
            mEncoder.release();
            mStopped.countDown();
            ALogUtil.i(TAG, "encoder released");
        }
    }

    private void configure(GameVideoFrame frame) {
        // Frames are assumed to share the first frame's size, stride and layout, since the codec
        // is configured only once.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, frame.width, frame.height);
        format.setInteger(MediaFormat.KEY_STRIDE, frame.stride);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, frame.format == FORMAT_NV21
                ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        // MediaFormat reads KEY_BIT_RATE in bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, mConfig.recordBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mConfig.recordFps);
        // KEY_I_FRAME_INTERVAL is in seconds, so a key frame is asked for every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        ALogUtil.i(TAG, "configure encoder " + format);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
    }

    /**
     * NV21 is turned into the NV12 order the semi-planar encoder input takes.
     */
    private void queueFrame(GameVideoFrame frame, MediaCodec.BufferInfo info) {
        // array() works because onFrameAvailable wrapped a heap array; the swap changes the queued
        // copy, never the caller's frame.
        byte[] data = frame.buffer.array();
        if (frame.format == FORMAT_NV21) {
            // Chroma starts after stride*height luma bytes and each V,U pair becomes U,V; for
            // 32x16 that covers indices 512 to 767.
            for (int i = frame.stride * frame.height; i + 1 < data.length; i += 2) {
                byte v = data[i];
                data[i] = data[i + 1];
                data[i + 1] = v;
            }
        }
        int index = inputIndex(info);
        ByteBuffer input = mEncoder.getInputBuffer(index);
        input.clear();
        // put throws BufferOverflowException if the codec's input buffer is smaller than the
        // frame.
        input.put(data);
        // MediaCodec wants microseconds, so dividing by 1000 treats frame.timestamp as
        // nanoseconds.
        mEncoder.queueInputBuffer(index, 0, data.length, frame.timestamp / 1000, 0);
    }

    /**
     * Drains output while waiting, so a full encoder frees an input buffer.
     */
    private int inputIndex(MediaCodec.BufferInfo info) {
        int index;
        // A negative index means none was free within 10 ms; draining meanwhile lets the codec
        // free input slots, without which a full codec could wait forever.
        while ((index = mEncoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(info);
        }
        return index;
    }

    /**
     * Hands over every output buffer ready now; true once the end of stream came out.
     */
    private boolean drain(MediaCodec.BufferInfo info) {
        int index;
        // Loops until nothing arrives within the timeout; other negative codes, such as an output
        // format change, are skipped.
        while ((index = mEncoder.dequeueOutputBuffer(info, TIMEOUT_US)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) {
                continue;
            }
            // A zero-size buffer, such as a bare EOS, is released without a callback.
            if (info.size > 0) {
                byte[] out = new byte[info.size];
                ByteBuffer buffer = mEncoder.getOutputBuffer(index);
                // Exactly info.size bytes are copied from info.offset; the last callback argument
                // marks key frames.
                buffer.position(info.offset);
                buffer.get(out);
                mCallback.onEncodedData(out, info.presentationTimeUs,
                        (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
            }
            // Released before the EOS check, so the codec gets every buffer back.
            mEncoder.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return true;
            }
        }
        return false;
    }
}
