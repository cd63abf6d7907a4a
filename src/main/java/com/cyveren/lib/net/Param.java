package com.cyveren.lib.net;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * An ordered list of name/value pairs; duplicate names are kept, a null value is kept as "" (the
 * protocols URL-encode every value).
 */
public class Param {
	private final ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

	public Param() {
	}

	public Param append(String name, String value) {
		pairs.add(new BasicNameValuePair(name, value == null ? "" : value));
		return this;
	}

	public Param append(Param other) {
		if (other != null) {
			pairs.addAll(other.pairs);
		}
		return this;
	}

	/**
	 * Removes every pair with that name.
	 */
	public void remove(String name) {
		for (int i = pairs.size() - 1; i >= 0; i--) {
			if (pairs.get(i).getName().equals(name)) {
				pairs.remove(i);
			}
		}
	}

	/**
	 * A copy of the pairs in order.
	 */
	public ArrayList<NameValuePair> toList() {
		return new ArrayList<NameValuePair>(pairs);
	}

	/**
	 * "k1=v1&k2=v2" in order, values as they are.
	 */
	@Override
	public String toString() {
		return join(pairs);
	}

	/**
	 * Like toString, with the pairs sorted by name.
	 */
	public String toAscString() {
		ArrayList<NameValuePair> sorted = toList();
		Collections.sort(sorted, new Comparator<NameValuePair>() {
			@Override
			public int compare(NameValuePair a, NameValuePair b) {
				return a.getName().compareTo(b.getName());
			}
		});
		return join(sorted);
	}

	private static String join(ArrayList<NameValuePair> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append('&');
			}
			sb.append(list.get(i).getName()).append('=').append(list.get(i).getValue());
		}
		return sb.toString();
	}
}
