/*
 * Stand-in for the device runtime library's resource manager, which cannot be had here. It only
 * keeps the manager it is given.
 */
package ej.lang;

public class ResourceManager {

	private static ResourceManager Manager;

	public static void setResourceManager(ResourceManager manager) {
		Manager = manager;
	}
}
