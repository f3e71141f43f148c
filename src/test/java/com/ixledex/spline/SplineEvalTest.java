/*
 * Evaluates splines of each type at chosen times and checks the positions they give, then checks
 * the orientation computeOrientation gives to points. at makes a transform placed at a point, and
 * position reads the position of the transform a spline gives for a time. spline builds three
 * points at times 0, 1 and 3 with tangents.
 */
package com.ixledex.spline;

import static org.junit.Assert.assertTrue;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;

import org.junit.Test;

public class SplineEvalTest {
   private static Transform at(float x, float y, float z) {
      return new Transform().setPosition(new Vec3(x, y, z));
   }

   private static Vec3 position(Spline spline, float time) {
      return spline.getTransform(new Transform(), time).getPosition(new Vec3());
   }

   private static void assertNear(Vec3 expected, Vec3 actual) {
      assertTrue(expected + " != " + actual, expected.distance(actual) < 1e-4f);
   }

   /** Points at times 0, 1 and 3; the second segment runs from (2,0,0) to (2,2,0). */
   private static Spline spline(Spline.SplineType type) {
      Spline spline = new Spline(type);
      spline.add(new ControlPoint(at(0, 0, 0), new Vec3(1, 0, 0)), 0f);
      spline.add(new ControlPoint(at(2, 0, 0), new Vec3(1, 0, 0)), 1f);
      spline.add(new ControlPoint(at(2, 2, 0), new Vec3(0, 1, 0)), 3f);
      return spline;
   }

   @Test
   public void evaluatesEachSplineTypeBetweenAndBeyondItsPoints() {
      Spline linear = spline(Spline.SplineType.Linear);
      // Linear: time 0.25 of the first segment, from (0,0,0) to (2,0,0), gives 0.25 * 2 = 0.5
      // along x.
      assertNear(new Vec3(0.5f, 0, 0), position(linear, 0.25f));
      // Time 2 is halfway through the second segment, which runs from time 1 to 3, so the result
      // is (2,1,0).
      assertNear(new Vec3(2, 1, 0), position(linear, 2f));
      // before the first and after the last point the end points hold
      assertNear(new Vec3(0, 0, 0), position(linear, -1f));
      assertNear(new Vec3(2, 2, 0), position(linear, 5f));
      assertNear(new Vec3(2, 0, 0), position(linear, 1f));

      // halfway through the second segment, tangents (1,0,0) and (0,1,0)
      assertNear(new Vec3(2.125f, 0.875f, 0), position(spline(Spline.SplineType.Hermite), 2f));
      // Handles one tangent off each point, (3,0) and (2,1), give 0.125*(2,0) + 0.375*(3,0) +
      // 0.375*(2,1) + 0.125*(2,2) = (2.375, 0.625).
      assertNear(new Vec3(2.375f, 0.625f, 0), position(spline(Spline.SplineType.Bezier), 2f));
      Spline heavy = spline(Spline.SplineType.Bezier);
      heavy.setWeight(2f);
      // Weight 2 doubles the handle distance: (4,0) and (2,0) give (2.75, 0.25).
      assertNear(new Vec3(2.75f, 0.25f, 0), position(heavy, 2f));
   }

   @Test
   public void orientedPointsLookAtTheNextOne() {
      // The points have no tangents, so the tangents come only from computeOrientation.
      Spline spline = new Spline();
      spline.add(new ControlPoint(at(0, 0, 0), null), 0f);
      spline.add(new ControlPoint(at(0, 0, -5), null), 1f);
      spline.add(new ControlPoint(at(5, 0, -5), null), 2f);
      spline.computeOrientation();

      // From point 0 to point 1 is -z, and from point 1 to point 2 is +x.
      Vec3[] directions = {new Vec3(0, 0, -1), new Vec3(1, 0, 0)};
      for (int i = 0; i < 2; i++) {
         Mat4x4 view = spline.getControlPoint(i).getTransform().getLookAtMatrix(new Mat4x4());
         assertNear(directions[i], view.getLookAtForward(new Vec3()));
         assertNear(directions[i], spline.getControlPoint(i).getTangent());
      }
      // the last point takes the first point's rotation
      Mat4x4 last = spline.getControlPoint(2).getTransform().getLookAtMatrix(new Mat4x4());
      assertNear(directions[0], last.getLookAtForward(new Vec3()));
   }
}
