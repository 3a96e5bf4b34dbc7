/*
 * Stand-in for the natives of the device virtual machine, which cannot be had here. Plain rules
 * that let the kernel run on a JVM:
 * - Descriptor -1 is the kernel; any other descriptor indexes the feature images placed in memory.
 * - The property com.is2t.kf.installed lists the feature images installed at boot, as files in the
 *   StaticFeatureLoader format separated by the path separator; an empty entry is an empty slot.
 * - An owner set by setOwner wins (kept by identity, never released); a class is owned by the
 *   loaded feature whose entry-point class is in the same package, else by the kernel; an array
 *   by its component class; any other object by its class.
 * - enter() marks the current thread as running in kernel mode and exit() clears the mark;
 *   otherwise the context owner is the owner of the current thread.
 * - A shared interface is an interface owned by a feature; two are equivalent when their simple
 *   names are equal.
 */
package com.is2t.kf;

import com.is2t.tools.ArrayTools;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.Kernel;
import ej.kf.Module;
import ej.kf.Proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.IdentityHashMap;

public class KernelNatives {

	private static final byte[] KERNEL_UID = { 'K', 'E', 'R', 'N', 'E', 'L', '-', '1' };

	private static String[] Installed;
	private static ModuleData[] Images = new ModuleData[0];
	private static final IdentityHashMap<Object, Module> Owners = new IdentityHashMap<Object, Module>();
	private static final ThreadLocal<Boolean> KernelMode = new ThreadLocal<Boolean>();

	public static boolean initialize() {
		String installed = System.getProperty(Kernel.KF_PROPERTY_PREFIX + "installed");
		Installed = installed == null ? new String[0] : installed.split(File.pathSeparator, -1);
		return true;
	}

	public static int getMaxNbInstalledFeatures() {
		return Installed.length;
	}

	public static long getInstalledFeatureDescriptor(int index) {
		if (Installed[index].isEmpty())
			return -1;
		try (InputStream in = new FileInputStream(Installed[index])) {
			in.skip(StaticFeatureLoader.SIGNATURE.length);
			return place(StaticFeatureLoader.read(null, in));
		} catch (IOException | IncompatibleFeatureException | AlreadyLoadedFeatureException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Places a feature image in memory and returns where its features start.
	 */
	public static synchronized long place(ModuleData data) {
		Images = (ModuleData[]) ArrayTools.add(Images, data);
		return Images.length - 1;
	}

	public static long loadFeatureByIndex(long featuresHeaderStart, int index) {
		// Each image holds one feature, placed one after another.
		return featuresHeaderStart + index;
	}

	public static boolean canLoadDynamicFeature() {
		return true;
	}

	public static synchronized ModuleData getData(long descriptor) {
		return descriptor == -1 ? new ModuleData(KERNEL_UID, "kernel") : Images[(int) descriptor];
	}

	public static boolean checkKernelSignature(byte[] expectedKernelSignature) {
		return Arrays.equals(expectedKernelSignature, KERNEL_UID);
	}

	public static void setStarted(Feature f) {
	}

	/**
	 * Initialises the entry-point class of the feature, which runs its class initialisers.
	 */
	public static void execClinitWrapper(Feature f) {
		try {
			Class.forName(f.getProvider().getValue(1));
		} catch (ClassNotFoundException e) {
			// Feature.initEntryPoint reports it.
		} catch (ExceptionInInitializerError e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw e;
		}
	}

	public static void setOwner(Object o, Feature owner) {
		synchronized (Owners) {
			Owners.put(o, owner == null ? Kernel.getInstance() : owner);
		}
	}

	public static Module getOwner(Object o) {
		Module owner;
		synchronized (Owners) {
			owner = Owners.get(o);
		}
		if (owner != null)
			return owner;
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		while (c.isArray())
			c = c.getComponentType();
		String pkg = packageOf(c.getName());
		Feature[] features = Kernel.getAllLoadedFeatures();
		for (int i = -1; ++i < features.length;) {
			if (pkg.equals(packageOf(features[i].getProvider().getValue(1))))
				return features[i];
		}
		return Kernel.getInstance();
	}

	private static String packageOf(String className) {
		return className.substring(0, className.lastIndexOf('.') + 1);
	}

	public static Module getContextOwner() {
		return KernelMode.get() != null ? Kernel.getInstance() : getOwner(Thread.currentThread());
	}

	public static void enter() {
		KernelMode.set(Boolean.TRUE);
	}

	public static void exit() {
		KernelMode.remove();
	}

	public static Object clone(Object from, Feature owner) throws CloneNotSupportedException {
		Object copy;
		Class<?> c = from.getClass();
		if (c.isArray()) {
			int length = Array.getLength(from);
			copy = Array.newInstance(c.getComponentType(), length);
			System.arraycopy(from, 0, copy, 0, length);
		} else {
			try {
				copy = c.getMethod("clone").invoke(from);
			} catch (ReflectiveOperationException e) {
				throw new CloneNotSupportedException(e.toString());
			}
		}
		setOwner(copy, owner);
		return copy;
	}

	public static boolean isSharedInterface(Class<?> c) {
		return c.isInterface() && getOwner(c) != Kernel.getInstance();
	}

	public static boolean isAPI(Class<?> c) {
		return getOwner(c) == Kernel.getInstance();
	}

	public static boolean areEquivalentSharedInterfaces(Class<?> si1, Class<?> si2) {
		return isSharedInterface(si1) && isSharedInterface(si2) && si1.getSimpleName().equals(si2.getSimpleName());
	}

	/**
	 * Returns the shared interface that <code>c</code> implements and that is assignable to
	 * <code>top</code>, or <code>null</code>.
	 */
	public static Class<?> getImplementedSharedInterface(Class<?> c, Class<?> top) {
		for (; c != null; c = c.getSuperclass()) {
			Class<?>[] interfaces = c.getInterfaces();
			for (int i = -1; ++i < interfaces.length;) {
				if (isSharedInterface(interfaces[i]) && top.isAssignableFrom(interfaces[i]))
					return interfaces[i];
			}
		}
		return null;
	}

	/**
	 * Returns the interface of <code>target</code> named as <code>si</code> that is assignable to
	 * <code>top</code>, or equivalent to it, or <code>null</code>.
	 */
	public static Class<?> getTargetSharedInterface(Class<?> si, Class<?> top, Feature target) {
		try {
			Class<?> c = Class.forName(packageOf(target.getProvider().getValue(1)) + si.getSimpleName());
			if (c.isInterface() && (top.isAssignableFrom(c) || areEquivalentSharedInterfaces(top, c)))
				return c;
		} catch (ClassNotFoundException e) {
			// No such interface in the target.
		}
		return null;
	}

	public static <T> Proxy<T> newAnonymousProxy(T ref, Feature owner) {
		Proxy<T> proxy = new Proxy<T>();
		proxy.ref = ref;
		setOwner(proxy, owner);
		return proxy;
	}

	/**
	 * Creates an instance of the given interface, owned by <code>owner</code>, whose methods call
	 * the method of the same name and parameter types on <code>ref</code>.
	 */
	public static <T> T newProxy(final Object ref, Class<T> type, Feature owner) {
		T proxy = type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						Method target = ref.getClass().getMethod(method.getName(), method.getParameterTypes());
						target.setAccessible(true);
						try {
							return target.invoke(ref, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				}));
		setOwner(proxy, owner);
		return proxy;
	}
}
