/*
 * Stand-in for the data-channel message library, which can't be had here: wraps a delay-test
 * event in the stand-in message format of MessageData.
 */
package com.bytedance.datachannelpb.command;

import com.bytedance.datachannelpb.MessageData;

import org.json.JSONObject;

/**
 * Prefixes the JSON with op_type 255 via MessageData.
 */
public class CommandDelayTest {
    /** The op_type of the delay test, as the client's command 255. */
    public static final int OP_TYPE = 255;

    public static byte[] wrapData(JSONObject data) {
        return MessageData.wrap(OP_TYPE, data);
    }
}
