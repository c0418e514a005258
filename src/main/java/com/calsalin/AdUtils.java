package com.calsalin;

import android.content.SharedPreferences;

public class AdUtils {
	/**
	 * Applies the editor's changes in the background.
	 */
	public static void apply(SharedPreferences.Editor editor) {
		// Returns at once and reports no write result. Use commit to learn whether the write
		// succeeded.
		editor.apply();
	}
}
