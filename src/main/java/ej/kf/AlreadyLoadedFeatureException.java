package ej.kf;

/**
 * This exception is thrown when a feature with the same UID is already loaded.
 */
public class AlreadyLoadedFeatureException extends Exception {

	private final Feature loadedFeature;

	/**
	 * @param loadedFeature
	 *            the feature already loaded
	 */
	public AlreadyLoadedFeatureException(Feature loadedFeature) {
		// The message is the loaded feature's name; a null feature throws NullPointerException
		// here.
		super(loadedFeature.getName());
		this.loadedFeature = loadedFeature;
	}

	/**
	 * Returns the feature already loaded.
	 * 
	 * @return the loaded feature.
	 */
	public Feature getLoadedFeature() {
		return loadedFeature;
	}
}
