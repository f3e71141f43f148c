/*
 * Decides whether two keyframe data values are close enough to merge during keyframe compression.
 * The thresholds come from the IxleDex engine selected by the index given at construction. With an
 * index of 0 or more, both values must have the same listed runtime type. Transform pairs are
 * judged by the engine itself. Percent, Box, Sphere, Cylinder and Capsule pairs are compared field
 * by field against the percent or distance threshold. Pairs of different or unlisted types return
 * false. A negative index turns the test into plain equality.
 */
package collada;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

public final class MergeCompressorRule implements KeyFrame.ICompressorRule {

    /**
     * Selects the engine whose merge thresholds and Transform test apply; a negative value makes
     * isCompress fall back to equals.
     */
    private int engineIndex;

    public MergeCompressorRule(int engineIndex) {
        this.engineIndex = engineIndex;
    }

    @Override
    public final boolean isCompress(final IData first, final IData second) {
        // With a negative index the result is first.equals(second), so first must not be null on
        // that path.
        if (engineIndex >= 0) {
            boolean ret = false;
            // Both thresholds are read on every call with an index of 0 or more, including the
            // Transform branch, which uses neither.
            final float mergeDeltaDistance = IxleDex.get().getPositionMergeDistance(engineIndex);
            final float mergeDeltaPercent = IxleDex.get().getPercentMergeDistance(engineIndex);
            // use engine logic if provided index is greater or equals to 0.
            if (first instanceof Transform && second instanceof Transform) {
                final Transform firstTransform = (Transform) first;
                final Transform secondTransform = (Transform) second;
                // Only this branch asks the engine for the decision; the two local thresholds play
                // no part here.
                ret = IxleDex.get().isMerge(engineIndex, firstTransform, secondTransform);
            } else if (first instanceof Percent && second instanceof Percent) {
                final Percent firstPercent = (Percent) first;
                final Percent secondPercent = (Percent) second;
                float firstValue = firstPercent.get();
                float secondValue = secondPercent.get();
                // Absolute difference: values merge only when they differ by no more than the
                // threshold in either direction.
                if (MathFunc.abs(secondValue - firstValue) <= mergeDeltaPercent)
                    ret = true;
            } else if (first instanceof Box && second instanceof Box) {
                final Box firstBox = (Box) first;
                final Box secondBox = (Box) second;
                // Both corners must stay within the distance threshold. With a threshold of 0.01,
                // min corners 0.005 apart and max corners 0.02 apart give false.
                if (firstBox.getMin().distance(secondBox.getMin()) <= mergeDeltaDistance
                        && firstBox.getMax().distance(secondBox.getMax()) <= mergeDeltaDistance)
                    ret = true;
            } else if (first instanceof Sphere && second instanceof Sphere) {
                // Each shape gets its own vector to receive its center, so the two centers cannot
                // overwrite each other.
                final Vec3 firstCenter = new Vec3();
                final Vec3 secondCenter = new Vec3();
                final Sphere firstSphere = (Sphere) first;
                final Sphere secondSphere = (Sphere) second;
                // The radius difference is checked against the same distance threshold as the
                // centers. Centers 0.003 apart with radii 1.0 and 1.02 fail at a threshold of
                // 0.01.
                if (firstSphere.getCenter(firstCenter).distance(secondSphere.getCenter(secondCenter)) <= mergeDeltaDistance
                        && MathFunc.abs(firstSphere.getRadius() - secondSphere.getRadius()) <= mergeDeltaDistance) {
                    ret = true;
                }
            } else if (first instanceof Cylinder && second instanceof Cylinder) {
                final Vec3 firstCenter = new Vec3();
                final Vec3 secondCenter = new Vec3();
                final Cylinder firstCylinder = (Cylinder) first;
                final Cylinder secondCylinder = (Cylinder) second;
                // Center, radius and height must all fall within the distance threshold; any one
                // outside it keeps ret false.
                if (firstCylinder.getCenter(firstCenter).distance(secondCylinder.getCenter(secondCenter)) <= mergeDeltaDistance
                        && MathFunc.abs(firstCylinder.getRadius() - secondCylinder.getRadius()) <= mergeDeltaDistance
                        && MathFunc.abs(firstCylinder.getHeight() - secondCylinder.getHeight()) <= mergeDeltaDistance) {
                    ret = true;
                }
            } else if (first instanceof Capsule && second instanceof Capsule) {
                final Vec3 firstCenter = new Vec3();
                final Vec3 secondCenter = new Vec3();
                final Capsule firstCapsule = (Capsule) first;
                final Capsule secondCapsule = (Capsule) second;
                // Capsules use the same three checks as cylinders.
                if (firstCapsule.getCenter(firstCenter).distance(secondCapsule.getCenter(secondCenter)) <= mergeDeltaDistance
                        && MathFunc.abs(firstCapsule.getRadius() - secondCapsule.getRadius()) <= mergeDeltaDistance
                        && MathFunc.abs(firstCapsule.getHeight() - secondCapsule.getHeight()) <= mergeDeltaDistance) {
                    ret = true;
                }
            }

            // Stays false when the two values differ in type or are of a type not handled above.
            return ret;
        } else return first.equals(second);
    }
}
