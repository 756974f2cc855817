/*
 * Runs submitted tasks one at a time on one thread started by the constructor. submit passes a
 * task through the shared field r and wakes that thread. A second submit before the thread takes
 * the task throws, and interrupting the thread ends the loop.
 */
package com.lorvomex.client.util;

public class BackgroundWorker implements Runnable {

	private Runnable r;

	// ready to accept a new task.
	private boolean running = true;

	private Thread t;

	public BackgroundWorker() {
		t = new Thread(this);
		t.start();
	}

	public void submit(Runnable r) {
		synchronized (this) {
			if (!this.running) {
				throw new IllegalStateException("no worker available");
			}
			if (this.r != null) {
				throw new IllegalStateException("worker unavailable");
			}
			this.r = r;
			this.notify();
		}

	}

	public void run() {
		while (true) {

			Runnable r = null;

			synchronized (this) {
				while (this.r == null && this.running) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						this.running = false;
					}
				}

				if (!this.running) {
					break;
				}
				r = this.r;
				// The slot is cleared before the task runs, so one more task can be submitted
				// while this one runs.
				this.r = null;
			}

			try {
				r.run();
			} catch (Throwable e) {
				// failures of a task are ignored
			}

			r = null;
		}

	}
}
