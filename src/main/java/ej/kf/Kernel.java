package ej.kf;

import com.is2t.kf.DefaultExceptionHandler;
import com.is2t.kf.FeatureFinalizer;
import com.is2t.kf.IFeatureLoader;
import com.is2t.kf.IKernelFeatureLoader;
import com.is2t.kf.InstalledFeatureLoader;
import com.is2t.kf.KFResourceManager;
import com.is2t.kf.KernelNatives;
import com.is2t.kf.KernelSupport;
import com.is2t.kf.ModuleData;
import com.is2t.kf.StaticFeatureLoader;
import com.is2t.tools.ArrayTools;

import ej.lang.ResourceManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class represents the kernel. This is the root module that manages all
 * the loaded features.
 */
public class Kernel extends Module implements IKernelFeatureLoader {

	/**
	 * These arrays are only replaced by add and remove, which are synchronised on the class.
	 */
	static FeatureStateListener[] Listeners = new FeatureStateListener[0];
	static ResourceControlListener[] ResourceControlListeners = new ResourceControlListener[0];
	static Converter<?>[] Converters;
	static final long STOP_TIMEOUT = 2000L;

	private static Kernel INSTANCE;
	private static Feature[] LoadedFeatures;

	public static UncaughtExceptionHandler handler;

	public static final String KF_PROPERTY_PREFIX = "com.is2t.kf.";

	static {
		if (!KernelNatives.initialize())
			throw new RuntimeException();

		// Load installed features
		ArrayList<Feature> features = new ArrayList<Feature>();
		int nbInstalledFeatures = KernelNatives.getMaxNbInstalledFeatures();
		InstalledFeatureLoader loader = new InstalledFeatureLoader();
		// The loop visits slots 0 to nbInstalledFeatures - 1. A descriptor of -1 marks an empty
		// slot, which is skipped.
		for (int i = -1; ++i < nbInstalledFeatures;) {

			// Get the descriptor (may be -1 if none found)
			long featureSectionDescriptor = KernelNatives.getInstalledFeatureDescriptor(i);
			if (featureSectionDescriptor != -1) {

				// Create the corresponding feature
				Feature f = new Feature(loader, featureSectionDescriptor);
				features.add(f);

				// Register
				f.notifyStateChanged(null);
			}
		}
		LoadedFeatures = features.toArray(new Feature[features.size()]);

		// Create the kernel module
		INSTANCE = new Kernel(KernelNatives.getData(-1));

		// Initialize the kernel:
		// - Set default exception handler
		handler = new DefaultExceptionHandler();

		// - Set default Resource Manager
		ResourceManager.setResourceManager(new KFResourceManager());

		// - Set feature loaders:
		// 1 - check if there is a property set explaining which class is
		// the class
		// that must be used in order to install features. If there is a
		// property, then this class is instanced and used in order to
		// install features. If no property is set, then the default
		// loader is used.
		String property = System.getProperty(KF_PROPERTY_PREFIX + "dynamic.loader");

		// 2 - Set up the loader that knows how to handle non relocatable
		// features
		IFeatureLoader defaultLoader = new StaticFeatureLoader();

		IFeatureLoader[] loaders;
		// If the property names a class that cannot be loaded, instantiated or cast to
		// IFeatureLoader, the stack trace is printed and the static initialiser fails. Kernel
		// class initialisation fails with it.
		if (property != null) {
			IFeatureLoader featureLoader = null;
			try {
				featureLoader = (IFeatureLoader) Class.forName(property).newInstance();
			} catch (Throwable t) {
				t.printStackTrace();
				throw new RuntimeException();
			}
			loaders = new IFeatureLoader[] { featureLoader, defaultLoader };
		} else {
			loaders = new IFeatureLoader[] { defaultLoader };
		}

		// FEATURE_LOADERS is declared further down without an initializer, so this assignment is
		// kept. Giving that declaration an initializer would overwrite it, because static
		// initializers run in textual order.
		FEATURE_LOADERS = loaders;

		// - add default feature converter
		Converters = new Converter[0];
		addConverter(new Converter<Object>() {
			@Override
			public Object convert(Object source, Feature targetOwner) {
				return bindProxy(source, null, targetOwner);
			}

			@Override
			public Class<Object> getType() {
				return Object.class;
			}
		});

		// - Initialize the finalizer

		// Create monitor that listens to the unreferenced objects
		FeatureFinalizer.initialize();
	}

