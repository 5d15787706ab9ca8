package com.android.cloudgame.Monitor;

/** Declared for the build; [capture] fills its behaviour. */
public class MonitorEngineHelper {

    public static class ForwardInfo {
        public String stage;
        public int code;
        public String msg;
    }

    public static void initStreamEngine(String appId, String roomId, String userId) {
    }

    public static void reportStreamCreate(int captureType, int engineType, String config) {
    }

    public static void reportStreamStart() {
    }

    public static void reportStreamCreateEngine(String roomId) {
    }

    public static void reportStreamCreateEngineCompleted(String roomId, int code) {
    }

    public static void reportStreamJoinRoom(String roomId) {
    }

    public static void reportStreamPodJoined(String roomId, int elapsed) {
    }

    public static void reportStreamPodJoinFailed(String roomId, int code) {
    }

    public static void reportStreamEngineError(String roomId, int error) {
    }

    public static void reportStreamFirstVideoFrame(String roomId, String userId) {
    }

    public static void reportStreamFirstAudioFrame(String roomId, String userId) {
    }

    public static void reportStreamFirstVideoFrameSuccess(String roomId, String clientUid) {
    }

    public static void reportStreamFirstAudioFrameSuccess(String roomId, String clientUid) {
    }

    public static void reportStreamClientUserJoined(String roomId, String clientUid) {
    }

    public static void reportStreamClientUserLeave(String roomId, String clientUid, int reason) {
    }

    public static void reportStreamClientStartUP(String roomId, String clientUid) {
    }

    public static void reportForwardState(ForwardInfo info) {
    }
}
