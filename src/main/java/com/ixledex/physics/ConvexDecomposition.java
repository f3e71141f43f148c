/*
 * Collects the result of splitting a mesh into convex pieces, as parallel lists of hull point
 * arrays and per-hull offsets. setCompoundShapeChilds reads these lists when it turns each hull
 * into a child of a compound shape. The nested VHACD and HACD classes carry the tuning options for
 * the two decomposition methods, with defaults set in their constructors and value-based equals
 * and hashCode.
 */
package com.ixledex.physics;

import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.util.Array;

/**
 * Helper object to batch collision shape data in a concav-decomposed mesh.
 */
public final class ConvexDecomposition {
  /**
   * Index i of this list and index i of offsets describe the same hull, because add always appends
   * to both.
   */
  private final Array<Vec3Array> convexHulls;
  private final Array<Vec3> offsets;

  protected ConvexDecomposition() {
    this.convexHulls = new Array<Vec3Array>();
    this.offsets = new Array<Vec3>();
  }

  protected final void add(float[] points, float offX, float offY, float offZ) {
    // Null, empty, or arrays whose length is not a multiple of three are ignored without an error,
    // so both lists stay the same size.
    if ((points == null) || (points.length % 3 != 0) || (points.length == 0)) {
      return;
    }

    this.convexHulls.add(new Vec3Array(points));
    this.offsets.add(new Vec3(offX, offY, offZ));
  }

  public final Vec3Array getConvexHull(int i) {
    return this.convexHulls.get(i);
  }

  public final int getNumConvexHulls() {
    return this.convexHulls.size();
  }

  /**
   * Sums the length of each hull's point array; with no hulls it returns 0.
   */
  public final int getNumPoints() {
    int count = 0;
    for (Vec3Array points : this.convexHulls) {
      count += points.length;
    }

    return count;
  }

  public final Vec3 getOffset(int i) {
    return this.offsets.get(i);
  }

  public static final class VHACD {
    private static final float DEFAULT_CONCAVITY_VALUE = 0.01f;
    private static final float DEFAULT_ALPHA_VALUE = 0.05f;
    private static final float DEFAULT_BETA_VALUE = 0.05f;
    private static final float DEFAULT_GAMMA_VALUE = 0.0005f;
    private static final float DEFAULT_DELTA_VALUE = 0.05f;
    private static final float DEFAULT_MIN_VOLUME_VALUE = 1.0E-4f;
    private static final int DEFAULT_RESOLUTION_VALUE = 100000;
    private static final int DEFAULT_MAX_NUM_VERTICES_VALUE = 64;
    private static final int DEFAULT_DEPTH_VALUE = 20;
    private static final int DEFAULT_PLANE_DOWNSAMPLING_VALUE = 4;
    private static final int DEFAULT_HULL_DOWNSAMPLING_VALUE = 4;
    private static final boolean DEFAULT_PCA_VALUE = false;
    private static final int DEFAULT_MODE_VALUE = 0;
    private static final boolean DEFAULT_CONVEX_HULL_APPROXIMATION_VALUE = true;
    private static final int DEFAULT_NUM_TRIANGLES_DECIMATED_MESH_VALUE = 0;

    /**
     * Public fields with defaults set by the constructor; they are compared field by field in
     * equals and hashCode.
     */
    public float maxConcavity;
    public float alpha;
    public float beta;
    public float gamma;
    public float delta;
    public float minVolumePerConvexHull;
    public int resolution;
    public int maxVerticesPerConvexHull;
    public int depth;
    public int planeDownsampling;
    public int convexHullDownsampling;
    public boolean pca;
    public int mode;
    public boolean convexHullApproximation;
    public int numTrianglesDecimatedMesh;

    /**
     * Creates a new instance with the default values set.
     */
    public VHACD() {
      super();

      this.maxConcavity = VHACD.DEFAULT_CONCAVITY_VALUE;
      this.alpha = VHACD.DEFAULT_ALPHA_VALUE;
      this.beta = VHACD.DEFAULT_BETA_VALUE;
      this.gamma = VHACD.DEFAULT_GAMMA_VALUE;
      this.delta = VHACD.DEFAULT_DELTA_VALUE;
      this.minVolumePerConvexHull = VHACD.DEFAULT_MIN_VOLUME_VALUE;
      this.resolution = VHACD.DEFAULT_RESOLUTION_VALUE;
      this.maxVerticesPerConvexHull = VHACD.DEFAULT_MAX_NUM_VERTICES_VALUE;
      this.depth = VHACD.DEFAULT_DEPTH_VALUE;
      this.planeDownsampling = VHACD.DEFAULT_PLANE_DOWNSAMPLING_VALUE;
      this.convexHullDownsampling = VHACD.DEFAULT_HULL_DOWNSAMPLING_VALUE;
      this.pca = VHACD.DEFAULT_PCA_VALUE;
      this.mode = VHACD.DEFAULT_MODE_VALUE;
      this.convexHullApproximation = VHACD.DEFAULT_CONVEX_HULL_APPROXIMATION_VALUE;
      this.numTrianglesDecimatedMesh = VHACD.DEFAULT_NUM_TRIANGLES_DECIMATED_MESH_VALUE;
    }

