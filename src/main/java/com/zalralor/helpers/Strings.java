/*
 * Concatenates its arguments in order into one string; with no arguments the result is empty.
 */
package com.zalralor.helpers;

public class Strings {
	public static String build(String... parts) {
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			builder.append(part);
		}
		return builder.toString();
	}
}
