/*
 * Tests how DemoGLSurfaceView turns touch events into press and input lines, mapping raw points
 * onto the engine grid and clamping them to its edges. Before each test the surface is set to
 * 800x480 and the resulting lines are cleared. Moves are passed on at most once per frame, so
 * frame() draws a frame and drains its lines between moves. Positions are smoothed and reported
 * one step late, and when a second finger joins, the farther pointer takes the second press id.
 */
package com.dratetec.poolninjafree;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** On an 800x480 surface, raw (x, y) lies at (x * 0.6, y * 2 / 3) on the engine's 480x320 grid. */
public class DemoGLSurfaceViewTest extends GameTest {

    @Before
    public void landscape() {
        renderer.onSurfaceChanged(null, 800, 480);
        engineLines();
    }

    @Test
    public void pressesMovesAndReleasesOneFinger() {
        // Raw (400, 240) maps to grid (240, 160); in these lines, input codes 0, 1 and 3 go with
        // down, move and up.
        assertEquals(List.of("nativeProjectSetPress 0 240 160 -1 -1 240 160",
                "nativeProjectHandleInput 1 0 240 160 0 0 0 0 0 0"), touch(MotionEvent.ACTION_DOWN, 400, 240));
        frame();
        assertEquals(List.of("nativeProjectSetPress 0 240 160 240 160 240 160",
                "nativeProjectHandleInput 1 1 240 160 0 0 0 0 0 0"), touch(MotionEvent.ACTION_MOVE, 500, 240));
        assertEquals(List.of("nativeProjectReleasePress 0 240 160",
                "nativeProjectHandleInput 1 3 240 160 0 0 0 0 0 0"), touch(MotionEvent.ACTION_UP, 500, 240));
    }

    @Test
    public void clampsToTheSurfaceAndIgnoresPointsOffTheGrid() {
        // Raw (-50, 900) clamps x to 0, and y, 900 × 2 / 3 = 600, clamps to 319.
        assertEquals("nativeProjectSetPress 0 0 319 -1 -1 0 319", touch(MotionEvent.ACTION_DOWN, -50, 900).get(0));
        touch(MotionEvent.ACTION_UP, 0, 0);
        // Raw x 900 × 0.6 = 540 clamps to 479, and y -5 clamps to 0.
        assertEquals("nativeProjectSetPress 0 479 0 -1 -1 479 0", touch(MotionEvent.ACTION_DOWN, 900, -5).get(0));
        touch(MotionEvent.ACTION_UP, 0, 0);
        renderer.m_screenoffx = 100;
        // With an x offset of 100, raw x 50 falls left of the grid and nothing is sent.
        assertEquals(List.of(), touch(MotionEvent.ACTION_DOWN, 50, 240));
    }

    @Test
    public void movesEachTouchOncePerFrame() {
        touch(MotionEvent.ACTION_DOWN, 400, 240);
        // A move before any frame is held back; after a frame, the next move sends its two lines,
        // and a further move in the same frame sends none.
        assertEquals(List.of(), touch(MotionEvent.ACTION_MOVE, 500, 240));
        frame();
        assertEquals(2, touch(MotionEvent.ACTION_MOVE, 500, 240).size());
        assertEquals(List.of(), touch(MotionEvent.ACTION_MOVE, 600, 240));
    }

    @Test
    public void reportsTheSmoothedPositionOneStepLateDampedWhileStill() {
        touch(MotionEvent.ACTION_DOWN, 400, 240);
        for (int still = 0; still < 4; still++) {
            frame();
            touch(MotionEvent.ACTION_MOVE, 400, 240);
        }
        frame();
        // Grid x 244, four pixels on: with full damping the step counts 16 / (4 + 16).
        assertEquals("nativeProjectSetPress 0 240 160 240 160 240 160", touch(MotionEvent.ACTION_MOVE, 407, 240).get(0));
        frame();
        // The step of 4, times 16 / 20, is 3.2, so 240 becomes 243.
        assertEquals("nativeProjectSetPress 0 243 160 240 160 240 160", touch(MotionEvent.ACTION_MOVE, 407, 240).get(0));
    }

    @Test
    public void takesTheFartherPointerAsSecondFingerAndReindexesMoves() {
        // Raw (700, 420) maps to (420, 280), is farther off than the first finger, and is sent as
        // press 1.
        assertEquals(List.of("nativeProjectSetPress 1 420 280 -1 -1 420 280",
                "nativeProjectHandleInput 1 0 420 280 0 0 0 0 0 0"), twoFingers());
        frame();
        // Press 1 comes first, and the input line lists the farther pointer before the near one at
        // (60, 60).
        assertEquals(List.of("nativeProjectSetPress 1 420 280 420 280 420 280",
                "nativeProjectSetPress 0 60 60 60 60 60 60",
                "nativeProjectHandleInput 2 1 420 280 60 60 0 0 0 0"), touch(MotionEvent.ACTION_MOVE, 700, 420, 100, 90));
    }

    @Test
    public void releasesTheFartherOfTwoAndNeverSharesAnId() {
        twoFingers();
        frame();
        // When only the far pointer is left, the near finger's press 0 is released and the input
        // reports one pointer with code 3.
        assertEquals(List.of("nativeProjectReleasePress 0 60 60",
                "nativeProjectHandleInput 1 3 60 60 0 0 0 0 0 0"), touch(MotionEvent.ACTION_MOVE, 700, 420));
        frame();
        // The new pointer at raw (300, 300), grid (180, 200), gets the freed id 0, not id 1 again.
        assertEquals("nativeProjectSetPress 0 180 200 -1 -1 180 200",
                touch(MotionEvent.ACTION_MOVE, 700, 420, 300, 300).get(0));
        // Lifting everything releases press 1 before press 0.
        assertEquals(List.of("nativeProjectReleasePress 1 420 280", "nativeProjectReleasePress 0 180 200",
                "nativeProjectHandleInput 2 3 420 280 180 200 0 0 0 0"), touch(MotionEvent.ACTION_UP, 700, 420));
    }

    /** One finger down at grid (60, 60), then a second joins far off while the first barely moves. */
    private List<String> twoFingers() {
        touch(MotionEvent.ACTION_DOWN, 100, 90);
        frame();
        return touch(MotionEvent.ACTION_MOVE, 700, 420, 102, 90);
    }

    private void frame() {
        renderer.onDrawFrame(null);
        engineLines();
    }

    /** Hands the view an event with a pointer at each (x, y), and returns what reached the engine. */
    private List<String> touch(int action, int... xy) {
        // Two ints per pointer; an odd trailing value is ignored.
        int count = xy.length / 2;
        PointerProperties[] pointers = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            pointers[i] = new PointerProperties();
            // Pointer ids run 0 to count - 1 in argument order.
            pointers[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // All other event fields are zero, except x and y precision, which are 1.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, count, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        return engineLines();
    }
}
