package com.is2t.kf;

import ej.kf.Module;
import ej.kf.UncaughtExceptionHandler;

/**
 * The default uncaught exception handler: prints the stack trace.
 */
public class DefaultExceptionHandler implements UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Module module, Thread thread, Throwable e) {
		// Kernel.handler goes back to this after setUncaughtExceptionHandler(null).
		e.printStackTrace();
	}
}
