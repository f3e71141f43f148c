package ixledex.tool.util;

import com.ixledex.camera.IViewable;
import com.ixledex.camera.View;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Plane;
import com.ixledex.math.Point;
import com.ixledex.math.Vec3;

public class ProjectionUtil {

	/**
	 * Calculates the projection of the mouse position on a plane parallel to the
	 * camera lens.
	 * @param mouse the position of the mouse on the screen
	 * @param pointOnPlane a point on the projection plane
	 * @param view the current screen view
	 * @return the projected point, or null if there is no mouse position or the
	 *         point lies behind the camera
	 */
	public static Vec3 mouseTo3DPoint(Point mouse, Vec3 pointOnPlane, View view) {
		if (mouse == null) return null;

		final Mat4x4 tmpMat = new Mat4x4();
		final Vec3 look = new Vec3();
		final Vec3 origin = new Vec3();
		final Vec3 tmpVec = new Vec3();

		tmpMat.set(view.modelview.getMatrix());

		tmpMat.getLookAtPosition(origin);
		tmpMat.getLookAtForward(look);

		// Distance from the camera to the plane along the view direction; zero or negative means
		// the plane is at or behind the camera.
		float a = tmpVec.subtract(pointOnPlane, origin).dot(look);
		if (a <= 0) return null;

		final Line ray = new Line();
		view.getRayFromMouse(ray, mouse.x, mouse.y);

		// Ray direction projected on the view axis; a / b scales the ray to reach the plane, e.g.
		// a = 10, b = 0.5 gives 20 units along the ray.
		float b = ray.getDirection().dot(look);

		return new Vec3().addScale(ray.getOrigin(), ray.getDirection(), a / b);
	}

	/**
	 * Projects the point onto the given line using the given viewable camera.
	 * If there is no closest point the result will be the given point.
	 */
	public static Vec3 projToLine(Line line, Vec3 point, IViewable camera) {
		final Mat4x4 tmpMat = new Mat4x4();
		final Vec3 origin = new Vec3();

		camera.getLookAt(tmpMat);
		tmpMat.getLookAtPosition(origin);

		Line tmpLine = new Line();
		tmpLine.setPoints(origin, point);

		Vec3 res = new Vec3();

		// The line is cast from the camera position through the point, so the result is what the
		// camera sees as aligned with the point.
		if (!line.closestDistance(tmpLine, res, null)) {
			res.set(point);
		}

		return res;
	}

	/**
	 * Projects the point onto the given plane using the given viewable camera.
	 * If there is no intersection point with the plane the result will be
	 * the given point.
	 */
	public static Vec3 projToPlane(Plane plane, Vec3 point, IViewable camera) {
		final Mat4x4 tmpMat = new Mat4x4();
		final Vec3 origin = new Vec3();

		camera.getLookAt(tmpMat);
		tmpMat.getLookAtPosition(origin);

		Line tmpLine = new Line();
		tmpLine.setPoints(origin, point);

		Vec3 res = new Vec3();

		if (!plane.intersect(res, tmpLine)) {
			res.set(point);
		}

		return res;
	}
}
