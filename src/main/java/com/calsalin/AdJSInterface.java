package com.calsalin;

/**
 * Holds the string lookups the log uses. The strings stay hidden: each call hands its argument back.
 */
public class AdJSInterface {
	/**
	 * Both lookups hand back their argument unchanged.
	 */
	public static String D(String s) {
		return s;
	}

	public static String decode(String s) {
		return s;
	}
}
