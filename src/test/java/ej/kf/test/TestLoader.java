package ej.kf.test;

import com.is2t.kf.IKernelFeatureLoader;
import com.is2t.kf.StaticFeatureLoader;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The loader that the tests name in com.is2t.kf.dynamic.loader: it reads streams signed "DYN_" in
 * the static format, and counts how often it is asked.
 */
public class TestLoader extends StaticFeatureLoader {

	static final byte[] SIGNATURE = { 'D', 'Y', 'N', '_' };
	static volatile int Asked;

	@Override
	public boolean canLoad(byte[] signature) {
		// Counts every call, matching or not, so the count shows how often the kernel consulted
		// this loader.
		Asked++;
		// A signature of another length, or null, never matches.
		return Arrays.equals(signature, SIGNATURE);
	}

	@Override
	public Feature load(IKernelFeatureLoader kernel, byte[] signature, InputStream is)
			throws IOException, IncompatibleFeatureException, AlreadyLoadedFeatureException {
		// Checked before reading the stream, so a refused feature leaves it unread.
		if (!kernel.canLoadDynamicFeature())
			throw new IncompatibleFeatureException();
		return super.load(kernel, signature, is);
	}
}
