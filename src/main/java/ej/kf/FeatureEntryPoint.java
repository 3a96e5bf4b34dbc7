package ej.kf;

/**
 * The entry point of a feature, created when the feature starts.
 */
public interface FeatureEntryPoint {

	/**
	 * Called on the feature's thread when the feature starts.
	 */
	void start();

	/**
	 * Called when the feature is unloaded.
	 */
	void stop();
}
