/*
 * Tests two renderer services: frame pacing after the surface is set up, and saving and reading
 * stored records through javaWriteRMS and javaReadRMS.
 */
package com.dratetec.poolninjafree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class DemoRendererTest extends GameTest {

    @Test
    public void runsTheEngineAboutThirtyFramesASecond() {
        // Clears the launch lines so that the init line comes first.
        engineLines();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        long start = System.currentTimeMillis();
        for (int frame = 0; frame < 4; frame++) renderer.onDrawFrame(null);
        // Four frames must span at least three 33 ms gaps, 99 ms, which holds the engine to about
        // 30 frames a second.
        assertTrue(System.currentTimeMillis() - start >= 3 * 33);
        List<String> lines = engineLines();
        assertTrue(lines.get(0).startsWith("nativeProjectInit "));
        // The screen size line carries offsets of 0 0 for an 800x480 surface.
        assertEquals(List.of("nativeSetScreenSize 800 480 0 0", "nativeProjectRun", "nativeProjectRun",
                "nativeProjectRun", "nativeProjectRun"), lines.subList(1, 6));
        assertEquals(4, renderer.m_frameCount);
    }

    @Test
    public void readsBackWhatWasSavedAndNullForAMissingFile() {
        assertTrue(renderer.javaWriteRMS("scores", new byte[] {7, 8, 9, 10}, 3));
        // A length of 3 saves only the first three of the four bytes.
        assertArrayEquals(new byte[] {7, 8, 9}, renderer.javaReadRMS("scores"));
        assertNull(renderer.javaReadRMS("missing"));
    }
}
