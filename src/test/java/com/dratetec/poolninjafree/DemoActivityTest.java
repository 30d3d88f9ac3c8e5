package com.dratetec.poolninjafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
    @Rule public EngineLines engine = new EngineLines();

    @Test
    public void startsTheGame() throws Exception {
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();

        DemoGLSurfaceView view = activity.findViewById(R.id.poolninjafree);
        assertSame(activity, view.mRenderer.m_main);
        assertEquals(View.GONE, activity.findViewById(R.id.mobad).getVisibility());
        assertFalse(activity.showFullscreenAd());
        AssetFileDescriptor packres = activity.getAssets().openFd("packres.png");
        int oneTimeInit = engine.lines().indexOf("nativeProjectOneTimeInit");
        int fileSystem = engine.lines().indexOf("nativeSetFileSystem " + activity.getApplicationInfo().sourceDir
                + " " + packres.getStartOffset() + " " + packres.getLength() + " true");
        assertTrue(0 <= oneTimeInit && oneTimeInit < fileSystem);
    }
}
