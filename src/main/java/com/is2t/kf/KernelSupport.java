package com.is2t.kf;

import ej.kf.Kernel;

/**
 * Support of the kernel for the features' threads.
 */
public class KernelSupport {

	/**
	 * Hands the given throwable, the current thread and its owner to {@link Kernel#handler}.
	 */
	public static void uncaughtException(Throwable t) {
		Thread thread = Thread.currentThread();
		// The module passed is the owner of the thread that threw, for example a feature.
		Kernel.handler.uncaughtException(Kernel.getOwner(thread), thread, t);
	}
}
