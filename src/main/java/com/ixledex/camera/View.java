/*
 * Converts between scene and screen coordinates for one camera, built from a projection, a
 * modelview and a viewport that may be shared with their owners. Both directions use the combined
 * projection * modelview matrix: project maps a point forward to pixels and depth, and
 * getRayFromMouse inverts the matrix to unproject a pixel at the near and far planes into a ray.
 * The set methods push the viewport and projection to a GL context, for rendering through this
 * view.
 */
package com.ixledex.camera;

import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.IGL;

/**
 * What a scene is seen through: the projection, the modelview (the camera's look-at) and the
 * viewport. Screen positions are in pixels relative to the viewport's bottom left corner, y
 * going up, as GL and the UI's mouse events count them.
 */
public final class View {

	public final Projection projection;
	public final Modelview modelview;
	public final Viewport viewport;

	/** The vertical field of view of a new projection, in degrees, as a new camera's. */
	private static final float DEFAULT_FOV_Y = 45f;

	/**
	 * Keeps the given objects, so their owners may change them; a null one is replaced by a new
	 * one. A new projection sees through DEFAULT_FOV_Y; its owner sets its ratio and planes.
	 */
	public View(Viewport viewport, Projection projection, Modelview modelview) {
		this.viewport = viewport != null ? viewport : new Viewport();
		if (projection == null) {
			projection = new Projection();
			projection.getPerspective().setFovY(DEFAULT_FOV_Y);
		}
		this.projection = projection;
		this.modelview = modelview != null ? modelview : new Modelview();
	}

	/** @return result, set to projection * modelview. */
	private Mat4x4 getViewProjection(Mat4x4 result) {
		// Projection on the left, so a point is taken to camera space first and then projected.
		return result.multiply(projection.getMatrix(), modelview.getMatrix());
	}

	/**
	 * Sets the ray under the screen position that goes through the scene; its direction has unit
	 * length. It starts in the camera's plane (at the eye of a perspective), from where the callers
	 * measure the depth along the view.
	 * 
	 * @return ray
	 */
	public Line getRayFromMouse(Line ray, int x, int y) {
		final Mat4x4 inverse = new Mat4x4();
		// The inverse takes normalized device coordinates back to scene space.
		inverse.inverse(getViewProjection(inverse));

		// Pixels become the range -1 to 1; with a width of 800, x = 0 gives -1, x = 400 gives 0
		// and x = 800 gives 1.
		final float ndcX = 2f * x / viewport.width - 1f;
		final float ndcY = 2f * y / viewport.height - 1f;

		// Depth -1 and 1 are the near and far planes in normalized device coordinates.
		final Vec4 near = inverse.multiply(new Vec4(), new Vec4(ndcX, ndcY, -1f, 1f));
		final Vec4 far = inverse.multiply(new Vec4(), new Vec4(ndcX, ndcY, 1f, 1f));
		// Dividing by w undoes the perspective divide, giving scene positions.
		final Vec3 origin = new Vec3(near.x / near.w, near.y / near.w, near.z / near.w);
		final Vec3 direction = new Vec3(far.x / far.w, far.y / far.w, far.z / far.w).subtract(origin);
		direction.normalize();
		final Vec3 eye = modelview.getMatrix().getLookAtPosition(new Vec3());
		final Vec3 forward = modelview.getMatrix().getLookAtForward(new Vec3());
		// Moves the origin along the ray by t = -((origin - eye) · forward) / (direction ·
		// forward), so that afterwards (origin - eye) · forward = 0 and the origin lies in the
		// plane through the eye facing forward.
		origin.addScale(origin, direction, -new Vec3().subtract(origin, eye).dot(forward) / direction.dot(forward));

		return ray.setDirection(origin, direction);
	}

	/**
	 * Projects a point of the scene onto the screen: x and y become the screen position, z the
	 * depth from 0 (near plane) to 1 (far plane). result and point may be the same vector.
	 * 
	 * @return result
	 */
	public Vec3 project(Vec3 result, Vec3 point) {
		// w is 1, so the point is treated as a position rather than a direction.
		final Vec4 clip = getViewProjection(new Mat4x4()).multiply(new Vec4(), new Vec4(point, 1f));
		final float ndcX = clip.x / clip.w;
		final float ndcY = clip.y / clip.w;
		final float ndcZ = clip.z / clip.w;
		// Maps -1..1 to pixels and depth 0..1; with a width of 800, ndcX = 0 gives x = 400, and
		// ndcZ = -1 gives depth 0.
		return result.set((ndcX + 1f) * 0.5f * viewport.width, (ndcY + 1f) * 0.5f * viewport.height, (ndcZ + 1f) * 0.5f);
	}

	/** Loads the projection matrix into the projection stack of the GL context. */
	public void setProjection(IGL gl) {
		gl.getGLc().getProjection().set(projection.getMatrix());
	}

	/** Sets the GL viewport to this view's viewport. */
	public void setViewport(IGL gl) {
		// The viewport's x and y are its offset in the target, so screen positions from project
		// are relative to that corner.
		gl.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
	}

	public void setViewportAndProjection(IGL gl) {
		// The viewport is set before the projection, though each call affects separate state.
		setViewport(gl);
		setProjection(gl);
	}

}
