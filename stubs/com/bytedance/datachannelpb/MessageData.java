/* Stand-in for the data-channel message library; [clarity] writes it. */
package com.bytedance.datachannelpb;

import java.nio.ByteBuffer;

public class MessageData {
    public static MessageData obtain(ByteBuffer buffer) {
        return new MessageData();
    }

    public static String toJson(MessageData data) {
        return null;
    }
}
