/*
 * Robolectric tests. Two of them run a whole session through StreamManager on the main looper,
 * with the caller's handler as a reflection proxy that records the name of each callback, and they
 * check the engine's log lines under the tag RTCVideoStandIn. The third tests PushPendingMgr
 * alone: recycling a frame that was handed back makes the oldest pending frame the last frame and
 * returns the previous last frame to the FrameInfoManager pool.
 */
package com.android.streamingengine.Bytedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.android.streamingengine.Bytedance.FrameInfoManager.FrameInfo;
import com.android.streamingengine.StreamManager.IStreamManagerEventHandler;
import com.android.streamingengine.StreamManager.StreamManager;
import com.android.streamingengine.StreamManager.StreamNode;
import com.android.streamingengine.StreamManager.StreamingConfig;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A session with the default capture, from StreamManager to the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SurfaceTextureToYUVCaptureTest {
    /**
     * 32x16 at 3/2 bytes per pixel makes 768-byte frames, small enough to fill byte by byte.
     */
    private static final int STRIDE = 32;
    private static final int HEIGHT = 16;

    private final List<String> mCallbacks = new ArrayList<>();
    private StreamManager mManager;

    /**
     * Destroys an engine a test left running so no session carries into the next test; tests that
     * destroy it themselves set mManager to null.
     */
    @After
    public void tearDown() {
        if (mManager != null) {
            mManager.destroyStreamingEngine();
        }
    }

    private StreamNode startSession(StreamingConfig config) {
        mManager = new StreamManager(new Handler(Looper.getMainLooper()));
        // The proxy returns null for every method, which is valid because every
        // IStreamManagerEventHandler method is void.
        IStreamManagerEventHandler handler = (IStreamManagerEventHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IStreamManagerEventHandler.class},
                (proxy, method, args) -> {
                    mCallbacks.add(method.getName());
                    return null;
                });
        mManager.init(RuntimeEnvironment.getApplication(), handler, true);
        mManager.createStreamingEngine("pod-user", "room-1", "app-1", "token", config);
        mManager.muteStream(false);
        // Runs everything posted to the main looper so far, so work queued during setup is done
        // before any frame is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast assumes the first node is a StreamNode and throws ClassCastException otherwise.
        return (StreamNode) mManager.getStreamNodes().get(0);
    }

    /** A format-2 frame in a direct buffer, as the capture hands it, with every byte set to value. */
    private static GameVideoFrame frame(int value) {
        GameVideoFrame frame = new GameVideoFrame();
        frame.buffer = ByteBuffer.allocateDirect(STRIDE * HEIGHT * 3 / 2);
        for (int i = 0; i < frame.buffer.capacity(); i++) {
            frame.buffer.put(i, (byte) value);
        }
        frame.stride = STRIDE;
        frame.width = STRIDE;
        frame.height = HEIGHT;
        frame.format = 2;
        return frame;
    }

    private static boolean engineLogged(String prefix) {
        return ShadowLog.getLogsForTag("RTCVideoStandIn").stream().anyMatch(l -> l.msg.startsWith(prefix));
    }

    @Test
    public void defaultSessionPushesCapturedFrameToEngine() {
        StreamNode node = startSession(new StreamingConfig());
        // A default StreamingConfig has to give capture type 4.
        assertEquals(4, node.getCaptureType());
        assertTrue(engineLogged("joinRoom room:room-1"));

        node.onFrameAvailable(frame(0));
        assertTrue(engineLogged("first video frame 32x16 format:2"));
        assertTrue(mCallbacks.contains("onFirstVideoFramePushed"));

        mManager.destroyStreamingEngine();
        mManager = null;
        assertTrue(engineLogged("leaveRoom room:room-1"));
        // No log line may carry a throwable, so an error that was caught and logged during the
        // session still fails the test.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.throwable != null));
    }

    @Test
    public void blackFramesHeldBackUntilFirstNonBlack() {
        StreamingConfig config = new StreamingConfig();
        config.mDisablePushBlackFrame = true;
        StreamNode node = startSession(config);

        // With mDisablePushBlackFrame set, a frame of all 16s must neither reach the engine nor
        // count as the first non-black frame.
        node.onFrameAvailable(frame(16));
        assertFalse(engineLogged("first video frame"));
        assertFalse(mCallbacks.contains("onFirstNoBlackFrame"));

        // A frame of all 200s is pushed as the first video frame and raises onFirstNoBlackFrame.
        node.onFrameAvailable(frame(200));
        assertTrue(engineLogged("first video frame"));
        assertTrue(mCallbacks.contains("onFirstNoBlackFrame"));
    }

    @Test
    public void zeroCopyHandBackPoolsFramesAndKeepsLast() {
        FrameInfoManager pool = new FrameInfoManager(6);
        PushPendingMgr pending = new PushPendingMgr(pool, 6);
        FrameInfo first = new FrameInfo();
        FrameInfo second = new FrameInfo();
        pending.add(first);
        pending.add(second);
        GameVideoFrame handed = new GameVideoFrame();
        handed.frameRecycle = pending;

        // The first recycle makes first the last frame; with no earlier last frame, nothing goes
        // to the pool, so its size stays 0.
        handed.frameRecycle.recycle();
        assertSame(first, pending.getLastVideoFrame());
        assertEquals(0, pool.size());

        // The second recycle makes second the last frame and returns first to the pool, leaving
        // nothing pending.
        handed.frameRecycle.recycle();
        assertSame(second, pending.getLastVideoFrame());
        assertSame(first, pool.obtain());
        assertEquals(0, pending.size());

        // The last frame resent and handed back stays the last, out of the pool.
        pending.add(second);
        // Recycling second while it is already the last frame must not pool it, so obtain returns
        // null rather than a frame still in use.
        handed.frameRecycle.recycle();
        assertSame(second, pending.getLastVideoFrame());
        assertNull(pool.obtain());
    }
}
