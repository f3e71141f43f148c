/*
 * Describes a platform surface that runs an IScene. init hands it the scene, optional display
 * capabilities and an optional GL api. After that, the getters expose the scene, its component,
 * its render loop and its GL objects. Scene reads the component to register for input and reads
 * the render loop for its frame timer.
 */
package com.ixledex.scene;

import com.ixledex.app.IApplication;
import com.ixledex.opengl.DisplayCapabilities;
import com.ixledex.opengl.GLApiName;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.RenderLoop;

/**
 * A platform surface that renders an {@link IScene} through a GL api.
 */
public interface ISceneTarget {

	IApplication getApplication();

	/** @return the display capabilities asked for at init, may be null */
	DisplayCapabilities getCapabilities();

	/** @return the component showing this target */
	IComponent getComponent();

	IGLApi getGLApi();

	GLApiName getGLApiName();

	/** @return the loader context sharing the GL objects of this target, or null */
	IGLLoaderContext getLoaderContext();

	RenderLoop getRenderLoop();

	IScene getScene();

	/**
	 * Starts rendering the scene on this target.
	 *
	 * @param capabilities the wanted display capabilities, or null for the defaults
	 * @param glApi the GL api to use, or null for the target's own
	 */
	void init(IScene scene, DisplayCapabilities capabilities, IGLApi glApi);
}
