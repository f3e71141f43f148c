/*
 * Builds a parent whose child has one mesh on LOD level 0 and another on level 1. Flattening with
 * Optimizer must leave the parent with no children, two LOD levels, and the very same mesh objects
 * on those levels.
 */
package com.ixledex.model;

import static org.junit.Assert.*;

import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Optimizer;
import com.ixledex.util.Array;

import org.junit.Test;

public class ModelLodTest {

   @Test
   public void flatteningTakesTheLodLevelsOfTheChildren() {
      AssetManager assets = AssetManager.create(false);
      Model parent = new Model(assets);
      Model child = new Model(assets);
      Mesh near = new Mesh();
      Mesh far = new Mesh();
      child.getMeshes().add(near);
      // getMeshes().add fills level 0, while setMeshes(1, ...) puts far on level 1.
      child.setMeshes(1, Array.of(far));
      parent.addChild(child);

      Optimizer optimizer = new Optimizer();
      optimizer.setFlattenModelHierarchy(true);
      optimizer.optimize(parent);

      assertEquals(0, parent.getChilds().size());
      assertEquals(2, parent.getNumLodLevels());
      assertSame(near, parent.getMeshes(0).get(0));
      assertSame(far, parent.getMeshes(1).get(0));
   }
}
