/*
 * Stand-in for the device virtual machine's monitor of unreferenced objects. On a JVM the garbage
 * collector does that work, so there is nothing to start.
 */
package com.is2t.kf;

public class FeatureFinalizer {

	public static void initialize() {
	}
}
