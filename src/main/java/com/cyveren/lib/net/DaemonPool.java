/*
 * A dispatcher loop run on its own thread. While isStop is false, it takes connectors from its
 * queue and submits each to a fixed-size executor, and it waits on its own monitor when the queue
 * yields nothing. Once isStop becomes true and the thread is woken, it clears the queue and shuts
 * the executor down.
 */
package com.cyveren.lib.net;

import com.cyveren.lib.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DaemonPool implements Runnable {
	private ExecutorService executorService;
	boolean isStop = true;
	ConnectorQueue queue = new ConnectorQueue();

	public DaemonPool(int count) {
		this.executorService = Executors.newFixedThreadPool(count);
	}

	public void addConnector(Connector c) {
		queue.add(c);
	}

	public void clearTask() {
		queue.clear();

	}

	public void shutDown() {
		executorService.shutdownNow();
	}

	@Override
	public void run() {
		while (!isStop) {
			Connector connector = queue.get();
			if (connector != null) {
				executorService.execute(connector);
				continue;
			}
			// wait needs this object's monitor, and it only returns when HttpConnectorQueueManager
			// calls notify from add, start or stop.
			synchronized (this) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Connectors already submitted still finish, because shutdown stops new tasks and does not
		// interrupt running ones.
		if(isStop){
			queue.clear();
			executorService.shutdown();
			Logger.e("ConnectorQueueManager : Pool has shutdown");
		}
	}
}
