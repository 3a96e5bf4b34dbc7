package ej.kf;

/**
 * Handles the exceptions that the code of a module does not catch.
 */
public interface UncaughtExceptionHandler {

	/**
	 * Called with an exception that was not caught.
	 * 
	 * @param module
	 *            the owner of the thread
	 * @param thread
	 *            the thread
	 * @param e
	 *            the exception
	 */
	void uncaughtException(Module module, Thread thread, Throwable e);
}
