package com.is2t.kf;

import ej.kf.Feature;
import ej.kf.InvalidFormatException;

import java.io.InputStream;

/**
 * The loader of the features installed on the device before boot. It loads no stream.
 */
public class InstalledFeatureLoader implements IFeatureLoader {

	@Override
	public boolean canLoad(byte[] signature) {
		// Claims no signature, so every stream goes to another loader.
		return false;
	}

	@Override
	public Feature load(IKernelFeatureLoader kernel, byte[] signature, InputStream is) throws InvalidFormatException {
		// Code 1 is the same code install reports for a stream of unknown signature.
		throw new InvalidFormatException(1);
	}
}
