/*
 * Keeps one object pool per math type for each thread; use methods borrow an instance and free
 * methods hand it back for reuse. Borrowed objects keep whatever values they had when freed, so
 * callers set them before reading. An object freed on another thread joins that thread's pool.
 * Pools start with room for 8 objects, or 16 for Vec3, and grow as more are freed.
 */
package com.ixledex.memory;

import com.ixledex.math.Color3;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;

public final class MemoryStack {
    /**
     * Each ThreadLocal builds its pool lazily the first time a thread uses or frees that type.
     */
    private static final ThreadLocal<ObjectPool<Vec2>> vec2Pool = ThreadLocal.withInitial(() -> createVec2Pool());
    private static final ThreadLocal<ObjectPool<Vec3>> vec3Pool = ThreadLocal.withInitial(() -> createVec3Pool());
    private static final ThreadLocal<ObjectPool<Vec4>> vec4Pool = ThreadLocal.withInitial(() -> createVec4Pool());
    private static final ThreadLocal<ObjectPool<Quat>> quatPool = ThreadLocal.withInitial(() -> createQuatPool());
    private static final ThreadLocal<ObjectPool<Transform>> transformPool = ThreadLocal.withInitial(() -> createTransformPool());
    private static final ThreadLocal<ObjectPool<Mat4x4>> matPool = ThreadLocal.withInitial(() -> createMatPool());

    private static final ThreadLocal<ObjectPool<Color3>> color3Pool = ThreadLocal.withInitial(() -> createColor3Pool());
    private static final ThreadLocal<ObjectPool<Color4>> color4Pool = ThreadLocal.withInitial(() -> createColor4Pool());

    private static final ThreadLocal<ObjectPool<Percent>> percentPool = ThreadLocal.withInitial(() -> createPercentPool());

    private static ObjectPool<Percent> createPercentPool() { return new ObjectPool<>(8, Percent::new); }

    private static ObjectPool<Color4> createColor4Pool() { return new ObjectPool<>(8, Color4::new); }

    private static ObjectPool<Color3> createColor3Pool() { return new ObjectPool<>(8, Color3::new); }

    private static ObjectPool<Mat4x4> createMatPool() { return new ObjectPool<>(8, Mat4x4::new); }

    private static ObjectPool<Transform> createTransformPool() { return new ObjectPool<>(8, Transform::new); }

    private static ObjectPool<Quat> createQuatPool() { return new ObjectPool<>(8, Quat::new); }

    /**
     * An object must not be freed again while it is still pooled; with assertions enabled the pool
     * checks this.
     */
    public static void freeColor3(Color3 obj) { color3Pool.get().release(obj); }

    public static void freeColor4(Color4 obj) { color4Pool.get().release(obj); }

    public static void freeMat(Mat4x4 obj) { matPool.get().release(obj); }

    public static void freePercent(Percent obj) { percentPool.get().release(obj); }

    public static void freeQuat(Quat obj) { quatPool.get().release(obj); }

    public static void freeTransform(Transform obj) { transformPool.get().release(obj); }

    public static void freeVec2(Vec2 obj) { vec2Pool.get().release(obj); }

    public static void freeVec3(Vec3 obj) { vec3Pool.get().release(obj); }

    public static void freeVec4(Vec4 obj) { vec4Pool.get().release(obj); }

    private static ObjectPool<Vec4> createVec4Pool() { return new ObjectPool<>(8, Vec4::new); }

    /**
     * The size sets only the initial array, which doubles when full.
     */
    private static ObjectPool<Vec3> createVec3Pool() { return new ObjectPool<>(16, Vec3::new); }

    private static ObjectPool<Vec2> createVec2Pool() { return new ObjectPool<>(8, Vec2::new); }

    /**
     * Returns a pooled object when one is free and otherwise a new one from the type's
     * constructor; nothing is reset.
     */
    public static Color3 useColor3() { return color3Pool.get().use(); }

    public static Color4 useColor4() { return color4Pool.get().use(); }

    public static Mat4x4 useMat() { return matPool.get().use(); }

    public static Percent usePercent() { return percentPool.get().use(); }

    public static Quat useQuat() { return quatPool.get().use(); }

    public static Transform useTransform() { return transformPool.get().use(); }

    public static Vec2 useVec2() { return vec2Pool.get().use(); }

    public static Vec3 useVec3() { return vec3Pool.get().use(); }

    public static Vec4 useVec4() { return vec4Pool.get().use(); }
}
