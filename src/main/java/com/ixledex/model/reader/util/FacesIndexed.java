/*
 * Stores a growing triangle list as three indexed corners per face, each holding position, normal,
 * color and texture attribute indices with -1 where absent, plus one 64-bit smoothing-group mask
 * per face. Faces arrive from bulk index arrays through the static factories, one corner at a time
 * through addVertex, or as polygons that storePolygonWithOrientation cuts into triangles with the
 * shared EarClippingTriangulation. A face's mask is written into slot getNumFaces() before its
 * corners are appended, which storeTriangle does in that order. convertGeometry passes the
 * finished list to GeometryIndexed to build geometry.
 */
package com.ixledex.model.reader.util;

import com.ixledex.math.IndexedData;
import com.ixledex.math.IntArray;
import com.ixledex.math.Vec3;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.util.EarClippingTriangulation.MetricMode;
import com.ixledex.model.reader.util.EarClippingTriangulation.VertexState;

import java.util.Arrays;

public final class FacesIndexed implements EarClippingTriangulation.TriangleStorage
{
	/**
	 * One triangulator per instance. Its caches and scratch vectors are reused for every polygon
	 * this storage receives.
	 */
	private final EarClippingTriangulation  triangulator = new EarClippingTriangulation();
	
	/**
	 * Indexed by face number and grown on demand by ensureSmoothCapacity, so its length can exceed
	 * the face count.
	 */
	private long[]  smoothGroups; //one smoothing group mask per face
	
	/**
	 * Flat corner list: face f owns corners 3f, 3f + 1 and 3f + 2.
	 */
	private final VertexIndexed.Array vertices;
	
	public Float smoothAngleRadians;
	
