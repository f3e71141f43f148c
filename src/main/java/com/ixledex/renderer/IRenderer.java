/*
 * Callback interface: one call draws one object of type R.
 */
package com.ixledex.renderer;

/**
 * Draws one kind of object with the state the {@link Renderer} has set up.
 */
public interface IRenderer<R> {

	void render(R object);
}
