package ej.kf;

/**
 * An anonymous proxy: an object given to a feature in place of <code>ref</code>.
 */
public class Proxy<T> {

	/**
	 * The object this proxy refers to.
	 */
	public T ref;
}
