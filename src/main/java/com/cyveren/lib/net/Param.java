package com.cyveren.lib.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * An ordered list of name/value pairs, used for request params and for headers. append never
 * replaces: a name appended twice is kept twice, and toMap() then keeps the last value. Values are
 * stored and joined as given, without URL encoding; a null value, such as the user id of a guest,
 * is stored as "".
 * The methods are synchronized because one header Param is shared by requests running on
 * several pool threads.
 */
public class Param {

	private ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

	public synchronized Param append(String name, String value) {
		// Storing "" keeps join from writing "null" and keeps URLEncoder from getting a null
		// value.
		pairs.add(new BasicNameValuePair(name, value == null ? "" : value));
		return this;
	}

	/**
	 * Copies every pair of param, in its order, to the end of this list.
	 */
	public Param append(Param param) {
		// param is copied before this is locked, so two Param locks are never held at once. For
		// a.append(a), the pairs are doubled.
		ArrayList<NameValuePair> others = param.toList();
		synchronized (this) {
			pairs.addAll(others);
		}
		return this;
	}

	/**
	 * Removes every pair with this name.
	 */
	public synchronized void remove(String name) {
		// Walks backwards so that a removal does not shift pairs still to be checked.
		for (int i = pairs.size() - 1; i >= 0; i--) {
			if (pairs.get(i).getName().equals(name)) {
				pairs.remove(i);
			}
		}
	}

	public synchronized boolean isEmpty() {
		return pairs.isEmpty();
	}

	/**
	 * Returns a copy in insertion order, so callers may sort or change it freely.
	 */
	public synchronized ArrayList<NameValuePair> toList() {
		return new ArrayList<NameValuePair>(pairs);
	}

	/**
	 * For a name appended more than once, the value appended last wins.
	 */
	public synchronized HashMap<String, String> toMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.size(); i++) {
			NameValuePair pair = pairs.get(i);
			map.put(pair.getName(), pair.getValue());
		}
		return map;
	}

	/**
	 * "k=v&k=v" in insertion order.
	 */
	@Override
	public String toString() {
		// toList copies under the lock, so join works on a snapshot that other threads cannot
		// change.
		return join(toList());
	}

	/**
	 * Same form as toString() with the names in ascending order, so the same params appended in
	 * another order give the same string. Pairs with equal names keep their order.
	 */
	public String toAscString() {
		ArrayList<NameValuePair> list = toList();
		// compareTo orders by UTF-16 code, so upper-case names sort before lower-case ones, e.g.
		// "Z" before "a".
		Collections.sort(list, new Comparator<NameValuePair>() {
			@Override
			public int compare(NameValuePair object1, NameValuePair object2) {
				return object1.getName().compareTo(object2.getName());
			}
		});
		return join(list);
	}

	private static String join(ArrayList<NameValuePair> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			NameValuePair pair = list.get(i);
			if (i > 0) {
				sb.append("&");
			}
			// An empty value gives "k=", never a bare "k".
			sb.append(pair.getName()).append("=").append(pair.getValue());
		}
		return sb.toString();
	}
}
