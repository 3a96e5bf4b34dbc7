package com.is2t.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.IncompatibleFeatureException;

/**
 * The services that the kernel offers to a feature loader.
 */
public interface IKernelFeatureLoader {

	/**
	 * Checks the kernel signature a feature was built for and that no loaded feature has its UID.
	 */
	boolean checkLoadedFeature(byte[] expectedKernelSignature, byte[] uid)
			throws AlreadyLoadedFeatureException, IncompatibleFeatureException;

	/**
	 * Returns <code>true</code> if a feature can be loaded at run time.
	 */
	boolean canLoadDynamicFeature();

	/**
	 * Returns the descriptor of the feature at the given index of the features placed at
	 * <code>featuresHeaderStart</code>.
	 */
	long loadFeatureByIndex(long featuresHeaderStart, int index);
}
