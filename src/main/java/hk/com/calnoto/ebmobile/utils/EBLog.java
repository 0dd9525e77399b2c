/*
 * Sends the app's log messages to Crashlytics and, at most levels, to logcat as well. A lazily
 * created shared instance also acts as Retrofit's log sink, so HTTP traces reach both places.
 */
package hk.com.calnoto.ebmobile.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import retrofit.RestAdapter;

public class EBLog implements RestAdapter.Log {
	private static EBLog mInstance;

	public static void d(String tag, String text) 
	{
		// Debug text goes only to Crashlytics and never to logcat.
		Crashlytics.log(Log.DEBUG, tag, text);
	}

	public static void e(String tag, String text) 
	{
		Crashlytics.log(Log.ERROR, tag, text);
		// Null text still reaches Crashlytics but is kept out of logcat.
		if(text == null)return;
		Log.e(tag, text);
	}
	public static void w(String tag, String text) 
	{
		Crashlytics.log(Log.WARN, tag, text);
		if(text == null)return;
		Log.w(tag, text);
	}
	public static void i(String tag, String text) 
	{
		Crashlytics.log(Log.INFO, tag, text);
		if(text == null)return;
		Log.i(tag, text);
	}
	

	/**
	 * Retrofit hands each of its log lines here, and they are written under fixed tags.
	 */
	@Override
	public void log(String text) {
		Log.d("EBLog", text);
		Crashlytics.log(Log.DEBUG, "general", text);
		
	}

	public static EBLog getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new EBLog();
		}
		
		return mInstance;
	}
	
	public static void e(String tag, String text, Exception e) 
	{
		Crashlytics.log(Log.ERROR, tag, text);
		e.printStackTrace();
		Crashlytics.logException(e);
	}
}
