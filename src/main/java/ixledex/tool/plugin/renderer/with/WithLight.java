package ixledex.tool.plugin.renderer.with;

import com.ixledex.camera.ICamera;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.scene.SceneView;

/**
 * Keeps a group of lights bound to the camera or to world space, according to a single flag.
 */
public class WithLight implements IDestroyable
{
	/** If <code>true</code>, the lights will be relative to camera. */
	private boolean lightRelToCamera = false;

	/**
	 * Determine, if the lights will stay relative to the camera.
	 * 
	 * @return <code>true</code>, if a camera is set as 'relToCamera'.
	 */
	public boolean isLightRelToCamera()
	{
		return lightRelToCamera;
	}

	public void setLightRelToCamera(boolean lightRelToCamera)
	{
		this.lightRelToCamera = lightRelToCamera;
	}

	/**
	 * Update the current available lights from the lightgroup. Updates their position to the view and set their
	 * 'relTo'-Camera.
	 * 
	 * @see {@link #setLightRelToCamera(boolean)}.
	 * @param view
	 *            The current view the lights positions will be set.
	 * @param camera
	 *            The camera
	 */
	public void update(SceneView view, ICamera camera, Lights<Light> lights)
	{
		// A null group is ignored, so callers need not check for missing lights.
		if (lights == null)
			return;

		/*
		 * When the light does not stay relative to camera, we reset it's 'relTo' here.
		 */
		if (!lightRelToCamera)
			camera = null;

		/* Keep the lights updated. */
		for (Light light : lights)
			light.setRelTo(camera);

		// Runs after relTo is assigned so camera-relative positions use the current camera.
		lights.updateToView(view.getView());
	}

	@Override
	public void destroy(IGLApi gl)
	{

	}
}
