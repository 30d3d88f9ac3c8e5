/*
 * Turns Android touch input into at most two tracked contact points in a fixed 480 by 320 space
 * and sends them to native code, while hosting the GL renderer and showing or hiding an ad view.
 * onTouchEvent maps the action to a phase, matches event pointers to stored slots by raw-position
 * distance, and calls touchHandlePoint for each point. touchHandlePoint clamps and scales the
 * position, updates that slot's smoothed state in m_touchPts, reports the press, move or release
 * natively, and queues the point in m_touchPoints. touchPoolSendPoints then flushes the queue in
 * one native call and empties it. Screen size and frame count come from the shared DemoRenderer.
 */
package com.dratetec.poolninjafree;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.admob.android.ads.AdView;

class DemoGLSurfaceView extends GLSurfaceView {

	/**
	 * Column indices into each m_touchPts row: the reported, pending and fixed-point smoothed
	 * positions, the start position, frame stamps, raw pixels, the id and the damping counter;
	 * PNT_SIZE is the row length.
	 */
	private static final int PNT_CX=0;
	private static final int PNT_CY=1;
	private static final int PNT_CT=2;
	private static final int PNT_SX=3;
	private static final int PNT_SY=4;
	private static final int PNT_ST=5;	
	private static final int PNT_RAWX=6;	
	private static final int PNT_RAWY=7;	
	private static final int PNT_ID=8;
	private static final int PNT_FCX=9;
	private static final int PNT_FCY=10;
	private static final int PNT_CX2=11;
	private static final int PNT_CY2=12;
	private static final int PNT_NOMOVE=13;
	private static final int PNT_SIZE=14;
	/**
	 * Number of slot rows and the capacity of the point queue.
	 */
	private static final int TOUCH_MAX=4;

	/**
	 * Phase codes, also sent as the type argument of nativeProjectHandleInput.
	 */
	private static final int PHASE_PRESS=0;
	private static final int PHASE_MOVE=1;
	private static final int PHASE_RELEASE=3;
	private static final int PHASE_CANCEL=4;
	/**
	 * setAdvert resets these; only ADS_BY_ADMOB is read, in showAdvert.
	 */
	private static boolean ADS_BY_ADMOB = true;
	private static boolean ADS_BY_MOBCLIX = false;
	private static final long AD_REFRESH_TIME = (1000*30);
	
	/**
	 * Count of active rows in m_touchPts; rows from this index on hold stale data.
	 */
	private int m_touchCount=0;	
	private int[][] m_touchPts;
	/**
	 * Flat x,y queue of the points gathered during one event; m_apIndex counts queued points.
	 */
	private int[] m_touchPoints;
	private int m_apIndex;
	private boolean m_hasMultiTouch;
	private Thread m_viewThread=null;
	/**
	 * Lets the first showAdvert(true) after setAdvert only reveal the ad, while later ones also
	 * request a fresh ad.
	 */
	private boolean m_adFirstTime = false;
	
	public DemoRenderer mRenderer;
	private AdView m_mobAd;
	

    public DemoGLSurfaceView(Context context) {
    	super(context);
     	m_touchPts = new int[TOUCH_MAX][PNT_SIZE];
     	m_touchPoints = new int[TOUCH_MAX*2];
     	m_apIndex=0;
    	// Pointer-indexed MotionEvent calls exist from API level 5 (ECLAIR); older devices take
    	// the single-point path.
    	m_hasMultiTouch = Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR;
        mRenderer = new DemoRenderer();
        // The renderer also provides the screen size and frame count that touch scaling reads.
        setRenderer(mRenderer);
        nativeProjectOneTimeInit();
    }
    
    /**
     * Layout-inflation constructor; performs the same setup as the one above.
     */
    public DemoGLSurfaceView(Context context, AttributeSet attrs) {
    	super(context, attrs);
     	m_touchPts = new int[TOUCH_MAX][PNT_SIZE];
     	m_touchPoints = new int[TOUCH_MAX*2];
     	m_apIndex=0;
    	m_hasMultiTouch = Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR;
        mRenderer = new DemoRenderer();
    	setRenderer(mRenderer);
        nativeProjectOneTimeInit();
       }

    /**
     * Must run before showAdvert, which dereferences m_mobAd; the ad starts hidden.
     */
    public void setAdvert(AdView mMobAd) {
		ADS_BY_MOBCLIX = false;
		ADS_BY_ADMOB = true;    	
    		
		this.m_mobAd = mMobAd;
		m_mobAd.setVisibility(View.GONE);
		m_adFirstTime = true;
    }
    
    public void showAdvert(boolean show) {
    	if (ADS_BY_ADMOB) {
    		if (show) {
    			m_mobAd.setVisibility(View.VISIBLE);
    			if (m_adFirstTime) {
    				m_adFirstTime = false;
    			} else {
    				// Later shows reload the ad instead of showing the previous one again.
    				m_mobAd.requestFreshAd();
    			}
    		} else {
    			m_mobAd.setVisibility(View.GONE);
    		}
    	}
    }
    
