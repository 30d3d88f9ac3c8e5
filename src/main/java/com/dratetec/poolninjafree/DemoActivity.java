/*
 * Hosts the game's GL surface view and the native library behind it, and points the native code at
 * a resource packed inside the APK. It owns a SoundPool with 36 slots, which the game plays by
 * index. Advert show and hide requests are passed through a Handler to the main thread. Renderer
 * state is saved on pause, stop and destroy. It also offers helpers to open a URL and to read a
 * device id.
 */
package com.dratetec.poolninjafree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.greystripe.android.sdk.GSSDK;

import java.io.IOException;
import java.io.InputStream;

public class DemoActivity extends Activity
{
    static {
        // Runs when the class initializes, before onCreate, so native methods such as
        // nativeSetFileSystem are bound before first use.
        System.loadLibrary("poolninja");
    }

    /**
     * Sound ids from m_soundPool by slot; -1 marks an empty slot, and null means no sounds are
     * loaded.
     */
    private int[] m_soundList;
    private SoundPool m_soundPool;

    private GSSDK sdk;

    /**
     * Static, so it outlives one instance; reset in onCreate and updated by showAd.
     */
    private static boolean m_showAds = false;

    private DemoGLSurfaceView mGLView;

    private static final boolean DEBUG = false;
    
    private static final int MSG_SHOW_AD = 1;
    private static final int MSG_HIDE_AD = 2;
    
    private static final int NUM_SOUNDS = 36;
    
    private Handler m_adHandler = null;

    private class AdvertListener extends SimpleAdListener {
    	@Override
    	public void onFailedToReceiveAd(AdView adView) {
    		super.onFailedToReceiveAd(adView);
    	}

    	@Override
    	public void onFailedToReceiveRefreshedAd(AdView adView) {
    		super.onFailedToReceiveRefreshedAd(adView);
    	}

    	@Override
    	public void onReceiveAd(AdView adView) {
    		super.onReceiveAd(adView);
    	}

    	@Override
    	public void onReceiveRefreshedAd(AdView adView) {
    		super.onReceiveRefreshedAd(adView);
    	}
    }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		sdk = GSSDK.initialize(getApplicationContext(), "YOUR_GREYSTRIPE_APP_ID");

        setContentView(R.layout.main);

        mGLView = findViewById(R.id.poolninjafree);
        
        m_showAds = false;

        AdView mobAd = findViewById(R.id.mobad);
        mobAd.setAdListener(new AdvertListener());
        mGLView.setAdvert(mobAd);

        // Created on the main thread, so its messages run there; this keeps every change to the
        // advert view on that thread.
        m_adHandler = new Handler() {
			public void handleMessage(Message msg) {
				if(msg.what == MSG_SHOW_AD || msg.what == MSG_HIDE_AD) {
        			mGLView.showAdvert(msg.what == MSG_SHOW_AD);
				}
			}
        };
        
        ReadCPUinfo();
        
