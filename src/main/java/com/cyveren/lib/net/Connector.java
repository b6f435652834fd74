package com.cyveren.lib.net;

/**
 * A unit of work run by a DaemonPool. ConnectorQueue orders it by priority and tracks its state:
 * 0 waiting, 1 taken by a pool, 2 finished.
 */
public abstract class Connector implements Runnable {

	long id;
	int state;
	/**
	 * Defaults to 0.
	 */
	int priority;

	/**
	 * Higher values are taken first; the default is 0.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Queues this connector on the HttpConnectorQueueManager pool for its type.
	 */
	public void start() {
		HttpConnectorQueueManager.add(this);
	}

	@Override
	public void run() {
		process();
		// If process throws, this line is skipped and state is never set to 2.
		state = 2;
	}

	public abstract void process();
}
