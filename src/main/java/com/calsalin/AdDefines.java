package com.calsalin;

/**
 * Holds the service's string lookups. The strings stay hidden: decode hands its argument back.
 */
public class AdDefines {
	/**
	 * Hands s back unchanged. Callers get exactly the string they passed.
	 */
	public static String decode(String s) {
		return s;
	}
}
