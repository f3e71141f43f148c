/*
 * Declares what FreeCamera needs from a moved object: a viewable, transformable, boundable value
 * with a readable and writable speed and look-at matrix.
 */
package com.ixledex.gamekit.util;

import com.ixledex.camera.IViewable;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.visibility.IBoundable;

public interface IMovable extends IViewable, ITransformable, IBoundable {

	public Vec3 getSpeed(Vec3 out);
	public void setLookAt(Mat4x4 lookAt);
	public void setSpeed(Vec3 speed);
	
}
