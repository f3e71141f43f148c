/*
 * Connects a subclass's renderable node to culling; every query calls getRenderable again, so a
 * subclass may change what it draws at any time. getVolume always fetches the node's volume in
 * oriented form, then places it by the node's own matrix and, unless the caller asks for the
 * oriented volume, by the game object's world matrix as well. A null renderable counts as
 * invisible, always culled and without a volume.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.GameObject;
import com.ixledex.math.Mat4x4;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;

/**
 * The component that gives a game object something to draw. As a cullable it stands for that
 * renderable placed by the game object: its volume is in world space, unless an oriented volume is
 * asked for, which is in the space of the game object.
 */
public abstract class RenderableComponent implements IComponent, ICullable {

    private GameObject gameObject;

    /**
     * @return what is drawn, or null when there is nothing
     */
    public abstract ICullableNode getRenderable();

    /**
     * Advances the renderable by the elapsed time in milliseconds; called each update while the
     * game object is running.
     */
    public abstract void update(long deltaTime);

    @Override
    public GameObject getGameObject() {
        return gameObject;
    }

    @Override
    public void init(GameObject gameObject) {
        this.gameObject = gameObject;
    }

    @Override
    public void start() {

    }

    @Override
    public void onActivate() {

    }

    @Override
    public void onDeactivate() {

    }

    @Override
    public void onDestroy() {
        gameObject = null;
    }

    @Override
    public IVolume<?> getVolume(int options) {
        final ICullableNode renderable = getRenderable();
        if (renderable == null) {
            return null;
        }
        // The oriented flag is forced on so the node returns its volume without placing it,
        // leaving both matrices for this method to apply.
        final IVolume<?> volume = renderable.getVolume(VolumeOptions.withOrientedFlag(options));
        if (volume == null) {
            return null;
        }
        final Mat4x4 local = renderable.getMatrix(new Mat4x4());
        Mat4x4 matrix = local;
        // Example: with a node matrix L and a world matrix W, a world-space request gives the
        // volume under W times L, while an oriented request, or a component with no game object,
        // gives it under L alone.
        if (!VolumeOptions.hasOrientedFlag(options) && gameObject != null) {
            final Mat4x4 world = gameObject.getWorldMatrix(new Mat4x4());
            if (world != null) {
                // A null node matrix leaves the world matrix alone; if both matrices are null, the
                // raw volume is returned unchanged.
                matrix = local != null ? world.multiply(world, local) : world;
            }
        }
        return matrix != null ? OrientedVolume.of(volume, matrix) : volume;
    }

    @Override
    public boolean isVisible() {
        final ICullableNode renderable = getRenderable();
        // A component that is not yet bound to a game object is visible whenever its node is.
        return renderable != null && renderable.isVisible() && (gameObject == null || gameObject.isVisible());
    }

    @Override
    public boolean isCulled() {
        final ICullableNode renderable = getRenderable();
        return renderable == null || renderable.isCulled();
    }

    @Override
    public void setCulled(boolean culled) {
        final ICullableNode renderable = getRenderable();
        if (renderable != null) {
            renderable.setCulled(culled);
        }
    }
}
