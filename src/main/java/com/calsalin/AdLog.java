/*
 * A static logging facade that sends each message, while the shared enabled flag is on, to
 * Android's Log, then to a logger class found by reflection, then to an optional Handler as a
 * Message. The static fields enabled, preText and handler are set through enableLog, setPreText
 * and setHandler and read by every logging call. Until enableLog(true) runs, only enableLog's own
 * announcement is written. readLog asks the reflected class for text and returns the empty string
 * when lookup or invocation fails.
 */
package com.calsalin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Date;

public class AdLog {

	private static Handler	handler	= null;
	private static final String EMPTY = "";
	private static boolean enabled = false;
	private static String preText = "";
	
	/**
	 * Adds preText here, so callers pass the raw text; with no Handler set it does nothing, and
	 * the Bundle keys come from AdJSInterface.D and AdWakeLock.D.
	 */
	private static void sendToHandler(String tag, String text) {
		if (handler != null) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString(AdJSInterface.D(""), tag);
			data.putString(AdWakeLock.D(""), preText + text);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
	
	// Forwards the line to an optional logger class looked up by reflection; failures are ignored.
	private static void reflectLog(String tag, String text) {
		try {
			Class<?> c = Class.forName("");
			Method method = c.getMethod(AdWakeLock.D(""), String.class, String.class);
			method.invoke(null, tag, text);
		} catch (Exception e) {
		}
	}
	
	public static void d(String tag, String text) {
		if (enabled) {
			Log.d(tag, preText + text);
			reflectLog(tag, preText + text);
			sendToHandler(tag, text);
		}
	}

	public static void e(String tag, String text) {
		if (enabled) {
			Log.e(tag, preText + text);
			reflectLog(tag, preText + text);
			sendToHandler(tag, text);
		}
	}
	
	public static void enableLog(boolean e) {
		// This is logged whatever the flag is and before it changes, so switching logging off is
		// still recorded.
		Log.i(EMPTY, AdJSInterface.D("") + e);
		reflectLog(EMPTY, AdWakeLock.D("") + e);
		enabled = e;
	}
	
	public static void i(String tag, String text) {
		if (enabled) {
			Log.i(tag, preText + text);
			reflectLog(tag, preText + text);
			sendToHandler(tag, text);
		}
	}
	
	public static void printStackTrace(String tag, Exception e) {
		if (enabled) {
			// Writes the whole trace into one string so the same text reaches all three outputs.
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String data = result.toString();
			Log.d(tag, data);
			reflectLog(tag, data);
			// Log.d above gets the trace without preText, while this Handler copy gets it, because
			// sendToHandler adds the prefix.
			sendToHandler(tag, data);
		}
	}
	
	public static String readLog() {
		String text = EMPTY;
		try {
			Class<?> c = Class.forName("");
			Method method = c.getMethod(AdJSInterface.D(""));
			text = (String) method.invoke(null);
		} catch (Exception e) {
		}
		// Any lookup, signature or cast failure is swallowed and leaves text empty.
		return text;
	}
	
	public static void setHandler(Handler h) {
		// Passing null turns off the Message output.
		handler = h;
	}
	
	public static void setPreText(String t) {
		// Every level method puts this before its text; a null value prints as "null" through
		// string concatenation.
		preText = t;
	}
	
	public static void timeTracK(String text) {
		if (enabled) {
			Date d = new Date();
			// Takes the time at the call and appends it after the text; the tags come from D
			// calls, not from the caller, and differ between Log/Handler and the reflected logger.
			CharSequence s = DateFormat.format(AdJSInterface.D(""), d.getTime());
			Log.v(AdWakeLock.D(""), AdJSInterface.D("") + text + AdWakeLock.D("") + s);
			reflectLog(AdJSInterface.D(""), AdWakeLock.D("") + text + AdJSInterface.D("") + s);
			sendToHandler(AdWakeLock.D(""), AdJSInterface.D("") + text + AdWakeLock.D("") + s);
		}
	}
	
	public static void v(String tag, String text) {
		if (enabled) {
			Log.v(tag, preText + text);
			reflectLog(tag, preText + text);
			sendToHandler(tag, text);
		}
	}
	
	/**
	 * Same three outputs in the same order as the other level methods, at warning priority.
	 */
	public static void w(String tag, String text) {
		if (enabled) {
			Log.w(tag, preText + text);
			reflectLog(tag, preText + text);
			sendToHandler(tag, text);
		}
	}
}
