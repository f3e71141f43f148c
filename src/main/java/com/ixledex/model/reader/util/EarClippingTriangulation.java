/*
 * Supports ear-clipping triangulation of a planar polygon given as indexed corners. Each corner is
 * classified as a clear ear, an edge-touching ear, reflex or flat, and convex candidates can be
 * scored by a shape metric. All work uses mutable scratch vectors and parallel per-vertex caches
 * owned by the instance, so calls for different polygons must not interleave on one instance.
 * classifyVertex loads prevPosition, currPosition and nextPosition before findBlocker and
 * computeVertexMetric read them. FacesIndexed drives the cutting loop, sizes the caches, and reads
 * the shared normal and scratch vectors directly.
 */
package com.ixledex.model.reader.util;

import com.ixledex.math.FloatArray;
import com.ixledex.math.IndexedData;
import com.ixledex.math.IntArray;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;

final class EarClippingTriangulation
{
    /**
     * Corner states start at 1 so that state - 1, the form kept in vertexClass, runs from 0 to 3
     * and leaves -1 free to mean not yet computed.
     */
    static final class VertexState
    {

		public static final int UNKNOWN = 1;

		/**
		 * A convex corner whose triangle has another polygon vertex exactly on its border. It is
		 * used only when no clear ear exists.
		 */
		public static final int EAR_BLOCKED = 2;

		/**
		 * Also returned for a convex corner whose triangle strictly contains another vertex, not
		 * only for concave corners.
		 */
		public static final int REFLEX = 3;

		public static final int FLAT = 4;

		protected VertexState()
		{
		}
    }

    /**
     * Result of classifyPoint. Only INSIDE and ON_EDGE change a corner's state in findBlocker.
     */
    static final class PointLocation
    {
		public static final int OUTSIDE = 1;
		public static final int ON_EDGE = 2;
		public static final int INSIDE = 3;
		protected PointLocation()
		{
		}
    }
    
    /**
     * Scratch corner vectors shared with FacesIndexed, which also uses prevPosition and
     * currPosition while summing the polygon normal before any classification.
     */
    final Vec3 prevPosition = new Vec3();
    
    /**
     * Selects how findBestEar ranks ears: NONE takes the first match, MAX_CROSS takes the largest
     * cached value, and MIN_CROSS and DISTANCE_RATIO take the smallest.
     */
    static final class MetricMode
    {

		public static final int NONE = 1;
		public static final int MAX_CROSS = 2;
		public static final int MIN_CROSS = 3;
		public static final int DISTANCE_RATIO = 4;
		
		protected MetricMode()
		{
		}
    }
    /**
     * The indices are positions in the polygon array at the moment of the call. FacesIndexed calls
     * this before removing the ear vertex.
     */
    public interface TriangleStorage
    {
		void storeTriangle(long smoothingGroup, VertexIndexed.Array array, int a, int b, int c);
    	
    }
    final Vec3 currPosition = new Vec3();
    private final Vec3 nextPosition = new Vec3();
    /**
     * edgeA doubles as the tested point in findBlocker and as an edge vector and cross-product
     * result in computeVertexMetric.
     */
    private final Vec3 edgeA = new Vec3();
    private final Vec3 edgeB = new Vec3();
    
	/** Cached classification per vertex, stored as state - 1 (-1 when not computed). */
    
    final IntArray.Builder vertexClass = new IntArray.Builder();
    
	/** Index of a vertex lying inside each corner's triangle, or -1. Parallel to vertexClass. */
    
    final IntArray.Builder blockerIndex = new IntArray.Builder();
    
	/** Ear metric value per vertex, parallel to vertexClass. */
    
    final FloatArray.Builder vertexMetric = new FloatArray.Builder();
    
	/** Polygon normal used in the last triangulate call. */
    
    final Vec3 normal = new Vec3();

    public EarClippingTriangulation() {}
	
	/**
	 * Loads the corner at vertex {@code i} and its neighbours into {@link #prevPosition},
	 * {@link #currPosition} and {@link #nextPosition} and returns the signed orientation of that corner.
	 *
	 * @param polygonNormal polygon plane normal
	 * @return signed orientation: > 0 convex, = 0 flat, < 0 reflex
	 */
	private float cornerOrientation(int i,  VertexIndexed.Array polygon, IndexedData<Vec3> positions, final Vec3 polygonNormal) {
	    int n = polygon.size();
	    // Neighbours wrap around: with n = 5, corner 0 has prev 4 and next 1, and corner 4 has
	    // next 0.
	    int prev = (i == 0 ? n - 1 : i - 1);
	    int next = (i + 1) % n;
	    positions.get(polygon.getVertexPosition(prev), this.prevPosition);
	    positions.get(polygon.getVertexPosition(i), this.currPosition);
	    positions.get(polygon.getVertexPosition(next), this.nextPosition);
	    return triangleOrientation(this.prevPosition, this.currPosition, this.nextPosition, polygonNormal);
	}
	/**
	 * Returns the signed orientation of triangle v0-v1-v2 with respect to the given normal.
	 *
	 * @param polygonNormal polygon normal
	 * @return positive if CCW, negative if CW, 0 if degenerate
	 */
	private static float triangleOrientation(Vec3 v0, Vec3 v1, Vec3 v2, Vec3 polygonNormal) {
	    // The normal is built in the vec_1 scratch vector from LocalMemory.get(). Only the scalar
	    // dot product leaves this method, so the vector is never held across calls.
	    Vec3 triNormal = LocalMemory.get().vec_1.triangleNormal(v0, v1, v2);
	    return triNormal.dot(polygonNormal);
	}
	
