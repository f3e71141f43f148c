/*
 * Gives each thread its own three reusable Vec3 scratch values, shared by every caller on that
 * thread through get.
 */
package com.ixledex.memory;

import com.ixledex.math.Vec3;

public final class MathMemory {
    private static final ThreadLocal<MathMemory> instance = ThreadLocal.withInitial(() -> new MathMemory());

    public final Vec3 vec_1 = new Vec3();
    public final Vec3 vec_2 = new Vec3();
    public final Vec3 vec_3 = new Vec3();

    private MathMemory() {}

    public static MathMemory get() { return instance.get(); }
}
