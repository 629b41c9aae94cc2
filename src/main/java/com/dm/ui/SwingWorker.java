package com.dm.ui;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new thread after start(), then finished() on the event thread; get()
 * gives construct's value.
 */
public abstract class SwingWorker {

	private Object value;

	private Thread thread;

	public abstract Object construct();

	public void finished() {
	}

	public synchronized Object get() {
		return value;
	}

	private synchronized void setValue(Object v) {
		value = v;
	}

	public SwingWorker() {
		thread = new Thread(new Runnable() {
			public void run() {
				setValue(construct());
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						finished();
					}
				});
			}
		});
	}

	public void start() {
		thread.start();
	}
}
