package com.is2t.kf;

/**
 * The data of a module: its UID and its values, the name at index 0 and, for a feature, the
 * entry-point class name at index 1.
 */
public class ModuleData {

	private final byte[] uid;
	private final String[] values;

	public ModuleData(byte[] uid, String... values) {
		this.uid = uid;
		// The array is kept as given: getValue past its end throws ArrayIndexOutOfBoundsException.
		this.values = values;
	}

	public byte[] getUID() {
		return uid;
	}

	public String getValue(int index) {
		return values[index];
	}
}
