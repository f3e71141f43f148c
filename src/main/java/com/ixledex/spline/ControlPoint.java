/*
 * A spline key value that pairs a transform with a tangent direction. The constructors store
 * clones of their arguments. The getters return the internal objects, so edits made through them
 * change this point directly.
 */
package com.ixledex.spline;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

public final class ControlPoint implements IData<ControlPoint>
{
	protected final Transform transform;
	protected final Vec3 tangent;

	public ControlPoint()
	{
		this(null, null);
	}

	public ControlPoint(Transform transform, Vec3 tangent)
	{
		// A null transform becomes a new Transform, and a null tangent becomes the unit +X vector
		// (1, 0, 0).
		this.transform = transform == null ? new Transform() : transform.clone();
		this.tangent = tangent == null ? new Vec3(1.0f, 0.0f, 0.0f) : tangent.clone();
	}

	@Override
	public final ControlPoint clone()
	{
		return new ControlPoint(this.transform, this.tangent);
	}

	public final Vec3 getTangent() { return tangent; }
	public final Transform getTransform() { return transform; }

	@Override
	public final ControlPoint interpolate(ControlPoint keyData1, ControlPoint keyData2, float t)
	{
		// Ignores this instance and returns a new point with both parts blended at t; for example,
		// t = 0.5 gives the halfway transform and tangent.
		return new ControlPoint(new Transform().interpolate(keyData1.transform, keyData2.transform, t), new Vec3().interpolate(keyData1.tangent, keyData2.tangent, t));
	}

	@Override
	public final ControlPoint set(ControlPoint controlPoint)
	{
		// Copies values into the existing objects, so references already handed out by the getters
		// stay valid.
		this.tangent.set(controlPoint.tangent);
		this.transform.set(controlPoint.transform);
		return this;
	}

	public final void setTangent(Vec3 tangent) { this.tangent.set(tangent); }
	public final void setTransform(Transform transform) { this.transform.set(transform); }
}
