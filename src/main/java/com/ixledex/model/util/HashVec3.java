/*
 * Deduplicates Vec3 values by their components and gives each distinct one a dense index in
 * first-insertion order, then writes them into a Vec3Array at those indices. Keys copy x, y and z
 * at add time, so later changes to the passed Vec3 do not reach stored entries.
 */
package com.ixledex.model.util;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;

import java.util.HashMap;

public final class HashVec3 {

	private final HashMap<VertexKey, VertexKey> vertexMap;
	
	public HashVec3(int size) {
		this.vertexMap = new HashMap<>(size);
	}
	
	/**
	 * For example, adding (1,2,3), (4,5,6) and then (1,2,3) again returns 0, 1, 0 and leaves size
	 * at 2.
	 */
	public final int add(Vec3 vec) {
		
		VertexKey vert = new VertexKey(vec);
		
		VertexKey stored = vertexMap.get(vert);
		if(stored == null) {
			
			vert.index = vertexMap.size();
			vertexMap.put(vert, vert);
			return vert.index;
		}
		return stored.index;
	}
	
	public final Vec3Array build() {
		
		Vec3Array result = new Vec3Array(vertexMap.size());
		
		// Map iteration order is arbitrary, but each entry is written at its own index, so the
		// result follows insertion order.
		for(VertexKey vert : vertexMap.values()) {	
			result.setX(vert.index, vert.x);
			result.setY(vert.index, vert.y);
			result.setZ(vert.index, vert.z);
		}
		
		return result;
	}
	
	public final void build(Vec3Array.Builder result) {
		
		// Appends after the builder's existing entries: with 10 already present, indices 0 and 1
		// land at 10 and 11.
		int startIndex = result.size();
		result.allocate(vertexMap.size());
		
		for(VertexKey vert : vertexMap.values()) {	
			result.set(startIndex + vert.index, vert.x, vert.y, vert.z);
		}
	}
	
	public final void clear() {
		vertexMap.clear();
	}
	
	public final int size() {
		return vertexMap.size();
	}
	
	static final class VertexKey {

		VertexKey(Vec3 vec) {
			x = vec.x;
			y = vec.y;
			z = vec.z;
			
			// The hash is taken once from the Vec3 and kept for the key's lifetime.
			hash = vec.hashCode();
		}
		
		int index;

		final float x;
		final float y;
		final float z;
		
		@Override
		public final boolean equals(Object obj) {
			
			if(this == obj)
				return true;
			
			if(obj == null || getClass() != obj.getClass())
				return false;
			
			VertexKey other = (VertexKey) obj;
			
	        return other.x == x && 
	        		other.y == y && 
	        		other.z == z;
		}
		
		private final int hash;
		
		@Override
		public final int hashCode() {
			return hash;
		}
	}
}
