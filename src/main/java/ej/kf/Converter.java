package ej.kf;

/**
 * Converts instances of a type so that a feature can use them.
 */
public interface Converter<T> {

	/**
	 * Converts the given instance for the target feature.
	 * 
	 * @param source
	 *            the instance to convert
	 * @param targetOwner
	 *            the feature that will use the result
	 * @return an instance owned by <code>targetOwner</code>.
	 */
	T convert(T source, Feature targetOwner);

	/**
	 * Returns the type this converter handles.
	 * 
	 * @return the converted type.
	 */
	Class<T> getType();
}
