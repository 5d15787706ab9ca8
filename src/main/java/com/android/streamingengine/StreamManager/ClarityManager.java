package com.android.streamingengine.StreamManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/** Declared for the build; [clarity] fills its behaviour. */
public class ClarityManager {
    public int mMaxBitrate = -1;
    public int mTargetIndex = -1;

    public void initList() {
    }

    public void reset() {
        mTargetIndex = -1;
    }

    public void setClarityInfos(List<ClarityInfo> infos) {
    }

    public void setClarityInfosExBTD2() {
    }

    public ClarityInfo getClarityInfo(int clarityId) {
        return null;
    }

    public List<ClarityInfo> getClarityInfos() {
        return new ArrayList<>();
    }

    public static int getDefaultBitrate(int level, int currentBitrate) {
        return currentBitrate;
    }

    public String getClarityCommandInfo(int result, int from, int to) {
        return null;
    }

    public void dump(PrintWriter pw) {
    }
}
