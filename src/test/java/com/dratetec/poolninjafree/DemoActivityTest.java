/*
 * Tests DemoActivity's services to the engine by calling the renderer's java* methods and
 * lifecycle callbacks on the game that GameTest launches. Each check reads either the engine lines
 * or what Robolectric recorded: sound playbacks, started intents, secure settings, and views
 * changed once the main looper runs. The lifecycle tests follow Android's order, where the surface
 * is created again after a resume, and they rely on frames and callbacks being dropped once the
 * game has exited. The sound pool is private to the activity, so soundPool() fetches it by
 * reflection.
 */
package com.dratetec.poolninjafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;

public class DemoActivityTest extends GameTest {

    @Test
    public void startsTheGame() throws Exception {
        assertSame(activity, renderer.m_main);
        // The banner starts hidden until the engine asks to show it.
        assertEquals(View.GONE, activity.findViewById(R.id.mobad).getVisibility());
        AssetFileDescriptor packres = activity.getAssets().openFd("packres.png");
        List<String> lines = engineLines();
        // The one-time init must be the first line the engine hears.
        assertEquals("nativeProjectOneTimeInit", lines.get(0));
        // The file-system line carries the APK path, then the offset and length of packres.png
        // within it, then true.
        assertTrue(lines.contains("nativeSetFileSystem " + activity.getApplicationInfo().sourceDir
                + " " + packres.getStartOffset() + " " + packres.getLength() + " true"));
    }

    @Test
    public void pausesResumesAndQuits() {
        renderer.onSurfaceCreated(null, null);
        engineLines();
        game.pause();
        // Pausing only saves state.
        assertEquals(List.of("nativeSaveState"), engineLines());
        renderer.onDrawFrame(null);
        game.resume();
        // Neither a frame drawn while paused nor the resume itself reaches the engine, because the
        // engine resumes only once the surface is made again.
        assertEquals(List.of(), engineLines());
        renderer.onSurfaceCreated(null, null);
        // Index 1, because another line comes before the resume when the surface is recreated.
        assertEquals("nativeResume", engineLines().get(1));
        game.pause().stop().destroy();
        List<String> lines = engineLines();
        assertEquals("nativeExit", lines.get(lines.size() - 1));
    }

    @Test
    public void resumesTheEngineOnlyAfterAnInterruption() {
        renderer.onSurfaceCreated(null, null);
        game.pause().resume();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceCreated(null, null);
        // One pause/resume cycle followed by two surface creations must give exactly one
        // nativeResume, so the second creation does not resume again.
        assertEquals(1, engineLines().stream().filter("nativeResume"::equals).count());
    }

    @Test
    public void callsNothingInTheEngineAfterExit() throws Exception {
        renderer.javaLoadSound();
        ShadowSoundPool sounds = shadowOf(soundPool());
        game.pause().stop().destroy();
        engineLines();
        renderer.m_interupted = false; // leaves only the exit to keep frames from the engine
        renderer.saveState();
        renderer.onDrawFrame(null);
        renderer.didComplete(1, 2, new byte[] {1}, 1);
        renderer.didError(1, 2);
        renderer.javaPlaySound(0, 100, 0, 0);
        // None of the save, frame, download or sound calls may reach the engine after nativeExit.
        assertEquals(List.of(), engineLines());
        assertFalse(sounds.wasResourcePlayed(R.raw.ballhit));
    }

    @Test
    public void playsSoundsAtAShareOfTheMusicVolume() throws Exception {
        // A music volume of 10 feeds the expected share below.
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        renderer.javaLoadSound();
        renderer.javaPlaySound(15, 50, 0, 0);
        ShadowSoundPool.Playback played = shadowOf(soundPool()).getResourcePlaybacks(R.raw.swipe).get(0);
        // Volume percent 50 times 10/15, over 100, gives about 0.333.
        assertEquals(50 * 10f / 15 / 100, played.leftVolume, 0.001f);
        // Both channels get the same volume.
        assertEquals(played.leftVolume, played.rightVolume, 0f);
    }

    @Test
    public void playsNothingFromAnEmptyOrMissingSlot() throws Exception {
        renderer.javaLoadSound();
        renderer.javaPlaySound(16, 100, 0, 0);
        renderer.javaPlaySound(36, 100, 0, 0);
        // Slots 16, 36 and -1 must neither play a sound nor throw.
        renderer.javaPlaySound(-1, 100, 0, 0);
        ShadowSoundPool sounds = shadowOf(soundPool());
        for (int sound : new int[] {R.raw.ballhit, R.raw.swipe}) assertFalse(sounds.wasResourcePlayed(sound));
    }

    @Test
    public void opensAWebLink() {
        renderer.javaWebView("http://localhost/scores");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A web link opens as an ACTION_VIEW intent carrying the URL unchanged.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://localhost/scores", started.getDataString());
    }

    @Test
    public void givesTheDeviceIdOrNull() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
        // The id is prefixed with "and", and a missing id gives null rather than a prefixed
        // string.
        assertEquals("and1234abcd", renderer.javaGetDeviceId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertNull(renderer.javaGetDeviceId());
    }

    @Test
    public void showsAndHidesTheBannerOnTheMainThread() throws Exception {
        AdView banner = activity.findViewById(R.id.mobad);
        // A one-element array lets the anonymous listener count the requests.
        int[] freshAds = {0};
        banner.setAdListener(new SimpleAdListener() {
            @Override
            public void onFailedToReceiveAd(AdView adView) {
                freshAds[0]++;
            }
        });
        Thread engine = new Thread(renderer::javaShowAd);
        engine.start();
        engine.join();
        // Called from another thread, javaShowAd changes nothing until the main looper runs, so
        // the show is posted to the main thread.
        assertEquals(View.GONE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        renderer.javaHideAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        // The first show asks for no fresh ad; each later show does, and each request fails at
        // once, so the listener counts it.
        assertEquals(0, freshAds[0]);
        renderer.javaShowAd();
        renderer.javaShowAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, freshAds[0]);
    }

    @Test
    public void answersWhatTheFullscreenAdServiceAnswers() {
        // GSSDK.displayAd returns false, and the renderer passes that on.
        assertFalse(renderer.javaShowFullscreenAd());
    }

    private SoundPool soundPool() throws Exception {
        Field pool = DemoActivity.class.getDeclaredField("m_soundPool");
        // setAccessible is needed because m_soundPool is private to the activity.
        pool.setAccessible(true);
        return (SoundPool) pool.get(activity);
    }
}
