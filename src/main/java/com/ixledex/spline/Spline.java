/*
 * A time-keyed sequence of control points that gives a transform for any time. The KeyFrame finds
 * the two points around a time and their transforms are blended. For Hermite or Bezier types, the
 * position is then replaced by a cubic curve built from the points' tangents scaled by weight.
 * computeOrientation aims each point at its successor, and getVolume bounds the control point
 * positions, not the curve between them.
 */
package com.ixledex.spline;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

public final class Spline implements IBoundable
{
	private final KeyFrame<ControlPoint> controlPoints;
	private SplineType type;
	/**
	 * Scales how strongly tangents pull the Hermite and Bezier curves; starts at 1.
	 */
	private float weight;

	public Spline()
	{
		this(SplineType.Linear);
	}

	public Spline(SplineType type)
	{
		this.type = type;
		this.controlPoints = new KeyFrame<>();
		this.weight = 1.0f;
	}

	public final Spline add(ControlPoint controlPoint, float timePoint)
	{
		// Returns this so insertions can be chained.
		this.controlPoints.insert(timePoint, controlPoint);
		return this;
	}

	@Override
	public final Spline clone()
	{
		Spline clone = new Spline();
		clone.type = this.type;
		clone.weight = this.weight;
		// Each key is cloned, so the copy's points can be edited without touching this spline.
		for(KeyData<ControlPoint> keyData : controlPoints) clone.controlPoints.insert(keyData.clone());
		return clone;
	}

	/**
	 * For every point but the last, sets a rotation looking at the next point with Y up, resets
	 * scale and stores the unit direction as the tangent; the last point receives the first
	 * segment's rotation.
	 */
	public final void computeOrientation()
	{
		var dir = new Vec3();
		var orient = new Quat();
		var orientMat = new Mat4x4();
		var cpPos = new Vec3();
		var cpNextPos = new Vec3();
		boolean copied = false;

		for (int i = 0; i < controlPoints.size()-1; ++i)
		{
			var cp = controlPoints.getValueAt(i);
			var cpNext = controlPoints.getValueAt(i + 1);

			cp.transform.getPosition(cpPos);
			cpNext.transform.getPosition(cpNextPos);
			orientMat.lookAt(cpPos, cpNextPos, Vec3.AXIS_Y);
			orientMat.getLookAtRotation(orient);

			cp.transform.setInverseAxis(false);
			cp.transform.setRotation(orient);
			cp.transform.setScale(null);
			// For example, from (0,0,0) to (3,4,0) this gives the tangent (0.6, 0.8, 0).
			dir.subtract(cpNextPos, cpPos);
			dir.normalize();
			cp.setTangent(dir);

			// Copy first rotation to the last
			if(i == 0)
			{
				cp = controlPoints.getValueAt(controlPoints.size() - 1);
				cp.transform.setInverseAxis(false);
				cp.transform.setRotation(orient);
				cp.transform.setScale(null);
				copied = true;
			}
		}

		// No segment was processed: apply the current rotation to the last point
		if(!copied)
		{
			// Only reached with fewer than two points, in which case orient is still the freshly
			// constructed Quat.
			final var cp = controlPoints.getValueAt(controlPoints.size() - 1);
			cp.transform.setInverseAxis(false);
			cp.transform.setRotation(orient);
			cp.transform.setScale(null);
		}
	}

	public final ControlPoint getControlPoint(int cpIndex) { return this.controlPoints.getValueAt(cpIndex); }
	public final KeyFrame<ControlPoint> getControlPoints() { return controlPoints; }
	public final int getNumControlPoints() { return this.controlPoints.size(); }

	public final Transform getTransform(Transform transform, float t)
	{
		var kfRange = new KeyRange<ControlPoint>();
		this.controlPoints.getKeyRange(kfRange, t);

		if(kfRange.isSingleValue())
			getTransform(transform, kfRange.getSingleValueID(), -1, 0.0f);
		else
			getTransform(transform, kfRange.getPreviousID(), kfRange.getNextID(), kfRange.getT());

		return transform;
	}

