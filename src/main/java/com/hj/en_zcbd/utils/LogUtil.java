package com.hj.en_zcbd.utils;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log. Each one is silent unless logFlag is true.
 */
public class LogUtil {

	/**
	 * This is off by default, so no level writes anything until it is set to true at runtime.
	 * Callers still pay for building their messages when it is off.
	 */
	public static boolean logFlag = false;
	
    /**
     * Send a DEBUG log message 
     * @param tag Used to identify the source of a log message.  It usually identifies 
     *        the class or activity where the log call occurs. 
     * @param msg The message you would like logged 
     */   
    public static void d(String tag, String msg) {
    	if (logFlag) {
    		Log.d(tag, msg);
    	}
    }  
  
    /**
     * Send an ERROR log message 
     * @param tag Used to identify the source of a log message.  It usually identifies 
     *        the class or activity where the log call occurs. 
     * @param msg The message you would like logged 
     */
    public static void e(String tag, String msg) {
    	if (logFlag) {
    		Log.e(tag, msg);
    	}
    }  
  
    /**
     * Send an INFO log message 
     * @param tag Used to identify the source of a log message.  It usually identifies 
     *        the class or activity where the log call occurs. 
     * @param msg The message you would like logged 
     */
    public static void i(String tag, String msg) {
    	if (logFlag) {
    		Log.i(tag, msg);
    	}
    }  
  
    /**
     * Send a WARN log message 
     * @param tag Used to identify the source of a log message.  It usually identifies 
     *        the class or activity where the log call occurs. 
     * @param msg The message you would like logged 
     */
    public static void w(String tag, String msg) {
    	if (logFlag) {
    		Log.w(tag, msg);
    	}
    }  
  
    /**
     * Send a VERBOSE log message 
     * @param tag Used to identify the source of a log message.  It usually identifies 
     *        the class or activity where the log call occurs. 
     * @param msg The message you would like logged 
     */
    public static void v(String tag, String msg) {
    	if (logFlag) {
    		Log.v(tag, msg);
    	}
    }
}
