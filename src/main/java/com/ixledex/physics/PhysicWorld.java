/*
 * Wraps a native Bullet dynamics world, loaded through JNI, and the Java-side bookkeeping around
 * it. The static part loads the library, checks arguments, builds collision shapes and runs
 * geometry tools: mesh decimation, convex decomposition and hull reduction. These tools copy faces
 * and vertices into direct buffers before each native call. An instance owns one native world
 * handle. It tracks which created objects, constraints, actions and controllers are in it, runs
 * fixed-rate steps from accumulated milliseconds and re-adds objects whenever a shared shape
 * changes. After destroy the handle is zero and most calls fail their null checks.
 */
package com.ixledex.physics;

import com.ixledex.io.log.Log;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.BufferAllocator;
import com.ixledex.memory.LocalMemory;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.util.Array;

import java.nio.ByteBuffer;
import java.util.HashMap;

public final class PhysicWorld implements INative {

	/**
	 * Compile-time switch; nothing in this class reads it.
	 */
	protected static final boolean LOG = false;

	/**
	 * Set only when System.loadLibrary succeeds in the static block; isAvailable reports it.
	 */
	private static boolean nativeLoaded;

	static {
		String arch = System.getProperty("os.arch").toLowerCase();
		String os = System.getProperty("os.name").toLowerCase();
		boolean mac = os.startsWith("mac");
		// Any architecture string containing "64" (for example "amd64" or "aarch64") or "sparcv9"
		// counts as 64-bit.
		boolean x86_64 = ((arch.indexOf("64") != -1) || (arch).indexOf("sparcv9") != -1);
		// Picks the 64-bit library name only on non-mac systems; macOS always loads the plain
		// name, whatever its architecture.
		String lib = (x86_64 && !mac) ? "bullet-jni64" : "bullet-jni";
		try {
			System.loadLibrary(lib);
			nativeLoaded = true;
		} catch (Throwable error) {
			// A load failure is logged, not rethrown, so the class still initializes and
			// nativeLoaded stays false; native calls made later would fail at that point instead.
			Log.printStack(error);
		}
	}

	/**
	 * Accepts 0 through size - 1; size 0 rejects every index.
	 */
	public static final void assertIndex(int index, int size) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * A zero native handle means unallocated or already destroyed; "throw null" raises a
	 * NullPointerException with no message.
	 */
	public static final void assertNotNull(long id) {
		if (id == 0L) {
			throw null;
		}
	}

	public static final void assertNotNull(Object object) {
		if (object == null) {
			throw null;
		}
	}

	/**
	 * Both bounds are inclusive, so value == min or value == max passes. For floats, a NaN value
	 * fails both comparisons and so passes.
	 */
	public static final void assertRange(float value, float min, float max) {
		if (value < min || value > max) {
			throw new IllegalArgumentException();
		}
	}

