package com.ixledex.scene;

import com.ixledex.camera.Viewport;
import com.ixledex.opengl.IGLApi;

/**
 * What a scene target renders; all methods are called on the render thread.
 */
public interface IScene {

	/** Called once the GL context exists, before the first frame. */
	void init(IGLApi gl);

	/** Called when the GL context was lost and a new one created; GL objects must be made again. */
	void onContextLost(IGLApi gl);

	/** Renders one frame. */
	void render(IGLApi gl);

	/** Called when the size of the target changed. */
	void reshape(IGLApi gl, Viewport viewport);
}
