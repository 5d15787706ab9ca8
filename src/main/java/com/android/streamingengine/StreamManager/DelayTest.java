package com.android.streamingengine.StreamManager;

import org.json.JSONObject;

/** Declared for the build; [clarity] fills its behaviour. */
public class DelayTest {
    public void offer(int checkId) {
    }

    public void offer(String eventData) {
    }

    public void setSeiInfo(String sei) {
    }

    public JSONObject generateDelayTestEvent(long sendLocalTime) {
        return null;
    }

    public TestCheckCmd getCurrentCheckCmd() {
        return null;
    }

    public class TestCheckCmd {
        public int frames;
        public long check_id;
        public long offer_time_nano;

        public long getCheckId() {
            return check_id;
        }

        public long getOfferTimeNano() {
            return offer_time_nano;
        }
    }
}
