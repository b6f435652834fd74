/*
 * Provides a directory-backed cache in which each entry's bytes sit in a file named by its key
 * under path. An ".index" file holds JSON whose "entries" array lists the keys, newest first. The
 * constructor loads that index into indexList through build. addEntry writes the entry file, moves
 * the key to the front and rewrites the index, while remove and removeAll undo this. Objects are
 * stored with Java serialization in addEntry(String, Object) and read back in getEntry, and all
 * file reads and writes go through IndexFile and EntryFile.
 */
package com.cyveren.lib.repository;

import com.cyveren.lib.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Repository {

  private IndexFile indexFile;

  private String path;

  private ArrayList<String> indexList = new ArrayList<String>();

  public Repository(final String path) {
    this.path = path;
    build();
  }

  /**
   * The index is read only while indexList is empty, and IndexFile is created only when null;
   * removeAll resets both so a rebuild starts over.
   */
  private void build() {
    if (indexFile == null) {
      indexFile = new IndexFile(path + "/.index");
    }

    if (indexList.isEmpty()) {
      final byte[] data = indexFile.get();
      if (data != null) {
        try {
          final String jsontext = new String(data, 0, data.length, "utf-8");
          if (!Tools.isEmptyString(jsontext)) {
            final JSONObject json = new JSONObject(jsontext);
            final JSONArray array = json.getJSONArray("entries");
            for (int i = 0; i < array.length(); i++) {
              final String key = array.getString(i);
              indexList.add(key);
            }
          }
        } catch (final Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * 添加一个可写对象到缓存当中
   * @param key 缓存标识
   * @param obj 被保存的对应对象
   */
  public boolean addEntry(final String key, final Object obj) {
    boolean result = false;
    try {
      final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      final ObjectOutputStream oOut = new ObjectOutputStream(bOut);
      // A non-Serializable obj makes writeObject throw, which is caught here, so the method
      // returns false.
      oOut.writeObject(obj);
      oOut.flush();
      oOut.close();
      result = addEntry(key, bOut.toByteArray());
    } catch (final Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  public boolean addEntry(final String key, final byte[] data) {
    boolean result = false;
    // Keys that Tools.isEmptyString rejects are refused, and the method returns false.
    if (!Tools.isEmptyString(key)) {
      final EntryFile entryFile = new EntryFile(path + "/" + key);
      // If writing the entry file fails, the index is left untouched and false is returned.
      if (entryFile.put(data)) {
        // Moving the key to the front prevents duplicates and keeps newest-first order: adding a
        // to [b, a] gives [a, b].
        if (indexList.contains(key)) {
          indexList.remove(key);
        }
        indexList.add(0, key);
        try {
          final JSONObject json = toJSONObject();
          final String text = json.toString();
          indexFile.put(text.getBytes("utf-8"));
          result = true;
        } catch (final Exception e) {
          e.printStackTrace();
          entryFile.delete();
          indexList.remove(key);
        }
      }
    }
    return result;
  }

  public void removeAll() {
    final File file = new File(path);
    // deleteFile removes every file under path but leaves the directories, and build then reloads
    // with a new IndexFile.
    deleteFile(file);
    indexFile = null;
    indexList = new ArrayList<String>();
    build();
  }

  private void deleteFile(final File file) {
    if (file.exists()) {
      if (file.isFile()) {
        file.delete();
      } else if (file.isDirectory()) {
        final File files[] = file.listFiles();
        for (int i = 0; i < files.length; i++) {
          deleteFile(files[i]);
        }
      }
      try {
        Thread.sleep(0);
      } catch (final InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  private JSONObject toJSONObject() throws JSONException {
    final JSONObject json = new JSONObject();
    final JSONArray array = new JSONArray();
    for (int i = 0, cnt = indexList.size(); i < cnt; i++) {
      array.put(indexList.get(i));
    }
    json.put("entries", array);
    return json;
  }

  /**
   * Returns the live list rather than a copy, so caller changes alter the in-memory index; keys()
   * does the same.
   */
  public ArrayList<String> getIndexMap() {
    return indexList;
  }

  public JSONObject getIndexJSONObject() {
    JSONObject json = null;
    try {
      json = toJSONObject();
    } catch (final JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  public ArrayList<String> keys() {
    return indexList;
  }

  /**
   * 获取缓存内容
   * @param key 缓存标识
   * @return 缓存对象
   */
  public Object getEntry(final String key) throws Exception {
    // Reads the file even for keys not in the index; missing data gives null, and deserialization
    // errors propagate to the caller.
    final EntryFile entryFile = new EntryFile(path + "/" + key);
    final byte[] data = entryFile.get();
    if (data == null) {
      return null;
    }
    final ByteArrayInputStream bIn = new ByteArrayInputStream(data);
    final ObjectInputStream oIn = new ObjectInputStream(bIn);
    return oIn.readObject();
  }

  public boolean has(final String key) {
    if (Tools.isEmptyString(key)) {
      return false;
    }
    // Only the in-memory index is consulted, not the entry file.
    return indexList.contains(key);
  }

  public void remove(final String key) {
    if (!Tools.isEmptyString(key)) {
      indexList.remove(key);
      indexFile.delete(key);
      try {
        final JSONObject json = toJSONObject();
        final String text = json.toString();
        // A failed index rewrite is only logged, and the entry file is still deleted below.
        indexFile.put(text.getBytes("utf-8"));
      } catch (final Exception e) {
        e.printStackTrace();
      }
      final EntryFile entryFile = new EntryFile(path + "/" + key);
      entryFile.delete();
    }
  }
}
