package com.is2t.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Loads the features that are not relocatable. After the 4-byte {@link #SIGNATURE}, the stream
 * holds the kernel signature and the feature UID (each an unsigned short length, then the bytes),
 * then the feature name and its entry-point class name (each as written by
 * {@link java.io.DataOutputStream#writeUTF(String)}).
 */
public class StaticFeatureLoader implements IFeatureLoader {

	/**
	 * The signature of the streams this loader reads.
	 */
	public static final byte[] SIGNATURE = { 'K', 'F', 'S', '1' };

	@Override
	public boolean canLoad(byte[] signature) {
		// False for any other array, including null.
		return Arrays.equals(signature, SIGNATURE);
	}

	@Override
	public Feature load(IKernelFeatureLoader kernel, byte[] signature, InputStream is)
			throws IOException, IncompatibleFeatureException, AlreadyLoadedFeatureException {
		// The placed data holds one feature, so its descriptor is at index 0.
		long start = KernelNatives.place(read(kernel, is));
		return new Feature(this, kernel.loadFeatureByIndex(start, 0));
	}

	/**
	 * Reads a feature stream after its signature. A given kernel checks the kernel signature and
	 * the UID before the rest is read.
	 * 
	 * @return the module data of the feature.
	 */
	public static ModuleData read(IKernelFeatureLoader kernel, InputStream is)
			throws IOException, IncompatibleFeatureException, AlreadyLoadedFeatureException {
		DataInputStream in = new DataInputStream(is);
		byte[] kernelSignature = readBytes(in);
		byte[] uid = readBytes(in);
		// Run before the names are read, so an incompatible or duplicate stream fails early; a
		// null kernel skips both checks.
		if (kernel != null)
			kernel.checkLoadedFeature(kernelSignature, uid);
		return new ModuleData(uid, in.readUTF(), in.readUTF());
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		// Length 0 to 65535; a stream shorter than the length ends in EOFException.
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return bytes;
	}
}
