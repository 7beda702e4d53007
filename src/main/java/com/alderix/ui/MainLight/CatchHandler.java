/*
 * Becomes the process-wide handler for uncaught exceptions. It tries to append each crash's
 * message and stack frames to a timestamped log file under SmartGateway/crash on external storage.
 * init must run first: it creates the folder and stores the previous default handler. Because
 * handleException always returns false, a crash goes on, once its log is written, to the stored
 * handler when one exists; with no stored handler, the process waits three seconds and kills itself.
 */
package com.alderix.ui.MainLight;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CatchHandler implements Thread.UncaughtExceptionHandler{
	private static final String SYSTEM_FOLDER = "SmartGateway";
	private static final String EXCEPTION_FOLDER = "crash";

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private static CatchHandler instance = null;
	private static final Object instanceLock = new Object();
	
	private CatchHandler(){}
	
	public static CatchHandler getInstance(){
		synchronized(instanceLock){
			if(instance==null){
				instance = new CatchHandler();
			}
		}
		return instance;
	}
	
	public void init(Context ctx) {
		createExceptionFolder();
		// The previous handler is kept before this one is installed, so that crashes can still be
		// passed on to it; calling init twice would store this handler as its own fallback.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	private void createExceptionFolder(){
		File fileExceptionFolder = new File(Environment.getExternalStorageDirectory() + File.separator + SYSTEM_FOLDER + 
				  					   File.separator + EXCEPTION_FOLDER); 
		if(!fileExceptionFolder.exists()){
			fileExceptionFolder.mkdirs();
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
        boolean handle = handleException(ex);
        // handleException always returns false, so the else branch runs only when there was no
        // earlier default handler.
        if (!handle && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread,ex);
        } else{
            try {
                // handleException has already waited for the log file; the three-second pause
                // still comes before the process is killed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            // System.exit only runs if killProcess has not already ended the process.
            System.exit(10);
        }	
	}

    private boolean handleException(Throwable ex) {
        if (ex == null)
        	return false;
        // The stack and message are copied into final locals so the anonymous writer thread can
        // use them.
        final StackTraceElement[] stack = ex.getStackTrace();
        final String message = ex.getMessage();
        // Counted down once the log is written, so the crash is passed on only after that
        final CountDownLatch written = new CountDownLatch(1);
        // Write the crash report to external storage on a separate thread
        new Thread() {
            public void run() {
                // The thread prepares a Looper and then calls loop after writing, so it keeps
                // running after the write instead of ending.
                Looper.prepare();
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
                Date    resultdate   =   new   Date(System.currentTimeMillis());
                // The name uses the pattern crash-MM-dd HH:mm:ss.log and has no year, so crashes
                // on the same date and time in different years append to the same file.
                String fileName = "crash" + '-' + sdf.format(resultdate) + ".log";
				File file = new File(Environment.getExternalStorageDirectory() + File.separator + SYSTEM_FOLDER + 
	     			    			 File.separator + EXCEPTION_FOLDER, fileName); 
				
                try 
                { 
                	boolean append = true;
                    // The file is opened in append mode, so a second crash within the same second
                    // adds to the existing file instead of replacing it.
                    FileOutputStream fos = new FileOutputStream(file, append); 
                   	fos.write(String.valueOf(message).getBytes());                   
                    for(StackTraceElement stackTraceElement : stack){
                    	fos.write(stackTraceElement.toString().getBytes()); 
                        
                    }
                    fos.flush(); 
                    fos.close(); 
                } catch (Exception e) {}
                written.countDown();
                Looper.loop();
            }
        }.start();
        try {
            // Waits at most the three seconds the process is otherwise given
            written.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        return false;
    }
	
}
