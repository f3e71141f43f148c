/*
 * Gives access to an IGL instance and an ISceneTarget together.
 */
package com.ixledex.opengl;

import com.ixledex.scene.ISceneTarget;

public interface IGLApi {

	IGL getGL();

	ISceneTarget getSceneTarget();

}
