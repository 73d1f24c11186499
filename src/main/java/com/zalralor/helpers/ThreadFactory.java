/*
 * Creates, without starting, a plain thread with the given task and name.
 */
package com.zalralor.helpers;

public class ThreadFactory {
	public static Thread newThread(Runnable r, String name) {
		return new Thread(r, name);
	}
}
