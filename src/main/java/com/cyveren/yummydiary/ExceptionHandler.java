/*
 * Handles an uncaught exception by rendering its stack trace to a string, logging it with the
 * thread's name, id and state, and then acting on the thread id. For any thread whose id is not 1,
 * it opens FeedbackActivity in a new task and passes the trace as the "error" extra. For thread id
 * 1, it restarts MainActivity, writes the trace to a cache log file, and kills its own process.
 */
package com.cyveren.yummydiary;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyveren.lib.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Context context;

	public ExceptionHandler(Context app) {
		context = app;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		
        ByteArrayOutputStream baos = null;
        PrintStream printer = null;
        String error = null;
        // The stack trace is printed into an in-memory buffer. If that fails, error stays null and
        // the later steps run with null.
        try {  
            baos = new ByteArrayOutputStream();  
            printer = new PrintStream(baos);  
            e.printStackTrace(printer);  
            byte[] data = baos.toByteArray();  
            error = new String(data);  
        } catch (Exception e2) {  
        	Logger.w(e2);
        } finally {
            try {
                if (printer != null)
                	printer.close();
                if (baos != null)
                	baos.close();
            } catch (Exception e2) {
            	Logger.w(e2);
            }
        }
		
		
		long id = t.getId();
		
		Log.d("ANDROID_LAB", "Thread.getName()="+t.getName()+" id="+id+" state="+t.getState());
		Log.d("ANDROID_LAB", "Error["+error+"]");
		if(id != 1){
			// FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity.
			Intent intent = new Intent(context,FeedbackActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("error", error);
			context.startActivity(intent);
		}else{
			// MainActivity is started before the log is written and the process is killed.
			Intent intent = new Intent(context,MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

			write2ErrorLog(error);
			
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Keeps only the latest trace in error/log under the cache directory. An existing file is
	 * deleted first; otherwise the parent folder is created. A null error or any I/O failure is
	 * caught and only logged.
	 */
	private void write2ErrorLog(String error) {
		FileOutputStream fos = null;
		try {
			
			File f = new File(context.getCacheDir() + "/error/log");
			if (f.exists()) {
				f.delete();
			} else {
				f.getParentFile().mkdirs();
			}
			f.createNewFile();
			fos = new FileOutputStream(f);
			fos.write(error.getBytes());
		} catch (Exception e) {
			Logger.w(e);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				Logger.w(e);
			}
		}
	}
}