	/**
	 * numFaces sizes the corner storage at three corners per face and the mask array at one entry
	 * per face, with every mask 0.
	 */
	public FacesIndexed(final int numFaces)
	{
        this.vertices = new VertexIndexed.MultipleIndexArray(numFaces * 3);
        this.smoothGroups = new long[numFaces];
        Arrays.fill(smoothGroups, (long) 0);
	}
	static final FacesIndexed fromIndexArrays(final int[] vPositions, final int[] vNormals,final int[] vUV0, final int[] vUV1)
	{
		// Only whole triangles are taken: a position array of length 10 gives 3 faces and 9
		// corners, and the last index is ignored.
		final int numFaces = vPositions.length / 3;
		final FacesIndexed face = new FacesIndexed(numFaces);
		final int numFaceIndices = numFaces * 3;
		boolean hasNormals = vNormals != null;
		boolean hasUV0 = vUV0 != null;
		boolean hasUV1 = vUV1 != null;
		// allocate runs before setVertex writes corners by absolute index. Normal and UV arrays,
		// when given, must be at least as long as the used positions.
		face.vertices.allocate(numFaceIndices);
		face.smoothGroups = new long[numFaces];
		for(int i = 0; i < numFaceIndices; ++i)
		{
			// UV0 goes to the fourth attribute slot and UV1 to the sixth, while the color slot and
			// the fifth slot stay -1.
			face.vertices.setVertex(i,
					vPositions[i],
					hasNormals ? vNormals[i] : -1,
					-1,
					hasUV0 ? vUV0[i] : -1,
					-1,
					hasUV1 ? vUV1[i] : -1);
		}
		// Every face gets mask 1, so all faces share one smoothing group.
		Arrays.fill(face.smoothGroups, (long) 1);
		return face;
	}
	static final FacesIndexed fromIndexArraysWithGroups(final int[] vPositions, final int[] vNormals,final int[] vUV0,
			final int[] vUV1, final long[] smoothingGroups)
	{
		final int numFaces = vPositions.length / 3;
		final FacesIndexed face = new FacesIndexed(numFaces);
		final int numFaceIndices = numFaces * 3;
		boolean hasNormals = vNormals != null;
		boolean hasUV0 = vUV0 != null;
		boolean hasUV1 = vUV1 != null;
		face.vertices.allocate(numFaceIndices);
		face.smoothGroups = new long[numFaces];
		for(int i = 0; i < numFaces; ++i)
		{
			for(int j = 0; j < 3; ++j)
			{
				int v = i * 3 + j;
				face.vertices.setVertex(v,
						vPositions[v],
						hasNormals ? vNormals[v] : -1,
						-1,
						hasUV0 ? vUV0[v] : -1,
						-1,
						hasUV1 ? vUV1[v] : -1);
			}
			// smoothingGroups needs one entry per face, not per corner.
			face.smoothGroups[i] = smoothingGroups[i];
		}
		return face;
	}
	/**
	 * Builds storage from a subset of faces: groups lists source face numbers, and new face i
	 * copies source corners 3 * groups[i] to 3 * groups[i] + 2. With groups [4, 1], face 0 comes
	 * from corners 12 to 14 and face 1 from corners 3 to 5.
	 */
	static final FacesIndexed fromSelection(final int[] vPositions, final int[] vNormals,final int[] vUV0,
			final int[] vUV1, final long[] smoothingGroups, final IntArray.Builder groups)
	{
		final int numFaces = groups.size();
		final FacesIndexed face = new FacesIndexed(numFaces);
		final int numFaceIndices = numFaces * 3;
		boolean hasUV0 = vUV0 != null;
		boolean hasUV1 = vUV1 != null;
		boolean addSmoothGroup = smoothingGroups != null;
		face.vertices.allocate(numFaceIndices);
		face.smoothGroups = new long[numFaces];
		for(int i = 0; i < numFaces; ++i)
		{
			int index = groups.get(i);
			for(int j = 0; j < 3; ++j)
			{
				int v = index * 3 + j;
				// vNormals must be non-null here. UV0 fills the fifth slot and UV1 the sixth.
				face.vertices.setVertex(i * 3 + j,
						vPositions[v],
						vNormals[v],
						-1,
						-1,
						hasUV0 ? vUV0[v] : -1,
						hasUV1 ? vUV1[v] : -1);
			}
			// Masks are looked up by source face number, so smoothingGroups is sized for the
			// source faces.
			if(addSmoothGroup) { face.smoothGroups[i] = smoothingGroups[index]; }
		}
		// Without source masks, every selected face falls back to the shared group 1.
		if(!addSmoothGroup) Arrays.fill(face.smoothGroups, (long) 1);
		return face;
	}
	/**
	 * Same selection as fromSelection, but from a plain int array and carrying only positions,
	 * normals and UV0 in the fourth slot.
	 */
	static final FacesIndexed fromFaceList(final int[] vPositions, final int[] vNormals,final int[] vUV0,
			final long[] smoothingGroups, final int[] groups)
	{
		final int numFaces = groups.length;
		final FacesIndexed face = new FacesIndexed(numFaces);
		final int numFaceIndices = numFaces * 3;
		boolean hasUV0 = vUV0 != null;
		boolean addSmoothGroup = smoothingGroups != null;
		face.vertices.allocate(numFaceIndices);
		face.smoothGroups = new long[numFaces];
		for(int i = 0; i < numFaces; ++i)
		{
			int index = groups[i];
			for(int j = 0; j < 3; ++j)
			{
				int v = index * 3 + j;
				face.vertices.setVertex(i * 3 + j,
						vPositions[v],
						vNormals[v],
						-1,
						hasUV0 ? vUV0[v] : -1,
						-1,
						-1);
			}
			if(addSmoothGroup) { face.smoothGroups[i] = smoothingGroups[index]; }
		}
		if(!addSmoothGroup) Arrays.fill(face.smoothGroups, (long) 1);
		return face;
	}
	private void ensureSmoothCapacity(final int index)
	{
		// Growth at least doubles the array, so appending face by face costs amortized constant
		// time: length 4 with index 4 grows to 8, and an empty array with index 0 grows to 1.
		if(index >= smoothGroups.length)
		{
			this.smoothGroups = Arrays.copyOf(smoothGroups, Math.max(index + 1, smoothGroups.length << 1));
		}
	}
    public final void addVertex(int vP, int vN, int vC, int vT, int vT2, int vT3)
    {
    	// Three consecutive calls form one face. No mask is written, so the face keeps whatever
    	// its slot already holds.
    	vertices.addVertex(vP, vN, vC, vT, vT2, vT3);
    }
    public final GeometryData convertGeometry(Object materialRef, LightingMode l, final float smoothAngle, final VertexData src, boolean hasSameSource)
    {
    	// An empty list returns null rather than empty geometry, so callers must check the result.
    	if(getNumFaces() == 0) return null;
    	GeometryIndexed g = new GeometryIndexed(l, smoothAngle);
    	g.setFaces(materialRef, this);
    	// Only the first element of the built list is returned.
    	return g.buildGeometry(src, hasSameSource).get(0);
    }
    /** Returns the number of faces/triangles stored */
    public final int getNumFaces() { return vertices.size() / 3; }
    /** Returns the smoothing group bits of the face at {@code index} */
	public final long getSmoothGroups(final int index) { return smoothGroups[index]; }
	
