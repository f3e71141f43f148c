/*
 * A camera whose view comes from a SplineAnimator. update advances the animator by the elapsed
 * time, and getLookAt turns the animator's latest transform into a view matrix. The active flag
 * starts true and is only stored and reported by this class.
 */
package com.ixledex.spline;

import com.ixledex.camera.IActivableCamera;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.scene.SceneView;

public class CameraSplineFollower implements IActivableCamera
{
	private final SplineAnimator splineAnimator;
	private boolean active;

	public CameraSplineFollower(SplineAnimator splineAnimator)
	{
		this.active = true;
		this.splineAnimator = splineAnimator;
	}

	@Override
	public Mat4x4 getLookAt(Mat4x4 view)
	{
		// A fresh copy is used, so resetting its scale leaves the animator's own transform
		// untouched.
		var transform = new Transform();
		this.splineAnimator.getTransform(transform);
		transform.setScale(null);
		return transform.getLookAtMatrix(view);
	}

	public SplineAnimator getSplineAnimator()
	{
		return splineAnimator;
	}

	public Transform getTransform(Transform currentTransform)
	{
		return splineAnimator.getTransform(currentTransform);
	}

	@Override
	public boolean isActive()
	{
		return active;
	}

	@Override
	public void setActive(boolean active)
	{
		this.active = active;
	}

	@Override
	public void setLookAt(Mat4x4 view)
	{
		// The matrix is written into a local copy of the animator's transform.
		var transform = new Transform();
		this.splineAnimator.getTransform(transform);
		transform.setLookAtMatrix(view);
	}

	@Override
	public void update(SceneView sceneView, long time)
	{
		// The time value is passed on as the animator's elapsed time.
		splineAnimator.update(time);
	}
}
