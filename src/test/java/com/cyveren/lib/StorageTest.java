package com.cyveren.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyveren.lib.cache.FileDiskCache;
import com.cyveren.lib.repository.Repository;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class StorageTest {

	@Test
	public void repositoryKeepsNewestFirstAndSurvivesReload() throws Exception {
		String dir = Files.createTempDirectory("repo").toString();
		Repository repository = new Repository(dir);
		assertTrue(repository.addEntry("a", "first"));
		assertTrue(repository.addEntry("b", Arrays.asList(1, 2)));
		// Adding "a" again replaces its value and moves it to the front, hence keys() gives a, b.
		assertTrue(repository.addEntry("a", "again"));
		// An empty key is refused.
		assertFalse(repository.addEntry("", "nothing"));

		// A fresh instance on the same directory shows that entries reach disk, not only memory.
		Repository reloaded = new Repository(dir);
		assertEquals(Arrays.asList("a", "b"), reloaded.keys());
		assertEquals("again", reloaded.getEntry("a"));
		assertEquals(Arrays.asList(1, 2), reloaded.getEntry("b"));

		reloaded.remove("a");
		assertFalse(reloaded.has("a"));
		assertNull(reloaded.getEntry("a"));
		assertEquals(Arrays.asList("b"), new Repository(dir).keys());
	}

	@Test
	public void diskCacheStoresBytesAndDropsExpired() throws Exception {
		// The url subdirectory does not exist yet, so the cache has to create it.
		String dir = Files.createTempDirectory("cache").toString() + "/url/";
		FileDiskCache cache = new FileDiskCache(dir);
		byte[] data = "{\"state\":\"success\"}".getBytes("utf-8");
		cache.put("key", data);
		assertArrayEquals(data, new FileDiskCache(dir).getByteArray("key"));
		// Backdates the file to 1000 ms after the epoch so that deleteAppExpired(2000) treats it
		// as expired.
		new File(dir, "key").setLastModified(1000);
		cache.deleteAppExpired(2000);
		assertFalse(cache.has("key"));
		assertNull(cache.getByteArray("key"));
	}
}
