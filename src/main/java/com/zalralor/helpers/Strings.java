/*
 * Concatenation helper that joins any number of parts in order with a single StringBuilder.
 */
package com.zalralor.helpers;

public class Strings {
	/**
	 * Concatenates the parts in order. A null part is appended as "null".
	 */
	public static String build(String... parts) {
		StringBuilder sb = new StringBuilder();
		for(String s:parts) sb.append(s);
		return sb.toString();
	}
}
