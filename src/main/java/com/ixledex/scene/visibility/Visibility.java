package com.ixledex.scene.visibility;

import com.ixledex.camera.ICamera;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.util.Array;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.MOrientedVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

/**
 * Controls the visibilities of each node in a scene. Use this class to do custom cullings in the culling phase. In order to use lod you
 * can call {@link #lodLevel(ILod)} in the render phase.
 */
public final class Visibility
{
   private final Frustum frustum = new Frustum();
   private final Mat4x4 lookAt = new Mat4x4();
   private final MatrixStack matrixStack = new MatrixStack();
   private final Mat4x4 tempMatrix = new Mat4x4();
   private final MOrientedVolume orientedVolume = new MOrientedVolume();

   private float[] distances;
   private int nodeCount; // count of all nodes
   private int nodesInvisible; // count invisible nodes
   private int nodesCulled; // count culled nodes
   private int currentDepth;

   // used for default implementation of the frustum culling
   private boolean undefinedVolumeInsideFrustum = false;
   private int frustumCullingMaxDepth = -1;

   /** @return the lod level index. */
   private static int computeLodLevel(ILod lod, float distanceToCamera)
   {
      // The level is distance divided by the lod step, clamped to the valid range; with a step of
      // 10 and 4 levels, a distance of 25 gives 2 and 90 gives 3.
      final int nLodLevelIndex = MathFunc.clamp((int) (distanceToCamera / lod.getLodDistance()), 0, lod.getNumLodLevels() - 1);
      lod.setLodLevel(nLodLevelIndex);
      return nLodLevelIndex;
   }

   /** Resets the counter and clears the matrix stack for the current culling. */
   private final void resetCounters()
   {
      nodeCount = 0;
      nodesInvisible = 0;
      nodesCulled = 0;
      currentDepth = 0;
      matrixStack.clear();
   }

   /** Culls the given child node which is a final hierarchy level. */
   private final void cullCullable(ICullable child)
   {
      nodeCount++;
      if (child.isVisible() == false)
      {
         // we ignore children if the parent is invisible
         nodesInvisible++;
      }
      else
      {

         // check if its a valid new frustum
         isCullableInside(child);
      }
      return;
   }

   /** Culls the given node, which has at least one one child. Stops culling children, if their parent is culled out. */
   private final void cullNode(ICullableNode node)
   {
      nodeCount++;
      if (node.isVisible() == false)
      {
         // we ignore children if the parent is invisible
         nodesInvisible++;
         return;
      }

      // matrix to put to the matrixStack
      matrixStack.push();
      // getMatrix returns null for an identity matrix, but always sets tempMatrix.
      node.getMatrix(tempMatrix);
      matrixStack.multiply3x4(tempMatrix);
      // and check if the new node is inside the frustum
      if (isCullableInside(node) == false)
      {
         nodesCulled++;
         matrixStack.pop();
         return;
      }
      else if(frustumCullingMaxDepth >= 0 && currentDepth >= frustumCullingMaxDepth)
      {
         // maximum depth reached, the children are not culled
         matrixStack.pop();
         return;
      }
      
      // loop all children
      for (final ICullable childCullable : node.getCullableNodes())
      {
         // Depth is raised around each child so it equals the child's level in the hierarchy, with
         // the root at 0.
         currentDepth++;
         if (childCullable instanceof ICullableNode)
         {
            cullNode((ICullableNode) childCullable);
         }
         else
         {
            cullCullable(childCullable);
         }
         currentDepth--;
      }
      matrixStack.pop();
   }
  
   private final <T extends IBoundable> void sortByDistance(Object[] cullables, int nNoOfNodes, boolean ascending, boolean computeLodLevel)
   {
      // if ascending is false, we negate the distances
      final int nAscending = ascending ? 1 : -1;
      // The distance buffer is reused across calls and only grown, never shrunk.
      if (distances == null || distances.length < nNoOfNodes)
      {
         distances = new float[nNoOfNodes];
      }
      final float[] afDistances = distances;

      // compute all distances to the camera
      for (int i = 0; i < nNoOfNodes; ++i)
      {
         @SuppressWarnings("unchecked")
         T boundable = (T) cullables[i];
         // The ascending flag also chooses the plane measured against, the near plane when true
         // and the far plane when false.
         final float distance = distanceToView(boundable, ascending);
         if (computeLodLevel)
         {
            computeLodLevel((ILod) boundable, distance);
         }
         // Negating distances lets one ascending quick sort produce far-to-near order.
         afDistances[i] = nAscending * distance;
      }

      sortDistances(cullables, nNoOfNodes, afDistances);
   }

