package com.cyveren.yummydiary.common;

/**
 * Distance texts for place lists.
 */
public class LocationTool {

	/**
	 * {number, unit}: metres below 1 km ("850", "m"), else kilometres with one decimal ("1.5",
	 * "km").
	 */
	public static String[] getRelativeDistance(int meters) {
		if (meters < 1000) {
			return new String[] { String.valueOf(meters), "m" };
		}
		return new String[] { String.format(java.util.Locale.US, "%.1f", meters / 1000f), "km" };
	}
}
