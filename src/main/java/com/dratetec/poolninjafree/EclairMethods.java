/*
 * Thin wrappers over pointer-indexed MotionEvent calls that truncate coordinates to int.
 */
package com.dratetec.poolninjafree;

import android.view.MotionEvent;

class EclairMethods {
	static int getPointerCount(MotionEvent event){
		return event.getPointerCount();
	}
    static int getX(MotionEvent event,int pointerIndex){
		return (int)event.getX(pointerIndex);
	}
    static int getY(MotionEvent event,int pointerIndex){
		return (int)event.getY(pointerIndex);
	}
}
