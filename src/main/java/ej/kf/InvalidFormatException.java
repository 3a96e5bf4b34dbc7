package ej.kf;

/**
 * This exception is thrown when a feature stream cannot be read.
 */
public class InvalidFormatException extends Exception {

	/**
	 * @param code
	 *            the error code, which is the message
	 */
	public InvalidFormatException(int code) {
		// The message is the code in decimal, for example 1 gives "1".
		super(Integer.toString(code));
	}
}
