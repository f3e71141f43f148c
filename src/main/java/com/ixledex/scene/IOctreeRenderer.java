package com.ixledex.scene;

import com.ixledex.scene.octree.Octree;

/**
 * Renders the data of one visible octree node of an {@link IOctreeScene}.
 */
public interface IOctreeRenderer<T> {

	/**
	 * @param octree the visible node, its data loaded
	 * @param lod the level of detail to render, 0 being the finest
	 */
	void render(Octree<T> octree, int lod);
}
