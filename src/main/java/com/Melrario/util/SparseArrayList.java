/*
 * Maps int keys to lists of values and caches a flattened view of all the lists. get never returns
 * null: a missing key gets a new empty list stored under it. Each structural change through this
 * class clears the cache, and implode rebuilds it on demand, joining the lists in ascending key
 * order.
 */
package com.Melrario.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SparseArrayList<E> extends SparseArray<List<E>>{
	/**
	 * Cached concatenation; null means the next implode must rebuild it.
	 */
	private List<E> implodeList;
	public SparseArrayList(){
		super();
	}
	@Override
	public void remove(int key) {
		super.remove(key);
		implodeList = null;
	}
	@Override
	public void delete(int key) {
		super.delete(key);
		implodeList = null;
	}
	@Override
	public void append(int key, List<E> value) {
		super.append(key, value);
		implodeList = null;
	}
	@Override
	public void put(int key, List<E> value) {
		super.put(key, value);
		implodeList = null;
	}
	@Override
	public void clear() {
		super.clear();
		implodeList = null;
	}
	@Override
	public void setValueAt(int index, List<E> value) {
		super.setValueAt(index, value);
		implodeList = null;
	}
	@Override
	public void removeAt(int index) {
		super.removeAt(index);
		implodeList = null;
	}
	/**
	 * Adds to the key's list, creating it if absent, and clears the cache; adding through a list
	 * obtained from get does not clear it.
	 */
	public void appendValue(int key, E value){
		get(key).add(value);
		implodeList = null;
	}
	/**
	 * False for a null value; for an absent key it leaves an empty list stored under that key,
	 * because it goes through get.
	 */
	public boolean containsValue(int key, E value) {
		boolean result = false;
		if(value != null){
			for (E val : get(key)) {
				if(val.equals(value)){
					result = true;
					break;
				}
			}
		}
		return result;
	}
	@Override
	public List<E> get(int key) {
		List<E> result = super.get(key);
		if(result == null){
			result = new ArrayList<E>();
			// append clears the cache, so merely reading a missing key makes the next implode
			// rebuild.
			append(key, result);
		}
		return result;
	}
	/**
	 * Returns a read-only view of the cached list, not a copy; a rebuild makes a new list, so
	 * earlier views keep the old contents.
	 */
	public List<E> implode(){
		if(implodeList != null){
			return Collections.unmodifiableList(implodeList);
		}else{
			implodeList = new ArrayList<E>();
			for (int i = 0, sz = size(); i < sz; i++) {
				implodeList.addAll(valueAt(i));
			}
			return Collections.unmodifiableList(implodeList);
		}
	}
}
