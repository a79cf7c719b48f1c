/*
 * Stores values under three keys as nested hash maps, from first key to second-level map to
 * third-level map to value. Each read walks down the levels and returns false, null or zero at the
 * first missing level, while set builds any missing levels on the way down.
 */
package org.renrelix.metadatadumper;

import java.util.HashMap;
import java.util.Set;

/**
 * Helper class, to solve the fact that java does not support multi dim.
 * collections natively.
 * 
 */
public class ThreeDHashMap<K1, K2, K3, V> {
	private final HashMap<K1, HashMap<K2, HashMap<K3, V>>> map = new HashMap<K1, HashMap<K2, HashMap<K3, V>>>();

	/**
	 * Looks only at the first two levels; no third key is checked.
	 */
	public boolean containsKey(K1 key1, K2 key2) {
		HashMap<K2, HashMap<K3, V>> col2 = map.get(key1);
		if (col2 == null)
			return false;

		return col2.containsKey(key2);
	}

	public boolean containsKey(K1 key1, K2 key2, K3 key3) {
		HashMap<K2, HashMap<K3, V>> col2 = map.get(key1);
		if (col2 == null)
			return false;
		HashMap<K3, V> col3 = col2.get(key2);
		if (col3 == null)
			return false;

		return col3.containsKey(key3);
	}

	/**
	 * Returns the nested map itself, so changes made through it change this structure.
	 */
	public HashMap<K2, HashMap<K3, V>> get(K1 key1) {
		return map.get(key1);
	}

	public HashMap<K3, V> get(K1 key1, K2 key2) {
		HashMap<K2, HashMap<K3, V>> col2 = map.get(key1);
		if (col2 == null)
			return null;
		return col2.get(key2);
	}

	public V get(K1 key1, K2 key2, K3 key3) {
		HashMap<K2, HashMap<K3, V>> col2 = map.get(key1);
		if (col2 == null)
			return null;
		HashMap<K3, V> col3 = col2.get(key2);
		if (col3 == null)
			return null;

		return col3.get(key3);
	}

	public Object set(K1 key1, K2 key2, K3 key3, V value) {

		HashMap<K2, HashMap<K3, V>> col2 = map.get(key1);
		if (col2 == null) {
			col2 = new HashMap<K2, HashMap<K3, V>>();
			map.put(key1, col2);
		}
		HashMap<K3, V> col3 = col2.get(key2);
		if (col3 == null) {
			col3 = new HashMap<K3, V>();
			col2.put(key2, col3);
		}

		// Gives back the value previously stored under these three keys, or null if there was
		// none.
		return col3.put(key3, value);
	}

	/**
	 * Counts distinct first keys, not values: after set(a,x,1,v) and set(a,y,2,w), size() is 1,
	 * size(a) is 2 and size(a,x) is 1.
	 */
	public int size() {
		return map.size();
	}

	public int size(K1 key1) {
		HashMap<K2, HashMap<K3, V>> col2 = map.get(key1);
		if (col2 == null)
			return 0;
		return col2.size();
	}

	public int size(K1 key1, K2 key2) {
		HashMap<K2, HashMap<K3, V>> col2 = map.get(key1);
		if (col2 == null)
			return 0;

		HashMap<K3, V> col3 = col2.get(key2);
		if (col3 == null)
			return 0;

		return col3.size();
	}

	public Set<K1> keySet() {
		return map.keySet();
	}

}
