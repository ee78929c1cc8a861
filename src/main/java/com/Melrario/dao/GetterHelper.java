/*
 * Linear search helpers over collections: get returns the first element that a subclass's
 * tryObject accepts for the given argument, or null, and getMaximum returns the largest element by
 * compareTo.
 */
package com.Melrario.dao;

import java.util.Collection;

public abstract class GetterHelper<T,V> {
	public interface ValueGetter<T,V> {
		V getValue(T value);
	}
	
	public static <T,V> T get(GetterHelper<T,V> g, Collection<T> coll, V inArg) {
		for (T it : coll) {
			if (g.tryObject(it, inArg)) {
				return it;
			}
		}
		
		return null;
	}
	
	public static <T extends Comparable<T>,V> T getMaximum(Collection<T> coll) {
		
		T result = null;
		
		for (T it : coll) {
			if (result == null)
				result = it;
			
			// Only a strictly greater element replaces the current one, so ties keep the earlier
			// element; an empty collection gives null.
			if (result.compareTo(it) < 0)
				result = it;
		}
		
		return result;
	}
	
	public abstract boolean tryObject(T it, V inArg);
}
