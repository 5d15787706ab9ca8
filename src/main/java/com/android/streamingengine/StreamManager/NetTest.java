package com.android.streamingengine.StreamManager;

import org.json.JSONObject;

/** Declared for the build; [clarity] fills its behaviour. */
public class NetTest {
    public void offer(String eventData) {
    }

    public boolean getNetTestSEI() {
        return false;
    }

    public JSONObject generateNetTestEvent(long captureElapse, long convertElapse) {
        return null;
    }
}
