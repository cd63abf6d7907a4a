package com.cyveren.lib.repository;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * A key to object store in one directory: each value is Java-serialized into a file named by the
 * MD5 of its key, and an index file keeps the keys in insertion order. Every instance reads the
 * directory afresh, so a new instance sees what earlier ones wrote.
 */
public class Repository {
	private static final String INDEX_FILE = ".index";

	private File dir;
	private ArrayList<String> keys;

	public Repository(String dirPath) {
		dir = new File(dirPath);
		keys = loadIndex();
	}

	@SuppressWarnings("unchecked")
	private ArrayList<String> loadIndex() {
		File f = new File(dir, INDEX_FILE);
		if (f.exists()) {
			Object o = read(f);
			if (o instanceof ArrayList) {
				return (ArrayList<String>) o;
			}
		}
		return new ArrayList<String>();
	}

	private void saveIndex() {
		write(new File(dir, INDEX_FILE), keys);
	}

	private File fileOf(String key) {
		return new File(dir, Tools.MD5encode(key));
	}

	private static Object read(File f) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(f));
			return in.readObject();
		} catch (Exception e) {
			Logger.w(e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void write(File f, Object value) {
		ObjectOutputStream out = null;
		try {
			dir.mkdirs();
			// Written aside and renamed into place, so a reader through another instance never
			// sees a half-written file.
			File tmp = File.createTempFile(f.getName(), ".tmp", dir);
			out = new ObjectOutputStream(new FileOutputStream(tmp));
			out.writeObject(value);
			out.close();
			tmp.renameTo(f);
		} catch (IOException e) {
			Logger.w(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Stores value (Serializable) under key, replacing an earlier value; a new key goes last.
	 */
	public synchronized void addEntry(String key, Object value) {
		write(fileOf(key), value);
		if (!keys.contains(key)) {
			keys.add(key);
		}
		saveIndex();
	}

	/**
	 * The stored value, or null when the key is absent or its file can't be read.
	 */
	public synchronized Object getEntry(String key) {
		File f = fileOf(key);
		return f.exists() ? read(f) : null;
	}

	public synchronized void remove(String key) {
		fileOf(key).delete();
		while (keys.remove(key)) {
		}
		saveIndex();
	}

	public synchronized void removeAll() {
		for (String key : keys) {
			fileOf(key).delete();
		}
		keys.clear();
		new File(dir, INDEX_FILE).delete();
	}

	/**
	 * The live key list, in insertion order.
	 */
	public ArrayList<String> keys() {
		return keys;
	}

	/**
	 * A copy of the key list, safe to iterate while removing entries.
	 */
	public ArrayList<String> getIndexMap() {
		return new ArrayList<String>(keys);
	}
}
