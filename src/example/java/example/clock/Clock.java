package example.clock;

import ej.kf.FeatureEntryPoint;

/**
 * The entry point of the example feature: it ticks until it is stopped.
 */
public class Clock implements FeatureEntryPoint {

	private boolean stopped;

	@Override
	public synchronized void start() {
		System.out.println("clock: started on thread " + Thread.currentThread().getName());
		while (!stopped) {
			try {
				// wait releases the monitor so the synchronized stop() can set the flag; the loop
				// then re-checks it.
				wait(1000);
			} catch (InterruptedException e) {
				// An interrupt also ends the loop.
				break;
			}
		}
		System.out.println("clock: stopped");
	}

	@Override
	public synchronized void stop() {
		stopped = true;
		// Wakes start() at once instead of after up to a second.
		notifyAll();
	}
}
