/*
 * Routes connectors to three static DaemonPools: ImageHttp goes to a single-thread pool,
 * UploadHttp to its own pool of three, and everything else to a general pool of three. add starts
 * a pool's dispatcher thread when it is stopped, queues the connector, then notifies the pool so a
 * waiting dispatcher wakes.
 */
package com.cyveren.lib.net;

public class HttpConnectorQueueManager {
	private static DaemonPool httpPool = new DaemonPool(3);
	private static DaemonPool uploadHttpPool = new DaemonPool(3);
	private static DaemonPool imageConnectorPool = new DaemonPool(1);

	/**
	 * ImageHttp is tested first, so it decides the pool for any class that would match both
	 * checks.
	 */
	private static DaemonPool getPool(Connector connector) {
		return (connector instanceof ImageHttp) ? imageConnectorPool
				: ((connector instanceof UploadHttp) ? uploadHttpPool
						: httpPool);
	}

	static void add(Connector connector) {
		DaemonPool pool = getPool(connector);
		if (pool.isStop) {
			start(pool);
		}
		pool.addConnector(connector);
		// notify must be called while holding the pool's monitor, the same one its run loop waits
		// on.
		synchronized (pool) {
			pool.notify();
		}
	}

	/**
	 * Only connectors still queued are affected; one already handed to the executor keeps running.
	 */
	static void remove(Connector c) {
		DaemonPool pool = getPool(c);
		if (pool != null) {
			pool.queue.remove(c);
		}
	}

	public static void clear() {
		if (httpPool != null)
			httpPool.queue.clear();
		if (imageConnectorPool != null)
			imageConnectorPool.queue.clear();
		if (uploadHttpPool != null)
			uploadHttpPool.queue.clear();
	}

	/**
	 * A running pool is only woken. Otherwise isStop is cleared before the new thread starts, so
	 * run enters its loop.
	 */
	public static void start(DaemonPool pool) {
		if (pool != null && !pool.isStop) {
			synchronized (pool) {
				pool.notify();
			}
		} else {
			pool.isStop = false;
			new Thread(pool).start();
		}
	}

	/**
	 * The flag is set before the notify, so the woken run loop exits, clears its queue and shuts
	 * its executor down.
	 */
	public static void stop(DaemonPool pool) {
		if (pool != null && !pool.isStop) {
			pool.isStop = true;
			synchronized (pool) {
				pool.notify();
			}
		}
	}
}
