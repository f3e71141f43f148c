/*
 * Turns each CollisionShape.Type constant into a case number, from box at 1 to bvhTriangles at 8,
 * through an int array indexed by the constant's ordinal().
 */
package collada;

import com.ixledex.physics.CollisionShape;

public final class CollisionShapeTypeOrdinalMap {

	/**
	 * The array is sized from values(), so every ordinal is a valid index. A constant with no
	 * entry keeps the default 0, which lies outside the 1 to 8 range.
	 */
	public static final int[] SHAPE_TYPE_CASES = new int[CollisionShape.Type.values().length];

	static {
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.box.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.sphere.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.cylinder.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.capsule.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.convexHull.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.compound.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.plane.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			SHAPE_TYPE_CASES[CollisionShape.Type.bvhTriangles.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
	}
}
