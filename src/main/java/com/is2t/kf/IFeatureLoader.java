package com.is2t.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the feature streams that start with a signature it knows. A loader named by the
 * <code>com.is2t.kf.dynamic.loader</code> property is created through its public no-argument
 * constructor.
 */
public interface IFeatureLoader {

	/**
	 * Returns <code>true</code> if this loader can load a stream that starts with the given
	 * signature.
	 */
	boolean canLoad(byte[] signature);

	/**
	 * Loads the rest of the stream, after its signature, as a new installed feature.
	 */
	Feature load(IKernelFeatureLoader kernel, byte[] signature, InputStream is) throws IOException,
			InvalidFormatException, IncompatibleFeatureException, AlreadyLoadedFeatureException;
}
