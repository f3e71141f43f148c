/*
 * Gives each thread one fixed set of reusable math and shape objects, so code can borrow a scratch
 * vector, matrix or shape without allocating. Every get on one thread returns the same instance.
 * Two pieces of code on one thread that use the same field therefore overwrite each other's
 * values, so a method must not hold a field across a call that may use it too.
 */
package com.ixledex.memory;

import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.Sphere;

public final class LocalMemory {
    /**
     * Created lazily the first time each thread calls get.
     */
    private static final ThreadLocal<LocalMemory> instance = ThreadLocal.withInitial(() -> new LocalMemory());

    public final Vec2 vec2_1 = new Vec2();
    public final Vec2 vec2_2 = new Vec2();
    public final Vec2 vec2_3 = new Vec2();
    public final Vec2 vec2_4 = new Vec2();
    public final Vec2 vec2_5 = new Vec2();
    public final Vec3 vec_1 = new Vec3();
    public final Vec3 vec_2 = new Vec3();
    public final Vec3 vec_3 = new Vec3();
    public final Vec3 vec_4 = new Vec3();
    public final Vec3 vec_5 = new Vec3();
    public final Vec4 vec4_1 = new Vec4();
    public final Vec4 vec4_2 = new Vec4();
    public final Mat4x4 mtx_1 = new Mat4x4();
    public final Mat4x4 mtx_2 = new Mat4x4();
    public final Transform t_1 = new Transform();
    public final Quat q_1 = new Quat();
    public final Quat q_2 = new Quat();
    public final Percent p = new Percent();
    public final Frustum frustum = new Frustum();
    public final Plane plane = new Plane();
    public final Line line = new Line();
    public final Box box = Box.empty();
    public final Sphere sphere = Sphere.empty();
    public final Cylinder cylinder = Cylinder.empty();
    public final Capsule capsule = Capsule.empty();
    public final int[] face = new int[3];

    /**
     * Private so instances come only from the per-thread get.
     */
    private LocalMemory() {}

    public static LocalMemory get() { return instance.get(); }
}
