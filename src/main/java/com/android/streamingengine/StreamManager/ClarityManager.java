/*
 * Holds the clarity table as ClarityInfo entries, loaded from one of the built-in tables or given
 * by the caller, and answers lookups by id under an optional bitrate cap. getDefaultBitrate maps
 * level indexes onto the fixed bitrate list, and getClarityCommandInfo builds the JSON reply sent
 * after a switch. The fields are public, so callers set mMaxBitrate and mTargetIndex directly.
 */
package com.android.streamingengine.StreamManager;

import com.android.cloudgame.utils.log.ALogUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The clarity table a client picks the stream's profile from with command 20, and the default
 * list of bitrate levels used when no clarity is set.
 */
public class ClarityManager {
    private static final String TAG = "ClarityManager";

    /**
     * id, width, height, fps, kbps, P2P width, P2P height (16-aligned). Id 6 is the entry forced
     * 720P mode switches to, 17 the one forced smooth mode does.
     */
    private static final int[][] DEFAULT_TABLE = {
            {1, 1440, 2560, 60, 16000, 1440, 2560},
            {2, 1080, 1920, 60, 10000, 1080, 1920},
            {3, 1080, 1920, 30, 8000, 1080, 1920},
            {4, 900, 1600, 60, 7000, 896, 1600},
            {5, 900, 1600, 30, 5500, 896, 1600},
            {6, 720, 1280, 60, 5000, 720, 1280},
            {7, 720, 1280, 30, 3500, 720, 1280},
            {8, 540, 960, 30, 2000, 544, 960},
            {17, 540, 960, 60, 3000, 544, 960},
    };

    /** The set a BTD2 board streams with: 30 fps at most. */
    private static final int[][] BTD2_TABLE = {
            {3, 1080, 1920, 30, 6000, 1080, 1920},
            {6, 720, 1280, 30, 4000, 720, 1280},
            {8, 540, 960, 30, 2000, 544, 960},
            {17, 540, 960, 30, 1500, 544, 960},
    };

    /** Bitrate (kbps) of default-list levels 0..8. */
    private static final int[] DEFAULT_BITRATES = {1000, 1500, 2000, 2500, 3000, 4000, 5000, 6500, 8000};

    /** Bitrate cap in kbps; 0 or below means none. */
    public int mMaxBitrate = -1;
    /** The id a capped choice ended on, for the command that asked; -1 when none. */
    public int mTargetIndex = -1;

    /**
     * Replaced as a whole by each load or setClarityInfos; lookups scan it in order.
     */
    private final List<ClarityInfo> mClarityInfos = new ArrayList<>();

    public void initList() {
        load(DEFAULT_TABLE);
    }

    public void reset() {
        mTargetIndex = -1;
    }

    public void setClarityInfos(List<ClarityInfo> infos) {
        mClarityInfos.clear();
        // Copies the entries into the internal list, so later additions or removals on the given
        // list do not affect the table.
        mClarityInfos.addAll(infos);
    }

    public void setClarityInfosExBTD2() {
        load(BTD2_TABLE);
    }

    private void load(int[][] table) {
        mClarityInfos.clear();
        for (int[] e : table) {
            // Row order is id, width, height, fps, kbps, P2P width, P2P height, matching the
            // constructor.
            mClarityInfos.add(new ClarityInfo(e[0], e[1], e[2], e[3], e[4], e[5], e[6]));
        }
    }

    /**
     * Returns the entry of clarityId, or null. With a bitrate cap, an entry above the cap gives way
     * to the entry with the highest bitrate under it (null if none is).
     */
    public ClarityInfo getClarityInfo(int clarityId) {
        ClarityInfo asked = null;
        ClarityInfo best = null;
        for (ClarityInfo info : mClarityInfos) {
            if (info.clarityId == clarityId) {
                // If an id appears twice, the later entry wins.
                asked = info;
            }
            // Finds the highest bitrate within the cap in the same pass; with equal bitrates the
            // earlier entry stays.
            if (mMaxBitrate > 0 && info.kbps <= mMaxBitrate && (best == null || info.kbps > best.kbps)) {
                best = info;
            }
        }
        // Example with the default table and a cap of 6000: id 2 (10000 kbps) is above it, so id 5
        // at 5500 is returned; id 6 (5000) is within the cap and returned as is; an unknown id
        // gives null whatever the cap.
        if (asked == null || mMaxBitrate <= 0 || asked.kbps <= mMaxBitrate) {
            return asked;
        }
        ALogUtil.i(TAG, "clarity " + clarityId + " passes the cap " + mMaxBitrate + ", using " + best);
        return best;
    }

    public List<ClarityInfo> getClarityInfos() {
        // A copy, so callers cannot change the table through it.
        return new ArrayList<>(mClarityInfos);
    }

    /**
     * The default list's bitrate for level 0..8; the current bitrate for any other level.
     */
    public static int getDefaultBitrate(int level, int currentBitrate) {
        // Example: level 4 gives 3000; level 9 or -1 keeps currentBitrate.
        if (level < 0 || level >= DEFAULT_BITRATES.length) {
            return currentBitrate;
        }
        return DEFAULT_BITRATES[level];
    }

    /**
     * The command-20 reply: {"command":20,"data":{"result":r,"from":from,"to":to}}.
     */
    public String getClarityCommandInfo(int result, int from, int to) {
        try {
            JSONObject data = new JSONObject();
            data.put("result", result);
            data.put("from", from);
            data.put("to", to);
            JSONObject cmd = new JSONObject();
            cmd.put("command", 20);
            cmd.put("data", data);
            return cmd.toString();
        } catch (JSONException e) {
            ALogUtil.e(TAG, "getClarityCommandInfo", e);
            // Returns null instead of throwing, so callers have to handle a missing reply.
            return null;
        }
    }

    public void dump(PrintWriter pw) {
        // Goes through getClarityInfos, so the table prints through ClarityInfo.toString.
        pw.println("clarity max_bitrate:" + mMaxBitrate + " target:" + mTargetIndex + " table:" + getClarityInfos());
    }
}
