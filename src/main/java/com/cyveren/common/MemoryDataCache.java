package com.cyveren.common;

import java.util.HashMap;

/**
 * Process-wide key to object store for handing large objects between screens without putting
 * them in an Intent. A stored object stays until it is taken out or replaced under the same key.
 */
public class MemoryDataCache {
	/**
	 * Static, so an entry that is never taken out stays referenced for the life of the process.
	 */
	private static HashMap<String, Object> cache = new HashMap<String, Object>();

	public static void setData(String key, Object data) {
		cache.put(key, data);
	}

	/**
	 * Returns the object stored under key and removes it, or null if there is none.
	 */
	public static Object getAndRemoveData(String key) {
		// Each stored object can be taken only once.
		return cache.remove(key);
	}
}
