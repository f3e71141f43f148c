/*
 * Finds duplicate vertices by comparing each vertex across every layer: the base vertex data, each
 * morph frame and each morph target, together with its skin weights. Each kept vertex is added to
 * a hash set whose add gives the new index that the vertex maps to, and the set's size becomes the
 * new vertex count. The mapping is kept only when it merges at least one vertex; otherwise there
 * is no mapping and callers can skip compacting.
 */
package com.ixledex.model.util;

import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;

/**
 * Finds the vertices of a vertex data that are equal in every attribute (positions, normals,
 * texture coordinates, colors, tangents, skin weights, morph frames and morph targets) and maps
 * them to one new index each, so that the vertex data can be compacted with
 * {@link VertexData#mapIndices(int[], int)}.
 */
public final class VertexDataMapper {
	/** New index by old index, -1 for vertices not used; null when no vertices are equal. */
	private final int[] oldToNew;
	/** Number of new vertices. */
	private final int size;

	/**
	 * @param vertexData the vertices to map.
	 * @param used the vertices to keep, or null to keep all; the others map to -1.
	 */
	public VertexDataMapper(VertexData vertexData, boolean[] used) {
		final int numVertices = vertexData.getNumVertices();
		final Array<VertexData> layers = new Array<>();
		layers.add(vertexData);
		// Morph frames and targets take part in the comparison, so two vertices that are equal in
		// the base pose but move differently under a morph stay apart.
		if (vertexData.morph != null) {
			for (VertexData frame : vertexData.morph.getFrameVertexDatas()) {
				layers.add(frame);
			}
		}
		if (vertexData.morphTargets != null) {
			for (VertexData target : vertexData.morphTargets.getTargetVertexDatas()) {
				layers.add(target);
			}
		}

		final HashObject<Vertex> unique = new HashObject<>(numVertices);
		final int[] map = new int[numVertices];
		int kept = 0;
		for (int i = 0; i < numVertices; ++i) {
			// Unused vertices get no new index and are not counted in kept.
			if (used != null && !used[i]) {
				map[i] = -1;
				continue;
			}
			++kept;
			map[i] = unique.add(new Vertex(layers, vertexData.skin == null ? null : vertexData.skin.skinVertices, i));
		}
		this.size = unique.size();
		// Example: 5 used vertices with two equal pairs give size 3 < kept 5, so the map is kept;
		// with no equal vertices, size equals kept and the mapping is dropped.
		this.oldToNew = size < kept ? map : null;
	}

	/**
	 * Returns true if equal vertices were found, so that the mapping makes the vertices fewer.
	 */
	public final boolean hasMapping() {
		return oldToNew != null;
	}

	/**
	 * Returns the new index of each old vertex, -1 for those not used; null without a mapping.
	 */
	public final int[] getOldToNewIndex() {
		return oldToNew;
	}

	/**
	 * Returns the number of vertices after mapping.
	 */
	public final int getSize() {
		return size;
	}

	/** One vertex, compared through the attribute arrays of all layers. */
	private static final class Vertex extends HashObject.Value<Vertex> {
		private final Array<VertexData> layers;
		private final SkinVertices skin;
		private final int vertex;

		Vertex(Array<VertexData> layers, SkinVertices skin, int index) {
			// The hash is computed once, from the same attributes that isEqualTo compares.
			super(hash(layers, skin, index));
			this.layers = layers;
			this.skin = skin;
			this.vertex = index;
		}

		private static int hash(Array<VertexData> layers, SkinVertices skin, int i) {
			int h = 1;
			// Each attribute array present is mixed in, in a fixed order; an absent array adds
			// nothing, and all vertices of a layer share the same arrays.
			for (int l = 0, n = layers.size(); l < n; ++l) {
				final VertexData vd = layers.get(l);
				if (vd.positions != null) h = 31 * h + vd.positions.indexHashCode(i);
				if (vd.normals != null) h = 31 * h + vd.normals.indexHashCode(i);
				if (vd.texCoords != null) h = 31 * h + vd.texCoords.indexHashCode(i);
				if (vd.texCoords2 != null) h = 31 * h + vd.texCoords2.indexHashCode(i);
				if (vd.tangents != null) h = 31 * h + vd.tangents.indexHashCode(i);
				if (vd.colors != null) h = 31 * h + vd.colors.indexHashCode(i);
			}
			if (skin != null) {
				for (int w = 0, n = skin.getNumWeights(i); w < n; ++w) {
					h = 31 * h + skin.getMatrixID(i, w);
					// Weights are hashed by their bit patterns.
					h = 31 * h + Float.floatToIntBits(skin.getWeight(i, w));
				}
			}
			return h;
		}

		@Override
		protected final boolean isEqualTo(Vertex other) {
			final int i = vertex, j = other.vertex;
			for (int l = 0, n = layers.size(); l < n; ++l) {
				final VertexData vd = layers.get(l);
				if (vd.positions != null && !vd.positions.isIndexEquals(i, j)) return false;
				if (vd.normals != null && !vd.normals.isIndexEquals(i, j)) return false;
				if (vd.texCoords != null && !vd.texCoords.isIndexEquals(i, j)) return false;
				if (vd.texCoords2 != null && !vd.texCoords2.isIndexEquals(i, j)) return false;
				if (vd.tangents != null && !vd.tangents.isIndexEquals(i, j)) return false;
				if (vd.colors != null && !vd.colors.isIndexEquals(i, j)) return false;
			}
			if (skin != null) {
				final int n = skin.getNumWeights(i);
				// Vertices with different numbers of skin weights are never equal.
				if (n != skin.getNumWeights(j)) return false;
				for (int w = 0; w < n; ++w) {
					if (skin.getMatrixID(i, w) != skin.getMatrixID(j, w)) return false;
					if (skin.getWeight(i, w) != skin.getWeight(j, w)) return false;
				}
			}
			return true;
		}
	}
}
