/*
 * open() and resize() both build a reader of the target size, and its callback runs onImage() on
 * the backend's thread. onImage() stamps a frame with newFrame(), converts the pixels with
 * toI420() and passes the frame to deliver(). The scratch arrays mRgba and mI420 are touched only
 * on that thread, so no locking is needed.
 */
package com.android.streamingengine.Bytedance;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

/**
 * Renders the virtual display into an ImageReader. Each RGBA image is converted to an I420
 * buffer (format 1, stride equal to the width) and handed to the listener on the reader's
 * thread. The buffer is reused for the next image, so the listener must be done with it on
 * return. One instance serves the process.
 */
public class BytedanceFrameCapture extends BaseFrameCapture {
    /**
     * Created eagerly when the class loads. init() and release() set it up and tear it down again.
     */
    private static final BytedanceFrameCapture mInstance = new BytedanceFrameCapture();
    private ImageReader mImageReader;
    /**
     * Grows to the largest plane seen and never shrinks. It starts empty, so the first image
     * allocates it.
     */
    private byte[] mRgba = new byte[0];
    /**
     * Reallocated only when the I420 size changes, as after a resize.
     */
    private ByteBuffer mI420;

    public static BytedanceFrameCapture getInstance() {
        return mInstance;
    }

    private BytedanceFrameCapture() {
        super("image_reader_capture");
    }

    @Override
    protected void open() {
        resize();
    }

    /** A new reader of the target size takes over the display before the old one is closed. */
    @Override
    protected void resize() {
        ImageReader old = mImageReader;
        // The reader holds at most two images. acquireLatestImage() skips older ones, so a slow
        // conversion drops frames instead of queueing them.
        mImageReader = ImageReader.newInstance(mTargetWidth, mTargetHeight, PixelFormat.RGBA_8888, 2);
        // The callback is posted on mHandler, so onImage() runs on the backend's thread together
        // with resize() and close().
        mImageReader.setOnImageAvailableListener(this::onImage, mHandler);
        // The display moves to the new surface before the old reader is closed, and showOn()
        // releases the old surface.
        showOn(mImageReader.getSurface());
        if (old != null) {
            old.close();
        }
    }

    private void onImage(ImageReader reader) {
        long arrival = System.currentTimeMillis();
        // Null when no new image is ready.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            // Frames are dropped while stopped, but the finally block still closes the image, so
            // the reader's two slots are freed.
            if (!mStarted) {
                return;
            }
            GameVideoFrame frame = newFrame(FORMAT_I420);
            // The image's own size is used rather than the target, so the frame matches the pixels
            // that are converted.
            frame.width = image.getWidth();
            frame.height = image.getHeight();
            frame.stride = frame.width;
            long captured = System.currentTimeMillis();
            // The time from the callback to here, mostly the image acquire.
            frame.captureElapse = captured - arrival;
            frame.buffer = toI420(image.getPlanes()[0], frame.width, frame.height);
            frame.convertElapse = System.currentTimeMillis() - captured;
            deliver(frame);
        } finally {
            image.close();
        }
    }

    /**
     * BT.601 studio range. Each 2x2 block takes its chroma from its top-left pixel. Odd sizes
     * round the chroma planes up.
     */
    private ByteBuffer toI420(Image.Plane plane, int width, int height) {
        // Rows can be padded, so pixel addresses use rowStride and pixelStride rather than the
        // width.
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        ByteBuffer src = plane.getBuffer();
        if (mRgba.length < src.remaining()) {
            mRgba = new byte[src.remaining()];
        }
        // The whole plane is copied, padding included, and then read by address.
        src.get(mRgba, 0, src.remaining());
        // Example: 5x3 gives a chromaWidth of 3, 2 chroma rows, a chromaSize of 6 and a total size
        // of 15 + 12 = 27 bytes.
        int chromaWidth = (width + 1) / 2;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        int size = width * height + 2 * chromaSize;
        if (mI420 == null || mI420.capacity() != size) {
            mI420 = ByteBuffer.allocate(size);
        }
        byte[] dst = mI420.array();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * rowStride + x * pixelStride;
                int r = mRgba[p] & 0xff;
                int g = mRgba[p + 1] & 0xff;
                int b = mRgba[p + 2] & 0xff;
                // Example: white (255, 255, 255) gives ((220 * 255 + 128) >> 8) + 16 = 235, and
                // black gives 16.
                dst[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // The U plane starts right after the Y plane, and the V plane starts
                    // chromaSize bytes after U.
                    int c = width * height + (y / 2) * chromaWidth + x / 2;
                    // For any gray input the chroma terms cancel. For example, white gives (128 >>
                    // 8) + 128 = 128.
                    dst[c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    dst[c + chromaSize] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        // clear() sets the position to 0 and the limit to the capacity, so the consumer reads the
        // whole frame. The bytes stay.
        mI420.clear();
        return mI420;
    }

    @Override
    protected void close() {
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }
}
