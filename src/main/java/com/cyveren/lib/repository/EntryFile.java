package com.cyveren.lib.repository;

import com.cyveren.lib.util.Tools;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One file of a Repository, read and written whole.
 */
public class EntryFile {

	private File file;

	public EntryFile(String path) {
		file = new File(path);
	}

	/**
	 * Returns the file's bytes, or null when it does not exist or cannot be read.
	 */
	public byte[] get() {
		// A folder or a missing path reads as null without opening a stream.
		if (!file.isFile()) {
			return null;
		}
		try {
			// readAll closes the stream, also when reading fails.
			return Tools.readAll(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces the file's content with data, creating the folders above it when needed. Returns
	 * false when the write fails.
	 */
	public boolean put(byte[] data) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// The mkdirs result is not checked; if it fails, opening the stream below throws.
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	public void delete() {
		// A missing file is no error; the result of delete is ignored.
		file.delete();
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
