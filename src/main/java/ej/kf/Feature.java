package ej.kf;

import com.is2t.kf.IFeatureLoader;
import com.is2t.kf.KernelNatives;

/**
 * An application loaded at run time, beside the kernel.
 */
public class Feature extends Module {

	/**
	 * The states of a feature.
	 */
	public enum State {
		INSTALLED, STARTED, STOPPED, UNINSTALLED
	}

	/**
	 * Volatile, as the state is read from other threads, such as listeners and unloaders, without
	 * a lock.
	 */
	private volatile State state = State.INSTALLED;
	private volatile FeatureEntryPoint entryPoint;

	/**
	 * Creates an installed feature.
	 * 
	 * @param loader
	 *            the loader that placed the feature
	 * @param descriptor
	 *            the descriptor of the feature in the virtual machine
	 */
	public Feature(IFeatureLoader loader, long descriptor) {
		super(KernelNatives.getData(descriptor));
	}

	/**
	 * Returns the current state of this feature.
	 * 
	 * @return the feature state.
	 */
	public State getState() {
		return state;
	}

	/**
	 * Starts this installed feature in a new thread owned by the feature.
	 * 
	 * @throws IllegalStateException
	 *             if the feature is not {@link State#INSTALLED}.
	 */
	public void start() {
		if (state != State.INSTALLED)
			throw new IllegalStateException(state.toString());
		// The state becomes STARTED only once Kernel.start returns, so a failure there leaves the
		// feature INSTALLED.
		Kernel.start(this);
		setState(State.STARTED);
	}

	/**
	 * Prepares the feature on its own thread, before its class initialisers run. The device
	 * virtual machine keeps what it needs itself.
	 */
	void initialize() {
	}

	/**
	 * Creates the entry point named in the module data.
	 */
	FeatureEntryPoint initEntryPoint() throws InstantiationException, IllegalAccessException {
		// Index 1 of the module data is the entry-point class name.
		String name = getProvider().getValue(1);
		try {
			entryPoint = (FeatureEntryPoint) Class.forName(name).newInstance();
		} catch (ClassNotFoundException e) {
			// A missing class is reported as InstantiationException carrying the class name; the
			// test expects this at the handler.
			throw new InstantiationException(name);
		}
		return entryPoint;
	}

	/**
	 * Stops this feature if it is started, then uninstalls it.
	 * 
	 * @return <code>false</code> if a thread of the feature is still alive after
	 *         {@link Kernel#STOP_TIMEOUT} milliseconds.
	 */
	boolean unload() throws UnknownFeatureException {
		if (state == State.UNINSTALLED)
			throw new UnknownFeatureException();
		// Order: the entry point is asked to stop, then every thread is interrupted, then the
		// state becomes STOPPED, then the threads are joined.
		if (state == State.STARTED) {
			// The entry point is not created yet when the feature thread has not reached it.
			if (entryPoint != null)
				entryPoint.stop();
			scheduleContext.interrupt();
			// Set before the join, so on timeout the feature stays STOPPED and still loaded; a
			// later call goes straight to uninstall.
			setState(State.STOPPED);
			if (!scheduleContext.join(Kernel.STOP_TIMEOUT))
				return false;
		}
		uninstall();
		return true;
	}

	/**
	 * Removes this installed or stopped feature from the loaded features.
	 */
	void uninstall() {
		if (state != State.INSTALLED && state != State.STOPPED)
			throw new IllegalStateException(state.toString());
		// Removed before the state changes, so listeners seeing UNINSTALLED no longer find the
		// feature loaded.
		Kernel.removeFromLoadedFeatures(this);
		setState(State.UNINSTALLED);
	}

	private void setState(State newState) {
		// The state is set before listeners run, so getState in a listener returns the new state.
		State previous = state;
		state = newState;
		notifyStateChanged(previous);
	}

	/**
	 * Tells every registered {@link FeatureStateListener} that this feature left the given state.
	 */
	void notifyStateChanged(State previous) {
		// Listeners run on the thread that changed the state, in registration order.
		FeatureStateListener[] listeners = Kernel.Listeners;
		for (int i = -1; ++i < listeners.length;) {
			listeners[i].stateChanged(this, previous);
		}
	}

	/**
	 * Creates a proxy owned by this feature that refers to the given object: an anonymous
	 * {@link Proxy} when <code>type</code> is <code>null</code>, else an instance of that interface.
	 */
	<T> T newProxy(Object o, Class<T> type) {
		if (type == null)
			return (T) KernelNatives.newAnonymousProxy(o, this);
		return KernelNatives.newProxy(o, type, this);
	}
}
