/*
 * Keeps at most one armed check and the app's SEI string, and turns them into the JSON SEI of each
 * frame. An offer replaces any armed check and restarts its frame count and clock;
 * generateDelayTestEvent spends one frame per call and drops the check once its count is used up.
 * Every method that touches the state is synchronized on the instance.
 */
package com.android.streamingengine.StreamManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's delay test: a check id offered by a touch or by command 255 rides in the SEI of
 * the next frames, so the client can match what it sent with the picture that shows it.
 */
public class DelayTest {
    /** Frames a check rides in when the offer does not say. */
    private static final int DEFAULT_FRAMES = 3;

    /**
     * Null when no check is armed; a new offer overwrites it.
     */
    private TestCheckCmd mCheck;
    private String mSeiInfo;

    /** Arms a check from a touch's extra_data.check_id. */
    public synchronized void offer(int checkId) {
        arm(checkId, DEFAULT_FRAMES);
    }

    /** Arms a check from command 255's event_data: {"check_id":id[,"frames":n]}. */
    public synchronized void offer(String eventData) throws JSONException {
        JSONObject data = new JSONObject(eventData);
        // getLong throws JSONException when check_id is missing, so the previous check stays
        // armed.
        arm(data.getLong("check_id"), data.optInt("frames", DEFAULT_FRAMES));
    }

    private void arm(long checkId, int frames) {
        TestCheckCmd cmd = new TestCheckCmd();
        cmd.check_id = checkId;
        cmd.frames = frames;
        cmd.offer_time_nano = System.nanoTime();
        mCheck = cmd;
    }

    /** The app's own SEI, sent with every frame. */
    public synchronized void setSeiInfo(String sei) {
        mSeiInfo = sei;
    }

    /**
     * The SEI of the next frame: the armed check (its id, ms since it was offered and
     * sendLocalTime) with the app SEI, or the app SEI alone, or null when there is neither. Each
     * call spends one of the check's frames.
     */
    public synchronized JSONObject generateDelayTestEvent(long sendLocalTime) throws JSONException {
        // A spent check is dropped only here, so getCurrentCheckCmd can still return it until the
        // next frame asks. Example: frames 3 rides in three SEIs, and the fourth call drops it.
        if (mCheck != null && mCheck.frames <= 0) {
            mCheck = null;
        }
        if (mCheck == null && mSeiInfo == null) {
            return null;
        }
        JSONObject event = new JSONObject();
        if (mCheck != null) {
            mCheck.frames--;
            event.put("check_id", mCheck.check_id);
            // Nanoseconds to whole milliseconds, truncated: 2,499,999 ns gives 2.
            event.put("elapse", (System.nanoTime() - mCheck.offer_time_nano) / 1000000);
            event.put("send_local_time", sendLocalTime);
        }
        // org.json's put with a null value removes the key, so without app SEI the event has no
        // app_sei field.
        event.put("app_sei", mSeiInfo);
        return event;
    }

    /** The check the last SEI carried, or null. */
    public synchronized TestCheckCmd getCurrentCheckCmd() {
        return mCheck;
    }

    /** One armed check: its id, the frames it still rides in and when it was offered. */
    public class TestCheckCmd {
        /**
         * Frames left. The class is inner, so creating one needs a DelayTest instance.
         */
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