	public static final void assertRange(int value, int min, int max) {
		if (value < min || value > max) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Turns a null native result into an unchecked exception with a generic message.
	 */
	protected static final void assertResult(Object result) throws RuntimeException {
		if (result == null) {
			throw new RuntimeException("Bullet native unknown error");
		}
	}

	private static native void nAddAction(long worldId, long actionId);

	private static native void nAddCollisionObject(long worldId, long objectId);

	private static native void nAddConstraint(long worldId, long constraintId, boolean disableCollisionsBetweenLinkedBodies);

	private static native long nAlloc();

	private static native long nAllocBoxShape(Vec3 halfExtents);

	private static native long nAllocBvhTriangleMeshShape(ByteBuffer indices, int indicesCount, ByteBuffer vertices, int verticesCount);

	private static native long nAllocCapsuleShape(float radius, float height);

	private static native long nAllocCompoundShape();

	private static native long nAllocConvexHullShape(float[] coordinates);

	private static native long nAllocCylinderShape(float radius, float height);

	private static native long nAllocSphereShape(float radius);

	private static native long nAllocStaticPlaneShape(float a, float b, float c, float d);

	private static native boolean nClosestConvexSweepTest(long worldId, long convexId, Transform from, Transform to, TestResult output);

	private static native boolean nClosestRayTest(long worldId, Vec3 from, Vec3 to, TestResult result);

	private static native void nContactPairTest(long worldId, long objectAId, long objectBId, IContactPointCallback callback, ContactPoints points);

	private static native void nContactPoints(long worldId, IContactPointCallback callback, ContactPoints points);

	private static native void nContactTest(long worldId, long objectId, IContactPointCallback callback, ContactPoints points);

	private static native void nConvexSweepTest(long worldId, long convexId, Transform from, Transform to, ITestResultCallback callback, TestResult result);

	private static native void nDelete(long worldId);

	private static native void nHACD(ConvexDecomposition output, ByteBuffer indices, int indicesCount, ByteBuffer vertices, int verticesCount,
			int minimumClusterCount, float maxCorcavity, boolean addExtraDistPoints, boolean addFacePoints, float connectDistance);

	private static native GeometryData nMeshDecimator(ByteBuffer indices, int indicesCount, ByteBuffer vertices, int verticesCount, int trianglesTarget);

	private static native void nRayTest(long worldId, Vec3 from, Vec3 to, ITestResultCallback resultCallback, TestResult result);

	private static native boolean nRemoveAction(long worldId, long actionId);

	private static native boolean nRemoveCollisionObject(long worldId, long objectId);

	private static native boolean nRemoveConstraint(long worldId, long constraintId);

	private static native void nStepSimulation(long worldId, float timeStep, int maxSubSteps);

	private static native void nVHACD(ConvexDecomposition output, ByteBuffer indexes, int indicesCount, ByteBuffer vertices, int verticesCount, float maxCorcavity, float alpha, float beta,
			float gamma, float delta, float minVolumePerCH, int resolution, int maxVerticesPerCH, int depth, int planeDownsampling, int convexHullDownsampling, boolean pca, int mode,
			boolean convexHullApproximation);

	private static native float[] reduceConvexHull(float[] coordinates, boolean precise);

	/**
	 * Decimates first (unchanged if the triangle target is zero or not below the face count), then
	 * hands face indices and vertex positions to the native HACD routine, which fills output in
	 * place. The count argument is the number of faces, not the number of indices. Returns null
	 * when no hull was produced.
	 */
	public static final ConvexDecomposition convexDecomposition(GeometryData indexedFaces, ConvexDecomposition.HACD settings) {
		indexedFaces = meshDecimator(indexedFaces, settings.numTrianglesDecimatedMesh);
		Faces faces = indexedFaces.getFaceData().faces;
		int indicesCount = faces.getNumFaces();
		int verticesCount = indexedFaces.getVertices().getNumVertices();
		ByteBuffer facesBuffer = faceBuffer(faces);
		ByteBuffer verticesBuffer = vertex3Buffer(indexedFaces.getVertices().positions);
		ConvexDecomposition output = new ConvexDecomposition();
		nHACD(output, facesBuffer, indicesCount, verticesBuffer, verticesCount, settings.minNumClusters, settings.maxConcavity, settings.addExtraDistPoints, settings.addFacePoints,
				settings.connectDistance);
		return output.getNumConvexHulls() > 0 ? output : null;
	}

	/**
	 * Same flow as the HACD overload, but with the VHACD parameter set; null when the native side
	 * produced no hulls.
	 */
	public static final ConvexDecomposition convexDecomposition(GeometryData indexedFaces, ConvexDecomposition.VHACD settings) {
		indexedFaces = meshDecimator(indexedFaces, settings.numTrianglesDecimatedMesh);
		Faces faces = indexedFaces.getFaceData().faces;
		int indicesCount = faces.getNumFaces();
		int verticesCount = indexedFaces.getVertices().getNumVertices();
		ByteBuffer facesBuffer = faceBuffer(faces);
		ByteBuffer verticesBuffer = vertex3Buffer(indexedFaces.getVertices().positions);
		ConvexDecomposition output = new ConvexDecomposition();
		nVHACD(output, facesBuffer, indicesCount, verticesBuffer, verticesCount, settings.maxConcavity, settings.alpha, settings.beta, settings.gamma, settings.delta,
				settings.minVolumePerConvexHull, settings.resolution, settings.maxVerticesPerConvexHull, settings.depth, settings.planeDownsampling, settings.convexHullDownsampling, settings.pca,
				settings.mode, settings.convexHullApproximation);
		return output.getNumConvexHulls() > 0 ? output : null;
	}
	
	protected static final ByteBuffer faceBuffer(Faces faces) {
		// Three int indices per face at four bytes each: 10 faces give 10 * 3 << 2 = 120 bytes
		// (multiplication binds tighter than the shift). The int view's put writes from position
		// zero of the fresh buffer and leaves the byte buffer's own position untouched.
		ByteBuffer facesBuffer = BufferAllocator.newByteBuffer(faces.getNumFaces() * 3 << 2);
		facesBuffer.asIntBuffer().put(faces.raw());
		return facesBuffer;
	}

	public static final boolean isAvailable() {
		return nativeLoaded;
	}

	/**
	 * Returns the input unchanged unless 0 < trianglesTarget < face count. For example, 5000 faces
	 * with a target of 1000 is decimated, while a target of 0 or 6000 is not. A null native result
	 * also keeps the input.
	 */
	public static final GeometryData meshDecimator(GeometryData indexedFaces, int trianglesTarget) {
		if (trianglesTarget > 0 && trianglesTarget < indexedFaces.getFaceData().getNumFaces()) {
			Faces faces = indexedFaces.getFaceData().faces;
			int indicesCount = faces.getNumFaces();
			int verticesCount = indexedFaces.getVertices().getNumVertices();
			ByteBuffer facesBuffer = faceBuffer(faces);
			ByteBuffer verticesBuffer = vertex3Buffer(indexedFaces.getVertices().positions);
			GeometryData result = nMeshDecimator(facesBuffer, indicesCount, verticesBuffer, verticesCount, trianglesTarget);
			if (result != null) {
				indexedFaces = result;
			}
		}
		return indexedFaces;
	}

	/**
	 * Falls back to the given array when the native reduction returns null; otherwise wraps the
	 * reduced coordinate array in a new Vec3Array.
	 */
	public static final Vec3Array optimizeConvexHull(Vec3Array vertices, boolean precise) {
		float[] reduced = reduceConvexHull(vertices.raw(), precise);
		if (reduced == null) {
			return vertices;
		}
		return new Vec3Array(reduced);
	}

	protected static final ByteBuffer vertex3Buffer(Vec3Array vertices) {
		// Sized as length times three floats of four bytes; 100 vertices give 1200 bytes, filled
		// from the raw coordinate array.
		ByteBuffer verticesBuffer = BufferAllocator.newByteBuffer(vertices.length * 3 << 2);
		verticesBuffer.asFloatBuffer().put(vertices.raw());
		return verticesBuffer;
	}

	/**
	 * Milliseconds received by update but not yet consumed by a fixed step; carried between calls.
	 */
	private long accumulatedTime = 0;

	/**
	 * Steps per second; update derives both the step length and the sub-step limit from it. It
	 * must be positive, since update divides 1000 by it.
	 */
	private int physicFixedFps = 60;

	/**
	 * Native world handle, zero after destroy.
	 */
	private long dynamicsWorld;

	private SoftBodyWorldInfo softBodyWorldInfo;

	/**
	 * Every object created through this world (ghosts, rigid and soft bodies), whether or not it
	 * is currently simulated; destroy and refreshShapeObjects walk this list.
	 */
	private final Array<CollisionObject> allObjects = new Array<>();

	/**
	 * Only the objects currently added to the native world; a subset of what has been created.
	 */
	private final Array<CollisionObject> collisionObjects = new Array<>();

	/**
	 * Maps each user action to its native wrapper, so removal can find the native id and duplicate
	 * adds are detected.
	 */
	private final HashMap<IAction, ActionInterface> actions = new HashMap<>();

	private final Array<Constraint> constraints = new Array<>();

	private final Array<IController> controllers = new Array<>();

	private IStepListener stepListener;

	/**
	 * The native world must exist before SoftBodyWorldInfo is built, because that object receives
	 * this world.
	 */
	public PhysicWorld() {
		dynamicsWorld = nAlloc();
		softBodyWorldInfo = new SoftBodyWorldInfo(this);
	}

	/**
	 * Returns false for an action already registered. A new wrapper is stored before the native
	 * add, keyed by the action.
	 */
	public final boolean addAction(IAction action) throws IllegalArgumentException {
		if (actions.containsKey(action)) {
			return false;
		}
		ActionInterface actionInterface = new ActionInterface(this, action);
		actions.put(action, actionInterface);
		long actionId = actionInterface.actionId;
		assertNotNull(dynamicsWorld);
		assertNotNull(actionId);
		nAddAction(dynamicsWorld, actionId);
		return true;
	}

	/**
	 * Soft bodies may have no collision shape, but every other object needs one. Returns false if
	 * the object is already simulated; creating an object does not add it.
	 */
	public final boolean addCollisionObject(CollisionObject collisionObject) {
		if (!(collisionObject instanceof SoftBody)) {
			assertNotNull(collisionObject.getCollisionShape());
		}
		if (collisionObjects.contains(collisionObject)) {
			return false;
		}
		collisionObjects.add(collisionObject);
		long objectId = collisionObject.getCollisionObjectId();
		assertNotNull(dynamicsWorld);
		assertNotNull(objectId);
		nAddCollisionObject(dynamicsWorld, objectId);
		return true;
	}

	public final boolean addConstraint(Constraint constraint) {
		final RigidBody rigidBodyA = constraint.getRigidBodyA();
		final RigidBody rigidBodyB = constraint.getRigidBodyB();
		// Body A must already be in the world, and body B too when present; a null B is allowed
		// for single-body constraints.
		if (!collisionObjects.contains(rigidBodyA) || (rigidBodyB != null && !collisionObjects.contains(rigidBodyB))) {
			throw new IllegalStateException();
		}
		if (constraints.contains(constraint)) {
			return false;
		}
		constraints.add(constraint);
		long constraintId = constraint.getTypedConstraintId();
		assertNotNull(dynamicsWorld);
		assertNotNull(constraintId);
		nAddConstraint(dynamicsWorld, constraintId, constraint.isCollisionBetweenLinkedBodies());
		return true;
	}

	public final boolean addController(IController controller) {
		if (controllers.contains(controller)) {
			return false;
		}
		// The controller's own add runs before it is recorded; if it throws, the list stays
		// unchanged.
		controller.add(this);
		controllers.add(controller);
		return true;
	}

	/**
	 * Fails fast for non-convex shapes, then lets the native side fill a fresh TestResult. Returns
	 * it only when the native call reports a hit, otherwise null.
	 */
	public final TestResult closestConvexSweepTest(CollisionShape convexShape, Transform from, Transform to) {
		if (!convexShape.isConvex()) {
			throw new IllegalArgumentException("CollisionShape must be convex");
		}
		long convexId = convexShape.getCollisionShapeId();
		TestResult output = new TestResult();
		assertNotNull(dynamicsWorld);
		assertNotNull(convexId);
		assertNotNull(from);
		assertNotNull(to);
		return nClosestConvexSweepTest(dynamicsWorld, convexId, from, to, output) ? output : null;
	}

	/**
	 * A fresh TestResult per call, returned only on a hit; null means the ray from "from" to "to"
	 * touched nothing.
	 */
	public final TestResult closestRayTest(Vec3 from, Vec3 to) {
		TestResult result = new TestResult();
		assertNotNull(dynamicsWorld);
		assertNotNull(from);
		assertNotNull(to);
		if (nClosestRayTest(dynamicsWorld, from, to, result)) {
			return result;
		}
		return null;
	}

	public final void contactPairTest(CollisionObject objectA, CollisionObject objectB, IContactPointCallback callback) {
		long objectAId = objectA.getCollisionObjectId();
		long objectBId = objectB.getCollisionObjectId();
		assertNotNull(dynamicsWorld);
		assertNotNull(objectAId);
		assertNotNull(objectBId);
		assertNotNull(callback);
		// Each query hands a new ContactPoints instance to the native side together with the
		// callback; results reach the caller only through the callback.
		nContactPairTest(dynamicsWorld, objectAId, objectBId, callback, new ContactPoints());
	}

	public final void contactPoints(IContactPointCallback callback) {
		assertNotNull(dynamicsWorld);
		assertNotNull(callback);
		nContactPoints(dynamicsWorld, callback, new ContactPoints());
	}

	public final void contactTest(CollisionObject object, IContactPointCallback callback) {
		long objectId = object.getCollisionObjectId();
		assertNotNull(dynamicsWorld);
		assertNotNull(objectId);
		assertNotNull(callback);
		nContactTest(dynamicsWorld, objectId, callback, new ContactPoints());
	}

	/**
	 * Like closestConvexSweepTest, but every hit is reported through the callback instead of a
	 * single returned result.
	 */
	public final void convexSweepTest(CollisionShape convexShape, Transform from, Transform to, ITestResultCallback callback) {
		if (!convexShape.isConvex()) {
			throw new IllegalArgumentException("collisionShape must be convex");
		}
		long convexId = convexShape.getCollisionShapeId();
		assertNotNull(dynamicsWorld);
		assertNotNull(convexId);
		assertNotNull(from);
		assertNotNull(to);
		assertNotNull(callback);
		nConvexSweepTest(dynamicsWorld, convexId, from, to, callback, new TestResult());
	}

	public final CollisionShape createBoxCollisionShape(Vec3 size) {
		// Copies size so the caller's vector is not halved: size (2, 4, 6) becomes half extents
		// (1, 2, 3).
		final Vec3 halfExtents = new Vec3(size.x, size.y, size.z);
		halfExtents.multiply(0.5f);
		return new CollisionShape(CollisionShape.Type.box, nAllocBoxShape(halfExtents));
	}

	/**
	 * Builds the triangle mesh directly from the given geometry, without decimation; the count
	 * passed is the number of faces.
	 */
	public final CollisionShape createBvhTriangleCollisionShape(GeometryData indexedFaces) {
		Faces faces = indexedFaces.getFaceData().faces;
		int indicesCount = faces.getNumFaces();
		int verticesCount = indexedFaces.getVertices().getNumVertices();
		ByteBuffer facesBuffer = faceBuffer(faces);
		ByteBuffer verticesBuffer = vertex3Buffer(indexedFaces.getVertices().positions);
		long shapeId = nAllocBvhTriangleMeshShape(facesBuffer, indicesCount, verticesBuffer, verticesCount);
		return new CollisionShape(CollisionShape.Type.bvhTriangles, shapeId);
	}

	public final CollisionShape createCapsuleCollisionShape(float radius, float height) {
		return new CollisionShape(CollisionShape.Type.capsule, nAllocCapsuleShape(radius, height));
	}

	public final CollisionShape createCompoundShape() {
		long id = nAllocCompoundShape();
		return new CollisionShape(CollisionShape.Type.compound, id);
	}

	public final CollisionShape createConvexHullCollisionShape(Vec3Array vertices) {
		return new CollisionShape(CollisionShape.Type.convexHull, nAllocConvexHullShape(vertices.raw()));
	}

	public final CollisionShape createCylinderCollisionShape(float radius, float height) {
		return new CollisionShape(CollisionShape.Type.cylinder, nAllocCylinderShape(radius, height));
	}

	/**
	 * The ghost is recorded as owned but not added to the simulation; call addCollisionObject for
	 * that.
	 */
	public final GhostObject createGhostObject(CollisionShape collisionShape) {
		final GhostObject ghost = new GhostObject(this, collisionShape);
		allObjects.add(ghost);
		ghost.setTransform(new Transform());
		return ghost;
	}

	public final CollisionShape createPlaneCollisionShape(Plane plane) {
		long planeId = nAllocStaticPlaneShape(plane.getA(), plane.getB(), plane.getC(), plane.getD());
		return new CollisionShape(CollisionShape.Type.plane, planeId);
	}

	public final RigidBody createRigidBody(CollisionShape collisionShape, Transform transform, float mass) {
		return createRigidBody(collisionShape, transform, mass, true);
	}

	/**
	 * Recorded in allObjects only; addCollisionObject is still needed before it takes part in
	 * simulation.
	 */
	public final RigidBody createRigidBody(CollisionShape collisionShape, Transform transform, float mass, boolean dynamic) {
		RigidBody rigidBody = new RigidBody(this, collisionShape, mass, transform, dynamic);
		allObjects.add(rigidBody);
		return rigidBody;
	}

	public final SoftBody createSoftBody(Model model) {
		return createSoftBody(new AsyncModel(model), null, null);
	}

	/**
	 * Transform and listener may be null, as the single-argument overload passes them.
	 */
	public final SoftBody createSoftBody(AsyncModel model, Transform transform, OnLoadListener<SoftBody> listener) {
		final SoftBody softBody = new SoftBody(this, model, transform, listener);
		allObjects.add(softBody);
		return softBody;
	}

	public final CollisionShape createSphereCollisionShape(float radius) {
		return new CollisionShape(CollisionShape.Type.sphere, nAllocSphereShape(radius));
	}

	@Override
	public final void destroy() {
		// A zero handle means destroy already ran, so repeated calls (including from finalize)
		// return at once.
		if (dynamicsWorld == 0) {
			return;
		}
		int i;
		for (i = controllers.size() - 1; i >= 0; i--) {
			removeController(controllers.remove(i));
		}
		// Always takes the first remaining key. removeAction drops an entry only when the native
		// removal succeeds.
		while (actions.isEmpty() == false) {
			removeAction(actions.keySet().iterator().next());
		}
		// Constraints go before collision objects, because removeCollisionObject throws for a
		// rigid body that still has constraints.
		for (i = constraints.size() - 1; i >= 0; i--) {
			Constraint constraint = constraints.get(i);
			removeConstraint(constraint);
			constraint.destroy();
		}
		for (i = collisionObjects.size() - 1; i >= 0; i--) {
			removeCollisionObject(collisionObjects.remove(i));
		}
		// Destroys every owned object, including those never added to the world.
		for (i = allObjects.size() - 1; i >= 0; i--) {
			destroyCollisionObject(allObjects.remove(i));
		}
		// Only after all objects are gone is the native world deleted, and the handle cleared so
		// later calls see zero.
		softBodyWorldInfo = null;
		nDelete(dynamicsWorld);
		dynamicsWorld = 0;
	}

	/**
	 * Removes the object from the world (a no-op for an object with a zero id or one not in the
	 * world), forgets ownership, then frees its native side.
	 */
	public final void destroyCollisionObject(CollisionObject collisionObject) {
		removeCollisionObject(collisionObject);
		allObjects.remove(collisionObject);
		collisionObject.destroy();
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		destroy();
	}

	/**
	 * Linear scan over every registered constraint. With assertions enabled, the count must match
	 * what the body itself reports.
	 */
	protected final Constraint[] getConstraints(RigidBody rigidBody) {
		final Array<Constraint> conArray = new Array<>();
		for (Constraint constraint : constraints) {
			if (constraint.getRigidBodyA() == rigidBody || constraint.getRigidBodyB() == rigidBody) {
				conArray.add(constraint);
			}
		}
		assert conArray.size() == rigidBody.getNumConstraints();
		Constraint[] out = new Constraint[conArray.size()];
		conArray.toArray(out);
		return out;
	}

	/**
	 * Raw native handle for package classes; zero once destroyed.
	 */
	protected final long getDynamicsWorldId() {
		return dynamicsWorld;
	}

	/** @return physic FPS (frames per second) for physics engine */
	public final int getPhysicFixedFps() {
		return physicFixedFps;
	}

	public final SoftBodyWorldInfo getSoftBodyWorldInfo() {
		return softBodyWorldInfo;
	}

	public final void rayTest(Vec3 rayFromWorld, Vec3 rayToWorld, ITestResultCallback callback) {
		assertNotNull(dynamicsWorld);
		assertNotNull(rayFromWorld);
		assertNotNull(rayToWorld);
		assertNotNull(callback);
		nRayTest(dynamicsWorld, rayFromWorld, rayToWorld, callback, new TestResult());
	}

	/**
	 * Returns false for an unknown action or one whose wrapper has no native id. The map entry and
	 * wrapper are released only if the native world confirms removal.
	 */
	public final boolean removeAction(IAction action) {
		ActionInterface actionInterface = actions.get(action);
		if (actionInterface == null) {
			return false;
		}
		long actionId = actionInterface.actionId;
		if (actionId == 0) {
			return false;
		}
		assertNotNull(dynamicsWorld);
		boolean result = nRemoveAction(dynamicsWorld, actionId);
		if (result) {
			actions.remove(action);
			actionInterface.destroy();
		}
		return result;
	}

	public final boolean removeCollisionObject(CollisionObject collisionObject) {
		// Zero id means no native object, so there is nothing to remove.
		long objectId = collisionObject.getCollisionObjectId();
		if (objectId == 0) {
			return false;
		}
		// a rigid body that still has constraints attached must not be removed
		if (collisionObject.getClass() == RigidBody.class && ((RigidBody) collisionObject).getNumConstraints() != 0) {
			throw new IllegalStateException();
		}
		assertNotNull(dynamicsWorld);
		boolean result = nRemoveCollisionObject(dynamicsWorld, objectId);
		if (result) {
			// The Java list follows the native result; an object the world did not contain stays
			// as it was.
			collisionObjects.remove(collisionObject);
		}
		return result;
	}

	public final boolean removeConstraint(Constraint constraint) {
		long constraintId = constraint.getTypedConstraintId();
		if (constraintId == 0) {
			return false;
		}
		// Only constraints registered here are passed to the native world; unknown ones return
		// false.
		if (constraints.contains(constraint)) {
			assertNotNull(dynamicsWorld);
			if (nRemoveConstraint(dynamicsWorld, constraintId)) {
				constraints.remove(constraint);
				return true;
			}
		}
		return false;
	}

	public final void removeConstraints(CollisionObject collisionObject) {
		// Exact-class test, matching removeCollisionObject; each constraint listed by the body
		// goes through removeConstraint.
		if (collisionObject.getClass() == RigidBody.class) {
			final RigidBody rigidBody = (RigidBody) collisionObject;
			final Constraint constraints[] = rigidBody.getConstraints();
			for (Constraint constraint : constraints) {
				removeConstraint(constraint);
			}
		}
	}

	public final boolean removeController(IController controller) {
		// The controller decides whether removal succeeded; the list is updated only then.
		final boolean removed = controller.remove(this);
		if (removed == true) {
			controllers.remove(controller);
		}
		return removed;
	}
	
	/**
	 * Refreshes objects whose shape is the given shape, or a compound that holds it as a direct
	 * child. Only one level of nesting is searched.
	 */
	private final void refreshShapeObjects(CollisionShape shape) {
		for (int i = 0; i < allObjects.size(); i++) {
			CollisionObject o = allObjects.get(i);
			CollisionShape s = o.getCollisionShape();
			boolean refresh = s == shape;
			if (s != null && s.getType() == CollisionShape.Type.compound) {
				for (int j = 0; j < s.getNumChildShapes(); j++) {
					if (shape == s.getChildShape(j)) {
						refresh = true;
						break;
					}					
				}
			}
			if (refresh) {
				// Re-adding after removal makes the world pick up the changed shape. Objects not
				// currently in the world return false and are left out. The native calls are used
				// directly so bodies with constraints are refreshed as well.
				long objectId = o.getCollisionObjectId();
				if (objectId != 0) {
					assertNotNull(dynamicsWorld);
					if (nRemoveCollisionObject(dynamicsWorld, objectId)) {
						nAddCollisionObject(dynamicsWorld, objectId);
					}
				}
			}
		}
	}

	/**
	 * update divides 1000 by this value, so it must be positive; 60 gives 16 ms steps.
	 */
	public final void setPhysicFixedFps(int physicFPS) {
		this.physicFixedFps = physicFPS;
	}

	public final void setStepListener(IStepListener stepListener) {
		this.stepListener = stepListener;
	}

	/**
	 * Update all collision object simulation
	 * 
	 * @param elapsedTime the elapsed time in milliseconds.
	 */
	public final void update(long elapsedTime) {
		if (elapsedTime == 0) {
			return;
		}
		// Listener and rate are read once, so changes made from the callbacks take effect on the
		// next update.
		final IStepListener stepListener = this.stepListener;
		final int physicFPS = this.physicFixedFps;
		// Integer division: at 60 fps this is 16 ms, while the seconds value is about 0.01667, so
		// each step advances the simulation slightly more than the milliseconds it consumes.
		final long minimalTimeStepMillis = 1000 / physicFPS;
		final float minimalTimeStepSeconds = 1f / (float) physicFPS;
		long physicTimeMillis = elapsedTime;
		boolean updated = false;
		accumulatedTime += elapsedTime;
		// Strict comparison: at 60 fps, 40 accumulated ms runs two steps (40 to 24 to 8) and
		// carries 8 ms, while exactly 16 ms runs none yet.
		while (accumulatedTime > minimalTimeStepMillis) {
			accumulatedTime -= minimalTimeStepMillis;
			if (stepListener != null) {
				stepListener.onPreStep(minimalTimeStepMillis);
			}
			assertNotNull(dynamicsWorld);
			// The fixed rate doubles as the native maximum sub-step count.
			nStepSimulation(dynamicsWorld, minimalTimeStepSeconds, physicFixedFps);
			if (stepListener != null) {
				stepListener.onPostStep();
			}
			updated = true;
		}
		// Soft bodies are updated only when at least one fixed step ran in this call.
		if (updated == false) {
			return;
		}
		for (int i = 0; i < allObjects.size(); i++) {
			final CollisionObject object = allObjects.get(i);
			// Exact-class test; each auto-updating soft body receives the raw elapsed time of this
			// call, not the stepped amount.
			if (object.getClass() == SoftBody.class) {
				final SoftBody softBody = (SoftBody) object;
				if (softBody.isAutoUpdate()) {
					softBody.update(physicTimeMillis);
				}
			}
		}
	}

	public final void updateBoxCollisionShape(CollisionShape shape, Vec3 size) {
		// Uses a shared temporary vector, so its contents are only valid until the next user of
		// that scratch vector; size is halved as in createBoxCollisionShape.
		Vec3 temp = LocalMemory.get().vec_1;
		temp.multiply(size, 0.5f);
		// Objects are refreshed only when the setter reports a change.
		if (shape.setBoxShapeHalfExtents(temp)) {
			refreshShapeObjects(shape);
		}
	}
	
	public final void updateCapsuleCollisionShape(CollisionShape shape, float radius, float height) {
		if (shape.setCapsuleShapeSize(radius, height)) {
			refreshShapeObjects(shape);
		}
	}

	public final void updateChildTransform(CollisionShape compoundShape, int childIndex, Transform childTransform) {
		if (compoundShape.setCompoundShapeChildTransform(childIndex, childTransform)) {
			refreshShapeObjects(compoundShape);
		}
	}

	/**
	 * Replaces the compound's children with the decomposition hulls, then refreshes every object
	 * using the compound or one of its children.
	 */
	public final void updateChilds(CollisionShape compoundShape, ConvexDecomposition childs) {
		if (compoundShape.setCompoundShapeChilds(this, childs)) {
			refreshShapeObjects(compoundShape);
		}	
	}

	public final void updateCylinderCollisionShape(CollisionShape shape, float radius, float height) {
		if (shape.setCylinderShapeSize(radius, height)) {
			refreshShapeObjects(shape);
		}
	}

	public final void updateSphereCollisionShape(CollisionShape shape, float radius) {
		if (shape.setSphereShapeRadius(radius)) {
			refreshShapeObjects(shape);
		}
	}
}