	private Kernel(ModuleData data) {
		super(data);
		scheduleContext.addThread(Thread.currentThread());
	}

	/**
	 * Returns the kernel module.
	 * 
	 * @return the kernel module.
	 */
	public static Kernel getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads the specified input stream content as a new feature.
	 * <p>
	 * Click {@link #install(InputStream)} to know more.
	 * 
	 * @param is
	 *            the resource feature stream
	 * @return the feature loaded
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws InvalidFormatException
	 *             if an error occurs while parsing the stream content
	 * @throws IncompatibleFeatureException
	 *             if the loaded feature is not compatible with the running
	 *             kernel
	 * @throws AlreadyLoadedFeatureException
	 *             if the feature which is being loaded is already loaded
	 */
	public static Feature load(InputStream is) throws IOException, InvalidFormatException,
			IncompatibleFeatureException, AlreadyLoadedFeatureException {

		// Load the feature
		Feature f = install(is);

		// Start the feature
		f.start();
		return f;
	}

	/* Initializes the loaders */
	private static IFeatureLoader[] FEATURE_LOADERS;
	/**
	 * This is the number of leading stream bytes that each loader uses to decide whether it can
	 * load the stream.
	 */
	private static final int SIGNATURE_LENGTH = 4;

	/**
	 * Installs the specified input stream content as a new feature, loading the
	 * classes of the stream content into the address space, but does not start
	 * it.
	 * <p>
	 * A state changed event is fired with a <code>null</code> event.
	 * 
	 * @param is
	 *            the resource feature stream
	 * @return the feature loaded
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws InvalidFormatException
	 *             if an error occurs while parsing the stream content
	 * @throws IncompatibleFeatureException
	 *             if the loaded feature is not compatible with the running
	 *             kernel
	 * @throws AlreadyLoadedFeatureException
	 *             if the feature which is being loaded is already loaded
	 * 
	 * @see com.is2t.kf.StaticFeatureLoader
	 * @see com.is2t.kf.InstalledFeatureLoader
	 * @see FeatureStateListener
	 */
	public static Feature install(InputStream is) throws IOException, InvalidFormatException,
			IncompatibleFeatureException, AlreadyLoadedFeatureException {

		// Read the feature signature
		IFeatureLoader[] loaders = FEATURE_LOADERS;
		int nbLoaders = loaders.length;
		byte[] signature = new byte[SIGNATURE_LENGTH];
		// The first SIGNATURE_LENGTH bytes are consumed here, so the loader gets them through the
		// signature argument and reads the rest from the stream. A shorter stream is not rejected
		// at this point. The partly read signature is still offered to each loader, and
		// InvalidFormatException(1) follows if none accepts it.
		try {
			new DataInputStream(is).readFully(signature);
		} catch (EOFException e) {
			// Silently ignored.
		}
		// Loaders are asked in array order, so a loader named by the dynamic.loader property takes
		// precedence over the StaticFeatureLoader.
		for (int i = -1; ++i < nbLoaders;) {
			IFeatureLoader loader = loaders[i];
			if (loader.canLoad(signature)) {
				Feature f;
				// Locking on the loader serialises loads that go through the same loader. Loads
				// through different loaders can run at the same time.
				synchronized (loader) {
					f = loader.load(INSTANCE /* kernel */, signature, is);

				}

				// Freed slots (set to null by removeFromLoadedFeatures) are reused, searching from
				// the end, before the array grows. For example, [A, null, B] gets the new feature
				// at index 1, while [A, B] grows to three entries. All changes to LoadedFeatures
				// happen under the Kernel.class lock.
				synchronized (Kernel.class) {
					int slot = LoadedFeatures.length;
					while (--slot >= 0) {
						if (LoadedFeatures[slot] == null) {
							LoadedFeatures[slot] = f;
							break;
						}
					}
					if (slot < 0) {
						LoadedFeatures = (Feature[]) ArrayTools.add(LoadedFeatures, f);
					}
				}

				// Notify the loading
				f.notifyStateChanged(null);
				return f;
			}
		}

		// There is no loader which can understand the given signature,
		// so we throw an exception.
		throw new InvalidFormatException(1);
	}

	/**
	 * Starts the given feature in a new thread owned by the feature.
	 * 
	 * @param f
	 *            the feature to start
	 */
	static void start(final Feature f) {

		// The thread body runs in order: initialise, run class initialisers, create the entry
		// point, then call start. A RuntimeException from the class initialisers is rethrown as
		// ExceptionInInitializerError and ends this thread. Entry point creation failures and any
		// Throwable from start go to KernelSupport.uncaughtException. The second constructor
		// argument is the thread name.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				f.initialize();

				try {
					// Execute clinits
					KernelNatives.execClinitWrapper(f);
				} catch (RuntimeException t) {
					// Rethrow the exception on the feature thread,
					// wrapped into an ExceptionInInitializerError
					throw new ExceptionInInitializerError(t);
				}

				// Create the entry point
				FeatureEntryPoint fep;
				try {
					fep = f.initEntryPoint();
				} catch (InstantiationException e) {
					KernelSupport.uncaughtException(e);
					return;
				} catch (IllegalAccessException e) {
					KernelSupport.uncaughtException(e);
					return;
				}

				// Start the feature
				try {
					fep.start();
				} catch (Throwable t) {
					KernelSupport.uncaughtException(t);
				}

			}
		}, f.getName());

		// Set the current state as started
		KernelNatives.setStarted(f);

		// Set the thread as owned by the feature
		KernelNatives.setOwner(thread, f);

		// Associate the thread with the Feature
		f.scheduleContext.startThread(thread);
	}

	/**
	 * Returns all the features loaded on the platform.
	 * 
	 * @return an array of the loaded features.
	 */
	public static synchronized Feature[] getAllLoadedFeatures() {
		// This returns a new array without the null slots, so callers never see freed entries.
		ArrayList<Feature> features = new ArrayList<Feature>();
		for (Feature f : LoadedFeatures) {
			if (f != null) {
				features.add(f);
			}
		}
		return features.toArray(new Feature[features.size()]);
	}

	/**
	 * Returns the given object's module owner.
	 * 
	 * @param o
	 *            the object.
	 * @return the object's owner.
	 * @throws NullPointerException
	 *             if <code>o</code> is <code>null</code>.
	 */
	public static synchronized Module getOwner(Object o) {
		if (o == null)
			throw new NullPointerException();
		return KernelNatives.getOwner(o);
	}

	/**
	 * Returns the owner of the current execution context.
	 * 
	 * @return the owner module.
	 */
	public static synchronized Module getContextOwner() {
		return KernelNatives.getContextOwner();
	}

	/**
	 * Returns the owner feature of the current execution context or
	 * <code>null</code> if the owner is the kernel.
	 * 
	 * @return the owner feature.
	 */
	public static synchronized Feature getContextOwnerFeature() {
		Module owner = KernelNatives.getContextOwner();
		if (owner == INSTANCE) {
			return null;
		} else {
			return (Feature) owner;
		}
	}

	/**
	 * Changes the current execution context to the kernel module only from the
	 * current thread.
	 */
	public static void enter() {
		KernelNatives.enter();
	}

	/**
	 * Leaves the kernel execution context for the current thread.
	 */
	public static void exit() {
		KernelNatives.exit();
	}

	/**
	 * Sets the given exception handler as the default exception handler.
	 * <p>
	 * Calling this method with <code>null</code> as argument restores the
	 * default exception handler.
	 * 
	 * @param handler
	 *            the new uncaught exception handler
	 */
	public static void setUncaughtExceptionHandler(UncaughtExceptionHandler handler) {
		// The parameter hides the static field, so the field has to be named as Kernel.handler.
		// Passing null installs a new default handler.
		if (handler == null) {
			handler = new DefaultExceptionHandler();
		}
		Kernel.handler = handler;
	}

	/**
	 * Returns <code>true</code> if the current thread is running in kernel
	 * mode.
	 * 
	 * @return <code>true</code> if the current thread is running in kernel
	 *         mode.
	 */
	public static boolean isInKernelMode() {
		return Kernel.getContextOwner() == Kernel.getInstance();
	}

	/**
	 * Checks if the given feature does not conflict with an already loaded
	 * feature. The following checks are performed:
	 * <ul>
	 * <li>Checks the kernel signature.</li>
	 * <li>Checks the loaded features do not have the same UID.</li>
	 * </ul>
	 * 
	 * @param expectedKernelSignature
	 *            the kernel signature that must be checked
	 * @param uid
	 *            the feature UID to check
	 * @return <code>false</code> when no conflict is found.
	 * @throws AlreadyLoadedFeatureException
	 *             if a feature with the same UID is already loaded
	 * @throws IncompatibleFeatureException
	 *             if the kernel signature does not match
	 */
	@Override
	public boolean checkLoadedFeature(byte[] expectedKernelSignature, byte[] uid)
			throws AlreadyLoadedFeatureException, IncompatibleFeatureException {

		// The kernel signature is checked before the UID scan, so a mismatch throws
		// IncompatibleFeatureException even when the UID is also a duplicate.
		if (!KernelNatives.checkKernelSignature(expectedKernelSignature)) {
			throw new IncompatibleFeatureException();
		}

		final int uidLength = uid.length;

		// Check if the same UID is currently loaded
		Feature[] loadedFeatures = LoadedFeatures;
		for (int i = loadedFeatures.length; --i >= 0;) {
			Feature loadedFeature = loadedFeatures[i];
			if (loadedFeature == null) {
				continue;
			}
			byte[] loadedUID = loadedFeature.getUID();
			final int loadedUIDLength = loadedUID.length;
			// UIDs match only when they have equal length and equal bytes. Null slots are skipped.
			// A return value of false means no conflict.
			if (uidLength == loadedUIDLength) {
				boolean match = true;
				for (int j = uidLength; --j >= 0;) {
					if (uid[j] != loadedUID[j]) {
						match = false;
						break;
					}
				}
				if (match) {
					throw new AlreadyLoadedFeatureException(loadedFeature);
				}
			}
		}

		return false;
	}

	/**
	 * Returns the {@link Feature} that has the given name.
	 * 
	 * @param name
	 *            the feature's name
	 * @return the found feature or <code>null</code> if no such feature is
	 *         loaded.
	 */
	public static Feature getFeatureByName(String name) {
		Feature[] loadedFeatures = LoadedFeatures;
		for (int i = loadedFeatures.length; --i >= 0;) {
			Feature f = loadedFeatures[i];
			// The search runs from the highest index, and the first feature whose name equals the
			// argument is returned.
			if (f != null && f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Uninstalls the given feature.
	 * 
	 * @param f
	 *            the feature to uninstall.
	 */
	public static void uninstall(Feature f) {
		f.uninstall();
	}

	static synchronized void removeFromLoadedFeatures(Feature featureToRemove) {
		for (int i = LoadedFeatures.length; --i >= 0;) {
			if (LoadedFeatures[i] == featureToRemove) {
				// The slot is set to null rather than removed, so the array never shrinks. install
				// fills such slots, and readers skip them.
				LoadedFeatures[i] = null;
			}
		}
	}

	/**
	 * Unloads the given feature
	 * 
	 * @param f
	 *            the feature to unload
	 * @return <code>true</code> if the feature has been unloaded,
	 *         <code>False</code> otherwise.
	 * @throws UnknownFeatureException
	 *             if the specified feature is not loaded.
	 */
	public static boolean unload(Feature f) throws UnknownFeatureException {
		return f.unload();
	}

	/**
	 * Registers the specified feature state listener. The listener will be
	 * notified when a feature is in transition phase.
	 * 
	 * @param listener
	 *            the listener to register
	 */
	public static synchronized void addFeatureStateListener(FeatureStateListener listener) {
		if (listener == null)
			throw new NullPointerException();
		Listeners = (FeatureStateListener[]) ArrayTools.add(Listeners, listener);
	}

	/**
	 * Removes the specified feature state listener.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public static synchronized void removeFeatureStateListener(FeatureStateListener listener) {
		Listeners = (FeatureStateListener[]) ArrayTools.remove(Listeners, listener);
	}

	/**
	 * Registers the specified resource control listener.
	 * 
	 * @param listener
	 *            the listener to register
	 */
	public static synchronized void addResourceControlListener(ResourceControlListener listener) {
		if (listener == null)
			throw new NullPointerException();
		ResourceControlListeners = (ResourceControlListener[]) ArrayTools.add(ResourceControlListeners, listener);
	}

	/**
	 * Removes the specified resource control listener.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public static synchronized void removeResourceControlListener(ResourceControlListener listener) {
		ResourceControlListeners = (ResourceControlListener[]) ArrayTools.remove(ResourceControlListeners, listener);
	}

	@Override
	public boolean canLoadDynamicFeature() {
		return KernelNatives.canLoadDynamicFeature();
	}

	@Override
	public long loadFeatureByIndex(long featuresHeaderStart, int index) {
		return KernelNatives.loadFeatureByIndex(featuresHeaderStart, index);
	}

	/**
	 * Binds the given object to the specified feature.
	 * 
	 * @param o
	 *            the object to bind
	 * @param targetType
	 *            the type of the bound object
	 * @param targetOwner
	 *            the target feature
	 * @return an object loadable by the target feature.
	 * @throws IllegalStateException
	 *             if <code>targetOwner</code> is not started.
	 * @throws IllegalAccessError
	 *             if <code>o</code> cannot be accessed by the given target
	 *             feature.
	 */
	public static <T> T bind(T o, Class<T> targetType, Feature targetOwner) {
		Feature.State targetOwnerState = targetOwner.getState();
		// Binding is only allowed while the target feature is STARTED. Any other state throws
		// IllegalStateException with that state's name.
		if (targetOwnerState != Feature.State.STARTED)
			throw new IllegalStateException(targetOwnerState.toString());

		// If "s3 mode" property is set, do nothing.
		if (Boolean.getBoolean(KF_PROPERTY_PREFIX + "s3.mode")) {
			return o;
		}

		// When the target type is owned by the target feature, a proxy is built directly.
		// Otherwise the call goes through shared interfaces or the converters.
		if (Kernel.getOwner(targetType) == targetOwner) {
			return bindProxy(o, targetType, targetOwner);
		} else {
			return convert(o, targetType, targetOwner);
		}
	}

	private static <T> T bindProxy(T source, Class<T> targetInterface, Module targetOwner) {
		// A feature is required as the target. The final cast to Feature relies on this check.
		if (targetOwner == getInstance())
			throw new IllegalArgumentException();

		Object o = source;
		// A Proxy is unwrapped first so that no proxy of a proxy is created. If the referenced
		// object already belongs to the target, it is returned directly.
		if (o instanceof Proxy) {
			o = ((Proxy) o).ref;
		}

		// Validates object sharing
		if (o == null) {
			return null;
		}
		if (getOwner(o) == targetOwner) {
			// The object already belongs to the target: check that it
			// implements the target interface, if any.
			if (targetInterface != null && !targetInterface.isInstance(o))
				throw new IllegalAccessError();
			return (T) o;
		}

		// Create the proxy
		return ((Feature) targetOwner).newProxy(o, targetInterface);
	}

	/**
	 * Runs the given runnable inside the context execution of the given module.
	 * 
	 * @param contextOwner
	 *            the module execution context
	 * @param runnable
	 *            the runnable to execute
	 */
	public static void runUnderContext(Module contextOwner, final Runnable runnable) {

		// Enter in the kernel
		enter();

		// Check that the runnable is owned by an allowed module.
		Module runnableOwner = getOwner(runnable);
		Kernel kernel = getInstance();

		// A kernel context accepts only kernel-owned runnables. A feature context accepts
		// runnables owned by that same feature, or kernel runnables run through a wrapper. Any
		// other owner throws IllegalAccessError.
		if (contextOwner == kernel) {
			// Only a runnable owned by the kernel can run in the kernel
			// context.
			if (runnableOwner != kernel) {
				throw new IllegalAccessError();
			}
			runnable.run();
		} else {
			final Feature feature = (Feature) contextOwner;
			if (runnableOwner == kernel) {
				// A kernel runnable is run through a wrapper owned by the
				// target feature.
				Runnable runnableWrapper = new Runnable() {

					@Override
					public void run() {
						runnable.run();
					}

				};
				// Only the wrapper is made feature-owned. The kernel runnable it calls keeps its
				// owner.
				KernelNatives.setOwner(runnableWrapper, feature);
				runnableWrapper.run();
			} else {
				// If both features are the same, we can run the runnable
				// right now.
				if (runnableOwner != feature) {
					throw new IllegalAccessError();
				} else {
					runnable.run();
				}
			}
		}
	}

	/**
	 * Sets the owner of the given object to the specified module.
	 * 
	 * @param object
	 *            the object to change the owner
	 * @param newOwner
	 *            the new owner of the object
	 */
	public static void setOwner(Object object, Module newOwner) {
		if (object == null || newOwner == null)
			throw new NullPointerException();

		// Set the owner
		Feature featureOwner;
		// The kernel module is passed to the natives as null. clone and newProxy follow the same
		// rule.
		if (newOwner == INSTANCE) {
			featureOwner = null;
		} else {
			featureOwner = (Feature) newOwner;
		}
		KernelNatives.setOwner(object, featureOwner);
	}

	/**
	 * Clones the given object to the given module.
	 * <p>
	 * If <code>from</code> is neither clonable nor an array, a
	 * {@link CloneNotSupportedException} is thrown.
	 * 
	 * @param from
	 *            the object to clone
	 * @param toOwner
	 *            the new clone's owner
	 * @return the cloned object.
	 * @throws NullPointerException
	 *             if <code>from</code> or <code>toOwner</code> is
	 *             <code>null</code>.
	 */
	public static <T> T clone(T from, Module toOwner) throws CloneNotSupportedException {
		if (from != null && toOwner != null) {
			// Strings are handled before the Cloneable check, because String would otherwise be
			// rejected.
			if (from instanceof String) {
				return (T) cloneString((String) from, toOwner);
			}
			if (!(from instanceof Cloneable) && !from.getClass().isArray()) {
				throw new CloneNotSupportedException();
			} else {
				Feature toFeatureOwner;
				if (toOwner == INSTANCE) {
					toFeatureOwner = null;
				} else {
					toFeatureOwner = (Feature) toOwner;
				}
				return (T) KernelNatives.clone(from, toFeatureOwner);
			}
		} else {
			throw new NullPointerException();
		}
	}

	/**
	 * Creates a clone of the given string. To create the clone, the string's
	 * char array is copied and owned by the target module. Then a new
	 * string is built from that array under the target context and owned by
	 * the target module.
	 */
	private static String cloneString(final String from, final Module toOwner) {

		enter();

		// The copied char array is given to the target module first. The String object is then
		// built from it inside the target context and given to the target module too.
		char[] chars = from.toCharArray();
		setOwner(chars, toOwner);

		final String[] resultTmp = new String[1];
		runUnderContext(toOwner, new Runnable() {

			@Override
			public void run() {
				final String s = new String(chars);
				setOwner(s, toOwner);
				enter();
				resultTmp[0] = s;
			}
		});

		return resultTmp[0];
	}

	/**
	 * Adds the given converter. Only one converter can handle the conversion of
	 * all instances of a given type. If a converter for the given type is
	 * already added, an {@link IllegalArgumentException} is thrown.
	 * <p>
	 * Converter must be considered as a reflection extension point that allows
	 * custom proxy mechanism to be plugged in the platform.
	 * 
	 * @param converter
	 *            the converter to add
	 */
	public static synchronized void addConverter(Converter<?> converter) {
		Class<?> type = converter.getType();

		// Search for the converter index
		Converter<?>[] converters = Converters;
		int nbConverters = converters.length;

		int insertIndex = 0;

		// The new converter goes just before the first existing converter whose type is a
		// supertype of it, or at index 0 if there is none. Subtypes therefore precede supertypes.
		// Starting from [Object], adding List gives [List, Object], and then adding ArrayList
		// gives [ArrayList, List, Object].
		for (int i = -1; ++i < nbConverters;) {
			Converter<?> current = converters[i];
			Class<?> currentType = current.getType();

			if (currentType == type)
				throw new IllegalArgumentException();

			if (currentType.isAssignableFrom(type)) {
				insertIndex = i;
				break;
			}
		}

		Converter<?>[] newConverters = new Converter[nbConverters + 1];
		if (insertIndex > 0) {
			System.arraycopy(converters, 0, newConverters, 0, insertIndex);
		}
		if (nbConverters - insertIndex > 0) {
			System.arraycopy(converters, insertIndex, newConverters, insertIndex + 1, nbConverters - insertIndex);
		}
		newConverters[insertIndex] = converter;
		Converters = newConverters;
	}

	/**
	 * Removes the given converter.
	 * 
	 * @param converter
	 *            the converter to remove
	 */
	public static synchronized void removeConverter(Converter<?> converter) {
		Class<?> type = converter.getType();

		// Search for the converter index
		Converter<?>[] converters = Converters;
		int nbConverters = converters.length;

		int removeIndex = -1;

		for (int i = -1; ++i < nbConverters;) {
			Converter<?> current = converters[i];
			Class<?> currentType = current.getType();

			if (currentType == type) {
				removeIndex = i;
				break;
			}
		}

		// No converter registered for this type
		if (removeIndex < 0) {
			return;
		}

		// This is only reached when a matching type was found, so nbConverters is at least 1 and
		// the new length is never negative.
		Converter<?>[] newConverters = new Converter[nbConverters - 1];
		if (removeIndex > 0) {
			System.arraycopy(converters, 0, newConverters, 0, removeIndex);
		}
		if (nbConverters - removeIndex - 1 > 0) {
			System.arraycopy(converters, removeIndex + 1, newConverters, removeIndex, nbConverters - removeIndex - 1);
		}
		Converters = newConverters;
	}

	/**
	 * Returns the converter for the given types.
	 * 
	 * @param runtimeType
	 *            the runtime type of the converted instance
	 * @param compiletimeType
	 *            the compile-time type of the converted instance
	 * @return the corresponding converter or <code>null</code> if no converter
	 *         was found.
	 */
	public static <T> Converter<T> getConverter(Class<? extends T> runtimeType, Class<? extends T> compiletimeType) {
		// Check the conversion
		Converter<?>[] converters = Converters;
		int nbConverters = converters.length;
		for (int i = -1; ++i < nbConverters;) {
			Converter<?> current = converters[i];
			Class<?> currentType = current.getType();
			// Because more specific types come first, the first hit is the most specific converter
			// whose type lies between runtimeType and compiletimeType. For compile-time List and
			// runtime ArrayList, a List converter matches, but Object fails the lower bound.
			if (currentType.isAssignableFrom(runtimeType)) {
				// lower bound
				if (compiletimeType.isAssignableFrom(currentType)) {
					return (Converter<T>) current;
				}
				// upper bound
				// - Currently we do not support this type of conversion
				// as we do not have a valid case that requires it.
			}
		}
		return null;
	}

	/**
	 * Binds the given instance to the specified feature using the corresponding
	 * converter.
	 * 
	 * @param o
	 *            the instance to bind
	 * @param compiletimeType
	 *            the instance type
	 * @param targetOwner
	 *            the target feature
	 * @return the new instance.
	 */
	protected static <T> T convert(T o, Class<? extends T> compiletimeType, Feature targetOwner) {

		// First get the shared interface of the executed class
		if (compiletimeType.isInterface()) {
			// For interface types, the shared interface route is tried first. Converters are used
			// only when no source or target shared interface is found.
			Class<?> si = KernelNatives.getImplementedSharedInterface(o.getClass(), compiletimeType);
			if (si != null) {
				Class<T> targetSI = (Class<T>) KernelNatives.getTargetSharedInterface(si, compiletimeType, targetOwner);
				if (targetSI != null) {
					// The target shared interface has been found, create the
					// normal proxy
					return bindProxy(o, targetSI, targetOwner);
				}
			}
		}

		// Check the converter
		Converter<T> converter = getConverter((Class<? extends T>) o.getClass(), compiletimeType);
		if (converter == null)
			throw new IllegalAccessError();

		T result = converter.convert(o, targetOwner);

		// Validate the result
		Module resultOwner = Kernel.getOwner(result);
		// Whatever a converter returns must be owned by the target feature, or the bind fails with
		// IllegalAccessError.
		if (resultOwner != targetOwner)
			throw new IllegalAccessError();

		return result;
	}

	/**
	 * Returns <code>True</code> if the given class is a shared interface.
	 */
	public static boolean isSharedInterface(Class<?> c) {
		return KernelNatives.isSharedInterface(c);
	}

	/**
	 * Creates a new anonymous proxy for the given object that must be belong to
	 * the given owner.
	 * <p>
	 * The returned proxy is a component that can be used by a feature in order
	 * to return a {@link Proxy} of itself to another feature.
	 * 
	 * @param ref
	 *            the object the proxy is refering to
	 * @param owner
	 *            the ref's owner
	 * @return an anonymous proxy.
	 */
	public static <T> Proxy<T> newProxy(T ref, Module owner) {
		Feature featureOwner;
		if (owner == INSTANCE)
			featureOwner = null;
		else
			featureOwner = (Feature) owner;
		return KernelNatives.newAnonymousProxy(ref, featureOwner);
	}

	/**
	 * Checks if the given class is an application programming interface (API).
	 * 
	 * @param c
	 *            the class to check
	 * @return <code>true</code> if the class is an API, <code>false</code>
	 *         otherwise.
	 */
	public static boolean isAPI(Class<?> c) {
		return KernelNatives.isAPI(c);
	}

	/**
	 * Checks if the given shared interfaces are equivalents, i.e. are related
	 * to the same API.
	 * 
	 * @param si1
	 *            the first SI to check
	 * @param si2
	 *            the second SI to check
	 * @return <code>true</code> if the given SI's are equivalents,
	 *         <code>false</code> otherwise.
	 */
	public static boolean areEquivalentSharedInterfaces(Class<?> si1, Class<?> si2) {
		return KernelNatives.areEquivalentSharedInterfaces(si1, si2);
	}

	/**
	 * Returns the corresponding shared interface of <code>si</code> in the
	 * given <code>top</code> interface and target feature.
	 * <p>
	 * The top interface must be either a shared interface or owned by the
	 * kernel.
	 * 
	 * @param si
	 *            the shared interface to get
	 * @param top
	 *            the top shared interface or kernel interface
	 * @param target
	 *            the shared interface owner
	 * @return the corresponding shared interface
	 * @throws IllegalArgumentException
	 *             if <code>si</code> or <code>top</code> does not represent a
	 *             valid interface or if <code>si</code> does not extend or
	 *             implement <code>top</code>.
	 */
	public static Class<?> getSharedInterface(Class<?> si, Class<?> top, Feature target) {
		// si must be a shared interface, top must be a shared interface or owned by the kernel,
		// and si must be assignable to top. When target already owns si, si is returned unchanged.
		if (isSharedInterface(si) && (isSharedInterface(top) || getOwner(top) == INSTANCE) && isAssignableFrom(top, si)) {
			return getOwner(si) == target ? si : KernelNatives.getTargetSharedInterface(si, top, target);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns the corresponding shared interface of <code>si</code> in the
	 * given target feature.
	 * 
	 * @param si
	 *            the shared interface to get
	 * @param target
	 *            the shared interface owner
	 * @return the corresponding shared interface
	 * @throws IllegalArgumentException
	 *             if <code>si</code> does not represents a shared interface.
	 */
	public static Class<?> getEquivalentSharedInterface(Class<?> si, Feature target) {
		if (!isSharedInterface(si)) {
			throw new IllegalArgumentException();
		}
		return getOwner(si) == target ? si : KernelNatives.getTargetSharedInterface(si, si, target);
	}

	/**
	 * Returns the corresponding implemented shared interface of instances of
	 * the specified class.
	 * 
	 * @param c
	 *            the class to check
	 * @param topInterface
	 *            the top interface to use
	 * @return the corresponding shared interface.
	 * @throws IllegalArgumentException
	 *             if <code>c</code> is owned by the kernel, if <code>c</code>
	 *             represents an array, if <code>topInterface</code> does not
	 *             represent an interface or if <code>c</code> does not
	 *             implement or extend <code>topInterface</code>
	 */
	public static Class<?> getImplementedSharedInterface(Class<?> c, Class<?> topInterface) {
		// c must not be owned by the kernel or be an array, and must be assignable to
		// topInterface, which has to be an interface.
		if (getOwner(c) != Kernel.getInstance() && !c.isArray() && topInterface.isInterface()
				&& isAssignableFrom(topInterface, c)) {
			return KernelNatives.getImplementedSharedInterface(c, topInterface);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * An IllegalAccessError from the check is turned into false, so callers throw
	 * IllegalArgumentException instead.
	 */
	private static boolean isAssignableFrom(Class<?> c1, Class<?> c2) {
		try {
			return c1.isAssignableFrom(c2);
		} catch (IllegalAccessError e) {
			return false;
		}
	}
}
