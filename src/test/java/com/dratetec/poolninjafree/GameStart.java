package com.dratetec.poolninjafree;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, not a test: launches DemoActivity under Robolectric as Android would. Robolectric
 * gives the GL view no surface, so this plays the GL thread's part: surface made, a landscape
 * screen, a few frames, a tap; then pause, resume with the surface made again, and destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void play() {
        ActivityController<DemoActivity> game = Robolectric.buildActivity(DemoActivity.class).setup();
        DemoGLSurfaceView view = game.get().findViewById(R.id.poolninjafree);
        DemoRenderer renderer = view.mRenderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        for (int frame = 0; frame < 3; frame++) renderer.onDrawFrame(null);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 240, 0));
        renderer.onDrawFrame(null);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 240, 0));
        game.pause().resume();
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        game.pause().stop().destroy();
    }
}
