/*
 * Callback a scene view calls once per frame to hand over the input state.
 */
package com.ixledex.io.input;

import com.ixledex.scene.SceneView;

/**
 * Reads the input state once per frame of a scene view.
 */
public interface IInputListener {
	void processInput(SceneView view, IInput input);
}
