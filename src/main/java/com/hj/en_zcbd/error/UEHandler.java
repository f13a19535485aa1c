/*
 * Handles any uncaught exception by rendering its stack trace to a string and logging it with the
 * thread's name, id and state. It then writes the trace to the error log file when Check reports
 * no network, or passes it to Check.sendErrorLog otherwise.
 */
package com.hj.en_zcbd.error;

import com.hj.en_zcbd.utils.Check;
import com.hj.en_zcbd.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class UEHandler implements Thread.UncaughtExceptionHandler {
    private SoftApplication softApp;
	private File fileErrorLog;
	public UEHandler(SoftApplication softApp) {
		this.softApp=softApp;
		// SoftApplication.PATH_ERROR_LOG must already be set when this runs, which
		// SoftApplication.onCreate does before constructing the handler.
		fileErrorLog=new File(SoftApplication.PATH_ERROR_LOG);
	}
	
	public void uncaughtException(Thread thread, Throwable ex) {
		String errorString=null;
		
		ByteArrayOutputStream bos=null;
		PrintStream ps=null;
		try {
			bos=new ByteArrayOutputStream();
			ps=new PrintStream(bos);
			ex.printStackTrace(ps);//将信息打印到printstream上
			errorString=new String(bos.toByteArray());//从流中取得字符串
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(ps!=null) {
					ps.close();
				}
				if(bos!=null) {
					bos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		long id=thread.getId();
		LogUtil.d("ANDROID_LAB", "Thread.getName()="+thread.getName()+" id="+id+" state="+thread.getState());
		LogUtil.d("ANDROID_LAB", "Error["+errorString+"]");
		if(!Check.checkNet(softApp)) {
			write2ErrorLog(fileErrorLog, errorString);
		} else {
			Check.sendErrorLog(errorString);
		}
		// Only a crash on thread id 1 sets the exit flag and kills the process; for any other
		// thread the handler simply returns.
		if(id==1) {
			softApp.setNeed2Exit(true);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	private void write2ErrorLog(File f,String errorString) {
		FileOutputStream fos=null;
		try {
			// An existing log is deleted and recreated, so the file holds only the latest crash;
			// otherwise the parent directories are made first.
			if(f.exists()) {
				f.delete();
			} else {
				File dir=f.getParentFile();
				dir.mkdirs();
			}
			f.createNewFile();
			fos=new FileOutputStream(f);
			fos.write(errorString.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fos!=null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
