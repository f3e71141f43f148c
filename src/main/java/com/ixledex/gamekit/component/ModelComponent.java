/*
 * Supplies a model instance as the renderable of RenderableComponent, which places its volume in
 * world space and forwards culling, and advances the instance on each update.
 */
package com.ixledex.gamekit.component;

import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.model.ModelInstance;
import com.ixledex.visibility.ICullableNode;

/**
 * Draws a model instance placed by the game object.
 */
public class ModelComponent extends RenderableComponent {

    @SerializableField("Model")
    public ModelInstance modelInstance;

    /**
     * Null while no model is set, which RenderableComponent reads as nothing to draw: invisible,
     * always culled, and with no volume.
     */
    @Override
    public ICullableNode getRenderable() {
        return modelInstance;
    }

    /**
     * Advances the animations of the model and fires its load listeners once it is loaded.
     */
    @Override
    public void update(long deltaTime) {
        if (modelInstance != null) {
            // the model's timelines count in milliseconds, as the game's frame time does
            modelInstance.update(deltaTime);
        }
    }
}
