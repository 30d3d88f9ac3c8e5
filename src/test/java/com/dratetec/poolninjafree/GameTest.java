package com.dratetec.poolninjafree;

import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Launches the game as Android does, and reads what reached the engine: the lines that the engine
 * stand-in prints on System.out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream engineOut = new PrintStream(printed, true);
    private PrintStream saved;
    ActivityController<DemoActivity> game;
    DemoActivity activity;
    DemoGLSurfaceView view;
    DemoRenderer renderer;

    @Before
    public void launch() {
        saved = System.out;
        System.setOut(engineOut);
        game = Robolectric.buildActivity(DemoActivity.class).setup();
        activity = game.get();
        view = activity.findViewById(R.id.poolninjafree);
        renderer = view.mRenderer;
    }

    @After
    public void restoreOut() {
        System.setOut(saved);
    }

    /** The engine's lines since the last call. */
    List<String> engineLines() {
        synchronized (engineOut) {
            String lines = printed.toString();
            printed.reset();
            return lines.isEmpty() ? List.of() : List.of(lines.split("\n"));
        }
    }

    /** Waits for the engine to hear count lines beginning with prefix, and returns them. */
    List<String> awaitEngineLines(String prefix, int count) throws InterruptedException {
        List<String> heard = new ArrayList<>();
        for (int wait = 0; wait < 1000; wait++) {
            for (String line : engineLines()) if (line.startsWith(prefix)) heard.add(line);
            if (heard.size() >= count) return heard;
            Thread.sleep(10);
        }
        fail("the engine heard " + heard + ", not " + count + " lines beginning " + prefix);
        return heard;
    }
}
