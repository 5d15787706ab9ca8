/*
 * Checks the audio path, the record node and the forward (transfer) node of a main-room session by
 * calling StreamManager and reading the engine's log. Each test calls startSession first and
 * pushes frames into node 0 by hand where it needs them. tearDown destroys and releases the
 * manager and resets the capture type. Work done on other threads is waited for with await, which
 * polls; work posted to the main looper is run by idling the looper, as transferNodes does.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.android.streamingengine.Bytedance.GameVideoFrame;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game audio, the record node and the forward node, driven through StreamManager in a main-room
 * session on the RTC engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NodesTest {
    /**
     * A start command whose forwardInfo names room fwd and user fwdUser, the values the joinRoom
     * check matches.
     */
    private static final String FORWARD = "{\"action\":\"start\",\"forwardInfo\":"
            + "{\"roomId\":\"fwd\",\"token\":\"t2\",\"userId\":\"fwdUser\",\"appId\":\"app\"}}";

    private final StreamManager mManager = new StreamManager(new Handler(Looper.getMainLooper()));
    /**
     * Encoder callbacks and the test thread both touch this list, so a thread-safe list is used.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    /**
     * Logs each callback as text, so a test compares the whole sequence as one string.
     */
    private final EncodedDataCallback mRecorder = new EncodedDataCallback() {
        @Override
        public void onEncodedData(byte[] data, long presentationTimeUs, boolean isKeyFrame) {
            mEvents.add("data " + data.length + " @" + presentationTimeUs);
        }

        @Override
        public void onEncodingError(String error) {
            mEvents.add("error " + error);
        }
    };

    private void startSession(boolean mainProcess) {
        IStreamManagerEventHandler events = (IStreamManagerEventHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IStreamManagerEventHandler.class}, (p, m, a) -> null);
        mManager.init(RuntimeEnvironment.getApplication(), events, mainProcess);
        mManager.createStreamingEngine("pod", "main", "app", "t1", new StreamingConfig());
        mManager.muteStream(false);
    }

    @After
    public void tearDown() {
        // Destroys the engine first, then releases the manager, then resets the capture type.
        mManager.destroyStreamingEngine();
        mManager.release();
        FrameCaptureFactory.setFrameCaptureType(0);
    }

    /** Pushes a 16x16 NV21 frame (or an OES texture frame) into the main room. */
    private void pushMainFrame(int format, long timestampNs) {
        GameVideoFrame frame = new GameVideoFrame();
        frame.width = frame.stride = frame.height = 16;
        frame.format = format;
        frame.timestamp = timestampNs;
        // Format 2 at 16x16 gets a 16 * 16 * 3 / 2 = 384 byte buffer, the length each encoded
        // output is expected to have; other formats get no buffer.
        frame.buffer = format == 2 ? ByteBuffer.allocate(16 * 16 * 3 / 2) : null;
        mManager.getStreamNodes().get(0).onFrameAvailable(frame);
    }

    private static boolean engineLogged(String text) {
        return ShadowLog.getLogsForTag("RTCVideoStandIn").stream().anyMatch(l -> l.msg.contains(text));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s, then asserts once more so that a
        // timeout fails the test; CaptureBackendsTest uses it too.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private long transferNodes() {
        // Idling first lets posted node additions or removals happen before counting.
        shadowOf(Looper.getMainLooper()).idle();
        return mManager.getStreamNodes().stream().filter(n -> n.getNodeType() == NodeType.TransferNode).count();
    }

    @Test
    public void capturedAudioReachesTheEngine() throws Exception {
        startSession(true);
        // Waits for the first audio push logged under StreamNode[main]; after destroy, the pair of
        // asserts requires the main room's audio count to be anything but 0.
        await(() -> ShadowLog.getLogsForTag("StreamNode[main]").stream()
                .anyMatch(l -> l.msg.contains("push first AudioFrame")));
        mManager.destroyStreamingEngine();
        assertFalse(engineLogged("room:main took video frames:0 audio frames:0"));
        assertTrue(engineLogged("room:main took video frames:0 audio frames:"));
        assertFalse(mManager.hasAudioRecordingException());
    }

    @Test
    public void recordNodeEncodesMainRoomFrames() throws Exception {
        startSession(false);
        // Three format 2 frames at 33, 66 and 99 ms given in ns come back with presentation times
        // in microseconds: 33_000_000 ns becomes 33000.
        assertTrue(mManager.addRecordNode(4, mRecorder));
        for (int i = 1; i <= 3; i++) {
            pushMainFrame(2, i * 33_000_000L);
        }
        await(() -> mEvents.size() == 3);
        // Removes the node and waits up to 5000 for it to stop before reading the full list.
        assertTrue(mManager.removeRecordNode());
        assertTrue(mManager.awaitRecordNodeStop(5000));
        assertEquals("[data 384 @33000, data 384 @66000, data 384 @99000]", mEvents.toString());
    }

    @Test
    public void secondRecordNodeIsRefused() {
        startSession(false);
        assertTrue(mManager.addRecordNode(4, mRecorder));
        // A second add fails and reports "repeat record" through the error callback.
        assertFalse(mManager.addRecordNode(4, mRecorder));
        assertEquals("[error repeat record]", mEvents.toString());
    }

    @Test
    public void forwardCommandsAddAndRemoveATransferNode() {
        startSession(false);
        // Start joins room fwd as fwdUser and adds one transfer node; the format 11 frame pushed
        // next is counted by that room, which logs one video frame on leaveRoom.
        mManager.handleForwardCmd(FORWARD);
        assertEquals(1, transferNodes());
        assertTrue(engineLogged("joinRoom room:fwd uid:fwdUser"));
        pushMainFrame(11, 0);
        mManager.handleForwardCmd("{\"action\":\"stop\"}");
        assertEquals(0, transferNodes());
        assertTrue(engineLogged("leaveRoom room:fwd took video frames:1"));
    }

    @Test
    public void forwardStartAddsNoNodeWhenRepeatedOrNotJson() {
        startSession(false);
        // A forwardInfo that is a string rather than an object adds no node, and a repeated valid
        // start still leaves only one.
        mManager.handleForwardCmd("{\"action\":\"start\",\"forwardInfo\":\"not json\"}");
        assertEquals(0, transferNodes());
        mManager.handleForwardCmd(FORWARD);
        mManager.handleForwardCmd(FORWARD);
        assertEquals(1, transferNodes());
    }
}
