/*
 * Holds pending connectors in priority order, with every access synchronized on the list itself.
 * add places each connector ahead of the first entry whose priority is no higher than its own, so
 * higher priorities sit at the front. get hands out the first entry in state 0, marks it 1 and
 * takes it off the list.
 */
package com.cyveren.lib.net;

import java.util.ArrayList;

public class ConnectorQueue {
	private ArrayList<Connector> connectors = new ArrayList<Connector>();

	void add(Connector connector) {
		synchronized (connectors) {
			// id is stamped with the enqueue time in milliseconds, each time the connector is
			// added.
			connector.id = System.currentTimeMillis();
			if (!connectors.isEmpty()) {
				// If a connector that is still in state 0 is added again, its old entry is dropped
				// first, so it is not queued twice.
				if (connectors.contains(connector)
						&& connector.state == 0) {
					connectors.remove(connector);
				}
				for (int i = 0; i < connectors.size(); i++) {
					Connector tempConnector = connectors.get(i);
					// With priorities [5,3,3], adding a 3 stops at index 1 and lands before the
					// existing 3s, so among equal priorities the newest is handed out first.
					if (connector.priority >= tempConnector.priority) {
						connectors.add(i, connector);
						return;
					}
				}
				// Only this append path goes on to purge finished entries, because an insertion
				// above returns early.
				connectors.add(connector);
				clearFinished();
			} else {
				connectors.add(connector);
			}
		}
	}

	public ArrayList<Connector> getConnectorList() {
		return connectors;
	}

	private void clearFinished() {
		synchronized (connectors) {
			ArrayList<Connector> tempConnectors = new ArrayList<Connector>();
			for (int i = 0; i < connectors.size(); i++) {
				Connector c = connectors.get(i);
				// Entries in state 2 are collected first and then removed together, so the loop
				// never removes items while it is indexing the list.
				if (c.state == 2) {
					tempConnectors.add(c);
				}
			}
			connectors.removeAll(tempConnectors);
		}
	}

	void remove(Connector c) {
		synchronized (connectors) {
			connectors.remove(c);
		}
	}

	public Connector get() {
		synchronized (connectors) {
			Connector c = null;
			for (int i = 0; i < connectors.size(); i++) {
				c = connectors.get(i);
				if (c.state == 0) {
					c.state = 1;
					connectors.remove(c);
					return c;
				}
			}
			return null;
		}
	}

	public void clear() {
		synchronized (connectors) {
			connectors.clear();
		}
	}
}
