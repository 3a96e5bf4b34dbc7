package com.is2t.kf;

import com.is2t.tools.ArrayTools;

/**
 * The threads of a module.
 */
public class ScheduleContext {

	private Thread[] threads = new Thread[0];

	public synchronized void addThread(Thread thread) {
		// Copy-on-write: interrupt and join read a snapshot without taking the lock.
		threads = (Thread[]) ArrayTools.add(threads, thread);
	}

	/**
	 * Adds the given thread and starts it.
	 */
	public void startThread(Thread thread) {
		addThread(thread);
		thread.start();
	}

	/**
	 * Interrupts every thread.
	 */
	public void interrupt() {
		Thread[] threads = this.threads;
		// Threads added after the snapshot is read are not interrupted.
		for (int i = -1; ++i < threads.length;) {
			threads[i].interrupt();
		}
	}

	/**
	 * Waits at most <code>timeout</code> milliseconds for every thread to end.
	 * 
	 * @return <code>false</code> if a thread is still alive.
	 */
	public boolean join(long timeout) {
		Thread[] threads = this.threads;
		// One deadline for all threads: the whole call waits at most timeout, not timeout per
		// thread.
		long end = System.currentTimeMillis() + timeout;
		try {
			for (int i = -1; ++i < threads.length;) {
				long left = end - System.currentTimeMillis();
				// Skipped at zero, since join(0) would wait forever.
				if (left > 0)
					threads[i].join(left);
				if (threads[i].isAlive())
					return false;
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that join cleared.
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}
}
