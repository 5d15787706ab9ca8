/*
 * start opens an AudioRecord and hands it to a new thread. readLoop reads fixed 10 ms frames into
 * one reused buffer and pushes each full frame. stop clears the running flag and joins that
 * thread, which stops and releases the recorder itself. hasException reports a failed start or
 * read and stays set once set, and start and stop are synchronized, so they never overlap.
 */
package com.android.streamingengine.AudioFrameCapture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.android.cloudgame.utils.log.ALogUtil;

import java.nio.ByteBuffer;

/**
 * Reads the system's audio capture (the platform's remote-submix source, 48 kHz stereo 16-bit
 * PCM) on its own thread and hands each 10 ms frame to an IOnPushAudioData.
 */
public class ExtAudioTrackDataFilling {
    private static final String TAG = "ExtAudioTrackDataFilling";
    private static final int SAMPLE_RATE = 48000;
    /** 10 ms of 16-bit stereo: 480 samples x 2 channels x 2 bytes. */
    private static final int FRAME_BYTES = SAMPLE_RATE / 100 * 2 * 2;

    /**
     * Takes each captured frame with the time (ms) its read was asked for.
     */
    public interface IOnPushAudioData {
        boolean pushExternalAudioFrame(GameAudioFrame frame, long requestTime);
    }

    private final IOnPushAudioData mPusher;
    private volatile boolean mRunning = false;
    private volatile boolean mHasException = false;
    private Thread mThread;

    public ExtAudioTrackDataFilling(IOnPushAudioData pusher) {
        mPusher = pusher;
    }

    /**
     * Opens the recorder and starts the reading thread. A recorder that fails to start is marked
     * as an exception and no thread runs.
     */
    public synchronized void start() {
        // A running capture is left alone; once stop has cleared mThread, start opens a fresh
        // recorder.
        if (mThread != null) {
            return;
        }
        AudioRecord record = null;
        try {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // The record buffer holds at least four frames, 1920 * 4 = 7680 bytes or 40 ms, unless
            // the device's minimum is larger.
            record = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, FRAME_BYTES * 4));
            record.startRecording();
            // startRecording can return without error yet leave the recorder stopped; this check
            // turns that into a failure.
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("recording state " + record.getRecordingState());
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, "start audio capture failed", e);
            mHasException = true;
            if (record != null) {
                record.release();
            }
            return;
        }
        ALogUtil.i(TAG, "audio capture started");
        mRunning = true;
        final AudioRecord started = record;
        mThread = new Thread(() -> readLoop(started), "ExtAudioCapture");
        mThread.start();
    }

    /**
     * Stops the reading thread and waits for it to release the recorder.
     */
    public synchronized void stop() {
        mRunning = false;
        if (mThread != null) {
            try {
                // join waits until readLoop sees mRunning false after its current read returns and
                // has released the recorder.
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
    }

    public boolean hasException() {
        return mHasException;
    }

    private void readLoop(AudioRecord record) {
        byte[] data = new byte[FRAME_BYTES];
        GameAudioFrame frame = new GameAudioFrame();
        // data, frame and its buffer are reused for every frame, so a pusher that keeps the bytes
        // past its call must copy them before the next read overwrites them.
        frame.buffer = ByteBuffer.wrap(data);
        while (mRunning) {
            // Taken before the read, which can block until a frame is ready, so it marks when the
            // frame was asked for.
            long requestTime = System.currentTimeMillis();
            int read = record.read(data, 0, FRAME_BYTES);
            if (read < 0) {
                ALogUtil.e(TAG, "audio read failed " + read);
                mHasException = true;
                break;
            }
            // Short reads are dropped; only whole 1920-byte frames reach the pusher.
            if (read == FRAME_BYTES) {
                // clear() resets position and limit, so the pusher sees the whole frame even if
                // handling the previous one moved them.
                frame.buffer.clear();
                mPusher.pushExternalAudioFrame(frame, requestTime);
            }
        }
        // The recorder is stopped and released on this thread, after its last read.
        record.stop();
        record.release();
        ALogUtil.i(TAG, "audio capture stopped");
    }
}
