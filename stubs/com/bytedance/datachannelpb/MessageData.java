/*
 * Stand-in for the data-channel message library, which can't be had here. It is not that
 * library's format: one small binary message written from this project's callers, a 4-byte
 * big-endian op_type followed by the UTF-8 JSON body of the message.
 */
package com.bytedance.datachannelpb;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * obtain reverses wrap, and toJson turns the read body back into a JSON object carrying op_type;
 * an empty body gives just op_type.
 */
public class MessageData {
    public int opType;
    public String body;

    /** Writes a message: op_type, then the body. */
    public static byte[] wrap(int opType, JSONObject body) {
        byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + json.length).putInt(opType).put(json).array();
    }

    /** Reads a message, leaving the buffer's position as it was. */
    public static MessageData obtain(ByteBuffer buffer) {
        ByteBuffer in = buffer.duplicate();
        MessageData data = new MessageData();
        data.opType = in.getInt();
        byte[] json = new byte[in.remaining()];
        in.get(json);
        data.body = new String(json, StandardCharsets.UTF_8);
        return data;
    }

    /** The message as the JSON a client would send: its body with its op_type. */
    public static String toJson(MessageData data) throws JSONException {
        JSONObject json = data.body.isEmpty() ? new JSONObject() : new JSONObject(data.body);
        return json.put("op_type", data.opType).toString();
    }
}
