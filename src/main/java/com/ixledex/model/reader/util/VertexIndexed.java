/*
 * Stores per-vertex attribute ids (position, two texture coordinates, normal, color, skin) as one
 * key that can be hashed and compared, so equal combinations can be found. It also provides two
 * growable Array stores: SingleIndexArray keeps one int per vertex and shares it across every
 * enabled attribute, while MultipleIndexArray keeps ATTRIB_NUM ints per vertex in one flat array.
 * Slots are added with addVertex or reserved with allocate, then written with setVertex, which
 * requires the slot to be below size. getVertex fills a VertexIndexed that the caller supplies.
 */
package com.ixledex.model.reader.util;

import com.ixledex.io.log.Check;
import com.ixledex.math.MathFunc;

import java.util.Arrays;

public final class VertexIndexed {

	/**
	 * Offsets of each attribute inside a vertex's block of ATTRIB_NUM ints in MultipleIndexArray;
	 * for example, the normal of vertex 2 sits at 2 * 6 + 3 = 15.
	 */
	protected final static int ATTRIB_V = 0;
	protected final static int ATTRIB_T = 1;
	protected final static int ATTRIB_T2 = 2;
	protected final static int ATTRIB_N = 3;
	protected final static int ATTRIB_C = 4;
	protected final static int ATTRIB_S = 5;
	protected final static int ATTRIB_NUM = 6;
	
	/**
	 * Every id starts at -1, the value the stores use for an absent attribute; the cached hash is
	 * then 857920225 (start at 1, then six steps of hash * 31 - 1), whose high word is 0.
	 */
	public VertexIndexed() {
		set(-1, -1, -1, -1, -1, -1);
	}
	
	protected int positionID;
	protected int texCoordID;
	protected int texCoord2ID;
	protected int normalID;
	protected int colorID;
	protected int skinID;

	/**
	 * The id fields are written only in set, which recomputes this cache in the same call.
	 */
	protected int hashCode;
	
	/**
	 * Returns this so calls can be chained, as clone and the stores' getVertex do.
	 */
	public final VertexIndexed set(int positionID, int texCoordID, int texCoord2ID, 
			int normalID, int colorID, int skinID) {
		
		this.positionID = positionID;
		this.texCoordID = texCoordID;
		this.texCoord2ID = texCoord2ID;
		this.normalID = normalID;
		this.colorID = colorID;
		this.skinID = skinID;

		// Folds the ids in a long with the multiply-by-31 scheme, then XORs the high and low 32
		// bits so bits from large products still reach the int.
		long hash = 1;
		hash = hash * 31 + positionID;
		hash = hash * 31 + texCoordID;
		hash = hash * 31 + texCoord2ID;
		hash = hash * 31 + normalID;
		hash = hash * 31 + colorID;
		hash = hash * 31 + skinID;
		hashCode = (int) (hash ^ (hash >> 32));
				
		return this;
	}
	
	@Override
	public final int hashCode() {
		return hashCode;
	}

	/**
	 * True exactly when all six ids match, which agrees with the hash built from the same six
	 * values.
	 */
	@Override
	public final boolean equals(Object obj) {
		
		if(this == obj)
			return true;
		
        if(obj == null || getClass() != obj.getClass())
			return false;
        
        VertexIndexed other = (VertexIndexed) obj;
        
        return positionID == other.positionID && 
        		texCoordID == other.texCoordID && 
        		texCoord2ID == other.texCoord2ID && 
        		normalID == other.normalID && 
        		colorID == other.colorID &&
        		skinID == other.skinID;
	}

	/**
	 * Builds the copy through set, so the hash is recomputed for the new instance.
	 */
	@Override
	public final VertexIndexed clone() {
		return new VertexIndexed().set(positionID, texCoordID, texCoord2ID, 
				normalID, colorID, skinID);
	}
	
	public final int getPositionID() {
		return positionID;
	}
	
