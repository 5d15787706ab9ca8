/*
 * Drives the library end to end in one Robolectric test. Shadows stand in for the host's encoder
 * and audio capture, and a StreamManager runs on a handler thread of its own. The test creates the
 * engine, feeds the main node a client's join and two JSON commands, then adds a record node and a
 * forward. It lets frames flow for three seconds and tears everything down in the reverse order.
 * Every result and every callback is printed with the "[example]" prefix, so the console shows
 * them interleaved with the library's own log.
 */
package com.android.streamingengine.example;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.android.streamingengine.StreamManager.EncodedDataCallback;
import com.android.streamingengine.StreamManager.IStreamManagerEventHandler;
import com.android.streamingengine.StreamManager.IStreamNodeEventHandler;
import com.android.streamingengine.StreamManager.StreamManager;
import com.android.streamingengine.StreamManager.StreamingConfig;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The caller's part, as a service of the pod plays it, on Robolectric: a session with the
 * streaming-SDK capture stand-in and the RTC engine stand-in, a client's commands, a record node and
 * a forward node. Run it with: mvn -B -q test -Dtest=StreamingExample
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingExample {

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        // 1. The library's log and the engine stand-in's go to the console.
        ShadowLog.stream = System.out;
        // The host's H.264 encoder: Robolectric's codec, which passes each frame through, with
        // buffers large enough for a whole frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, (in, out) -> out.put(in)));
        // The host's system audio: silence that a read waits for, 10 ms a frame as a device's does.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // Sleeping 10 ms per read paces the source at real time, so the three-second
                    // wait below covers about 300 reads.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and reports that no bytes were read.
                    return 0;
                }
                // Returning size without writing into data counts as a full read of the array as
                // it already is.
                return size;
            }
        });

        // 2. A StreamManager on a handler of our own, with an event handler that prints every
        // callback.
        HandlerThread thread = new HandlerThread("example");
        thread.start();
        // The manager gets the looper of its own thread, so its work runs off the test thread;
        // getLooper returns null until the thread is started, hence start() first.
        StreamManager manager = new StreamManager(new Handler(thread.getLooper()));
        // A dynamic proxy answers every method of the interface with one lambda, so each callback
        // is printed without an implementation per method; args is null for methods with no
        // parameters, hence the check.
        IStreamManagerEventHandler events = (IStreamManagerEventHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IStreamManagerEventHandler.class},
                (proxy, method, args) -> {
                    print("callback " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                });
        // RuntimeEnvironment.getApplication() supplies the Robolectric application as the context;
        // whatever init returns is printed as is.
        print("init: " + manager.init(RuntimeEnvironment.getApplication(), events, true));

        // 3. The streaming-SDK capture stand-in (ex capture type 10 on the default 2nd-gen board).
        StreamingConfig config = new StreamingConfig();
        config.mExCaptureType = 10;
        config.mInitClarityId = 7;
        print("createStreamingEngine: " + manager.createStreamingEngine("pod-user", "room-1", "app-1", "token-1", config));
        print("muteStream(false): " + manager.muteStream(false));

        // 4. A client joins and sends a clarity command and a stream parameter command, delivered
        // to the main node as the engine delivers them.
        IStreamNodeEventHandler mainNode = (IStreamNodeEventHandler) manager.getStreamNodes().get(0);
        // The node's handler is called directly, the way the engine calls it; the cast relies on
        // the first stream node implementing IStreamNodeEventHandler.
        mainNode.onUserJoined("client-1", 0);
        mainNode.onUserMessageReceived("client-1", "{\"op_type\":20,\"event_data\":{\"clarity\":8}}");
        mainNode.onUserMessageReceived("client-1", "{\"op_type\":50,\"event_data\":{\"width\":720,"
                + "\"height\":1280,\"frameRate\":30,\"maxKbps\":3000,\"minKbps\":1000}}");

        // 5. A record node whose encoded buffers are printed, and a forward node.
        print("addRecordNode: " + manager.addRecordNode(6, new EncodedDataCallback() {
            @Override
            public void onEncodedData(byte[] data, long presentationTimeUs, boolean isKeyFrame) {
                // Only the size, time and key flag of each buffer are printed, never its bytes.
                print("encoded buffer " + data.length + " bytes pts:" + presentationTimeUs + "us key:" + isKeyFrame);
            }

            @Override
            public void onEncodingError(String error) {
                print("encoding error " + error);
            }
        }));
        // The forward names a second room with its own user id and token, separate from those
        // given to createStreamingEngine.
        manager.handleForwardCmd("{\"action\":\"start\",\"forwardInfo\":{\"roomId\":\"room-2\","
                + "\"token\":\"token-2\",\"userId\":\"pod-forward\",\"appId\":\"app-1\"}}");

        // 6. Let frames flow, then stop everything.
        Thread.sleep(3000);
        // Counted before anything is removed, so any nodes the record and forward calls added are
        // still in the list.
        print("nodes: " + manager.getStreamNodes().size());
        print("removeRecordNode: " + manager.removeRecordNode());
        // Teardown runs in reverse of setup: the record node, then the engine, then the manager,
        // and only then the thread the manager's handler runs on.
        manager.destroyStreamingEngine();
        manager.release();
        // quitSafely lets messages already due run before the looper stops, so work posted during
        // teardown is not dropped.
        thread.quitSafely();
        print("done");
    }
}
