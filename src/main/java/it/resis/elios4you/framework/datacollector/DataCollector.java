/*
 * Runs collect on one daemon thread, then sleeps for the current speed's interval: 1000 ms for
 * FAST, the default, or 5000 ms for SLOW. start does nothing while running. stop interrupts the
 * thread and drops it.
 */
package it.resis.elios4you.framework.datacollector;

/**
 * Polls its source on a thread of its own, once each interval of the update speed.
 */
public abstract class DataCollector {

	public enum UpdateSpeed {
		SLOW(5000), FAST(1000);

		private final int interval;

		UpdateSpeed(int interval) {
			this.interval = interval;
		}
	}

	private volatile UpdateSpeed updateSpeed = UpdateSpeed.FAST;
	private volatile Thread thread;

	protected abstract void collect();

	public abstract void clear();

	public synchronized void start() {
		if (thread != null)
			return;
		thread = new Thread("DataCollector") {
			@Override
			public void run() {
				// The thread loops only while it is still the current one, so after stop followed
				// by start, an old thread ends at its next check.
				while (thread == this) {
					collect();
					try {
						// The speed is read on every cycle, so a change takes effect after the
						// current sleep.
						Thread.sleep(updateSpeed.interval);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	public void setUpdateUpdateSpeed(UpdateSpeed updateSpeed) {
		this.updateSpeed = updateSpeed;
	}
}
