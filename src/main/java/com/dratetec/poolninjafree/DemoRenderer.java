/*
 * Drives the native game from the GL thread and serves native requests for sound, storage, ads,
 * web views and HTTP. Surface callbacks initialise native code and pass screen size, and each
 * frame runs one native step, paced to about 30 per second; the touch view reads m_frameCount and
 * the screen fields. HTTP requests take one of eight slots keyed by connection id, and completion
 * or error frees the matching slot and reports natively unless exit() has set m_exited, which also
 * stops frames and state saves.
 */
package com.dratetec.poolninjafree;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer, DDHttpResponse {

	/**
	 * While true, frames are skipped; onSurfaceCreated calls nativeResume and clears it.
	 */
	public boolean m_interupted=false;
	public boolean m_exited=false;

	/**
	 * Defaults until onSurfaceChanged; the touch view divides by these.
	 */
	public int m_screenx=320;
	public int m_screeny=480;
	public int m_screenoffx=0;
	public int m_screenoffy=0;

	public DemoActivity m_main;
	
	private long m_prevFrameTime = -1;
	public int m_frameCount = 0;
	
	private static final int MAX_CONNECTIONS = 8;
	private DDHttpConnection[] m_connections;
	/**
	 * -1 marks a free slot.
	 */
	private int[] m_connectionIds;

	public DemoRenderer(){
		m_prevFrameTime = -1;
		m_frameCount =0;		
		m_connections = new DDHttpConnection[MAX_CONNECTIONS];
		m_connectionIds = new int[MAX_CONNECTIONS];
		for(int i=0;i<MAX_CONNECTIONS;i++){
			m_connectionIds[i]=-1;
		}		
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs each time the surface is created, so native init repeats after the GL context is
		// recreated.
		nativeProjectInit((int)Runtime.getRuntime().maxMemory(),(int)Runtime.getRuntime().totalMemory());
		if(m_interupted){
			nativeResume();
			m_interupted=false;
		}
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	m_screenx = w;
    	m_screeny = h; 
    	m_screenoffx = 0;
    	m_screenoffy = 0;
    	nativeSetScreenSize(m_screenx, m_screeny, m_screenoffx, m_screenoffy);
    }

    public void onDrawFrame(GL10 gl) {
       	if(m_interupted||m_exited) return;
		
        // Sleeps at least 1 ms, then until 33 ms have passed since the last frame began: if it
        // began 20 ms ago, it sleeps about 13 ms more. The first frame does not wait.
        long minsleep =1;
    	long framewait = 33;
    	if(m_prevFrameTime!=-1){
			try {
				Thread.sleep(minsleep);
			} catch (Exception e) {
			}
			while ((System.currentTimeMillis() - m_prevFrameTime) < framewait) {
			   try {
					Thread.sleep(framewait - (System.currentTimeMillis() - m_prevFrameTime));
				} catch (Exception e) {
				}
			}
    }
    m_prevFrameTime = System.currentTimeMillis();
 		nativeProjectRun();
 		
 		// Read by touch handling to allow one move per frame.
 		m_frameCount += 1;
     }

    private native void nativeProjectInit(int maxmem,int maxtotal);
    private native void nativeSetScreenSize(int screenx,int screeny,int screenoffx,int screenoffy);
    private native void nativePause();
    private native void nativeResume();
    private native void nativeProjectRun();    
    private native void nativeSaveState();
    private native void nativeExit();
    private native void nativeHttpConnectionSuccess(int classId, int connectionId,
			byte[] data, int datasize);	
    private native void nativeHttpConnectionFailure(int classId, int connectionId);	
    
 	public void javaLoadSound() {
		m_main.loadSounds();
	}
 	
 	/**
 	 * Reads a whole app-private file in one read; returns null if opening or sizing fails.
 	 */
 	public byte[] javaReadRMS(String fname){
 		
 		byte[] databuff = null;

 		try {
 			FileInputStream  fis = m_main.openFileInput(fname);	
 			FileChannel fc = fis.getChannel();
 			long flen = fc.size();
 			databuff = new byte[(int)flen];
 			fis.read(databuff, 0, (int)flen);
 			fis.close();
 		} catch (Exception e) {}

 		return databuff;
 	}

 	/**
 	 * True only once the write and close both succeed; MODE_PRIVATE replaces existing content.
 	 */
 	public boolean javaWriteRMS(String fname,byte[] data,int datasize){

 		boolean result=false;
 		FileOutputStream fos = null;
 		
 		try {
 			fos = m_main.openFileOutput(fname,Context.MODE_PRIVATE);	
			fos.write(data, 0, datasize);
			fos.close();
 	 		result = true;
 		} catch (Exception e) {
 			// A failed write still closes the file.
 			try { if(fos != null) fos.close(); } catch (Exception e2) {}
 		}

 		return result;
 	}

 	
 	public void javaWebView(String url){
 		m_main.startWebView(url);
 	}
 	
 	public void javaPlaySound(int sound, int vol, int x, int y) {
 		m_main.playSound(sound,vol,x,y);
 	}
 	
 	public String javaGetDeviceId(){
 		return m_main.getUniqueId();
 	}

 	public void javaShowAd(){
 		m_main.showAd(true);
 	}
 	
 	public void javaHideAd(){
 		m_main.showAd(false);
 	}

 	public boolean javaShowFullscreenAd(){
 		return m_main.showFullscreenAd();
 	}
 	
  	public boolean javaHTTPConnection(int classId, int connectionId, String url,
			byte[] data) {
 		
 		int connectionIdx = -1;
 		
		// The first free slot takes the request, with this renderer as its listener.
		for (int i = 0; i < MAX_CONNECTIONS; i++) {
			if (m_connections[i] == null) {
				m_connections[i] = new DDHttpConnection(this, classId, connectionId,
						url, data);
				m_connectionIds[i] = connectionId;
				connectionIdx = i;
				break;
			}
		}

		if(connectionIdx!=-1) {
			return true;
		}else{
			// All slots busy: the failure goes through the same callback as a failed request.
			didError(classId, connectionId);	
			return false;
		}
	}
	
	public void didComplete(int classId, int connectionId, byte[] data,
			int datasize) {
		// locate connection
		for (int i = 0; i < MAX_CONNECTIONS; i++) {
			// Matches on connectionId alone, clearing every slot with that id.
			if (m_connectionIds[i] == connectionId) {
				m_connections[i] = null;
				m_connectionIds[i] = -1;
			}
		}
		// Native callbacks are suppressed after exit.
		if(!m_exited)
		nativeHttpConnectionSuccess(classId, connectionId, data,
				datasize);
	}

	public void didError(int classId, int connectionId) {
		// locate connection
		for (int i = 0; i < MAX_CONNECTIONS; i++) {
			if (m_connectionIds[i] == connectionId) {
				m_connections[i] = null;
				m_connectionIds[i] = -1;
			}
		}
		if(!m_exited)
	     nativeHttpConnectionFailure(classId, connectionId);
	}

	 public void saveState() {
	    	
	    	if(m_exited) return;
	    	nativeSaveState();
	    	
	 }
	 
	 public void exit() {
		 // Set before nativeExit so frames, saves and HTTP callbacks stop.
		 m_exited=true;
		 nativeExit();

	}

  }
