package com.calsalin;

import android.os.PowerManager;

/**
 * Holds the wake lock of a re-engagement, and string lookups whose strings stay hidden: each call
 * hands its argument back.
 */
public class AdWakeLock {
	private static PowerManager.WakeLock wakeLock = null;

	public static String D(String s) {
		return s;
	}

	public static String decode(String s) {
		return s;
	}

	/**
	 * Releases the wake lock, if one is held.
	 */
	public static void release() {
		// The isHeld check avoids the exception release throws for a lock not held.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		// Cleared either way, so calling release again does nothing.
		wakeLock = null;
	}
}
