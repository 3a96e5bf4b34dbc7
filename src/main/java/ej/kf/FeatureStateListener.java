package ej.kf;

/**
 * Notified when a feature changes state.
 */
public interface FeatureStateListener {

	/**
	 * Called after the feature has changed state.
	 * 
	 * @param feature
	 *            the feature
	 * @param previousState
	 *            the state it left, or <code>null</code> when it has just been installed
	 */
	void stateChanged(Feature feature, Feature.State previousState);
}