        mGLView.setActivity(this);
        initFileSystem("packres.png");
    }

   public boolean showFullscreenAd() {
    	return sdk.displayAd(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mGLView.onPause();
        // The renderer is flagged and its state saved on each pause, and saved again on stop and
        // destroy.
        mGLView.mRenderer.m_interupted = true;

        mGLView.mRenderer.saveState();
   }

    @Override
    protected void onResume() {
        super.onResume();

        mGLView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGLView.mRenderer.saveState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();

        mGLView.mRenderer.saveState();
        mGLView.mRenderer.exit();

        unloadSounds();
   }

   /**
    * Gives the native code the APK path plus the offset and length of resfile inside it, so it can
    * read the asset straight from the archive. openFd works only for assets stored uncompressed,
    * and any failure returns false.
    */
   private boolean initFileSystem(String resfile) {
       boolean ret = false;
       try {
	   String name = getPackageName();
	   ApplicationInfo appInfo = getPackageManager().getApplicationInfo(name,0);

	   AssetFileDescriptor fd = getAssets().openFd(resfile);
	   ret = nativeSetFileSystem(appInfo.sourceDir,(int)fd.getStartOffset(),(int)fd.getLength());
	   fd.close();
       } catch(Exception e) {
       }
       return ret;
   }

    private static native boolean nativeSetFileSystem(String zipfile, int offset, int size);

    /**
     * Slots 0 to 15 hold the raw resources; slots 16 to 35 are set to -1, so playSound and
     * unloadSounds skip them. The pool plays at most 4 streams at once on the music stream, and
     * load returns before decoding finishes.
     */
    public void loadSounds()
    {
        // Releases the pool of an earlier load first.
        unloadSounds();
        m_soundList = new int[NUM_SOUNDS];

        m_soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        m_soundList[0] = m_soundPool.load(this, R.raw.ballhit, 1);
        m_soundList[1] = m_soundPool.load(this, R.raw.ballhitcushion, 1);
        m_soundList[2] = m_soundPool.load(this, R.raw.ballhitsoft, 1);
        m_soundList[3] = m_soundPool.load(this, R.raw.break2, 1);
        m_soundList[4] = m_soundPool.load(this, R.raw.cuehitball, 1);
        m_soundList[5] = m_soundPool.load(this, R.raw.placecueontable, 1);
        m_soundList[6] = m_soundPool.load(this, R.raw.pocket1, 1);
        m_soundList[7] = m_soundPool.load(this, R.raw.spreadshot, 1);
        m_soundList[8] = m_soundPool.load(this, R.raw.twoballshit, 1);
        m_soundList[9] = m_soundPool.load(this, R.raw.arrrya, 1);
        m_soundList[10] = m_soundPool.load(this, R.raw.hiy, 1);
        m_soundList[11] = m_soundPool.load(this, R.raw.hiya1, 1);
        m_soundList[12] = m_soundPool.load(this, R.raw.neckbreak, 1);
        m_soundList[13] = m_soundPool.load(this, R.raw.star1, 1);
        m_soundList[14] = m_soundPool.load(this, R.raw.star2, 1);
        m_soundList[15] = m_soundPool.load(this, R.raw.swipe, 1);
        m_soundList[16] = -1;
        m_soundList[17] = -1;
        m_soundList[18] = -1;
        m_soundList[19] = -1;
        m_soundList[20] = -1;
        m_soundList[21] = -1;
        m_soundList[22] = -1;
        m_soundList[23] = -1;
        m_soundList[24] = -1;
        m_soundList[25] = -1;
        m_soundList[26] = -1;
        m_soundList[27] = -1;
        m_soundList[28] = -1;
        m_soundList[29] = -1;
        m_soundList[30] = -1;
        m_soundList[31] = -1;
        m_soundList[32] = -1;
        m_soundList[33] = -1;
        m_soundList[34] = -1;
        m_soundList[35] = -1;
    }

    /**
     * With nothing loaded it only clears the fields; otherwise it unloads each filled slot, then
     * releases the pool.
     */
    public void unloadSounds()
    {
        if(m_soundList != null) {
	        for(int i = 0; i < NUM_SOUNDS; i++)
	        {
	        	if(m_soundList[i] >= 0)
	        		m_soundPool.unload(m_soundList[i]);
	        }
	        m_soundPool.release();
        }
        m_soundList = null;
        m_soundPool = null;
    }

    /**
     * Does nothing for indices outside 0 to 35, for empty slots, or when no sounds are loaded.
     */
    public void playSound(int index, int volume, int x, int y)
    {
        if(m_soundList != null &&
           (index >= 0) && (index < NUM_SOUNDS) &&
           (m_soundList[index] != -1))
        {
	        // volume is a percentage scaled by the music stream's current fraction of its maximum,
	        // and applied to both channels. Example: volume 50 with stream volume 9 of 15 gives 50
	        // × 0.6 / 100 = 0.3.
	        AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

	        // Use actual stream volume for playback
			float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

			// Get the maximum volume
			streamVolume /= mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			// Volume is a percentage modifier on the stream volume
            m_soundPool.play(m_soundList[index], (volume * streamVolume)/100.0f, 
			 					   				 (volume * streamVolume)/100.0f, 
			 							   		 1, 0, 1.0f);

		}
    }

    /**
     * Opens url in whichever app handles ACTION_VIEW; exceptions, such as no app being able to
     * handle it, are ignored.
     */
    public void startWebView(String url){
    	try {
	        Intent viewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	        startActivity(viewIntent);
    	} catch( Exception e ) {
	    	
    	}
    }

    /**
     * Can be called from any thread, since the view change is only posted to m_adHandler and
     * happens later on the main thread; m_showAds is updated at once.
     */
    public void showAd(boolean show) {
	    if(show) {
	        m_adHandler.sendEmptyMessage(MSG_SHOW_AD);        
	    } else {
	        m_adHandler.sendEmptyMessage(MSG_HIDE_AD);
	    }
	    m_showAds = show;
	}
	
	/**
	 * Runs cat on /proc/cpuinfo and gathers its output in reads of up to 1024 bytes, each decoded
	 * on its own with the default charset. If the process cannot start, the stack trace is printed
	 * and the result is the empty string. The build fields and memory figures are also passed to
	 * debugPrint.
	 */
	private String ReadCPUinfo(){
		String result = "";
		try {
			String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
			ProcessBuilder cmd = new ProcessBuilder(args);		
			Process process = cmd.start();	
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			int n;
			while((n = in.read(re)) != -1){
				result = result + new String(re, 0, n);
			}
			in.close();
		} catch(IOException ex){
			ex.printStackTrace();
		}
		
		debugPrint("----- CPUInfo -----");
		debugPrint(result);
		
		debugPrint("BOARD "+Build.BOARD);
		debugPrint("BRAND "+Build.BRAND);
		debugPrint("CPU "+Build.CPU_ABI);
		debugPrint("DEVICE "+Build.DEVICE);
		debugPrint("DISPLAY "+Build.DISPLAY);
		debugPrint("FINGERPRINT "+Build.FINGERPRINT);
		debugPrint("HOST "+Build.HOST);
		debugPrint("ID "+Build.ID);
		debugPrint("MANU "+Build.MANUFACTURER);
		debugPrint("MODEL "+Build.MODEL);
		debugPrint("PRODUCT "+Build.PRODUCT);
		debugPrint("TAGS "+Build.TAGS);

        long maxMem = Runtime.getRuntime().maxMemory();
        long totalMem = Runtime.getRuntime().totalMemory();

		debugPrint("Max memory="+maxMem+" total="+totalMem);
		
		return result;
	}

	public static void debugPrint(String x){
	}
	
	/**
	 * Returns the device's ANDROID_ID prefixed with and, or null when the setting is absent.
	 */
	public String getUniqueId(){
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		if( android_id != null ) android_id = "and"+android_id;

		return android_id;
	}
}
