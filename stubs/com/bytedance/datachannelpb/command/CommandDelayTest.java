/* Stand-in for the data-channel message library; [clarity] writes it. */
package com.bytedance.datachannelpb.command;

import org.json.JSONObject;

public class CommandDelayTest {
    public static byte[] wrapData(JSONObject data) {
        return null;
    }
}