	/**
	 * Classifies the vertex at index {@code i} and returns one of {@link VertexState}:
	 * {@code UNKNOWN}, {@code EAR_BLOCKED}, {@code REFLEX} or {@code FLAT}.
	 *
	 * <p>Also loads the vertex positions of the corner and neighbors into
	 * {@link #prevPosition}, {@link #currPosition}, {@link #nextPosition},
	 * and writes the blocking vertex index (or -1) into {@link #blockerIndex}.</p>
	 */
	private int classifyVertex(int i,  VertexIndexed.Array polygon, IndexedData<Vec3> positions, final Vec3 polygonNormal)
	{
	    float sign = cornerOrientation(i, polygon, positions, polygonNormal);
	    // Only an exactly zero orientation, meaning collinear neighbours, counts as FLAT. No
	    // tolerance is applied.
	    if (sign == 0.0f) {
	    	this.blockerIndex.set(i, -1);
	        return VertexState.FLAT;
	    }
	    if (sign < 0.0f) {
	    	this.blockerIndex.set(i, -1);
	        return VertexState.REFLEX;
	    }
	    // Only convex corners pay for the linear blocker scan.
	    return findBlocker(i, polygon, positions, polygonNormal);
	}
	/** Returns the {@link PointLocation} of {@code point} relative to triangle v0-v1-v2. */
	
	private static int classifyPoint(Vec3 v0, Vec3 v1, Vec3 v2, Vec3 point, Vec3 polygonNormal) {
	    // A point with the same hash as a triangle corner counts as outside
	    int ph = point.hashCode();
	    if (v0.hashCode() == ph || v1.hashCode() == ph || v2.hashCode() == ph) {
	        return PointLocation.OUTSIDE;
	    }
	    // Each value tests the point against one directed edge of the triangle (v0-v1, v2-v0,
	    // v1-v2). For a triangle wound positively about the normal, all three are positive only
	    // strictly inside.
	    float d0 = triangleOrientation(v0, v1, point, polygonNormal);
	    float d1 = triangleOrientation(v2, v0, point, polygonNormal);
	    float d2 = triangleOrientation(v1, v2, point, polygonNormal);
	    if (d0 > 0.0f && d1 > 0.0f && d2 > 0.0f) {
	        return PointLocation.INSIDE;
	    }
	    if (d0 < 0.0f || d1 < 0.0f || d2 < 0.0f) {
	        return PointLocation.OUTSIDE;
	    }
	    // Reached when no test is negative and at least one is zero, so the point is on the
	    // triangle's border; for example, on edge v0-v1 d0 is 0 while d1 and d2 are positive.
	    return PointLocation.ON_EDGE;
	}

