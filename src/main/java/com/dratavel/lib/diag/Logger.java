/*
 * Formats and sends log lines for one class and method pair at error, warning or info level, with
 * an elapsed-time helper and a thread listing.
 */
package com.dratavel.lib.diag;

import android.util.Log;

import java.util.Arrays;
import java.util.Date;

/**
 * Wraps android.util.Log. Every line gets the tag "DRATAVEL" and a prefix with the class and method
 * names.
 */
public class Logger {
	
	public static final byte ERROR = 0;
	public static final byte WARNING  = 1;
	public static final byte INFO = 2;
	
	private long mStartTime;
	private long mEndTime;
	private String mCurrClass;
	private String mCurrMethod;
	
	public Logger(String currClass, String currMethod)
	{
		mCurrClass = currClass;
		mCurrMethod = currMethod;
	}
	/**
	 * With logMethod true, logs "Called" at info level as the object is built.
	 */
	public Logger(String currClass, String currMethod, boolean logMethod)
	{
		mCurrClass = currClass;
		mCurrMethod = currMethod;
		
		if(logMethod)
			log(Logger.INFO, mCurrClass, mCurrMethod, "Called");
	}
	/**
	 * Logs the given message at info level straight away.
	 */
	public Logger(String currClass, String currMethod, String message)
	{
		mCurrClass = currClass;
		mCurrMethod = currMethod;
		
		
		log(Logger.INFO, mCurrClass, mCurrMethod, message);
	}
	
	public void info(String message) {
		log(Logger.INFO, mCurrClass, mCurrMethod, message);
	}
	
	public void error(String message) {
		log(Logger.ERROR, mCurrClass, mCurrMethod, message);
	}
	
	public void warn(String message) {
		log(Logger.WARNING, mCurrClass, mCurrMethod, message);
	}
	
	/**
	 * Each line reads "[c_sample_app] class.method: message"; levels other than the three
	 * constants fall back to info.
	 */
	private void log(byte messageLevel, String clazz, String method, String message)
	{
		String newMessage = "[c_sample_app] " + clazz + "." + method + ": " + message; 
		
		switch(messageLevel)
		{
		case ERROR:
			Log.e("DRATAVEL", newMessage);
			break;
		case WARNING:
			Log.w("DRATAVEL", newMessage);
			break;
		case INFO:
			Log.i("DRATAVEL", newMessage);
			break;
			default:
				Log.i("DRATAVEL", newMessage);
		}
	}

	public void startTimer() {
		mStartTime = new Date().getTime();
	}

	/**
	 * Logs at warning level the milliseconds since startTimer, appended to s: a start at 1000 and
	 * an end at 1250 log s followed by 250; without startTimer the start is 0, so the whole clock
	 * value is logged.
	 */
	public void endTimer(String s) {
		mEndTime = new Date().getTime();
		long diff = mEndTime - mStartTime;
		log(Logger.WARNING, mCurrClass, mCurrMethod, s + diff);
	}

	/**
	 * Optionally sleeps first, logs each thread with a running index, then logs a summary line; it
	 * returns the activeCount taken before enumeration, which can differ from the number listed.
	 */
	public int showThreads(String s, long sleepTime, boolean showUserThreads) {
		if (sleepTime > 0) {
			log(Logger.INFO, mCurrClass, mCurrMethod, "Sleeping for "
					+ sleepTime + "ms");
			try {
				Thread.sleep(sleepTime);
			} catch (Exception e) {
				log(Logger.ERROR, mCurrClass, mCurrMethod, "Exc: "
						+ e.getMessage());
			}
		}
		int totThreads = Thread.activeCount();
		// activeCount is only an estimate, and enumerate fills at most the array's length; the
		// list is cut to the threads enumerate found.
		Thread[] thList = new Thread[Thread.activeCount()];
		thList = Arrays.copyOf(thList, Thread.enumerate(thList));
		int threadCtr = 0;
		for (Thread th : thList) {
			if (showUserThreads) {
				String tName = th.getName();
				// In user mode only threads named "Thread-" are logged and counted, with that prefix
				// removed, so "Thread-12" becomes "12".
				if (tName.startsWith("Thread-")) {
					String aThName = tName.substring(7);
					log(Logger.INFO, mCurrClass, mCurrMethod, (threadCtr + " >" + aThName + "<"));
					threadCtr++;
				}
			} else {
				log(Logger.INFO, mCurrClass, mCurrMethod, (threadCtr + " >" + th.getName() + "<"));
				threadCtr++;
			}
		}
		if (showUserThreads) {
			if (threadCtr == 0) {
				log(Logger.INFO, mCurrClass, mCurrMethod, s + ", No user threads running");
			} else {
				log(Logger.INFO, mCurrClass, mCurrMethod, (s + ", " + threadCtr + " user threads running"));
			}
		} else {
			// In all-threads mode the summary uses that earlier activeCount rather than threadCtr.
			log(Logger.INFO, mCurrClass, mCurrMethod, (s + ", " + totThreads + " User and System Threads running"));
		}
		return totThreads;
	}
	
}