	/**
	 * getVertex writes into the given output instead of allocating, and size counts the vertex
	 * slots in use.
	 */
	public static interface Array {
		public boolean isHasUV();
		public boolean isHasUV2();
		public boolean isHasN();
		public boolean isHasC();
		public int size();
		public void setVertex(int triangleIndex, int positionID, int texCoordID, int texCoord2ID, 
				int normalID, int colorID, int skinID);
		public void setVertex(int triangleIndex, Array input, int index);
		public void setVertexPosition(int index, int positionID);
		public void setVertexNormal(int index, int normalID);
		public int getVertexPosition(int index);
		public int getVertexNormal(int index);
		public void addVertex(int positionID, int texCoordID, int texCoord2ID, 
				int normalID, int colorID, int skinID);
		public void addVertex(Array input, int index);
		public void remove(int index);
		public VertexIndexed getVertex(int index, VertexIndexed output);
		public void allocate(int amount);
		public void clear();
	}

	/**
	 * The flags are fixed at construction and only decide which attributes getVertex reports as
	 * the shared index and which as -1.
	 */
	public static final class SingleIndexArray implements Array {

		public SingleIndexArray(boolean hasUV, boolean hasUV2, boolean hasN, boolean hasC) {
			this(4, hasUV, hasUV2, hasN, hasC);
		}
		
		/**
		 * capacity is the initial slot count; slots are filled with -1 and size starts at 0.
		 */
		public SingleIndexArray(int capacity, boolean hasUV, boolean hasUV2, boolean hasN, boolean hasC) {
			this.indices = new int[capacity];
			this.hasUV = hasUV;
			this.hasUV2 = hasUV2;
			this.hasN = hasN;
			this.hasC = hasC;
			
			Arrays.fill(indices, -1);
			clear();
		}

		protected int[] indices;

		protected int size;

		protected boolean hasUV, hasUV2, hasN, hasC;

		@Override
		public final boolean isHasUV() {
			return hasUV;
		}

		@Override
		public final boolean isHasUV2() {
			return hasUV2;
		}

		@Override
		public final boolean isHasN() {
			return hasN;
		}

		@Override
		public final boolean isHasC() {
			return hasC;
		}

		@Override
		public final void setVertex(int triangleIndex, int positionID, int texCoordID, int texCoord2ID,
				int normalID, int colorID, int skinID) {
			// Only the position index is stored; all other attributes share it
			Check.checkState(triangleIndex < size);
			indices[triangleIndex] = positionID;
		}

		@Override
		public final void setVertex(int triangleIndex, Array input, int index) {

			// The target slot must already exist, created by addVertex or allocate.
			Check.checkState(triangleIndex < size);
			
			// Another SingleIndexArray is read straight from its array; any other store
			// contributes only its position id, and its other ids are dropped.
			if(input instanceof SingleIndexArray) {
				SingleIndexArray in = (SingleIndexArray) input;
				indices[triangleIndex] = in.indices[index];
			} else {
				indices[triangleIndex] = input.getVertexPosition(index);
			}
		}

		@Override
		public final void addVertex(int positionID, int texCoordID, int texCoord2ID,
				int normalID, int colorID, int skinID) {

			// Capacity for size + 1 is ensured before size is raised, so writing slot size - 1
			// stays in bounds.
			int nextIndex = size + 1;
			
			ensureCapacity(nextIndex);
			
			size = nextIndex;
			indices[size - 1] = positionID;
		}

		@Override
		public final void addVertex(Array input, int index) {

			int nextIndex = size + 1;
			
			ensureCapacity(nextIndex);
			
			// size is raised first because setVertex requires the target slot to be below size.
			size = nextIndex;
			
			setVertex(size - 1, input, index);
		}

		@Override
		public final void remove(int index) {

			// Counts the entries after the removed one: with size 5 and index 1 this gives 3, so
			// entries 2..4 move to 1..3 and size becomes 4; removing the last slot moves nothing.
			int amount = size - index - 1;
			
			if(amount > 0) {
				System.arraycopy(indices, index + 1, indices, index, amount);
			}
			
			size--;
		}

		@Override
		public final VertexIndexed getVertex(int index, VertexIndexed output) {
			
			// For example, indices[index] = 7 with only hasUV and hasN true yields (7, 7, -1, 7,
			// -1, -1); skin is always -1 here.
			int vIndex = indices[index];
			
			output.set(vIndex, 
					hasUV ? vIndex : -1, 
							hasUV2 ? vIndex : -1, 
									hasN ? vIndex : -1, 
											hasC ? vIndex : -1,
													-1);
			
			return output;
		}