	/**
	 * Scans all polygon vertices (other than corner {@code i} and its neighbors) to
	 * determine whether any lies at or inside the triangle formed by prev, corner, next.
	 *
	 * <p>Returns {@link VertexState#EAR_BLOCKED} if some vertex lies exactly ON an edge,
	 * {@link VertexState#REFLEX} (with the blocker index written to {@link #blockerIndex})
	 * if some vertex lies strictly INSIDE, or {@link VertexState#UNKNOWN} if the triangle is clear.</p>
	 *
	 * <p>The prev/curr/next position vectors must already be loaded (set by {@link #classifyVertex}).</p>
	 */
	private int findBlocker(int i,  VertexIndexed.Array polygon, IndexedData<Vec3> positions, final Vec3 polygonNormal)
	{
	    int state = VertexState.UNKNOWN;
	    int n = polygon.size();
	    int prev = (i == 0 ? n - 1 : i - 1);
	    int next = (i + 1) % n;
	    // The corner and its two neighbours are skipped because they are the triangle's own
	    // corners.
	    for (int j = 0; j < n; j++) {
	        if (j == i || j == prev || j == next) {
	            continue;
	        }
	        positions.get(polygon.getVertexPosition(j), this.edgeA);
	        int location = classifyPoint(this.prevPosition, this.currPosition, this.nextPosition, this.edgeA, polygonNormal);
	        // The first strictly inside vertex ends the scan and is remembered, so FacesIndexed
	        // can recompute this corner when that blocker is cut.
	        if (location == PointLocation.INSIDE) {
	        	this.blockerIndex.set(i, j);
	            return VertexState.REFLEX;
	        }
	        // An on-edge hit does not stop the scan, because a later vertex may still lie strictly
	        // inside.
	        if (location == PointLocation.ON_EDGE) {
	            state = VertexState.EAR_BLOCKED;
	        }
	    }
	    this.blockerIndex.set(i, -1);
	    return state;
	}
	/**
	 * Finds the best ear vertex in one pass of the polygon.
	 *
	 * <p>When {@code metricMode} is {@link MetricMode#NONE}, returns the first vertex
	 * whose classification equals {@code targetState}. Otherwise scans the polygon
	 * to find the best metric among all vertices whose cached class equals
	 * {@code targetState} (cached as {@code targetState - 1}).</p>
	 *
	 * @param start first vertex index to examine
	 * @param targetState {@link VertexState#UNKNOWN} or {@link VertexState#EAR_BLOCKED}
	 * @param metricMode {@link MetricMode#NONE} or an active metric mode
	 * @param polygon the polygon
	 * @param positions vertex positions
	 * @param polygonNormal the polygon normal
	 * @return the best ear vertex index, or -1 if none found
	 */
	final int findBestEar(int start, int targetState, int metricMode, VertexIndexed.Array polygon, IndexedData<Vec3> positions, final Vec3 polygonNormal)
	{
	    int n = polygon.size();
	    int best = -1;
	    float bestMetric = 0.0f;
	    // Corners before start are not examined. FacesIndexed passes 0 in metric modes and the
	    // last cut index otherwise.
	    for (int i = start; i < n; i++) {
	        // NONE mode classifies on the fly, ignores the class and metric caches, and returns
	        // the first match at or after start.
	        if (metricMode == MetricMode.NONE) {
	            if (classifyVertex(i, polygon, positions, polygonNormal) == targetState) {
	                return i;
	            }
	            continue;
	        }
	        // Metric modes read only the cached class. REFLEX and FLAT corners never match the
	        // targets, so their stale metric values are never compared.
	        if (this.vertexClass.get(i) != targetState - 1) {
	            continue;
	        }

	        float metric;
	        if (metricMode == MetricMode.MAX_CROSS) {
	        	metric = this.vertexMetric.get(i);
	        	// Strict comparisons keep the lowest index among equal metrics.
	        	if (best < 0 || metric > bestMetric) {
	                best = i;
	                bestMetric = metric;
	            }
	            continue;
	        }
	        if (metricMode == MetricMode.DISTANCE_RATIO || metricMode == MetricMode.MIN_CROSS) {
	        	metric = this.vertexMetric.get(i);
	        	if (best < 0 || metric < bestMetric) {
	                best = i;
	                bestMetric = metric;
	            }
	        }
	    }
	    return best;
	}
	
	/**
	 * Classifies the vertex at {@code i} and, for non-FLAT and non-REFLEX vertices
	 * (UNKNOWN, EAR_BLOCKED), also computes and stores the metric value.
	 *
	 * @return the vertex classification state
	 */
	final int computeVertexMetric(int i, int metricMode, VertexIndexed.Array polyinfo, IndexedData<Vec3> positions, final Vec3 polygonNormal)
	{
	    int state = this.classifyVertex(i, polyinfo, positions, polygonNormal);
	    // The class is cached before the metric so findBestEar can filter on it. REFLEX and FLAT
	    // corners keep whatever metric they had before.
	    this.vertexClass.set(i, state - 1);
	    if (state != VertexState.FLAT && state != VertexState.REFLEX) {
	        float metric;
	        if (metricMode == MetricMode.MAX_CROSS
	         || metricMode == MetricMode.MIN_CROSS) {
	        	// edgeA may be overwritten here because classifyVertex has finished its blocker
	        	// scan. The metric is the squared length of the edge cross product, four times the
	        	// squared triangle area: prev (0,0,0), curr (2,0,0) and next (2,1,0) give edges
	        	// (-2,0,0) and (0,-1,0), cross (0,0,2) and metric 4.
	        	this.edgeA.subtract(this.prevPosition, this.currPosition);
	        	this.edgeB.subtract(this.currPosition, this.nextPosition);
	        	Vec3 vec = this.edgeA; //edgeA only to prevent allocation
	        	vec = vec.cross(this.edgeA, this.edgeB);
	            metric = vec.magnitudeSqr();
	            this.vertexMetric.set(i, metric);
	        }
	        else if (metricMode == MetricMode.DISTANCE_RATIO) {
	            float d0 = this.prevPosition.distanceSqr(this.currPosition);
	            float d1 = this.prevPosition.distanceSqr(this.nextPosition);
	            float d2 = this.currPosition.distanceSqr(this.nextPosition);
	            float min = MathFunc.min(d0, MathFunc.min(d1, d2));
	            float max = MathFunc.max(d0, MathFunc.max(d1, d2));
	            // Ratio of the longest to the shortest squared side. An equilateral triangle gives
	            // 1 and sides 3, 4, 5 give 25 / 9, about 2.78, so lower values mean better-shaped
	            // ears.
	            metric = max / min;
	            this.vertexMetric.set(i, metric);
	        }
	    }
	    return state;
	}
}