   /** Sort near-to-far or far-to-near in the array based on the given float values. */
   private final void sortDistances(Object[] sceneNodes, int nNoOfNodes, float[] afDistances)
   {
      // simple QUICK SORT
      quickSort(sceneNodes, afDistances, 0, nNoOfNodes - 1);
   }

   /** Quick sorts the float array and moves also the objects. */
   private final void quickSort(Object[] arr, float[] elements, int start, int end)
   {
      int i = start, k = end;

      if (end - start >= 1)
      {
         // The middle element as pivot; the inner scans stop at values equal to it, so i and k
         // stay within the range.
         final float pivot = elements[(start + end) / 2];

         while (i <= k)
         {
            while (elements[i] < pivot)
            {
               i++;
            }
            while (elements[k] > pivot)
            {
               k--;
            }

            if (i <= k)
            {
               if (i != k)
               {
                  swap(arr, elements, i, k);
               }

               i++;
               k--;
            }
         }

         // After partitioning, k and i have crossed; the two sub-ranges are sorted recursively.
         quickSort(arr, elements, start, k);
         quickSort(arr, elements, i, end);
      }
      else
      {
         return;
      }
   }

   /**
    * Checks if the given node is inside the frustum. If the volume of the node is not defined, the {@link #undefinedVolumeInsideFrustum}
    * will set the visibility.
    * 
    * @return If the node is inside the frustum
    */
   private final boolean isCullableInside(ICullable node)
   {
      final IVolume volume = node.getVolume(VolumeOptions.orientedVisible(VolumeType.DEFAULT));
      boolean nodeInsideFrustum;
      if (volume != null)
      {
         // The volume is transformed by the accumulated matrix of the current hierarchy path.
         orientedVolume.internalSet(volume, matrixStack.peek());
         nodeInsideFrustum = orientedVolume.insideFrustum(frustum);
      }
      else
      {
         // Nodes without a volume take the configured default, which is false unless changed.
         nodeInsideFrustum = undefinedVolumeInsideFrustum;
      }
      node.setCulled(nodeInsideFrustum == false);
      return nodeInsideFrustum;
   }

   /** Swaps two objects and their distances in the array. */
   private static void swap(Object[] arr, float[] elements, int a, int b)
   {
      final Object tmp = arr[a];
      arr[a] = arr[b];
      arr[b] = tmp;

      final float t = elements[a];
      elements[a] = elements[b];
      elements[b] = t;
   }

   /** Culls a single node and sets the value to the culled attribute of the node. */
   public final CullTest cull(ICullable node)
   {
      // A single-node cull resets the counters, so the getters then describe only this node.
      this.resetCounters();

      nodeCount++;
      if (node.isVisible() == false)
      {
         nodesInvisible++;
         return CullTest.Invisible;
      }
      else
      {
         // Unlike the hierarchy cull, this uses the axis-aligned volume with no matrix stack
         // applied.
         final IVolume volume = node.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
         final boolean nodeInsideViewFrustum;

         if (volume != null)
         {
            nodeInsideViewFrustum = volume.insideFrustum(frustum);
         }
         else
         {
            nodeInsideViewFrustum = undefinedVolumeInsideFrustum;
         }

         node.setCulled(nodeInsideViewFrustum == false);
         if (nodeInsideViewFrustum == false)
         {
            nodesCulled++;
         }
         return nodeInsideViewFrustum ? CullTest.Visible : CullTest.Culled;
      }
   }

   /** Culls the given node hierarchy and sets for every node the appropriate value for the culled flag. */
   public final void cull(ICullableNode pCullable)
   {
      resetCounters();
      cullNode(pCullable);
   }

