package ej.kf.test.a;

import ej.kf.FeatureEntryPoint;
import ej.kf.Kernel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The entry points of the test feature "a".
 */
public class A implements FeatureEntryPoint {

	/**
	 * What start() saw: its thread, its context owner, and kernel mode before and after
	 * Kernel.enter().
	 */
	public static final LinkedBlockingQueue<Object[]> Seen = new LinkedBlockingQueue<Object[]>();

	@Override
	public void start() {
		// The thread, owner and mode are read before Kernel.enter(), and slot 3 after it, so one
		// entry holds both modes.
		Object[] seen = { Thread.currentThread(), Kernel.getContextOwnerFeature(), Kernel.isInKernelMode(), null };
		Kernel.enter();
		seen[3] = Kernel.isInKernelMode();
		// Pairs the enter() above, so the thread has left kernel mode before the entry is
		// published.
		Kernel.exit();
		Seen.offer(seen);
	}

	@Override
	public void stop() {
	}

	/**
	 * An entry point whose start() throws.
	 */
	public static class Failing extends A {
		@Override
		public void start() {
			throw new IllegalStateException("failing");
		}
	}

	/**
	 * An entry point whose thread ends only once Release is counted down.
	 */
	public static class Stubborn extends A {
		public static final CountDownLatch Release = new CountDownLatch(1);

		@Override
		public void start() {
			// An interrupt is swallowed and the wait resumes, so only Release ends this thread.
			for (;;) {
				try {
					Release.await();
					return;
				} catch (InterruptedException e) {
					// Keeps waiting.
				}
			}
		}
	}

	/**
	 * A class of the feature that implements its shared interface.
	 */
	public static class Hello implements Greeter {
		@Override
		public String get() {
			return "hello from a";
		}
	}
}
