/*
 * Maps each key to a list of values, creating and storing the list the first time addValue sees a
 * key.
 */
package com.Melrario.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListMappings<T,V> extends HashMap<T, List<V>> {

	private static final long serialVersionUID = 6380270648409187647L;
	
	public List<V> getList(T key) {
		List<V> values = super.get(key);
		
		// For a missing key, a new empty list is returned without being stored, so adding to it
		// leaves the map unchanged.
		if (values == null) {
			values = new ArrayList<V>();
		}
		
		return values;
	}
	
	public void addValue(T key, V val) {
		List<V> values = super.get(key);
		
		if (values == null) {
			values = new ArrayList<V>();
		}
		
		values.add(val);
		
		super.put(key, values);
	}

}