   /**
    * Returns the distance from the given volume to the (near or far) plane of the frustum.
    * 
    * @return the distance to the frustum.
    */
   public final float distanceToView(IBoundable boundable, boolean nearPlane)
   {
      final IVolume volume = boundable.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.DEFAULT));
      if (volume == null)
      {
         // no volume defined -> use the extreme distance
         return nearPlane ? Float.MAX_VALUE : -Float.MAX_VALUE;
      }
      // Plane 5 of the frustum is the one distances are measured against.
      return volume.distanceToPlane(frustum.getPlane(5), nearPlane);
   }

   /** @return the current frustum. */
   public final Frustum getFrustum()
   {
      return frustum;
   }

   /** @return the maximum depth of children for frustum culling or -1 if no limit is set. */
   public final int getFrustumCullingMaxDepth()
   {
      return frustumCullingMaxDepth;
   }

   /** @return the number of nodes inside of the frustum. */
   public final int getNodeInsideFrustum()
   {
      // Invisible nodes are not subtracted, so they count as inside here.
      return nodeCount - nodesCulled;
   }

   /** @return the number of nodes culled out on the last query. */
   public final int getNodesCulled()
   {
      return nodesCulled;
   }

   /** @return the number of invisible nodes on the last query. */
   public final int getNodesInvisible()
   {
      return nodesInvisible;
   }

   /** @return the default inside value for volumes.
    * @see #setUndefinedVolumeInsideFrustum(boolean) */
   public final boolean getUndefinedVolumeInsideFrustum()
   {
      return undefinedVolumeInsideFrustum;
   }

   /**
    * Returns the distance to the frustum to the given {@link ILod} and also updates in the ILod the current lod level. Use this method
    * to render objects in detail.
    * 
    * @return the current lod.
    */
   public final int lodLevel(ILod lod)
   {
      return computeLodLevel(lod, distanceToView(lod, true));
   }

   /** Sets the maximum depth of children for frustum culling, -1 for no limit. */
   public final void setFrustumCullingMaxDepth(int nDepth)
   {
      this.frustumCullingMaxDepth = nDepth;
   }

   /** Sets the default inside value for volumes. If the the inside value is undefined. */
   public final void setUndefinedVolumeInsideFrustum(boolean undefinedVolumeInsideFrustum)
   {
      this.undefinedVolumeInsideFrustum = undefinedVolumeInsideFrustum;
   }

   /** Sorts the given array into an other. The sort depends on the distances to the near or the far plane of the frustum. */
   public final <T extends IBoundable> void sort(Array<T> dst, Array<T> src, boolean ascending)
   {
      // Sorting the same array as source and destination skips the copy and sorts in place.
      if (dst != src)
      {
         dst.set(src);
      }
      sortByDistance(dst.fastAccess(), dst.size(), ascending, false);
   }

   /** Sorts the given array in place. The sort depends on the distances to the near or the far plane of the frustum. */
   public final <T extends IBoundable> void sort(T[] cullables, boolean ascending)
   {
      sortByDistance(cullables, cullables.length, ascending, false);
   }

   /**
    * Sorts the given array into an other and update the lod levels in the {@link ILod}. The sort depends on the distances to the near or
    * the far plane of the frustum.
    */
   public final <T extends ILod> void sortAndLodLevel(Array<T> dst, Array<T> src, boolean ascending)
   {
      if (dst != src)
      {
         dst.set(src);
      }
      sortByDistance(dst.fastAccess(), dst.size(), ascending, true);
   }

   /**
    * Sorts the given array in place and update the lod levels in the {@link ILod}. The sort depends on the distances to the near or
    * the far plane of the frustum.
    */
   public final <T extends ILod> void sortAndLodLevel(T[] lods, boolean ascending)
   {
      sortByDistance(lods, lods.length, ascending, true);
   }

   /**
    * Creates the internal frustum based on the given camera and view projection matrix.
    * 
    * @deprecated
    */
   @Deprecated
   public final void update(ICamera camera, Mat4x4 viewProjectionMatrix)
   {
      camera.getLookAt(lookAt);
      frustum.update(viewProjectionMatrix, lookAt);
   }

   /** Copies the current frustum to internal one. */
   public final void update(Frustum frustum)
   {
      this.frustum.set(frustum);
   }

}
