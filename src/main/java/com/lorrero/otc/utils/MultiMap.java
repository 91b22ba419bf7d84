package com.lorrero.otc.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from a key to several values, kept in the order they were put (e.g. a contact's phone
 * numbers by type).
 */
public class MultiMap<K, V> {

	private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

	/**
	 * Adds a value to those of the key, unless the key holds it already.
	 */
	public void put(K key, V value) {
		List<V> values = map.get(key);
		if (values == null) {
			values = new ArrayList<V>();
			map.put(key, values);
		}
		if (!values.contains(value)) {
			values.add(value);
		}
	}

	/**
	 * Adds every value of the other map; the two maps share no list afterwards.
	 */
	public void putAll(MultiMap<K, V> other) {
		for (Map.Entry<K, List<V>> entry : other.map.entrySet()) {
			for (V value : entry.getValue()) {
				put(entry.getKey(), value);
			}
		}
	}

	/**
	 * The values of the key, null when it has none.
	 */
	public List<V> get(K key) {
		return map.get(key);
	}

	public boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public void clear() {
		map.clear();
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	/**
	 * All the values, key after key.
	 */
	public List<V> values() {
		List<V> all = new ArrayList<V>();
		for (List<V> values : map.values()) {
			all.addAll(values);
		}
		return all;
	}

	/**
	 * True when the map holds at least one of the values.
	 */
	public boolean containsValues(List<V> values) {
		return !Collections.disjoint(values(), values);
	}
}