    /**
     * Gives the renderer the activity that its java* callbacks delegate to.
     */
    public void setActivity(DemoActivity mAct){
    	this.mRenderer.m_main = mAct;    	
    }
    
    /**
     * Only DOWN, MOVE, UP and CANCEL are handled; any other action is ignored but still reported
     * as consumed.
     */
    public boolean onTouchEvent(final MotionEvent event) {

    	// The whole action value is compared, so secondary-pointer down and up actions (which
    	// carry pointer-index bits) stay -1 and are skipped; a new second finger is instead
    	// detected during MOVE.
    	int phase=-1;
    	if(event.getAction() == MotionEvent.ACTION_DOWN){
    		phase = PHASE_PRESS;
   		}else if (event.getAction() == MotionEvent.ACTION_MOVE) {
    		phase = PHASE_MOVE;
   		}else if (event.getAction() == MotionEvent.ACTION_UP) {
    		phase = PHASE_RELEASE;
   		}else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
    		phase = PHASE_CANCEL;
    	}
       	if(phase>=0){
        	if(m_hasMultiTouch){
        		int touchcount = EclairMethods.getPointerCount(event);
        		// Only two pointers are tracked.
        		if(touchcount>2) touchcount=2;
        		if(phase == PHASE_PRESS){

        			for(int touch=0;touch<touchcount;touch++){
        				touchHandlePoint(m_touchCount,PHASE_PRESS,
        						EclairMethods.getX(event,touch),EclairMethods.getY(event,touch ),0);
       				}
       			}else if (phase == PHASE_MOVE){
       				// More pointers than slots means a second finger landed. The pointer farther
       				// from slot 0's last raw position is taken as new: if pointer 0 is at squared
       				// distance 100 and pointer 1 at 40000, dist1<dist2 picks index 1.
       				if(m_touchCount<touchcount){//add second point
           				int dist1 = touchFindDistance(0, 
        						EclairMethods.getX(event, 0),EclairMethods.getY(event,0  ));
           				int dist2 = touchFindDistance(0, 
        						EclairMethods.getX(event, 1),EclairMethods.getY(event,1  ));
           				int useme = 0;
           				if(dist1<dist2) useme=1;
        				touchHandlePoint(m_touchCount,PHASE_PRESS,
        						EclairMethods.getX(event,useme),EclairMethods.getY(event,useme),0);
        				touchPoolSendPoints(PHASE_PRESS);
        				// Returns early so only the new press is flushed and no move is applied in
        				// this event.
        				return true;

           			}else if(m_touchCount<=touchcount){//both points still down
      					int[] ii = new int[2];

      					//re-index
        				ii[0] = touchFind(
        						EclairMethods.getX(event, 0),EclairMethods.getY(event,0  ));
        				ii[1] = ( ii[0]==0 ? 1 : 0);

        				for(int touch=0;touch<touchcount;touch++){
            				touchHandlePoint(ii[touch],PHASE_MOVE,
            						EclairMethods.getX(event,touch ),EclairMethods.getY(event,touch ), 0);
           				}
           			}else{//one point released, one still down
        				int dist1 = touchFindDistance(0, 
        						EclairMethods.getX(event, 0),EclairMethods.getY(event,0  ));
           				int dist2 = touchFindDistance(1, 
           						EclairMethods.getX(event, 0),EclairMethods.getY(event,0  ));
           				int useme =0;
           				if(dist1<dist2) useme=1;
            			touchHandlePoint(useme,PHASE_RELEASE,
            					0,0 ,0);
            			touchPoolSendPoints(PHASE_RELEASE);
            			return true;
   					}
       			}else if (phase == PHASE_RELEASE){
       				//just register release of all touches
       				int releasecount = m_touchCount;
        			for(int touch=0;touch<releasecount;touch++){
            			touchHandlePoint(touch,PHASE_RELEASE,
            					0,0,0);
        			}
       			}else if (phase == PHASE_CANCEL){
       				//forget all touches
       				touchHandlePoint(0,PHASE_CANCEL,0,0,0);
       			} 			   			
       		}else{
       			// Single-point path uses slot 0 for move and release; a press always fills slot
       			// m_touchCount.
       			touchHandlePoint(0,phase,
        					(int)event.getX(),(int)event.getY(),0);

       		}
   			// Flushes whatever points the handled phase queued.
   			touchPoolSendPoints(phase);
       	} 
        // Every event is reported as consumed, handled or not.
        return true;
    }

    private void touchPoolAddPoint(int cx,int cy){
    	// Points beyond TOUCH_MAX are dropped.
    	if(m_apIndex<TOUCH_MAX){
    		m_touchPoints[m_apIndex*2+0]=cx;
    		m_touchPoints[m_apIndex*2+1]=cy;
    		m_apIndex++;
    	}	    	
    }
    private void touchPoolSendPoints(int phase){
    	if(m_apIndex>0){
			nativeProjectHandleInput(m_apIndex,phase,m_touchPoints);	    		
    	}
		// Reset even when nothing was queued, so each event starts with an empty queue.
		m_apIndex=0;
    }
    
    /**
     * Clamps the raw position to the surface, then maps it linearly into 480 by 320: on an 800 by
     * 480 surface raw (400,240) gives cx=400*480/800=240 and cy=240*320/480=160.
     */
    private void touchHandlePoint(int touchidx,int phase,int rawx,int rawy,int time){ 
      	if(rawx<0) rawx=0;
      	if(rawy<0) rawy=0;
       	if(rawx>=mRenderer.m_screenx) rawx=mRenderer.m_screenx-1;
    	if(rawy>=mRenderer.m_screeny) rawy=mRenderer.m_screeny-1;

       	int cx=(rawx-mRenderer.m_screenoffx)*480/mRenderer.m_screenx;
      	int cy = (rawy - mRenderer.m_screenoffy)*320/mRenderer.m_screeny;
        // Frame stamp used to accept at most one move per rendered frame for each slot.
        int frametime = mRenderer.m_frameCount;

       	// Points mapped outside the space are ignored and leave every slot unchanged.
       	if(cx<0||cy<0||cy>=320||cx>=480) return;

 		switch(phase){
    	
 		case PHASE_PRESS:
 			// A press is ignored once all slots are taken.
 			if(m_touchCount<TOUCH_MAX){
 				
 				m_touchPts[m_touchCount][PNT_CX]=cx;
 				m_touchPts[m_touchCount][PNT_CY]=cy;
 				m_touchPts[m_touchCount][PNT_CX2]=cx;
 				m_touchPts[m_touchCount][PNT_CY2]=cy;
 				// Smoothed position is kept in 16.16 fixed point, so cx 240 is stored as
 				// 240*65536.
 				m_touchPts[m_touchCount][PNT_FCX]=cx<<16;//fix point
 				m_touchPts[m_touchCount][PNT_FCY]=cy<<16;
 				m_touchPts[m_touchCount][PNT_CT]=frametime;
 				m_touchPts[m_touchCount][PNT_SX]=cx;
 				m_touchPts[m_touchCount][PNT_SY]=cy;
 				m_touchPts[m_touchCount][PNT_ST]=frametime;
 				m_touchPts[m_touchCount][PNT_RAWX]=rawx;
 				m_touchPts[m_touchCount][PNT_RAWY]=rawy;
 				m_touchPts[m_touchCount][PNT_NOMOVE]=0;
 				m_touchPts[m_touchCount][PNT_ID]=touchMakeId();

 				// -1,-1 stands for no previous position on a press.
 				nativeProjectSetPress(
 						m_touchPts[m_touchCount][PNT_ID],
 						m_touchPts[m_touchCount][PNT_CX],
 		 				m_touchPts[m_touchCount][PNT_CY],
 		 				-1,-1,					
 						m_touchPts[m_touchCount][PNT_SX],
 		 				m_touchPts[m_touchCount][PNT_SY]);

					touchPoolAddPoint(m_touchPts[m_touchCount][PNT_CX],m_touchPts[m_touchCount][PNT_CY]);
 				
 				m_touchCount++;
 			}
 			break;
 		case PHASE_MOVE:
 			// Moves within the same frame as the slot's last update are dropped.
 			if( frametime!=m_touchPts[touchidx][PNT_CT]){
 				int lastx = m_touchPts[touchidx][PNT_CX];
 				int lasty = m_touchPts[touchidx][PNT_CY];

 				// The reported position lags one update: last time's smoothed value becomes
 				// current, and the new one goes to CX2/CY2.
 				m_touchPts[touchidx][PNT_CX]=m_touchPts[touchidx][PNT_CX2];
 				m_touchPts[touchidx][PNT_CY]=m_touchPts[touchidx][PNT_CY2];

 				m_touchPts[touchidx][PNT_CT]=frametime;
 				m_touchPts[touchidx][PNT_RAWX]=rawx;
 				m_touchPts[touchidx][PNT_RAWY]=rawy;

 				//smoothe input
 				float dx = cx-lastx;
 				float dy = cy-lasty;
 				// Blend weight is the squared step from the current point divided by 4 plus the
 				// damping, capped at 1: a 1-pixel step with damping 0 gives 1/4, moving the
 				// smoothed point a quarter of the way; a 2-pixel step gives 4/4 and jumps fully.
 				float dist2 = dx*dx+dy*dy;
 				dist2 /= (4+m_touchPts[touchidx][PNT_NOMOVE]);
 				float smooth = dist2;
 				if(smooth>1.0f) smooth=1.0f; 				
 				// Blends the new mapped point with the previous smoothed fixed-point value.
 				float smx = cx*smooth+m_touchPts[touchidx][PNT_FCX]/65536.0f*(1.0f-smooth);
 				float smy = cy*smooth+m_touchPts[touchidx][PNT_FCY]/65536.0f*(1.0f-smooth);
 				m_touchPts[touchidx][PNT_FCX] = (int)(smx*65536.0f);
 				m_touchPts[touchidx][PNT_FCY] = (int)(smy*65536.0f);
 				m_touchPts[touchidx][PNT_CX2] = m_touchPts[touchidx][PNT_FCX]>>16;
 				m_touchPts[touchidx][PNT_CY2] = m_touchPts[touchidx][PNT_FCY]>>16; 		
 				
 				// Damping rises by 4 up to 16 while the reported point stays still and falls by 4
 				// once it moves; at 16 the divisor becomes 20.
 				if(lastx==m_touchPts[touchidx][PNT_CX]&&lasty==m_touchPts[touchidx][PNT_CY]){
 					//if not moved then about to be click, so increase damping
 					if(m_touchPts[touchidx][PNT_NOMOVE]<16)  m_touchPts[touchidx][PNT_NOMOVE]+=4;
 				}else{
 					//else decay damping
 					if(m_touchPts[touchidx][PNT_NOMOVE]>0) m_touchPts[touchidx][PNT_NOMOVE]-=4;
 				}

				// Sends the new and previous reported positions plus the press start.
				nativeProjectSetPress(
						m_touchPts[touchidx][PNT_ID],
						m_touchPts[touchidx][PNT_CX],
		 				m_touchPts[touchidx][PNT_CY],
		 				lastx,lasty,
		 				m_touchPts[touchidx][PNT_SX],
		 				m_touchPts[touchidx][PNT_SY]);

				touchPoolAddPoint(m_touchPts[touchidx][PNT_CX],m_touchPts[touchidx][PNT_CY]);
 		} 		
 			break;
 		// Release reports the slot's stored position, not the event coordinates.
 		case PHASE_RELEASE:
				nativeProjectReleasePress(
						m_touchPts[touchidx][PNT_ID],
						m_touchPts[touchidx][PNT_CX],
		 				m_touchPts[touchidx][PNT_CY]);
 		 				
					touchPoolAddPoint(m_touchPts[touchidx][PNT_CX],m_touchPts[touchidx][PNT_CY]);

				// Later slots shift down one index.
				touchRemove(touchidx);
 			break;
 		case PHASE_CANCEL:
				// Drops all slots without native release calls.
				m_touchCount=0;
 			break;
 		}
  	}
    
    /**
     * Squared raw-pixel distance to slot i's last raw position; squares suffice for comparison.
     */
    private int touchFindDistance(int i,int rawx,int rawy){
    	int dx = rawx - m_touchPts[i][PNT_RAWX];
    	int dy = rawy - m_touchPts[i][PNT_RAWY];
    	return dx*dx+dy*dy;	    	
    }
    //find nearest existing touch
    private int touchFind(int rawx,int rawy){
    	// Begins with slot 0, so it returns 0 even with no active slots.
    	int mini =0;
    	int mind = touchFindDistance(0,rawx,rawy);
    	for(int i=1;i<m_touchCount;i++){
    		int d = touchFindDistance(i,rawx,rawy);	    		
    		if(d<mind){
    			mind=d;
    			mini=i;
    		}
    	}	    	
    	return mini;
    }

    /**
     * Shifts rows after touchidx down by one; the former last row keeps its copy.
     */
    private void touchRemove(int touchidx){
    	if(m_touchCount>0){
    		m_touchCount--;
    		for(int i=touchidx;i<m_touchCount;i++){
    			for(int t=0;t<PNT_SIZE;t++){
    				m_touchPts[i][t]=m_touchPts[i+1][t];
    			}
    		}
    	}
    }

    /**
     * Ids are 0 or 1: a first touch gets 0, and with one touch held the new one takes the other
     * id.
     */
    private int touchMakeId(){
    	if(m_touchCount==0) return 0;
    	if((m_touchCount==1)&&(m_touchPts[0][PNT_ID]==1)) return 0;
    	return 1;
    }

    /**
     * Static natives, so they are not bound to this view instance.
     */
    static private native void nativeProjectOneTimeInit();
    static private native void nativeProjectHandleInput(int touchCount,int type,int[] xy);
    static private native void nativeProjectSetPress(int touchId,int cx,int cy,int pcx,int pcy,int sx,int sy);    
    static private native void nativeProjectReleasePress(int touchId,int cx,int cy);
}
