/*
 * Feeds a main-room session's StreamNode client messages for commands 20, 50 and 255, then checks
 * what the engine is told and what goes back to the client. start() builds the session and joins
 * CLIENT. send() delivers a JSON message and then idles the main looper, so the work the node
 * posts there has run before the asserts. Results are read from ShadowLog: lastDsp is the newest
 * setVideoEncodeConfigure line and reply() parses the newest sendMessage line, so each assertion
 * sees only the latest action. mConfig is filled in before start(), and in the SEI test it is
 * changed afterwards to switch the SEI form.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;

import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.bytedance.datachannelpb.MessageData;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A client's clarity (20), parameter (50) and delay-test (255) commands in a session, and what
 * the engine stand-in is told and sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class ClarityCommandTest {
    private static final String CLIENT = "client";
    /**
     * Each test sets fields here before start(), and createStreamingEngine receives this very
     * object.
     */
    private final StreamingConfig mConfig = new StreamingConfig();
    private StreamManager mManager;
    private StreamNode mNode;

    @After
    public void tearDown() {
        // Destroys the session, then clears the debug type and the type 9 factory that only the
        // SEI test sets.
        mManager.destroyStreamingEngine();
        SystemProperties.set("debug.capture.type", "");
        FrameCaptureFactory.setFrameCapture(9, null);
    }

    @Test
    public void commandsChangeTheProfileAndAreAnswered() throws Exception {
        // Clarity 4 alone sets the first profile: 900x1600 at 60 fps and 7000 kbps.
        mConfig.mInitClarityId = 4;
        start();
        assertEquals(dsp(900, 1600, 60, 7000), lastDsp());

        // Switching from 4 to 7 reconfigures to 720x1280 at 30 fps and 3500 kbps, and the reply
        // carries result 0 with from and to.
        send("{\"op_type\":20,\"event_data\":{\"clarity\":7}}");
        assertEquals(dsp(720, 1280, 30, 3500), lastDsp());
        assertEquals("{\"result\":0,\"from\":4,\"to\":7}", reply(20).toString());

        // Command 50 sets the profile straight from the given fields, and the reply echoes width
        // and height.
        send("{\"op_type\":50,\"event_data\":{\"width\":540,\"height\":960,\"frameRate\":25,\"maxKbps\":2500,\"minKbps\":0}}");
        assertEquals(dsp(540, 960, 25, 2500), lastDsp());
        JSONObject reply = reply(50);
        assertEquals(0, reply.getInt("result"));
        assertEquals(540, reply.getInt("width"));
        assertEquals(960, reply.getInt("height"));
    }

    @Test
    public void withNoClarityALevelChangesOnlyTheBitrate() throws Exception {
        // With no clarity id the first profile comes from these fields, 3000 kbps at start.
        mConfig.mExpectWidth = 720;
        mConfig.mExpectHeight = 1280;
        mConfig.mInitFps = 30;
        mConfig.mInitBitrate = 3000;
        start();
        // Level 8 then only swaps 3000 for 8000 kbps, keeping 720x1280 at 30 fps.
        send("{\"op_type\":20,\"event_data\":{\"clarity\":8}}");
        assertEquals(dsp(720, 1280, 30, 8000), lastDsp());
        assertEquals(0, reply(20).getInt("result"));
    }

    @Test
    public void unknownClarityAndNegativeParametersAreRefused() throws Exception {
        mConfig.mInitClarityId = 4;
        start();
        // Here event_data is a JSON string holding the object, not an object; it is still read,
        // and the unknown clarity 99 gets result 1.
        send("{\"op_type\":20,\"event_data\":\"{\\\"clarity\\\":99}\"}");
        assertEquals(1, reply(20).getInt("result"));
        // A negative width is refused with result 2 and no other reply fields.
        send("{\"op_type\":50,\"event_data\":{\"width\":-1,\"height\":960,\"frameRate\":25,\"maxKbps\":2500,\"minKbps\":0}}");
        assertEquals("{\"result\":2}", reply(50).toString());
        // Neither refusal reached the encoder: the profile is still the one clarity 4 set.
        assertEquals(dsp(900, 1600, 60, 7000), lastDsp());
    }

    @Test
    public void aBitrateCapMovesTheChoiceToTheCappedEntry() throws Exception {
        // With mMaxBitrate 4000, a request for level 2 ends at the entry reported as 7 (3500 kbps,
        // under the cap); the reply's to field names the entry used, not the one asked for.
        mConfig.mInitClarityId = 8;
        mConfig.mMaxBitrate = 4000;
        start();
        send("{\"op_type\":20,\"event_data\":{\"clarity\":2}}");
        assertEquals(dsp(720, 1280, 30, 3500), lastDsp());
        assertEquals(7, reply(20).getInt("to"));
    }

    @Test
    public void forced720PKeepsTheWidthAt720() throws Exception {
        // mResolution 2 with clarity 2 yields 720x1280 at 60 fps and 10000 kbps; a later request
        // for 3 is refused with result 1 and the profile stays.
        mConfig.mResolution = 2;
        mConfig.mInitClarityId = 2;
        start();
        assertEquals(dsp(720, 1280, 60, 10000), lastDsp());
        send("{\"op_type\":20,\"event_data\":{\"clarity\":3}}");
        assertEquals(1, reply(20).getInt("result"));
        assertEquals(dsp(720, 1280, 60, 10000), lastDsp());
    }

    @Test
    public void landscapeRotationSwapsTheDescription() {
        mConfig.mInitClarityId = 7;
        start();
        // A 90 degree rotation swaps width and height in the next configuration, 720x1280 to
        // 1280x720, keeping fps and bitrate.
        mManager.changeRotation(90);
        assertEquals(dsp(1280, 720, 30, 3500), lastDsp());
    }

    /**
     * Command 255, sent in the binary form, arms a check whose id rides in the SEI of the next
     * three frames: built by generateSei and on push, as JSON or binary.
     */
    @Test
    public void aDelayTestCheckRidesInTheNextFramesSei() throws Exception {
        // Type 9 with this registered factory gives the node a capture whose methods do nothing,
        // so the only frame the node sees is the one pushed by hand below.
        IFrameCapture capture = noop(IFrameCapture.class);
        FrameCaptureFactory.setFrameCapture(9, new FrameCaptureFactory.IFactoryFrameCapture() {
            public IFrameCapture allocFrameCapture(String key) {
                return capture;
            }

            public void releaseFrameCapture(String sessionId) {
            }
        });
        SystemProperties.set("debug.capture.type", "9");
        start();
        JSONObject cmd = new JSONObject().put("event_data", "{\"check_id\":42}");
        // The binary path: MessageData.wrap packs command 255 with a JSON whose event_data is
        // itself a string.
        mNode.onUserBinaryMessageReceived(CLIENT, ByteBuffer.wrap(MessageData.wrap(255, cmd)));

        // generateSei both returns the JSON SEI with id 42 and fills this fresh TestCheckCmd with
        // it; this is the first of the three uses.
        DelayTest.TestCheckCmd check = new DelayTest().new TestCheckCmd();
        assertEquals(42, json(mNode.generateSei(check)).getLong("check_id"));
        assertEquals(42, check.getCheckId());

        mManager.muteStream(false);
        GameVideoFrame frame = new GameVideoFrame();
        frame.format = 4;
        // A format 4 frame pushed after unmuting carries the same id in extentData, the second
        // use.
        mNode.onFrameAvailable(frame);
        assertEquals(42, json(frame.extentData).getLong("check_id"));

        mConfig.getBizConfig().mIsSupportPb = true;
        mConfig.mIsFusion = true;
        // With protobuf support and fusion on, generateSei(null) gives the binary form, read back
        // as JSON through MessageData; that is the third use, so the next call finds no check and
        // returns null.
        String binary = MessageData.toJson(MessageData.obtain(mNode.generateSei(null)));
        assertEquals(42, new JSONObject(binary).getLong("check_id"));
        assertNull(mNode.generateSei(null));
    }

    /** A message to a client reaches the engine; one to a user in no room goes to every main-room client. */
    @Test
    public void messagesReachTheMainRoomsClients() {
        start();
        // A second user joins, so the main room has two clients.
        mNode.onUserJoined("other", 0);
        long id = mManager.sendMessage(CLIENT, "hi", 0);
        // sendMessage returns an id, and the engine logs that id with the target and the text.
        assertEquals("#" + id + " to:" + CLIENT + " msg:hi", last("sendMessage "));
        // stranger is in no room, so the text goes to every main-room client; the regex pulls the
        // to: field from each matching line, and sorting removes any dependence on send order.
        mManager.sendToClient("stranger", 1, "all");
        List<String> to = ShadowLog.getLogsForTag("RTCVideoStandIn").stream().filter(l -> l.msg.endsWith(" msg:all"))
                .map(l -> l.msg.replaceAll(".* to:(\\S+) .*", "$1")).sorted().collect(Collectors.toList());
        assertEquals(List.of(CLIENT, "other"), to);
    }

    private void start() {
        Handler handler = new Handler(Looper.getMainLooper());
        mManager = new StreamManager(handler);
        mManager.init(RuntimeEnvironment.getApplication(), noop(IStreamManagerEventHandler.class), true);
        mManager.createStreamingEngine("pod", "room", "app", "token", mConfig);
        // Node 0 is taken as the main room, and CLIENT joins right after the engine is created, so
        // every command comes from a known user.
        mNode = (StreamNode) mManager.getStreamNodes().get(0);
        mNode.onUserJoined(CLIENT, 0);
    }

    /** An object of the interface whose methods do nothing (and return false). */
    private static <T> T noop(Class<T> type) {
        // The handler returns false for boolean methods, as null cannot be unboxed there, and null
        // for everything else.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> m.getReturnType() == boolean.class ? false : null));
    }

    private void send(String message) {
        mNode.onUserMessageReceived(CLIENT, message);
        // Runs the tasks the message posted to the main looper, so the configuration and the reply
        // are logged before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject json(ByteBuffer sei) throws Exception {
        // Decoding consumes the buffer's remaining bytes, so the same ByteBuffer can't be read
        // twice this way.
        return new JSONObject(StandardCharsets.UTF_8.decode(sei).toString());
    }

    private static String dsp(int w, int h, int fps, int kbps) {
        // The text the engine logs for a one-element list of descriptions.
        return "[VideoStreamDescription{" + w + "x" + h + " fps:" + fps + " maxKbps:" + kbps + " minKbps:0}]";
    }

    /** What the engine stand-in logged last under the prefix, with the prefix cut. */
    private static String last(String prefix) {
        // Scans the whole log and keeps the last match, giving null if none matches.
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RTCVideoStandIn")) {
            if (item.msg.startsWith(prefix)) {
                found = item.msg.substring(prefix.length());
            }
        }
        return found;
    }

    private static String lastDsp() {
        return last("setVideoEncodeConfigure ");
    }

    /** The data of the last message sent to the client, which must be the reply to cmd. */
    private static JSONObject reply(int cmd) throws Exception {
        String sent = last("sendMessage ");
        // The JSON starts after the first "msg:" in the line; its command must equal cmd, and its
        // data object is returned.
        JSONObject msg = new JSONObject(sent.substring(sent.indexOf("msg:") + 4));
        assertEquals(cmd, msg.getInt("command"));
        return msg.getJSONObject("data");
    }
}
