/*
 * Static hooks for reporting messages and throwables, called by LogBuilder.
 */
package com.dorvorix.appmanager;

public class DebugReporter {

	public static void report(String message) {
	}

	public static void reportException(Throwable exception) {
	}
}
