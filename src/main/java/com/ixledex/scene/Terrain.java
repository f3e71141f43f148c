/*
 * Keeps an octree of terrain cells whose data is filled in on demand. update first runs the
 * visibility pass with the frustum and calls onUpdate when that pass returns true. It then hands
 * queued cells to the loader. render walks the tree pre-order, drawing cells and queueing cells
 * that have no data yet. Cells queued during a render are only dispatched by the loader on the
 * following update.
 */
package com.ixledex.scene;

import com.ixledex.scene.octree.Octree;
import com.ixledex.scene.octree.OctreeLoader;
import com.ixledex.scene.octree.TraversalStatus;
import com.ixledex.scene.octree.bounds.PlanarBounds;
import com.ixledex.scene.octree.visibility.OctreeVisibility;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IVolume;

import java.util.function.Consumer;

public class Terrain<T> implements IOctreeScene<T> {

    private final Octree<T> octree;
    private final OctreeVisibility<T> visibility;
    private final OctreeLoader<T> loader;
    private final Consumer<Octree<T>> onUpdate;

    public Terrain(int level, PlanarBounds bounds, OctreeLoader.OctreeLoaderFunction<T> loadFunction,  Consumer<Octree<T>> onUpdate) {
        this.octree = Octree.create(bounds, level);
        this.visibility = new OctreeVisibility<>(octree);
        this.loader = new OctreeLoader<>(octree, loadFunction);
        this.onUpdate = onUpdate;

    }

    /**
     * Decides per node. A node with no data is queued, and because recursive stays true its
     * children are still walked, so finer cells with data can be drawn. A culled node stops
     * descent. A visible node with data is drawn and its children are skipped. A node with data
     * that is neither visible nor culled descends to find finer cells.
     */
    private void renderOctree(IOctreeRenderer<T> renderer, Octree<T> octree, TraversalStatus status) {

        if(octree.getData() == null) {
            // queue for loading
            loader.queue(octree);
            return;
        }

        boolean culled = octree.isCulled();
        boolean visible = octree.isVisible();

        if(culled) {
            // stop traversal
            status.recursive = false;
            return;
        }

        if(visible) {

            // render the chunk of the current octree
            renderer.render(octree, 0);

            // stop traversal
            status.recursive = false;

        }

    }

    @Override
    public IVolume<?> getVolume(int index) {
        return octree.getVolume(index);
    }

    @Override
    public void render(IOctreeRenderer<T> renderer) {

        octree.traverse((currentOctree, status) -> {
            renderOctree(renderer, currentOctree, status);
        });

    }

    @Override
    public void update(Frustum frustum) {

        // traverse the octree nodes and set the culled and visible flags
        if(visibility.update(frustum)) {
            onUpdate.accept(octree);
        }

        // load queued octree nodes
        loader.load();

    }

}
