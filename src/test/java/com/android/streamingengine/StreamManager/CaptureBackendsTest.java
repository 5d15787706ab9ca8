/*
 * Runs whole StreamManager sessions for each capture type picked through the debug.capture.type
 * system property, and checks three more things: which types FrameCaptureFactory shares between
 * keys, how a registered factory is asked to alloc and release, and where FPS-analysis dumps land.
 * Each test builds a session through the session helpers and reads results back from Robolectric's
 * ShadowLog under the RTCVideoStandIn tag rather than from return values. The property and the
 * factory registrations are set through static calls and outlive a test, so tearDown resets them
 * after every test to keep one test's capture choice out of the next.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import com.android.streamingengine.Bytedance.StreamingSDKCapture;
import com.android.streamingengine.FpsAnalyzer.FpsAnalyzeConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The capture backends FrameCaptureFactory offers beside type 4, driven through a session.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureBackendsTest {
    /**
     * Every alloc and release the registered factory sees, in call order; the type 9 test compares
     * the whole list, so the order of session setup and teardown matters.
     */
    private final List<String> mCalls = new ArrayList<>();

    /** Records what it is asked; hands out a stand-in capture. */
    private final FrameCaptureFactory.IFactoryFrameCapture mFactory = new FrameCaptureFactory.IFactoryFrameCapture() {
        @Override
        public IFrameCapture allocFrameCapture(String specialKey) {
            mCalls.add("alloc " + specialKey);
            return new StreamingSDKCapture(null, false);
        }

        @Override
        public void releaseFrameCapture(String sessionId) {
            mCalls.add("release " + sessionId);
        }
    };

    @Before
    public void setUp() {
        // Clears the log so engineGotFrame and the exception check see only this test's lines.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Empties the property and drops the factories registered for types 9 and 3, which would
        // otherwise still be in place for later tests in the same process.
        SystemProperties.set("debug.capture.type", "");
        FrameCaptureFactory.setFrameCaptureType(0);
        FrameCaptureFactory.setFrameCapture(9, null);
        FrameCaptureFactory.setFrameCapture(3, null);
    }

    /**
     * Passes false for init's mainProcess flag.
     */
    private StreamManager session(StreamingConfig config, Vector<RoomInfo> secondaryRooms) {
        return session(config, secondaryRooms, false);
    }

    private StreamManager session(StreamingConfig config, Vector<RoomInfo> secondaryRooms, boolean mainProcess) {
        StreamManager manager = new StreamManager(new Handler(Looper.getMainLooper()));
        // A dynamic proxy whose handler returns null for every call, so every event the manager
        // reports is dropped.
        IStreamManagerEventHandler ignored = (IStreamManagerEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IStreamManagerEventHandler.class}, (proxy, method, args) -> null);
        // The calls run in the order init, setRoomInfos, createStreamingEngine, muteStream(false):
        // the secondary rooms are handed over before the engine is created, and unmuting comes
        // last.
        manager.init(RuntimeEnvironment.getApplication(), ignored, mainProcess);
        manager.setRoomInfos(secondaryRooms);
        manager.createStreamingEngine("pod", "main", "app", "token", config);
        manager.muteStream(false);
        return manager;
    }

    /**
     * True once the engine has logged a line starting "first video frame", from any room; it scans
     * the whole log, so callers clear ShadowLog first.
     */
    private static boolean engineGotFrame() {
        return ShadowLog.getLogsForTag("RTCVideoStandIn").stream()
                .anyMatch(item -> item.msg.startsWith("first video frame"));
    }

    @Test
    public void eachCaptureTypeRunsASessionAndStandInFramesReachTheEngine() throws Exception {
        // Type 4 is left out. Only types 6, 10 and 11 are waited on for a frame; the others are
        // only started, destroyed and checked for logged exceptions.
        for (int type : new int[] {1, 3, 6, 7, 8, 10, 11}) {
            ShadowLog.clear();
            SystemProperties.set("debug.capture.type", String.valueOf(type));
            StreamManager manager = session(new StreamingConfig(), new Vector<>());
            if (type == 6 || type == 10 || type == 11) {
                // Polls up to 100 times with 20 ms sleeps, about 2 s at most, because frames come
                // from capture threads rather than the main looper.
                for (int i = 0; i < 100 && !engineGotFrame(); i++) {
                    Thread.sleep(20);
                }
                assertTrue("type " + type + " frames reach the engine", engineGotFrame());
            }
            manager.destroyStreamingEngine();
            // Any log entry carrying a throwable, from setup through destroy, fails that type.
            assertTrue("type " + type + " logged no exception",
                    ShadowLog.getLogs().stream().noneMatch(item -> item.throwable != null));
        }
    }

    @Test
    public void sharedCapturesForTypes1And6And7AndNewOnesOtherwise() {
        // Types 1, 6 and 7 must return the same object for keys a and b, and the other types a new
        // one per call; the third argument is null throughout.
        for (int type : new int[] {1, 6, 7}) {
            assertSame(FrameCaptureFactory.getFrameCapture(type, "a", null), FrameCaptureFactory.getFrameCapture(type, "b", null));
        }
        for (int type : new int[] {3, 8, 10, 11}) {
            assertNotSame(FrameCaptureFactory.getFrameCapture(type, "a", null), FrameCaptureFactory.getFrameCapture(type, "b", null));
        }
    }

    @Test
    public void registeredFactoryServesType9AndNeverABuiltInType() {
        // Registering for 3 as well as 9 shows that a built-in type ignores the registration: the
        // later getFrameCapture(3, ...) must leave mCalls empty.
        FrameCaptureFactory.setFrameCapture(9, mFactory);
        FrameCaptureFactory.setFrameCapture(3, mFactory);
        StreamingConfig config = new StreamingConfig();
        // Push mode 1 with one secondary room gives each room its own capture, so the factory sees
        // alloc for main then second, and on destroy release in the same order.
        config.mMultiRoomPushStreamMode = 1;
        Vector<RoomInfo> rooms = new Vector<>();
        rooms.add(new RoomInfo("second", "token2", "pod", "app"));
        StreamManager manager = session(config, rooms);
        manager.destroyStreamingEngine();
        assertEquals(List.of("alloc main", "alloc second", "release main", "release second"), mCalls);

        mCalls.clear();
        FrameCaptureFactory.getFrameCapture(3, "main", null);
        assertEquals(List.of(), mCalls);
    }

    @Test
    public void aSecondaryRoomWithNoCaptureStillStartsAndTheMainRoomPushes() throws Exception {
        // Type 10 with a secondary room that gets no capture: the session still holds two nodes,
        // and the main room's frames still reach the engine.
        SystemProperties.set("debug.capture.type", "10");
        Vector<RoomInfo> rooms = new Vector<>();
        rooms.add(new RoomInfo("second", "token2", "pod", "app"));
        StreamManager manager = session(new StreamingConfig(), rooms);
        assertEquals(2, manager.getStreamNodes().size());
        // NodesTest.await polls for up to about 5 s.
        NodesTest.await(CaptureBackendsTest::engineGotFrame);
        manager.destroyStreamingEngine();
    }

    /** The frames FPS analysis asks for land whole in its folder under the app's files, and nowhere else. */
    @Test
    public void fpsAnalysisDumpsWholeFramesIntoItsFolder() throws Exception {
        SystemProperties.set("debug.capture.type", "10");
        StreamingConfig config = new StreamingConfig();
        // Clarity 7 configures 720x1280 (see ClarityCommandTest), which fixes the dump file name
        // and the frame size waited for below.
        config.mInitClarityId = 7;
        config.mFpsAnalyzeConfig = new FpsAnalyzeConfig();
        config.mFpsAnalyzeConfig.mDumpFrameCount = 3;
        config.mFpsAnalyzeConfig.mDumpDir = "fps";
        // This session runs in the main process, and the dumps are looked for under the app's
        // files dir.
        StreamManager manager = session(config, new Vector<>(), true);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fps");
        File video = new File(dir, "video_720x1280_stride720.yuv");
        File audio = new File(dir, "audio.pcm");
        // Three whole I420 frames of 720x1280 are 3 * 720 * 1280 * 3 / 2 = 4,147,200 bytes, and
        // three audio chunks are 3 * 1920 = 5,760 bytes; waiting for these exact lengths fails on
        // a partial or extra frame.
        NodesTest.await(() -> video.length() == 3 * 720 * 1280 * 3 / 2 && audio.length() == 3 * 1920);
        manager.destroyStreamingEngine();
        // A relative File resolves against the working directory; delete returning false shows
        // that no file by that name was written there.
        assertFalse(new File(video.getName()).delete());
        assertFalse(new File(audio.getName()).delete());
    }
}