		@Override
		public final void setVertexPosition(int index, int positionID) {
			indices[index] = positionID;
		}

		@Override
		public final void setVertexNormal(int index, int normalID) {
			
			// Nothing is stored because the normal id is the position id; the call only checks
			// that normals are enabled and that the given id already equals the stored index.
			Check.checkState(hasN && indices[index] == normalID);
		}

		@Override
		public final int getVertexPosition(int index) {
			return indices[index];
		}

		@Override
		public final int getVertexNormal(int index) {
			return hasN ? indices[index] : -1;
		}

		/**
		 * Counts amount new slots as used without writing them; callers fill them afterwards with
		 * setVertex.
		 */
		@Override
		public final void allocate(int amount) {
			ensureCapacity(size + amount);
			size += amount;
		}

		@Override
		public final void clear() {
			size = 0;
		}

		@Override
		public final int size() {
			return size;
		}

		/**
		 * Grows to twice the current length or to minimumSize, whichever is larger; a fifth vertex
		 * in a length-4 array gives max(8, 5) = 8.
		 */
		private void ensureCapacity(int minimumSize) {
			
			if(minimumSize > indices.length) {
				indices = Arrays.copyOf(indices, MathFunc.max(indices.length << 1, minimumSize));
			}
		}
	}
	
	/**
	 * Keeps six separate ids per vertex, stored one vertex after another at the ATTRIB offsets;
	 * the flags are derived from the written ids rather than passed in.
	 */
	public static final class MultipleIndexArray implements Array {

		public MultipleIndexArray() {
			this(4);
		}
		
		/**
		 * capacity counts vertices, so the array holds capacity * ATTRIB_NUM ints, all set to -1.
		 */
		public MultipleIndexArray(int capacity) {
			vertexAttribIndices = new int[capacity * ATTRIB_NUM];

			Arrays.fill(vertexAttribIndices, -1);
			clear();
		}

		protected int[] vertexAttribIndices;
		
		protected int size;

		/**
		 * clear sets these flags to true; setVertex can only turn them false, when a written id is
		 * negative or the source store lacks that attribute.
		 */
		protected boolean hasUV, hasUV2, hasN, hasC;

		@Override
		public final boolean isHasUV() {
			return hasUV;
		}

		@Override
		public final boolean isHasUV2() {
			return hasUV2;
		}

		@Override
		public final boolean isHasN() {
			return hasN;
		}

		@Override
		public final boolean isHasC() {
			return hasC;
		}

		@Override
		public final void setVertex(int triangleIndex, int positionID, int texCoordID, int texCoord2ID,
				int normalID, int colorID, int skinID) {
			
			Check.checkState(triangleIndex < size);
			
			setAttrib(triangleIndex, ATTRIB_V, positionID);
			setAttrib(triangleIndex, ATTRIB_T, texCoordID);
			setAttrib(triangleIndex, ATTRIB_T2, texCoord2ID);
			setAttrib(triangleIndex, ATTRIB_N, normalID);
			setAttrib(triangleIndex, ATTRIB_C, colorID);
			setAttrib(triangleIndex, ATTRIB_S, skinID);
			
			// A vertex written with texCoordID -1 clears hasUV, and hasUV stays false until clear
			// even if later vertices have UVs.
			hasUV &= texCoordID >= 0;
			hasUV2 &= texCoord2ID >= 0;
			hasN &= normalID >= 0;
			hasC &= colorID >= 0;
		}

		@Override
		public final void setVertex(int triangleIndex, Array input, int index) {

			Check.checkState(triangleIndex < size);
			
			if(input instanceof MultipleIndexArray) {
				MultipleIndexArray in = (MultipleIndexArray) input;

				// A MultipleIndexArray source is copied as one six-int block; its flags describe
				// the whole source, not just this vertex, and they are ANDed in.
				System.arraycopy(in.vertexAttribIndices, index * ATTRIB_NUM, 
						vertexAttribIndices, triangleIndex * ATTRIB_NUM, ATTRIB_NUM);

				hasUV &= input.isHasUV();
				hasUV2 &= input.isHasUV2();
				hasN &= input.isHasN();
				hasC &= input.isHasC();
			} else {
				
				// Any other store is read through getVertex into a fresh key and passed to the
				// id-based setVertex, so the flags follow the actual ids.
				VertexIndexed vIndices = input.getVertex(index, new VertexIndexed());
				
				setVertex(triangleIndex, vIndices.positionID, vIndices.texCoordID, 
						vIndices.texCoord2ID, vIndices.normalID, vIndices.colorID, 
						vIndices.skinID);
			}
		}