    @Override
    public final boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if ((obj == null) || (this.getClass() != obj.getClass())) {
        return false;
      }
      final VHACD optionsObj = (VHACD) obj;
      // Floats are compared with ==, so the instances must match exactly, with no tolerance.
      return optionsObj.maxConcavity == this.maxConcavity
          && optionsObj.alpha == this.alpha
          && optionsObj.beta == this.beta
          && optionsObj.gamma == this.gamma
          && optionsObj.delta == this.delta
          && optionsObj.minVolumePerConvexHull == this.minVolumePerConvexHull
          && optionsObj.resolution == this.resolution
          && optionsObj.maxVerticesPerConvexHull == this.maxVerticesPerConvexHull
          && optionsObj.depth == this.depth
          && optionsObj.planeDownsampling == this.planeDownsampling
          && optionsObj.convexHullDownsampling == this.convexHullDownsampling
          && optionsObj.pca == this.pca
          && optionsObj.mode == this.mode
          && optionsObj.convexHullApproximation == this.convexHullApproximation
          && optionsObj.numTrianglesDecimatedMesh == this.numTrianglesDecimatedMesh;
    }

    @Override
    public final int hashCode() {
      long hash = 1L;

      // Each step sets hash to 32 times hash plus the value; the first step gives 1 + 31 + bits =
      // 32 + bits.
      hash += (31L * hash) + Float.floatToIntBits(this.maxConcavity);
      hash += (31L * hash) + Float.floatToIntBits(this.alpha);
      hash += (31L * hash) + Float.floatToIntBits(this.beta);
      hash += (31L * hash) + Float.floatToIntBits(this.gamma);
      hash += (31L * hash) + Float.floatToIntBits(this.delta);
      hash += (31L * hash) + Float.floatToIntBits(this.minVolumePerConvexHull);

      hash += (31L * hash) + this.resolution;
      hash += (31L * hash) + this.maxVerticesPerConvexHull;
      hash += (31L * hash) + this.depth;
      hash += (31L * hash) + this.planeDownsampling;
      hash += (31L * hash) + this.convexHullDownsampling;
      hash += (31L * hash) + (this.pca ? 1 : 0);
      hash += (31L * hash) + this.mode;
      hash += (31L * hash) + (this.convexHullApproximation ? 1 : 0);
      hash += (31L * hash) + this.numTrianglesDecimatedMesh;

      // Folds the 64-bit hash into an int by XOR-ing its upper half into its lower half.
      return (int) (hash ^ (hash >> 32));
    }
  }

  public static final class HACD {
    private static final int DEFAULT_MIN_NUM_CLUSTERS = 1;
    private static final float DEFAULT_MAX_CONCAVITY = 100;
    private static final boolean DEFAULT_ADD_EXTRA_DIST_POINTS = true;
    private static final boolean DEFAULT_ADD_FACES_POINTS = true;
    private static final float DEFAULT_CONNECT_DISTANCE = 30.0f;
    private static final int DEFAULT_NUM_TRIANGLES_DECIMATED_MESH = 1000;

    public int minNumClusters;
    public float maxConcavity;
    public boolean addExtraDistPoints;
    public boolean addFacePoints;
    public float connectDistance;
    public int numTrianglesDecimatedMesh;

    /**
     * Creates a new instance with the default values set.
     */
    public HACD() {
      super();

      this.minNumClusters = HACD.DEFAULT_MIN_NUM_CLUSTERS;
      this.maxConcavity = HACD.DEFAULT_MAX_CONCAVITY;
      this.addExtraDistPoints = HACD.DEFAULT_ADD_EXTRA_DIST_POINTS;
      this.addFacePoints = HACD.DEFAULT_ADD_FACES_POINTS;
      this.connectDistance = HACD.DEFAULT_CONNECT_DISTANCE;
      this.numTrianglesDecimatedMesh = HACD.DEFAULT_NUM_TRIANGLES_DECIMATED_MESH;
    }

    @Override
    public final boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if ((obj == null) || (this.getClass() != obj.getClass())) {
        return false;
      }
      final HACD optionsObj = (HACD) obj;
      return optionsObj.minNumClusters == this.minNumClusters
          && optionsObj.maxConcavity == this.maxConcavity
          && optionsObj.addExtraDistPoints == this.addExtraDistPoints
          && optionsObj.addFacePoints == this.addFacePoints
          && optionsObj.connectDistance == this.connectDistance
          && optionsObj.numTrianglesDecimatedMesh == this.numTrianglesDecimatedMesh;
    }

    @Override
    public final int hashCode() {
      long hash = 1L;

      hash += (31L * hash) + this.minNumClusters;
      hash += (31L * hash) + Float.floatToIntBits(this.maxConcavity);
      // Booleans map to 0 for true and 1 for false here, the reverse of the VHACD hash; only
      // consistency with equals matters for a hash.
      hash += (31L * hash) + (this.addExtraDistPoints ? 0 : 1);
      hash += (31L * hash) + (this.addFacePoints ? 0 : 1);
      hash += (31L * hash) + Float.floatToIntBits(this.connectDistance);
      // The int field passes through floatToIntBits after an implicit widening to float, so equal
      // counts still give equal hashes.
      hash += (31L * hash) + Float.floatToIntBits(this.numTrianglesDecimatedMesh);

      return (int) (hash ^ (hash >> 32));
    }
  }
}
