package com.ixledex.scene;

import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;

/**
 * A scene kept in an octree: culled against a frustum, then its visible nodes are handed to an
 * {@link IOctreeRenderer}.
 */
public interface IOctreeScene<T> extends IBoundable {

	/** Hands the visible nodes to the renderer. */
	void render(IOctreeRenderer<T> renderer);

	/** Culls the nodes against the frustum and loads the nodes queued for loading. */
	void update(Frustum frustum);
}