		@Override
		public final void addVertex(int positionID, int texCoordID, int texCoord2ID,
				int normalID, int colorID, int skinID) {

			int nextIndex = size + 1;
			
			ensureCapacity(nextIndex);
			
			size = nextIndex;
			
			// size is raised first so that the setVertex precondition holds for the new last slot.
			setVertex(size - 1, positionID, texCoordID, texCoord2ID, normalID, colorID, skinID);
		}

		@Override
		public final void addVertex(Array input, int index) {

			int nextIndex = size + 1;
			
			ensureCapacity(nextIndex);
			
			size = nextIndex;
			
			setVertex(size - 1, input, index);
		}

		@Override
		public final void remove(int index) {

			int amount = size - index - 1;
			
			if(amount > 0) {

				// Moves whole six-int blocks: removing index 1 of 5 shifts 3 * 6 = 18 ints down by
				// 6; the flags are not touched.
				System.arraycopy(vertexAttribIndices, (index + 1) * ATTRIB_NUM, 
						vertexAttribIndices, index * ATTRIB_NUM, amount * ATTRIB_NUM);
			}
			
			size--;
		}

		@Override
		public final VertexIndexed getVertex(int index, VertexIndexed output) {
			
			// index becomes the start of this vertex's block; for example, vertex 2 starts at 12.
			index *= ATTRIB_NUM;
			
			output.set(vertexAttribIndices[index + ATTRIB_V], 
					vertexAttribIndices[index + ATTRIB_T], 
					vertexAttribIndices[index + ATTRIB_T2], 
					vertexAttribIndices[index + ATTRIB_N], 
					vertexAttribIndices[index + ATTRIB_C], 
					vertexAttribIndices[index + ATTRIB_S]);
			
			return output;
		}

		@Override
		public final void setVertexPosition(int index, int positionID) {
			setAttrib(index, ATTRIB_V, positionID);
		}

		@Override
		public final void setVertexNormal(int index, int normalID) {
			
			setAttrib(index, ATTRIB_N, normalID);
			// hasN follows this id alone: a non-negative id sets it true and a negative id sets it
			// false.
			hasN = normalID >= 0;
		}

		@Override
		public final int getVertexPosition(int index) {
			return getAttrib(index, ATTRIB_V);
		}

		@Override
		public final int getVertexNormal(int index) {
			return getAttrib(index, ATTRIB_N);
		}

		@Override
		public final void allocate(int amount) {
			ensureCapacity(size + amount);
			size += amount;
		}

		@Override
		public final void clear() {
			size = 0;
			
			hasUV = true;
			hasUV2 = true;
			hasN = true;
			hasC = true;
		}

		@Override
		public final int size() {
			return size;
		}

		/**
		 * Converts the vertex count to an int count first; with the default 24 ints, a fifth
		 * vertex needs 30, so the array grows to max(48, 30) = 48 ints, room for 8 vertices.
		 */
		private void ensureCapacity(int minimumSize) {
			
			minimumSize = minimumSize * ATTRIB_NUM;
			
			if(minimumSize > vertexAttribIndices.length) {
				vertexAttribIndices = Arrays.copyOf(vertexAttribIndices, 
						MathFunc.max(vertexAttribIndices.length << 1, minimumSize));
			}
		}

		/**
		 * The flat position is index * ATTRIB_NUM + attrib; it is not checked against size.
		 */
		private int getAttrib(int index, int attrib) {
			return vertexAttribIndices[index * ATTRIB_NUM + attrib];
		}

		private void setAttrib(int index, int attrib, int value) {
			vertexAttribIndices[index * ATTRIB_NUM + attrib] = value;
		}
	}
}
