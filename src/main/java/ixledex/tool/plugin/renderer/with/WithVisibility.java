package ixledex.tool.plugin.renderer.with;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.clipping.ClippingManager;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.visibility.ICullable;

/**
 * Per view, updates the frustum, culls a group and collects clip planes for rendering.
 */
public class WithVisibility implements IDestroyable
{
	/**
	 * Contains all necessary components to make use of visibility mechanics in bonzai engine.
	 */
	private final Visibility visibility = new Visibility();

	/** Specify, whether to use frustum-culling. */
	private boolean frustumCulling = true;

	/**
	 * Specify all clipping planes.
	 */
	private final ClippingManager clippingManager = new ClippingManager();

	public Visibility getVisibility()
	{
		return visibility;
	}

	public boolean isFrustumCulling()
	{
		return frustumCulling;
	}

	public void setFrustumCulling(boolean frustumCulling)
	{
		this.frustumCulling = frustumCulling;
	}

	public ClippingManager getClippingManager()
	{
		return clippingManager;
	}

	/**
	 * Before rendering objects to the user, some pre-processing is needed to check, which objects are (un-)culled or
	 * clipped.
	 * <p>
	 * Runs a Frustum-Culling to determine, which boundables shall not visible within the view-frustum.<br>
	 * Perform the clipping of 'visible' boundables, which are set to be able to clip.
	 * 
	 * Needs to be called, whenever a render call for the view follows.
	 * 
	 * @param sceneView
	 *            For which view, we perform the culling.
	 * @param cullGroup
	 *            The boundable to be culled and clipped (as group).
	 */
	public void update(SceneView sceneView, ICullable cullGroup, RenderOptions renderOptions)
	{
		/* Update The frustum of the view. */
		visibility.getFrustum().update(sceneView.getView());

		/* Cull the boundable with the view's visibility. */
		if (frustumCulling)
			visibility.cull(cullGroup);
		else
			cullGroup.setCulled(false);

		/* Clip the boundables in the group. */
		/* Currently clipping is done for WHOLE GROUP! */
		renderOptions.setClipPlanes(clippingManager.clip(cullGroup));
	}

	@Override
	public void destroy(IGLApi glapi)
	{

	}
}
