/*
 * Keeps the current net-test id, which offer sets or clears from command JSON, and builds the
 * per-frame SEI JSON while a test runs. Every method locks the instance, so a frame thread always
 * sees offer's latest id.
 */
package com.android.streamingengine.StreamManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's net test: while one runs, every frame's SEI names the test and carries the
 * frame's capture and convert times.
 */
public class NetTest {
    private String mTestId;

    /** Command 256's event_data: {"test_id":id,"enable":true} starts a test, "enable":false stops it. */
    public synchronized void offer(String eventData) throws JSONException {
        JSONObject data = new JSONObject(eventData);
        // A missing enable counts as false and clears the id; with enable true and no test_id,
        // getString throws and the old id stays.
        mTestId = data.optBoolean("enable") ? data.getString("test_id") : null;
    }

    public synchronized boolean getNetTestSEI() {
        return mTestId != null;
    }

    public synchronized JSONObject generateNetTestEvent(long captureElapse, long convertElapse) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("net_test_id", mTestId);
        event.put("capture_elapse", captureElapse);
        event.put("convert_elapse", convertElapse);
        return event;
    }
}
