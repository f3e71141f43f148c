/*
 * Assigns dense indices to distinct values: add returns the index already given to an equal value,
 * or else gives a new one equal to the current count, so indices run from 0 to size - 1 in
 * first-insertion order. Value keeps the hash passed to its constructor and, after an exact class
 * check, leaves equality to isEqualTo. Subclasses must therefore pass equal hashes for values that
 * isEqualTo treats as equal.
 */
package com.ixledex.model.util;

import java.util.HashMap;

public class HashObject<T extends HashObject.Value<T>> {

	protected final HashMap<T, T> values;

	public HashObject(int size) {
		values = new HashMap<T, T>(size);
	}
	
	public final int add(T vert) {
		
		Value<T> stored = values.get(vert);
		if(stored == null) {
			
			vert.index = values.size();
			values.put(vert, vert);
			return vert.index;
		}
		return stored.index;
	}
	
	public final int size() {
		return values.size();
	}

	public static abstract class Value<T> {

		public Value(int hashCode) {
			hash = hashCode;
		}
		
		int index;
		
		private final int hash;
		
		@Override
		public final boolean equals(Object obj) {
			
			if(this == obj) {
				return true;
			}
			
			if(obj == null || getClass() != obj.getClass()) {
				return false;
			}
			
			return isEqualTo((T) (obj));
		}
		
		@Override
		public final int hashCode() {
			return hash;
		}
		
		protected abstract boolean isEqualTo(T obj);
	}
}
