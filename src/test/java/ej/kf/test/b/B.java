package ej.kf.test.b;

import ej.kf.FeatureEntryPoint;

/**
 * The entry point of the test feature "b".
 */
public class B implements FeatureEntryPoint {

	/**
	 * Starts and stops with no effect; "b" runs no code of its own.
	 */
	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}
}
