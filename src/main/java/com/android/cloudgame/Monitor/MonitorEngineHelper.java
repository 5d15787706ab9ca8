/*
 * Every report goes through report(), which builds one JSON object and writes it to the log at
 * info level under the MonitorEvent tag. initStreamEngine registers rooms in a process-wide map.
 * Later reports with that room id start from a copy of the saved app, room and user fields, so
 * each report method passes only its own fields.
 */
package com.android.cloudgame.Monitor;

import com.android.cloudgame.utils.log.ALogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session's monitoring reports. The monitoring service is not part of this library, so each
 * report is written to the log as one event: its name and its fields as JSON. The app, room and
 * user given to initStreamEngine go with every later report of that room.
 */
public class MonitorEngineHelper {
    private static final String TAG = "MonitorEvent";
    /** The app, room and user fields of each room that initStreamEngine saw. */
    private static final Map<String, JSONObject> mRooms = new ConcurrentHashMap<>();

    /**
     * Fields of one forward-state report; a null stage or msg leaves that field out, since
     * JSONObject.put removes a key given a null value.
     */
    public static class ForwardInfo {
        public String stage;
        public int code;
        public String msg;
    }

    /**
     * Logs one event with the fields given as name, value pairs, led by the room's app, room and
     * user when roomId names a room initStreamEngine saw (otherwise by room_id alone). A null
     * roomId reports no room.
     */
    public static void report(String roomId, String event, Object... fields) {
        JSONObject json = new JSONObject();
        try {
            if (roomId != null) {
                JSONObject room = mRooms.get(roomId);
                // The saved room is copied through its string form, so the fields put below never
                // change the saved object and every report starts from the same three fields.
                json = room != null ? new JSONObject(room.toString()) : json.put("room_id", roomId);
            }
            // Fields are read as name, value pairs; an odd last entry has no value and is skipped.
            // Example: ("code", 3, "x") puts code only.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                // A later field with an earlier name, room fields included, replaces that value.
                json.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            // The event is still logged below, with the fields put before the bad one.
            ALogUtil.e(TAG, "report " + event + " has a bad field", e);
        }
        ALogUtil.i(TAG, event + " " + json);
    }

    public static void initStreamEngine(String appId, String roomId, String userId) {
        JSONObject room = new JSONObject();
        try {
            room.put("app_id", appId).put("room_id", roomId).put("user_id", userId);
        } catch (JSONException e) {
            ALogUtil.e(TAG, "initStreamEngine", e);
        }
        // ConcurrentHashMap takes no null key, so roomId must not be null; a second call for the
        // same room replaces its fields.
        mRooms.put(roomId, room);
        // The init event itself goes out with the fields just saved.
        report(roomId, "stream_init");
    }

    public static void reportStreamCreate(int captureType, int engineType, String config) {
        report(null, "stream_create", "capture_type", captureType, "engine_type", engineType, "config", config);
    }

    public static void reportStreamStart() {
        report(null, "stream_start");
    }

    public static void reportStreamCreateEngine(String roomId) {
        report(roomId, "stream_create_engine");
    }

    public static void reportStreamCreateEngineCompleted(String roomId, int code) {
        report(roomId, "stream_create_engine_completed", "code", code);
    }

    public static void reportStreamJoinRoom(String roomId) {
        report(roomId, "stream_join_room");
    }

    public static void reportStreamPodJoined(String roomId, int elapsed) {
        report(roomId, "stream_pod_joined", "elapsed", elapsed);
    }

    public static void reportStreamPodJoinFailed(String roomId, int code) {
        report(roomId, "stream_pod_join_failed", "code", code);
    }

    public static void reportStreamEngineError(String roomId, int error) {
        report(roomId, "stream_engine_error", "error", error);
    }

    public static void reportStreamFirstVideoFrame(String roomId, String userId) {
        report(roomId, "stream_first_video_frame", "pod_user_id", userId);
    }

    public static void reportStreamFirstAudioFrame(String roomId, String userId) {
        report(roomId, "stream_first_audio_frame", "pod_user_id", userId);
    }

    public static void reportStreamFirstVideoFrameSuccess(String roomId, String clientUid) {
        report(roomId, "stream_first_video_frame_success", "client_uid", clientUid);
    }

    public static void reportStreamFirstAudioFrameSuccess(String roomId, String clientUid) {
        report(roomId, "stream_first_audio_frame_success", "client_uid", clientUid);
    }

    public static void reportStreamClientUserJoined(String roomId, String clientUid) {
        report(roomId, "stream_client_joined", "client_uid", clientUid);
    }

    public static void reportStreamClientUserLeave(String roomId, String clientUid, int reason) {
        report(roomId, "stream_client_leave", "client_uid", clientUid, "reason", reason);
    }

    public static void reportStreamClientStartUP(String roomId, String clientUid) {
        report(roomId, "stream_client_startup", "client_uid", clientUid);
    }

    public static void reportForwardState(ForwardInfo info) {
        report(null, "stream_forward_state", "stage", info.stage, "code", info.code, "msg", info.msg);
    }
}