	public final Transform getTransform(Transform transform, int cp1Index, int cp2Index, float t)
	{
		// Exact t of 0 or 1 copies a key directly; any other t blends the two keys, and Hermite or
		// Bezier then overwrite only the position, keeping the blended rotation.
		transform.setIdentity();

		if(t == 0.0f)
			transform.set(getControlPoint(cp1Index).transform);
		else if(t == 1.0f)
			transform.set(getControlPoint(cp2Index).transform);
		else
		{
			final var cp1 = getControlPoint(cp1Index);
			final var cp2 = getControlPoint(cp2Index);

			transform.interpolate(cp1.transform, cp2.transform, t);
			switch(this.type)
			{
				case Hermite:
					final var m0 = cp1.tangent;
					final var m1 = cp2.tangent;
					// Scratch vectors taken from MemoryStack are released with freeVec3 before the
					// case ends.
					final var a = MemoryStack.useVec3();
					final var b = MemoryStack.useVec3();
					cp1.transform.getPosition(a);
					cp2.transform.getPosition(b);

					float w = weight;
					float t2 = t * t;
					float t3 = t2 * t;
					// Hermite basis: at t = 0.5 the weights are 0.5, 0.125w, 0.5 and -0.125w,
					// giving the midpoint plus 0.125w times (m0 - m1).
					float h00 = (2 * t3) - (3 * t2) + 1;
					float h10 = (t3 - (2 * t2) + t) * w;
					float h01 = -(2 * t3) + (3 * t2);
					float h11 = (t3 - t2) * w;
					a.set(a.x * h00 + m0.x * h10 + b.x * h01 + m1.x * h11, a.y * h00 + m0.y * h10 + b.y * h01 + m1.y * h11, h00 * a.z + h10 * m0.z + h01 * b.z + h11 * m1.z);
					transform.setPosition(a);

					MemoryStack.freeVec3(a);
					MemoryStack.freeVec3(b);
					break;

				case Bezier:
					final var cp1Tangent = cp1.tangent;
					final var cp2Tangent = cp2.tangent;
					var p0 = MemoryStack.useVec3();
					var p3 = MemoryStack.useVec3();
					cp1.transform.getPosition(p0);
					cp2.transform.getPosition(p3);

					// The inner Bezier points lie along the tangents: p1 = p0 + tangent1 * weight
					// and p2 = p3 - tangent2 * weight.
					final float invWeight = -weight;
					final var p1x = p0.x + cp1Tangent.x * weight;
					final var p1y = p0.y + cp1Tangent.y * weight;
					final var p1z = p0.z + cp1Tangent.z * weight;
					final var p2x = p3.x + cp2Tangent.x * invWeight;
					final var p2y = p3.y + cp2Tangent.y * invWeight;
					final var p2z = p3.z + cp2Tangent.z * invWeight;

					final float tt = t * t;
					final float ttt = tt * t;

					// Bernstein weights: at t = 0.5 they are 0.125, 0.375, 0.375 and 0.125.
					var b0 = 1 - 3 * t + 3 * tt - ttt;
					var b1 = 3 * t - 6 * tt + 3 * ttt;
					var b2 = 3 * tt - 3 * ttt;
					var b3 = ttt;

					p0.set(p0.x * b0 + p1x * b1 + p2x * b2 + p3.x * b3, p0.y * b0 + p1y * b1 + p2y * b2 + p3.y * b3, p0.z * b0 + p1z * b1 + p2z * b2 + p3.z * b3);
					transform.setPosition(p0);

					MemoryStack.freeVec3(p0);
					MemoryStack.freeVec3(p3);
					break;

				// Linear keeps the plainly blended transform.
				default:
			}
		}
		return transform;
	}

	public final SplineType getType() { return type; }

	@Override
	public final IVolume<?> getVolume(int volumeOption)
	{
		final int controlPoints = this.controlPoints.size();
		// An empty spline has no volume.
		if(controlPoints == 0) return null;

		// Falls back to a box when the options name no type.
		volumeOption = VolumeOptions.withDefaultType(volumeOption, VolumeType.BOX);

		final boolean boxAABB = VolumeOptions.isOfType(volumeOption, VolumeType.BOX);
		final boolean sphericAABB = VolumeOptions.isOfType(volumeOption, VolumeType.SPHERE);
		final boolean cylinderAABB = VolumeOptions.isOfType(volumeOption, VolumeType.CYLINDER);
		final boolean capsuleAABB = VolumeOptions.isOfType(volumeOption, VolumeType.CAPSULE);

		// The temporary vector is used to compute the center and size
		final var vec = new Vec3();
		// Default to a bounding box, it's already used for computation
		final var bbox = Box.notInitialized();
		final var boxMin = bbox.getMin();
		final var boxMax = bbox.getMax();

		// Compute the bounding box of the control points
		for(int i=0; i<controlPoints; ++i)
		{
			final var point = this.controlPoints.getValueAt(i);

			point.transform.getPosition(vec);
			boxMin.min(boxMin, vec);
			boxMax.max(boxMax, vec);
		}

		IVolume<?> volume = null;
		// The box is kept unless a sphere, cylinder or capsule is also requested; the else-if
		// chain lets only the first of these replace it.
		if(boxAABB) volume = bbox;

		if(sphericAABB)
		{
			bbox.getSize(vec);
			// The radius is half the box diagonal; for example, a size of (2,2,1) has a diagonal
			// of 3, so the radius is 1.5.
			final var radius = vec.magnitude() * 0.5f;
			bbox.getCenter(vec);
			volume = new Sphere(vec, radius);
		}
		else if(cylinderAABB)
		{
			bbox.getSize(vec);
			// The height is the Y extent, and the radius is half the horizontal diagonal.
			float height = vec.y;
			vec.y = 0;
			final float radius = vec.magnitude() * 0.5f;
			bbox.getCenter(vec);
			// Moves the centre down to the box's bottom face; for example, Y from 0 to 4 has
			// centre 2, which minus 2 gives a base at 0.
			vec.y -= height * 0.5f;
			volume = new Cylinder(vec, radius, height);
		}
		else if(capsuleAABB)
		{
			bbox.getSize(vec);
			float height = vec.y;
			vec.y = 0;
			final float radius = vec.magnitude() * 0.5f;
			bbox.getCenter(vec);
			vec.y -= height * 0.5f;
			// The straight section excludes both hemispherical caps and is clamped at 0 for wide,
			// flat boxes.
			volume = new Capsule(vec, radius, MathFunc.max(height - 2.0f * radius, 0.0f));
		}
		return volume;
	}

	public final float getWeight() { return weight; }

	public final int indexOf(ControlPoint controlPoint)
	{
		for(int i=0; i<controlPoints.size(); ++i)
			if(controlPoints.getValueAt(i) == controlPoint)
				return i;
		return -1;
	}

	public final void setType(SplineType type) { this.type = type; }
	public final void setWeight(float weight) { this.weight = weight; }
	public final int size() { return this.controlPoints.size(); }

	public enum SplineType
	{
		Linear,
		Hermite,
		Bezier
	}
}