	protected final void getVertex(int index, VertexIndexed dst) { vertices.getVertex(index, dst);}
	/** Returns the index of the normal attribute at the corner specified by the absolute {@code corner} */
	public final int getVertexNormal(int corner) { return vertices.getVertexNormal(corner); }
	/** Returns the index of the normal attribute at the corner specified by {@code vertexIndex} in {@code faceIndex} */
	public final int getVertexNormal(int faceIndex, int vertexIndex)
	{
		return vertices.getVertexNormal(faceIndex * 3 + vertexIndex);
	}
	/** Returns the index of the position attribute at the corner specified by the absolute {@code corner} */
	public final int getVertexPosition(int corner) { return vertices.getVertexPosition(corner); }
	/**
	 * Returns the index of the position attribute at the corner specified by {@code vertexIndex} in {@code faceIndex}
	 * @param faceIndex face (a.k.a polygon and triangle)
	 * @param vertexIndex vertex index triplet (0-2)
	 */
	public final int getVertexPosition(int faceIndex, int vertexIndex)
	{
		return getVertexPosition(faceIndex * 3 + vertexIndex);
	}
	/** Indicates whether the indexed vertex has a color attribute */
	public final boolean hasC() { return vertices.isHasC(); }
	/** Indicates whether the indexed vertex has a normal attribute */
	public final boolean hasN() { return vertices.isHasN(); }
	/** Indicates whether the indexed vertex has UV (texture coordinates) attribute */
	public final boolean hasUV() { return vertices.isHasUV(); }
	/** Indicates whether the indexed vertex has a secondary UV (texture coordinates) attribute */
	public final boolean hasUV2() { return vertices.isHasUV2(); }
	public final void setDefaultSmoothGroups(final boolean isShell)
	{
		// The face index is the count of complete faces so far, which is the number the next
		// appended triangle will get. This must run before that triangle's corners are added.
		final int faceIndex = getNumFaces();
		ensureSmoothCapacity(faceIndex);
		this.smoothGroups[faceIndex] = isShell ? 1L : 0L;
	}
	public final void setSmoothGroups(final long bits)
	{
		// Same slot rule as setDefaultSmoothGroups: the mask belongs to the next face appended.
		final int faceIndex = getNumFaces();
		ensureSmoothCapacity(faceIndex);
		this.smoothGroups[faceIndex] = bits;
	}
	/** Sets the normal index of the vertex at the absolute corner {@code faceIndex} */
	public final void setVertexNormal(int faceIndex, int normalIndex)
	{
		vertices.setVertexNormal(faceIndex, normalIndex);
	}
	/** Sets the normal index of vertex {@code vertexIndex} (0-2) in face {@code polygonIndex} */
	public final void setVertexNormal(int polygonIndex, int vertexIndex, int normalIndex)
	{
		vertices.setVertexNormal(polygonIndex * 3 + vertexIndex, normalIndex);
	}
	
