/*
 * Static logging wrapper around android.util.Log with a settable tag. Debug output is gated by the
 * constant LOG_FLAG, which is false, so d and countExecuteTime log nothing, while i, v and e
 * always log.
 */
package com.galdemex.qcard.droidfu.imageloader;

import android.util.Log;

public class ELog {
	private static final boolean LOG_FLAG = false;
	private static String LOG_TAG = "galdemex";
	
	public static void setTag(String log_tag) {
	    LOG_TAG = log_tag;
	}
	
	public static void i(String msg) {
	    Log.i(LOG_TAG, msg);
	}
	
	public static void v(String msg) {
	    Log.v(LOG_TAG, msg);
	}
	
	public static void d(String msg) {
	    if(LOG_FLAG) {
	        Log.d(LOG_TAG, msg);
	    }
	}
	
	public static void e(String msg) {
	    Thread currentThread = Thread.currentThread();
	    // Uses a fixed frame depth, so the class and method logged depend on how many calls sit
	    // between the caller and this line.
	    StackTraceElement ste = currentThread.getStackTrace()[3];
	    String cn = ste.getClassName();
	    String mn = ste.getMethodName();
	    Log.e(LOG_TAG, currentThread.getName()+"("+currentThread.getId()+")"+"--"+cn+"::"+mn+" - "+msg);
	}
	
	public static final void countExecuteTime(long startTime) {
		// Logs elapsed milliseconds since startTime through d, so it is silent while LOG_FLAG is
		// false.
		d("\u6769\u6b10\ue0bchttp\u7487\u950b\u7730\u5a11\u581f\u6902:"+(System.currentTimeMillis()-startTime)+"ms");
 }
}
