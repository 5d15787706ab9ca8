/*
 * Checks the order in which FrameCaptureFactory.selectCaptureType settles a capture type. A
 * positive debug.capture.type wins outright. Otherwise, when the second argument is true, the ex
 * capture code is mapped to a type, and a set debug.capture.container_encode then turns the result
 * into 6. The properties and the ex code stay set across tests, so tearDown clears them.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The precedence of FrameCaptureFactory.selectCaptureType, which every session's capture choice
 * rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameCaptureFactoryTest {

    @After
    public void tearDown() {
        SystemProperties.set("debug.capture.type", "");
        SystemProperties.set("debug.capture.container_encode", "");
        FrameCaptureFactory.setExCaptureType(0);
    }

    @Test
    public void debugPropertyAboveZeroWins() {
        SystemProperties.set("debug.capture.type", "3");
        SystemProperties.set("debug.capture.container_encode", "true");
        FrameCaptureFactory.setExCaptureType(2);
        assertEquals(3, FrameCaptureFactory.selectCaptureType(4, true));
    }

    @Test
    public void secondGenBoardMapsExCaptureCodes() {
        // Pairs of ex code and expected type with 2 passed in: 1 gives 7, 2 gives 8, 3, 10 and 11
        // keep their value, and 0 or the unlisted 5 fall back to 4.
        int[][] codes = {{1, 7}, {2, 8}, {3, 3}, {10, 10}, {11, 11}, {0, 4}, {5, 4}};
        for (int[] code : codes) {
            FrameCaptureFactory.setExCaptureType(code[0]);
            assertEquals("ex code " + code[0], code[1], FrameCaptureFactory.selectCaptureType(2, true));
        }
    }

    @Test
    public void offTheBoardThePassedTypeStays() {
        FrameCaptureFactory.setExCaptureType(1);
        assertEquals(2, FrameCaptureFactory.selectCaptureType(2, false));
    }

    @Test
    public void containerEncodeGivesSixAfterTheMapping() {
        // Ex code 1 would map to 7, but container encode given as 1 or as true yields 6, whether
        // the second argument is true or false.
        FrameCaptureFactory.setExCaptureType(1);
        SystemProperties.set("debug.capture.container_encode", "1");
        assertEquals(6, FrameCaptureFactory.selectCaptureType(4, true));
        SystemProperties.set("debug.capture.container_encode", "true");
        assertEquals(6, FrameCaptureFactory.selectCaptureType(4, false));
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericDebugTypeThrows() {
        // The property is parsed as an integer, so a non-number throws NumberFormatException out
        // to the caller.
        SystemProperties.set("debug.capture.type", "yuv");
        FrameCaptureFactory.selectCaptureType(4, true);
    }
}