	public final void storePolygon(final long smoothingGroups, final VertexIndexed.Array polygon, IndexedData<Vec3> positions)
	{
		// Without a reference normal, the triangles keep the polygon's own winding.
		storePolygonWithOrientation(smoothingGroups, polygon, null, positions);
	}
	/**
	 * Triangulates {@code polygon} by ear clipping, stores the resulting triangles
	 * with {@code smoothingGroups} and clears {@code polygon}.
	 *
	 * @param smoothingGroups smoothing group bits of the stored triangles
	 * @param polygon the polygon corners
	 * @param expectedNormal optional reference normal; when it opposes the polygon winding the triangles are stored reversed
	 * @param positions vertex positions
	 */
	public final void storePolygonWithOrientation(final long smoothingGroups, final VertexIndexed.Array polygon, final Vec3 expectedNormal, IndexedData<Vec3> positions)
	{
	    EarClippingTriangulation h = triangulator;
	    int n = polygon.size();
	    // A lone triangle with no reference normal is stored as given, skipping the normal and
	    // winding work below.
	    if (n == 3 && expectedNormal == null) {
	        storeTriangle(smoothingGroups, polygon, 0, 1, 2);
	        polygon.clear();
	        return;
	    }
	    // Fewer than three corners cannot form a face and are discarded.
	    if (n <= 2) {
	    	polygon.clear();
	        return;
	    }

	    // Accumulate the polygon normal over all edges
	    Vec3 normal = h.normal;
	    // The triangulator's normal persists from the previous call, so it must be reset before
	    // summing.
	    normal.setZero();
		
		// Newell's method sums one term per edge. The loop visits (0,1), (1,2) and so on, ending
		// at (n-1, n), where b % size wraps n back to 0. The sum stays usable for concave
		// polygons, and its length is twice the area of a planar polygon.
		for(int a = 0, b = 1; a < polygon.size(); a = b++)
		{
			positions.get(polygon.getVertexPosition(a), h.prevPosition);
			positions.get(polygon.getVertexPosition(b % polygon.size()), h.currPosition);
	        normal.x += (h.prevPosition.y - h.currPosition.y) * (h.prevPosition.z + h.currPosition.z);
	        normal.y += (h.prevPosition.z - h.currPosition.z) * (h.prevPosition.x + h.currPosition.x);
	        normal.z += (h.prevPosition.x - h.currPosition.x) * (h.prevPosition.y + h.currPosition.y);
		}
	    
	    // reverse is set only when a reference normal is given and points more than 90 degrees
	    // away from the summed normal.
	    boolean reverse = ((expectedNormal != null) && (expectedNormal.dot(normal) < 0f));

	    // Step 1: classify polygon vertices. Polygons with more than four vertices
	    // pick their ears by the distance-ratio metric.
	    int metricMode = (n > 4) ? MetricMode.DISTANCE_RATIO : MetricMode.NONE;

	    // Cache vertex classifications and metrics incrementally
	    int numVertices = polygon.size();
	    // blockerIndex is sized in every mode, because classifyVertex writes it even when no
	    // metrics are kept.
	    if(h.blockerIndex.size() != numVertices) h.blockerIndex.resize(numVertices);
	    if (metricMode != MetricMode.NONE) {
	        
	        // vertexMetric and vertexClass are resized together, so their sizes stay equal and one
	        // check covers both.
	        if (h.vertexMetric.size() != numVertices) {
	        	h.vertexMetric.resize(numVertices);
	        	h.vertexClass.resize(numVertices);
	        }
	        for (int i = 0; i < numVertices; i++) {
	        	h.vertexClass.set(i, -1);  // invalidate cache
	        	h.blockerIndex.set(i, -1);  // initialize blocker cache
	            h.computeVertexMetric(i, metricMode, polygon, positions, normal);
	        }
	    }

	    // Passes repeat until fewer than three corners remain or a pass cuts nothing.
	    while (polygon.size() >= 3) {
	        int start = 0;
	        int earCount = 0;

	        while (true) {
	            n = polygon.size();
	            if (n < 3 || start >= n) break;

	            // Find a clear ear
	            int i = h.findBestEar(start, VertexState.UNKNOWN, metricMode, polygon, positions, normal);

	            // If no UNKNOWN ear, find best EAR_BLOCKED (degenerate fallback)
	            if (i < 0) {
	                // EAR_BLOCKED corners are used only when no clear ear exists from start
	                // onward, so polygons with vertices touching an ear's border still make
	                // progress.
	                i = h.findBestEar(start, VertexState.EAR_BLOCKED, metricMode, polygon, positions, normal);
	            }

	            if (i >= 0) {
	                // Cut the ear
	                n = polygon.size();
	                // The swap below stores (i, next, prev), a rotation of the polygon's own order
	                // (prev, i, next); with reverse, (i, prev, next) flips the winding. For i = 2
	                // and n = 5, this gives (2, 3, 1) or (2, 1, 3).
	                int p = (i == 0 ? n - 1 : i - 1);
	                int q = (i + 1) % n;
	                if (!reverse) {
	                    int t = p;
	                    p = q;
	                    q = t;
	                }
	                // In NONE mode the next search resumes at i, which after removal holds the old
	                // next corner. Corners before i are not retried until the next outer pass.
	                start = i;
	                // The triangle is stored before removal, because its indices refer to the
	                // polygon as it is now.
	                storeTriangle(smoothingGroups, polygon, i, p, q);

	                // Remove the vertex and its blocker entry
	                h.blockerIndex.remove(i);
	                // blockerIndex was shrunk in step, so it stays parallel to the polygon
	                // corners.
	                polygon.remove(i);

	                // Incremental metric update: remove vertex and re-evaluate neighbors
	                if (metricMode != MetricMode.NONE && polygon.size() != 3) {
	                    h.vertexMetric.remove(i);
	                    h.vertexClass.remove(i);

	                    // Only prev and next neighbors are definitely affected.  But Also
	                    // recompute EAR_BLOCKED vertices, and vertices where the first blocker was cut.
	                    int n2 = polygon.size();
	                    // Neighbour indices are taken in the shrunk polygon: with n = 6 and i = 5,
	                    // n2 = 5 gives prevIdx 4 and nextIdx 0.
	                    int prevIdx = (i == 0 ? n2 - 1 : i - 1);
	                    int nextIdx = i % n2;  // i now points to what was i+1, now shifted down
	                    for (int j = 0; j < polygon.size(); j++) {
	                    	int blocker = h.blockerIndex.get(j);
	                        // After the shift, a blocker that was the cut corner and one that was
	                        // the old i + 1 both equal i, so the check below recomputes both
	                        // kinds.
	                        if (blocker > i) h.blockerIndex.set(j, blocker-1);  // shift down
	                        if (j == prevIdx || j == nextIdx
	                         || h.vertexClass.get(j) == VertexState.EAR_BLOCKED - 1
	                         || h.blockerIndex.get(j) == i) {
	                        	h.computeVertexMetric(j, metricMode, polygon, positions, normal);
	                        }
	                    }
	                }

	                earCount++;
	                if (metricMode != MetricMode.NONE) break; // metric modes restart the scan from 0
	            } else {
	                break;
	            }
	        }

	        if (earCount == 0) {
	            break; // remaining polygon is degenerate
	        }
	    }
	    // The caller's polygon is always emptied, including any leftover degenerate corners, so it
	    // can be refilled for the next polygon.
	    polygon.clear();
	}
	
	@Override public final void storeTriangle(final long smoothingGroups, final VertexIndexed.Array polygon, int a, int b, int c)
	{
	    // The mask is set first because setSmoothGroups writes to the slot of the face about to be
	    // appended.
	    setSmoothGroups(smoothingGroups);
	    // Corners are copied from the polygon in a, b, c order, which fixes the stored winding.
	    vertices.addVertex(polygon, a);
	    vertices.addVertex(polygon, b);
	    vertices.addVertex(polygon, c);
	}
}
