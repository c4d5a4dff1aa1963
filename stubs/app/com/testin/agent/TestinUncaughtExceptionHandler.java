/*
 * Stand-in for the crash SDK's TestinUncaughtExceptionHandler (com.testin.agent): what the app may
 * set in CrashReporter.handler to be told, after a crash was reported, instead of the default
 * handler.
 */
package com.testin.agent;

public interface TestinUncaughtExceptionHandler {

	void testinUncaughtException();
}
