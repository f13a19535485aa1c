/*
 * Sets the error log path under the app's data directory before building the uncaught-exception
 * handler, whose constructor reads it; the handler later sets the exit flag.
 */
package com.hj.en_zcbd.error;

import android.app.Application;

public class SoftApplication extends Application {
	private boolean need2Exit;
	//记录日志的地址
	public static String PATH_ERROR_LOG;
	private UEHandler ueHandler;
	public void onCreate() {
		need2Exit=false;
		PATH_ERROR_LOG=getApplicationInfo().dataDir+"/file/error.log";
		ueHandler=new UEHandler(this);
		Thread.setDefaultUncaughtExceptionHandler(ueHandler);
	}
	
	public void setNeed2Exit(boolean need2Exit) {
		this.need2Exit = need2Exit;
	}

	public boolean need2Exit() {
		return need2Exit;
	}

}
