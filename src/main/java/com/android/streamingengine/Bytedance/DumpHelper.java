package com.android.streamingengine.Bytedance;

import java.nio.ByteBuffer;

/** Declared for the build; [capture] fills its behaviour. */
public class DumpHelper {
    public static void dumpByteBuffer(ByteBuffer buffer, String path, boolean append) {
    }
}
