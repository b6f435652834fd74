/*
 * Stores byte data as files in one directory, each file named by appending its key to path. An
 * in-memory keys list mirrors those file names. The constructor seeds the list from the directory
 * listing, and put, close and the delete methods keep it in step. Reads through getByteArray and
 * getInputSteam treat a file as expired once it is older than cacheTime, and delete it. Streamed
 * writes pair getOutputStream with close(key, os, success), which records the key on success or
 * deletes the file on failure.
 */
package com.cyveren.lib.cache;

import com.cyveren.lib.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

public class FileDiskCache {

	/**
	 * 缺省的Cache过期时间
	 */
	private static final long DEFAULT_CACHE_TIME = 7 * 24 * 60 * 60 * 1000L;

	/**
	 * Cache目标路径
	 */
	private String path;

	/**
	 * Cache 文件列表
	 */
	public List<String> keys = new ArrayList<String>();

	/**
	 * Cache的过期时间
	 */
	private long cacheTime = DEFAULT_CACHE_TIME;

	/**
	 * 1.创建缓存存放的目录 2.将目录下的文件名放入keys
	 * 
	 * @param dicPath
	 */
	public FileDiskCache(String dicPath) {
		path = dicPath;
		File f = new File(path);
		if (!f.exists()) {
			// mkdir creates only the last directory level, so the parent of dicPath must already
			// exist.
			f.mkdir();
		}
		String[] names = f.list();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				keys.add(names[i]);
			}
		}
	}

	/**
	 * 检测文件是否已经在list中
	 * 
	 * @param key
	 * @return
	 */
	public boolean has(String key) {
		return keys.contains(key);
	}

	/**
	 * 返回keys值
	 * 
	 * @return List<String>
	 */
	public List<String> list() {
		return keys;
	}

	/**
	 * 清除缓存文件夹下所有文件
	 */
	public void removeAll() {
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			// Names are built by plain concatenation, so path needs a trailing separator: "/c/" +
			// "a" gives "/c/a", while "/c" + "a" gives "/ca".
			String fullName = path + key;
			File f = new File(fullName);
			if (f.exists()) {
				f.delete();
			}
		}
		keys.clear();
	}

	/**
	 * 获取最后修改时间
	 * 
	 * @return long
	 */
	public long getLastModifyTime() {
		File f = new File(path);
		// Reports the directory's own modification time, or 0 if the directory does not exist.
		return f.exists() ? f.lastModified() : 0;
	}

	/**
	 * 将Key以及相对应key的数据写入文件夹中
	 * 
	 * @param key
	 * @param data
	 * @throws Exception
	 */
	public void put(String key, byte[] data) throws Exception {
		DataOutputStream dos = null;
		try {
			String fullName = path + key;
			File f = new File(fullName);
			File parentFile = f.getParentFile();
			if (parentFile != null && !parentFile.exists()) {
				parentFile.mkdirs();
			}
			// The old file is removed so the write starts empty. A name already listed is not
			// added again. For a key containing subdirectories, only
			// the last name part is recorded.
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			String fileName = f.getName();
			if(fileName != null && !keys.contains(fileName)){
				keys.add(fileName);
			}
			dos = new DataOutputStream(new FileOutputStream(f));
			dos.write(data);

			dos.flush();
		} catch (Exception e) {
			throw e;
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 删除key值所对应的文件
	 * 
	 * @param key
	 */
	public void delete(String key) {
		String fullName = path + key;
		File f = new File(fullName);
		if (f.exists()) {
			f.delete();
			// The key is removed from the list only when the file existed.
			keys.remove(key);
		}
	}

	/**
	 * 删除 File f 这个文件
	 * 
	 * @param f
	 */
	public void delete(File f) {
		if (f.exists()) {
			f.delete();
			keys.remove(f.getName());
		}
	}

	/**
	 * 若key对应的文件早于time，则删除该文件
	 * 
	 * @param key
	 */
	public void deleteExpired(String key, long time) {
		String fullName = path + key;
		File f = new File(fullName);
		if (f.exists()) {
			// time is an absolute epoch time in milliseconds, not an age.
			if (f.lastModified() < time) {
				f.delete();
				keys.remove(key);
			}
		}
	}

	/**
	 * 删除目录下所有过期的文件
	 * 
	 * @param time
	 */
	public void deleteAppExpired(long time) {
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String fullName = path + key;
			File f = new File(fullName);
			if (f.exists()) {
				if (f.lastModified() < time) {
					Logger.e("Expired ==> : " + f.lastModified() + " : "
							+ fullName);
					f.delete();
					keys.remove(key);
					// Removing an entry shifts the later keys left by one. With keys [a, b],
					// removing a at i = 0 moves b to index 0, and i-- lets the loop visit index 0
					// again.
					i--;
				}
			}
		}
	}

	/**
	 * 得到输出流
	 * 
	 * @param key
	 * @return OutputStream
	 * @throws IOException
	 */
	public OutputStream getOutputStream(String key) throws IOException {
		DataOutputStream dos = null;
		String fullName = path + key;
		File f = new File(fullName);
		File parentFile = f.getParentFile();
		if (parentFile != null && !parentFile.exists()) {
			parentFile.mkdirs();
		}
		// Returns null when the file already exists or when another holder has it locked, so
		// callers must check for null.
		if (!f.exists()) {
			RandomAccessFile fis = new RandomAccessFile(f, "rw");
			FileChannel fcin = fis.getChannel();
			// A null return from tryLock means another process holds the lock.
			FileLock flin = fcin.tryLock();
			if (flin == null) {
				fcin.close();
				fis.close();
			} else {
				if (!f.exists()) {
					f.createNewFile();
				}

				fcin.close();
				fis.close();
				// The stream is opened only after the lock and channel are released.
				dos = new DataOutputStream(new FileOutputStream(f));
			}
		}
		return dos;
	}

	// 关闭文件写入流
	/**
	 * @param key
	 * @param os
	 * @param success
	 * @throws IOException
	 */
	public void close(String key, OutputStream os, boolean success)
			throws IOException {
		String fullName = path + key;
		if (os != null) {
			if (os instanceof FileOutputStream) {
				((FileOutputStream) os).flush();
			}
			os.close();
		}
		if (success) {
			// Only a successful close registers the key, so a file that is still being written is
			// not listed.
			if (!keys.contains(key)) {
				keys.add(key);
			}
		} else {
			File file = new File(fullName);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 根据key得到文件并将文件的数据保存成DataInputStream形式返回，并检测过期时间 另有写入方法getOutputStream()
	 * 
	 * @param key
	 * @return DataInputStream
	 */
	public DataInputStream getInputSteam(String key) {
		RandomAccessFile fis = null;
		try {
			String fullName = path + key;
			File f = new File(fullName);
			fis = new RandomAccessFile(f, "r");
			FileChannel fcin = fis.getChannel();
			// Takes a shared lock over the whole file, which needs a read-only channel. A null
			// result means an exclusive lock is held elsewhere.
			FileLock flin = fcin.tryLock(0L, Long.MAX_VALUE, true);
			if (flin == null) {
				fcin.close();
				fis.close();
				return null;
			}
			// If the file is missing, the read-only open above already throws, and the catch below
			// turns that into null.
			if (!f.exists()) {
				return null;
			}
			// Example: with the default cacheTime, a file last modified at time T expires once the
			// current time passes T + 604,800,000.
			if (expired(f, cacheTime)) {
				delete(f);
				return null;
			}

			fcin.close();
			fis.close();

			return new DataInputStream(new FileInputStream(f));

		} catch (Exception e) {

		}

		finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * 根据过期时间判断文件是否过期
	 * 
	 * @param f
	 * @param time
	 * @return false / true
	 */
	private static boolean expired(File f, long time) {
		long t = System.currentTimeMillis();
		// A null file counts as expired.
		return f == null ? true : f.lastModified() + time < t;
	}

	/**
	 * 根据key得到文件并将文件的数据保存成byte[]形式返回，并检测过期时间
	 * 
	 * @param key
	 * @return byte[]
	 */
	public byte[] getByteArray(String key) {
		DataInputStream dis = null;
		try {
			String fullName = path + key;
			File f = new File(fullName);
			if (!f.exists()) {
				return null;
			}
			if (expired(f, cacheTime)) {
				delete(f);
				return null;
			}
			dis = new DataInputStream(new FileInputStream(f));

			byte[] data;
			// The buffer is sized from available() and filled with a single read call.
			int len = dis.available();
			data = new byte[len];
			dis.read(data);
			
			return data;

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
