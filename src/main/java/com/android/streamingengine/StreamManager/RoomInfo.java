/*
 * A mutable room record: only the four-argument constructor sets the id, token, user and app, and
 * the empty constructor leaves them null. The client list is a Vector, so single calls lock it,
 * but getClientUserList returns the live list, so a caller that iterates has to lock it too.
 * toString leaves out the token.
 */
package com.android.streamingengine.StreamManager;

import java.util.Vector;

/**
 * One RTC room: its id and token, the pod's user in it, the app, and the clients present.
 */
public class RoomInfo {
    private String mRoomId;
    private String mToken;
    private String mPodUserId;
    private String mAppId;
    private final Vector<String> mClientUserList = new Vector<>();

    public RoomInfo() {
    }

    public RoomInfo(String roomId, String token, String podUserId, String appId) {
        mRoomId = roomId;
        mToken = token;
        mPodUserId = podUserId;
        mAppId = appId;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getToken() {
        return mToken;
    }

    public String getPodUserId() {
        return mPodUserId;
    }

    public String getAppId() {
        return mAppId;
    }

    public Vector<String> getClientUserList() {
        return mClientUserList;
    }

    public void addClientUser(String uid) {
        // Duplicates are not checked; removeClientUser removes only the first match.
        mClientUserList.add(uid);
    }

    public void removeClientUser(String uid) {
        mClientUserList.remove(uid);
    }

    public void removeClientUserAll() {
        mClientUserList.clear();
    }

    @Override
    public String toString() {
        return "RoomInfo{roomId=" + mRoomId + ", podUserId=" + mPodUserId + ", appId=" + mAppId
                + ", clients=" + mClientUserList + '}';
    }
}
