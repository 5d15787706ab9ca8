/*
 * A failed write is logged and not thrown, so dumping never interrupts the caller.
 */
package com.android.streamingengine.Bytedance;

import com.android.cloudgame.utils.log.ALogUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Writes frame bytes to files for inspection. */
public class DumpHelper {
    private static final String TAG = "DumpHelper";

    /** Writes the buffer's bytes from its position to its limit; the buffer's position stays. */
    public static void dumpByteBuffer(ByteBuffer buffer, String path, boolean append) {
        // With append false an existing file is truncated; with true each dump is added to its
        // end.
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            out.getChannel().write(buffer.duplicate());
        } catch (IOException e) {
            ALogUtil.e(TAG, "dump to " + path + " failed", e);
        }
    }
}
