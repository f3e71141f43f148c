/*
 * Wraps a native soft-body simulation object as a collision object and keeps a loaded model's mesh
 * in step with it. The constructor allocates the native body and starts an asynchronous model
 * load, whose loader is given this body and the start transform. Once the model is loaded and
 * faces are set, initialize() hands faces and node positions to the native side, applies the model
 * transform once and fires the load listener. Each update() then reads simulated positions and
 * normals back, copies them into the mesh vertices through per-geometry node index arrays,
 * optionally rebuilds tangents and updates the model instance. Most other methods check their
 * arguments and the native handle, then forward to a matching native call.
 */
package com.ixledex.physics;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.LocalMemory;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.util.Array;

import java.nio.ByteBuffer;

import collada.SoftBodyModelLoader;

public class SoftBody extends CollisionObject {

	/**
	 * Bit flags. RVSmask 0x000f covers SDF_RS 0x1 and CL_RS 0x2, and SVSmask 0x0030 covers VF_SS
	 * 0x10 and CL_SS 0x20, so VF_SS | CL_SS equals SVSmask exactly; CL_SELF 0x40 lies outside both
	 * masks.
	 */
	public static final int
			SDF_RS		= 0x0001, /* SDF based rigid vs soft							*/
			CL_SS		= 0x0020, /* Cluster soft vs soft interaction					*/
			CL_RS		= 0x0002, /* Cluster rigid vs soft interaction				*/
	VF_SS		= 0x0010, /* Vertex vs face soft vs soft handling				*/
	CL_SELF		= 0x0040, /* Cluster vs self-cl. collision detection			*/
	RVSmask = 0x000f, /* Rigid versus soft mask							*/
	SVSmask = 0x0030; /* Soft versus soft mask							*/

	
	
	/**
	 * Handle of the native soft body, passed as objectId to every native method and returned by
	 * getCollisionObjectId(); destroy() resets it to 0.
	 */
	private long nativePointer;
	/**
	 * Render instance whose first-index meshes update() rewrites from the simulated nodes.
	 */
	private ModelInstance modelInstance;
	/**
	 * Notified once from the end of a successful initialize(), then set to null so it cannot fire
	 * again.
	 */
	private OnLoadListener<SoftBody> loadListener;
	/**
	 * Node positions given by setPositions; initialize() sends its length to nInit as the node
	 * count, and update() hands its raw floats to nUpdate and copies them into mesh vertices.
	 */
	private Vec3Array positions;
	/**
	 * Optional; when null, nUpdate gets null normals and no vertex normals are copied.
	 */
	private Vec3Array normals;
	/**
	 * Non-null means native initialization is still pending: update() calls initialize() while it
	 * is set, and initialize() nulls it after nInit.
	 */
	private Faces faces;
	/**
	 * Only stored and returned within this class.
	 */
	private boolean autoUpdate;
	/**
	 * When true, update() rebuilds tangents for geometries that have both tangents and texture
	 * coordinates.
	 */
	private boolean updateTangents;
	/**
	 * Chooses between summing per-face tangents and normalizing them, or letting the last face
	 * touching a vertex overwrite it.
	 */
	private boolean accumulateTangents;
	
	
	/**
	 * The user pointer is set right after allocation so the native object can refer back to this
	 * instance. The closing initialize() call does real work only if the model is already loaded
	 * and faces are set; otherwise update() retries it on later ticks.
	 */
	protected SoftBody(PhysicWorld world, AsyncModel asyncModel, Transform transform,
						OnLoadListener<SoftBody> loadListener) {
		super(world);
		
		final long softBodyWorldInfoId = world.getSoftBodyWorldInfo().getSoftBodyWorldInfoId();
		PhysicWorld.assertNotNull(softBodyWorldInfoId);
		this.nativePointer = nAlloc( softBodyWorldInfoId );
		PhysicWorld.assertNotNull(nativePointer);
		nSetUserPointer(nativePointer, this);
		autoUpdate = true;
		updateTangents = true;
		accumulateTangents = true;
		// The instance name is the decimal hash code, so each body gets its own name string.
		modelInstance = new ModelInstance(Integer.toString(hashCode()));
		modelInstance.instanciate(asyncModel, true, true, true);
		modelInstance.onLoad(new SoftBodyModelLoader(this, transform));
		this.loadListener = loadListener;
		initialize();
	}
	
	/**
	 * Stores the given array itself, not a copy, and returns it so the caller can keep using the
	 * same reference.
	 */
	public static Vec3Array setPositions(SoftBody softbody, Vec3Array softPositions) {
		softbody.positions = softPositions;
		return softPositions;
	}

	/**
	 * Setting non-null faces makes the next update() run initialize() and nInit again.
	 */
	public static Faces setFaces(SoftBody softbody, Faces softfaces) {
		softbody.faces = softfaces;
		return softfaces;
	}


	public static Vec3Array setNormals(SoftBody softbody, Vec3Array softnormals) {
		softbody.normals = softnormals;
		return softnormals;
	}

	
	/**
	 * Does nothing until the model is loaded and faces are set. When faces are set, positions must
	 * already be non-null, because its length is read before any check.
	 */
	private final void initialize() {
		final Model loadedModel = modelInstance.getInternalModelIfLoaded();
	
		if(loadedModel == null)
			return;
		if(faces != null) {
	
			final int faceCount = faces.getNumFaces();
			final int positionCount = positions.length;
	
			// Faces and positions are packed into byte buffers by PhysicWorld helpers before the
			// native call.
			final ByteBuffer faceDataBuffer = PhysicWorld.faceBuffer(faces);
			final ByteBuffer positionBuffer = PhysicWorld.vertex3Buffer(positions);	
			
			final long dynamicsWorldId = physicWorld.getDynamicsWorldId();
	
			PhysicWorld.assertNotNull(nativePointer);
			PhysicWorld.assertNotNull(dynamicsWorldId);
			
			nInit(nativePointer, dynamicsWorldId,
					faceDataBuffer, faceCount,
					positionBuffer, positionCount);	
			
			// the face data is no longer needed once initialized
			faces = null;
			// apply the model transform to the soft body once, then clear it
			Transform modelTransform = loadedModel.getTransform();
			// Because the model transform is set to null afterwards, a later initialize() run sees
			// null here and does not apply the transform a second time.
			if(modelTransform != null)	transform(modelTransform);
			loadedModel.setTransform(null);				
			// send the onLoad() event
			if(loadListener != null)	{
				loadListener.onLoad(this);
				loadListener = null;
				}
			}
	
		}
	
	/**
	 * The force vector is checked and passed straight to native code; nothing is stored on the
	 * Java side.
	 */
	public void addForce(final Vec3 vec) {
		PhysicWorld.assertNotNull(nativePointer);
		PhysicWorld.assertNotNull(vec);
		nAddForce(nativePointer, vec);
		}

	public void addVelocity(final Vec3 vec) {
		PhysicWorld.assertNotNull(nativePointer);
		PhysicWorld.assertNotNull(vec);
		nAddVelocity(nativePointer, vec);
		}

	/**
	 * node indexes the soft body's nodes; the rigid body's collision object id is read before any
	 * check, so bodyRigid must not be null. influence and collisionDisabled go through without
	 * checks.
	 */
	public void appendAnchor(final int node, final RigidBody bodyRigid, final Vec3 vec, final boolean collisionDisabled, final float influence) {
		final long rigidBodyId = bodyRigid.getCollisionObjectId();
		PhysicWorld.assertNotNull(nativePointer);
		PhysicWorld.assertNotNull(rigidBodyId);
		PhysicWorld.assertNotNull(vec);
		nAppendAnchor(nativePointer, node, rigidBodyId, vec, collisionDisabled, influence);
		}

	/**
	 * The other body's handle is read from its private field before the checks, so body must not
	 * be null; if it is destroyed, its handle of 0 reaches assertNotNull.
	 */
	public void appendAngularJoint(final Vec3 position, final float linearStiffness, final float dynamicFriction, final float drag, final SoftBody body) {
		final long softBodyId = body.nativePointer;
		PhysicWorld.assertNotNull(nativePointer);
		PhysicWorld.assertNotNull(position);
		PhysicWorld.assertNotNull(softBodyId);
		nAppendAngularJoint(nativePointer, position, linearStiffness, dynamicFriction, drag, softBodyId);
		}

	/**
	 * Same argument handling as appendAngularJoint, with only the native call differing.
	 */
	public void appendLinearJoint(final Vec3 position, final float linearStiffness, final float dynamicFriction, final float drag, final SoftBody body) {
		final long softBodyId = body.nativePointer;
		PhysicWorld.assertNotNull(nativePointer);
		PhysicWorld.assertNotNull(position);
		PhysicWorld.assertNotNull(softBodyId);
		nAppendLinearJoint(nativePointer, position, linearStiffness, dynamicFriction, drag, softBodyId);
		}

	/**
	 * Calling it twice is harmless: the second call sees a handle of 0 and skips the native calls.
	 * The user pointer is cleared before the delete so the native object no longer points at this
	 * instance.
	 */
	@Override
	public final void destroy() {
		if(this.nativePointer != 0) {
			nSetUserPointer(this.nativePointer, null);
			nDelete(this.nativePointer);
			this.nativePointer = 0L;
			}
		}

	/**
	 * distance is forwarded with no range check.
	 */
	public void generateBendingConstraints(final int distance) {
		PhysicWorld.assertNotNull(nativePointer);
		nGenerateBendingConstraints(nativePointer, distance);
		}

	/**
	 * k is forwarded with no range check.
	 */
	public void generateClusters(final int k) {
		PhysicWorld.assertNotNull(nativePointer);
		nGenerateClusters(nativePointer, k);
		}
	
	public float getAnchorHardness() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetAnchorHardness(nativePointer);
		}

	/**
	 * index selects a material slot on the native side; no bounds check is made here.
	 */
	public float getAngularStiffness(final int index) {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetMaterialAST(nativePointer, index);
		}

	public int getCollisionInteractionFlags() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetCollisionInteractionFlags(nativePointer);
		}	

	/**
	 * No assertion, so after destroy() this returns 0.
	 */
	@Override
	protected final long getCollisionObjectId() {
		return nativePointer;
		}

	public float getDamping() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetDamping(nativePointer);
	}

	public float getDrag() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetDrag(nativePointer);
	}

	public float getDynamicFriction() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetDynamicFriction(nativePointer);
	}

	public float getKineticContactHardness() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetKineticContactHardness(nativePointer);
		}

	public float getLift() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetLift(nativePointer);
		}

	public float getLinearStiffness(final int index) {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetMaterialLST(nativePointer, index);
		}

	public float getMaxVolumeRatio() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetMaxVolumeRatio(nativePointer);
		}

	/**
	 * Returned without a check, so it works before the model has finished loading.
	 */
	public final ModelInstance getModelInstance()  {
		return modelInstance;
		}
	
	public int getNumSolverClusterIterations() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetNumSolverClusterIterations(nativePointer);
		}

	public int getNumSolverDriftIterations() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetNumSolverDriftIterations(nativePointer);
		}

	public int getNumSolverPositionIterations() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetNumSolverPositionIterations(nativePointer);
		}

	public int getNumSolverVelocityIterations() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetNumSolverVelocityIterations(nativePointer);
		}

	public float getPoseMatching() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetPoseMatching(nativePointer);
		}

	public float getPressure() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetPressure(nativePointer);
		}

	public float getRigidContactHardness() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetRigidContactHardness(nativePointer);
		}
		
	public float getSoftContactHardness() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetSoftContactHardness(nativePointer);
		}

	public float getSoftKineticClusterHardness() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetSoftKineticClusterHardness(nativePointer);
		}

	public float getSoftKineticClusterImpulseSplit() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetSoftKineticClusterImpulseSplit(nativePointer);
		}

	public float getSoftRigidClusterHardness() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetSoftRigidClusterHardness(nativePointer);
		}

	public float getSoftRigidClusterImpulseSplit() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetSoftRigidClusterImpulseSplit(nativePointer);
		}

	public float getSoftSoftClusterHardness() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetSoftSoftClusterHardness(nativePointer);
		}

	public float getSoftSoftClusterImpulseSplit() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetSoftSoftClusterImpulseSplit(nativePointer);
		}

	public float getTimeScale() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetTimeScale(nativePointer);
		}

	public float getTotalMass() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetTotalMass(nativePointer);
		}

	public float getVelocityCorrection() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetVelocityCorrection(nativePointer);
		}

	public float getVolume() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetVolume(nativePointer);
		}

	public float getVolumeConversation() {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetVolumeConversation(nativePointer);
		}

	public float getVolumeStiffness(final int index) {
		PhysicWorld.assertNotNull(nativePointer);
		return nGetMaterialVST(nativePointer, index);
		}

	/**
	 * Writes the wind velocity into the caller's vector and returns that same vector, so repeated
	 * calls can reuse one Vec3.
	 */
	public Vec3 getWindVelocity(final Vec3 vec) {
		PhysicWorld.assertNotNull(nativePointer);
		PhysicWorld.assertNotNull(vec);
		nGetWindVelocity(nativePointer, vec);
		return vec;
		}

	public final boolean isAutoUpdate() {
		return autoUpdate;
		}

	public void randomizeConstraints() {
		PhysicWorld.assertNotNull(nativePointer);
		nRandomizeConstraints(nativePointer);
		}

	/**
	 * The range is checked before the handle, so a value such as 1.5 is rejected even on a
	 * destroyed body.
	 */
	public void setAnchorHardness(final float anchorHardness) {
		PhysicWorld.assertRange(anchorHardness, 0.0f, 1.0f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetAnchorHardness(nativePointer, anchorHardness);
		}

	/**
	 * Stiffness must lie in [0, 1]; index goes through unchecked.
	 */
	public void setAngularStiffness(final int index, final float stiffness) {
		PhysicWorld.assertRange(stiffness, 0f, 1f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetMaterialAST(nativePointer, index, stiffness);
		}

	public final void setAutoUpdate(final boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
		}

	/**
	 * Sent as given; the bit constants above describe the layout, but no mask is applied here.
	 */
	public void setCollisionInteractionFlags(final int collisionInteractionFlags) {
		PhysicWorld.assertNotNull(nativePointer);
		nSetCollisionInteractionFlags(nativePointer, collisionInteractionFlags);
		}

	/**
	 * Always throws, because this body has no separate collision shape to replace.
	 */
	@Override
	public void setCollisionShape(final CollisionShape collisionShape) {
		//cannot be implemented for soft body
		throw new UnsupportedOperationException();
		}
	
	public void setDamping(final float damping) {
		PhysicWorld.assertRange(damping, 0.0f, 1.0f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetDamping(nativePointer, damping);
		}

	/**
	 * Only negative drag is rejected; any non-negative float up to Float.MAX_VALUE is accepted.
	 */
	public void setDrag(final float drag) {
		PhysicWorld.assertRange(drag, 0f, Float.MAX_VALUE);
		PhysicWorld.assertNotNull(nativePointer);
		nSetDrag(nativePointer, drag);
		}

	public void setDynamicFriction(final float dynamicFriction) {
		PhysicWorld.assertRange(dynamicFriction, 0f, 1f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetDynamicFriction(nativePointer, dynamicFriction);
		}

	public void setKineticContactHardness(final float hardness) {
		PhysicWorld.assertRange(hardness, 0f, 1f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetKineticContactHardness(nativePointer, hardness);
		}

	public void setLift(final float lift) {
		PhysicWorld.assertRange(lift, 0f, Float.MAX_VALUE);
		PhysicWorld.assertNotNull(nativePointer);
		nSetLift(nativePointer, lift);
		}

	public void setLinearStiffness(final int index, final float stiffness) {
		PhysicWorld.assertRange(stiffness, 0f, 1f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetMaterialLST(nativePointer, index, stiffness);
		}

	/**
	 * Unlike most setters, no range check is made before the native call.
	 */
	public void setMaxVolumeRatio(final float maxRatio) {
		PhysicWorld.assertNotNull(nativePointer);
		nSetMaxVolumeRatio(nativePointer, maxRatio);
		}

	/**
	 * The four solver iteration setters accept 0 up to Integer.MAX_VALUE, so only negative counts
	 * fail.
	 */
	public void setNumSolverClusterIterations(final int numSolverClusterIterations) {
		PhysicWorld.assertRange(numSolverClusterIterations, 0, Integer.MAX_VALUE);
		PhysicWorld.assertNotNull(nativePointer);
		nSetNumSolverClusterIterations(nativePointer, numSolverClusterIterations);
		}

	public void setNumSolverDriftIterations(final int num) {
		PhysicWorld.assertRange(num, 0, Integer.MAX_VALUE);
		PhysicWorld.assertNotNull(nativePointer);
		nSetNumSolverDriftIterations(nativePointer, num);
		}

	public void setNumSolverPositionIterations(final int num) {
		PhysicWorld.assertRange(num, 0, Integer.MAX_VALUE);
		PhysicWorld.assertNotNull(nativePointer);
		nSetNumSolverPositionIterations(nativePointer, num);
		}

	public void setNumSolverVelocityIterations(final int num) {
		PhysicWorld.assertRange(num, 0, Integer.MAX_VALUE);
		PhysicWorld.assertNotNull(nativePointer);
		nSetNumSolverVelocityIterations(nativePointer, num);
		}

	/**
	 * Rejects only the case where both flags are true; (true,false), (false,true) and
	 * (false,false) reach nSetPose.
	 */
	public void setPose(final boolean bvolume, final boolean bframe) {
		if (bvolume && bframe) {
			 throw new IllegalArgumentException();
			 }
		PhysicWorld.assertNotNull(nativePointer);
		nSetPose(nativePointer, bvolume, bframe);
		}

	public void setPoseMatching(final float poseMatching) {
		PhysicWorld.assertRange(poseMatching, 0.0f, 1.0f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetPoseMatching(nativePointer, poseMatching);
		}

	/**
	 * Pressure is forwarded unchecked, so negative values pass.
	 */
	public void setPressure(final float pressure) {
		PhysicWorld.assertNotNull(nativePointer);
		nSetPressure(nativePointer, pressure);
		}

	public void setRigidContactHardness(final float rigidContactHardness) {
		PhysicWorld.assertRange(rigidContactHardness, 0.0f, 1.0f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetRigidContactHardness(nativePointer, rigidContactHardness);
		}

	public void setSoftContactHardness(final float softContactHardness) {
		PhysicWorld.assertRange(softContactHardness, 0.0f, 1.0f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetSoftContactHardness(nativePointer, softContactHardness);
		}

	public void setSoftKineticClusterHardness(final float hardness) {
		PhysicWorld.assertRange(hardness, 0.0f, 1.0f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetSoftKineticClusterHardness(nativePointer, hardness);
		}

	public void setSoftKineticClusterImpulseSplit(final float split) {
		PhysicWorld.assertRange(split, 0.0f, 1.0f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetSoftKineticClusterImpulseSplit(nativePointer, split);
		}

	public void setSoftRigidClusterHardness(final float hardness) {
		PhysicWorld.assertRange(hardness, 0.0f, 1.0f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetSoftRigidClusterHardness(nativePointer, hardness);
		}

	public void setSoftRigidClusterImpulseSplit(final float split) {
		PhysicWorld.assertRange(split, 0.0f, 1.0f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetSoftRigidClusterImpulseSplit(nativePointer, split);
		}

	public void setSoftSoftClusterHardness(final float hardness) {
		PhysicWorld.assertRange(hardness, 0.0f, 1.0f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetSoftSoftClusterHardness(nativePointer, hardness);
		}

	public void setSoftSoftClusterImpulseSplit(final float split) {
		PhysicWorld.assertRange(split, 0.0f, 1.0f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetSoftSoftClusterImpulseSplit(nativePointer, split);
		}

	public void setTimeScale(final float timeScale) {
		PhysicWorld.assertRange(timeScale, 0f, Float.MAX_VALUE);
		PhysicWorld.assertNotNull(nativePointer);
		nSetTimeScale(nativePointer, timeScale);
		}

	/**
	 * Mass is the current native volume times density, distributed with fromFaces set to true; for
	 * example a volume of 2 and a density of 3 give a total mass of 6. The volume is read at call
	 * time, so the result depends on the body's present shape.
	 */
	public void setTotalDensity(final float density) {
		setTotalMass(getVolume()*density, true);
		}

	public void setTotalMass(final float mass, final boolean fromFaces) {
		PhysicWorld.assertNotNull(nativePointer);
		nSetTotalMass(nativePointer, mass, fromFaces);
		}

	/**
	 * Takes effect at the next update(), where both flags steer the tangent pass.
	 */
	public final void setUpdateMode(final boolean updateTangents, final boolean accumulate) {
		this.updateTangents = updateTangents;
		this.accumulateTangents = accumulate;
		}

	public void setVelocity(final Vec3 vec) {
		PhysicWorld.assertNotNull(nativePointer);
		PhysicWorld.assertNotNull(vec);
		nSetVelocity(nativePointer, vec);
		}

	/**
	 * The factor is forwarded without a range check.
	 */
	public void setVelocityCorrection(final float velocityCorrectionFactor) {
		PhysicWorld.assertNotNull(nativePointer);
		nSetVelocityCorrection(nativePointer, velocityCorrectionFactor);
		}

	/**
	 * Only negative values are rejected by the range check.
	 */
	public void setVolumeConversation(final float conservation) {
		PhysicWorld.assertRange(conservation, 0f, Float.MAX_VALUE);
		PhysicWorld.assertNotNull(nativePointer);
		nSetVolumeConversation(nativePointer, conservation);
		}

	public void setVolumeStiffness(final int index, final float stiffness) {
		PhysicWorld.assertRange(stiffness, 0f, 1f);
		PhysicWorld.assertNotNull(nativePointer);
		nSetMaterialVST(nativePointer, index, stiffness);
		}

	public void setWindVelocity(final Vec3 vec) {
		PhysicWorld.assertNotNull(nativePointer);
		PhysicWorld.assertNotNull(vec);
		nSetWindVelocity(nativePointer, vec);
		}

	/**
	 * Applied to the native body only; the model's own transform is not touched here.
	 */
	public void transform(final Transform transform) {
		PhysicWorld.assertNotNull(nativePointer);
		PhysicWorld.assertNotNull(transform);
		nTransform(nativePointer, transform);
		}
		
	/**
	 * Returns early until the model is loaded and positions are set; while faces are still
	 * pending, the tick only runs initialize() and skips the vertex copy and model update.
	 */
	public final void update(long loopIteration) {
		final Model loadedModel = modelInstance.getInternalModelIfLoaded();
		if(loadedModel == null || this.positions == null) 
			return;
		if(faces != null) {
			initialize();
			return;
			}
		// The temporaries taken from this shared memory are overwritten on every face, so none of
		// them may be kept past one iteration.
		final LocalMemory mem = LocalMemory.get();
		// This local shadows the field with its raw float array; nUpdate gets the same arrays that
		// the copy loop reads once it returns.
		final float[] positions = this.positions.raw();
		PhysicWorld.assertNotNull(this.nativePointer);
		PhysicWorld.assertNotNull(positions);
		/* normals may be null */
		nUpdate(this.nativePointer, positions, this.normals != null ? this.normals.raw() : null);
		// Only the meshes returned for index 0 are rewritten; other indices keep their stale
		// vertices.
		final Array<Mesh> lodMeshes = loadedModel.getMeshes(0);
		// iterate mesh
		for(int i = 0; i < lodMeshes.size(); i++) {
			// iterate geometry
			final Array<GeometryData> geometries = lodMeshes.get(i).getGeometries();
			for(int j = 0; j < geometries.size(); j++) {
				// check if the geometry has been identified as being physic
				final GeometryData geometry = geometries.get(j);
				// physicData holds one soft-body node id per geometry vertex; with ids {4, 4, 7},
				// vertices 0 and 1 both take node 4's values and vertex 2 takes node 7's.
				final int[] geometryIds = (int[])geometry.physicData;
				if(geometry.getVertices().physic && geometryIds != null) {
					final VertexData vertices = geometry.getVertices();
					final Vec3Array vertexPositions = vertices.positions;
					final Vec3Array vertexNormals = vertices.normals;
					// Normals are copied only when both the mesh and the soft body have them.
					final boolean updateNormals = vertexNormals != null && this.normals != null;
					// update the vertices of the geometry
					for(int idx = 0; idx < geometryIds.length; idx++) {
						int nodeId = geometryIds[idx];
						vertexPositions.set(this.positions, nodeId, idx);
						if(updateNormals)
							vertexNormals.set(this.normals, nodeId, idx);
						}
					final Vec3Array tangents = vertices.tangents;
					final Vec2Array texCoords = vertices.texCoords;
					// optionally calculate the tangents
					if(updateTangents && tangents != null && texCoords != null) {
						final Faces faces = geometry.getFaceData().faces;
						// Zeroed first because the face loop adds into the array when
						// accumulating.
						if(accumulateTangents)
							tangents.setZero();
						// The tangent pass uses the geometry's own faces, not the faces field,
						// which is null by now.
						final int faceCount = faces.getNumFaces();
						for(int k = 0; k < faceCount; k++) {
							// reuse the thread-local temporaries
							final int[] face = mem.face;
							final Vec3 v0 = mem.vec_1;
							final Vec3 v1 = mem.vec_2;
							final Vec3 v2 = mem.vec_3;
							final Vec3 v3 = mem.vec_4;
							final Vec3 tangent = mem.vec_5;
							final Vec2 t01 = mem.vec2_1;
							final Vec2 t02 = mem.vec2_2;
							final Vec2 t12 = mem.vec2_3;
							final Vec2 t13 = mem.vec2_4;
							// extract the vertices that make up a face
							faces.get(k, face);
							final int i0 = face[0];
							final int i1 = face[1];
							final int i2 = face[2];
							// calculate edges (positions)
							vertexPositions.get(i1, v0);
							vertexPositions.get(i0, v1);
							v0.subtract(v1);
							vertexPositions.get(i2, v2);
							vertexPositions.get(i0, v3);
							v2.subtract(v3);
							// calculate texture coord edges
							texCoords.get(i1, t01);
							texCoords.get(i0, t02);
							t01.subtract(t02);
							texCoords.get(i2, t12);
							texCoords.get(i0, t13);
							t12.subtract(t13);
							// calculate the tangent
							float f = (t01.x * t12.y) - (t12.x * t01.y);
							float r = 1f;
							if(f != 0f)
								r = 1f / f;
							// Computes tangent = (v0 · t12.y − v2 · t01.y) · r in three steps,
							// reusing the temporary instead of allocating.
							tangent.multiply(v0, t12.y);
							tangent.addScale(tangent, v2, -t01.y);
							tangent.multiply(r);
							// (accumulate) set the computed tangent
							for(int sin : face) {
								if(accumulateTangents)
									tangents.add(sin, tangent);
								else	tangents.set(sin, tangent);	
								}
							}
						// (accumulate) normalize the tangent array
						if(accumulateTangents)
							for(int k = 0, sz = tangents.length; k < sz; k++)
								tangents.normalize(k);
						}
					// mark the vertices are changed
					geometry.onVerticesChanged(true);
					}
				}
			}
		// Runs only after all geometries of index 0 have been rewritten, so the instance sees this
		// tick's vertices.
		modelInstance.update(loopIteration);
		}
	
	
	/**
	 * Every native method below except nAlloc takes the handle from nativePointer as its first
	 * argument; nAlloc returns that handle, built from the world's soft-body info id.
	 */
	private static native long	nAlloc(long softBodyWorldInfoId);
	private static native void	nDelete(long objectId);
	private static native void	nInit(long objectId, long dynamicsWorldId, ByteBuffer faceData, int faceCount, ByteBuffer positionData, int positionCount);
	private static native void	nUpdate(long objectId, float[] positions, float[] normals);
	private static native void	nAddForce(long objectId, Vec3 vector);
	private static native void	nAddVelocity(long objectId, Vec3 vector);
	private static native void	nAppendAnchor(long objectId, int node, long rigidBodyId, Vec3 vector, boolean collisionDisabled, float influence);
	private static native void	nAppendAngularJoint(long objectId, Vec3 position, float linearStiffness, float dynamicFriction, float drag, long softBodyId);
	private static native void	nAppendLinearJoint(long objectId, Vec3 position, float linearStiffness, float dynamicFriction, float drag, long softBodyId);
	private static native void	nGenerateBendingConstraints(long objectId, int distance);
	private static native void	nGenerateClusters(long objectId, int k);
	private static native float	nGetAnchorHardness(long objectId);
	private static native float	nGetMaterialAST(long objectId, int index);
	private static native int	nGetCollisionInteractionFlags(long objectId);
	private static native float	nGetDamping(long objectId);
	private static native float	nGetDrag(long objectId);
	private static native float	nGetDynamicFriction(long objectId);
	private static native float	nGetKineticContactHardness(long objectId);
	private static native float	nGetLift(long objectId);
	private static native float	nGetMaterialLST(long objectId, int index);
	private static native float	nGetMaxVolumeRatio(long objectId);
	private static native int	nGetNumSolverClusterIterations(long objectId);
	private static native int	nGetNumSolverDriftIterations(long objectId);
	private static native int	nGetNumSolverPositionIterations(long objectId);
	private static native int	nGetNumSolverVelocityIterations(long objectId);
	private static native float	nGetPoseMatching(long objectId);
	private static native float	nGetPressure(long objectId);
	private static native float	nGetRigidContactHardness(long objectId);
	private static native float	nGetSoftContactHardness(long objectId);
	private static native float	nGetSoftKineticClusterHardness(long objectId);
	private static native float	nGetSoftKineticClusterImpulseSplit(long objectId);
	private static native float	nGetSoftRigidClusterHardness(long objectId);
	private static native float	nGetSoftRigidClusterImpulseSplit(long objectId);
	private static native float	nGetSoftSoftClusterHardness(long objectId);
	private static native float	nGetSoftSoftClusterImpulseSplit(long objectId);
	private static native float	nGetTimeScale(long objectId);
	private static native float	nGetTotalMass(long objectId);
	private static native float	nGetVelocityCorrection(long objectId);
	private static native float	nGetVolume(long objectId);
	private static native float	nGetVolumeConversation(long objectId);
	private static native float	nGetMaterialVST(long objectId, int index);
	private static native void	nGetWindVelocity(long objectId, Vec3 vector);
	private static native void	nRandomizeConstraints(long objectId);
	private static native void	nSetAnchorHardness(long objectId, float anchorHardness);
	private static native void	nSetMaterialAST(long objectId, int index, float stiffness);
	private static native void	nSetCollisionInteractionFlags(long objectId, int collisionInteractionFlags);
	private static native void	nSetDamping(long objectId, float damping);
	private static native void	nSetDrag(long objectId, float drag);
	private static native void	nSetDynamicFriction(long objectId, float dynamicFriction);
	private static native void	nSetKineticContactHardness(long objectId, float hardness);
	private static native void	nSetLift(long objectId, float lift);
	private static native void	nSetMaterialLST(long objectId, int index, float stiffness);
	private static native void	nSetMaxVolumeRatio(long objectId, float maxRatio);
	private static native void	nSetNumSolverClusterIterations(long objectId, int numSolverClusterIterations);
	private static native void	nSetNumSolverDriftIterations(long objectId, int num);
	private static native void	nSetNumSolverPositionIterations(long objectId, int num);
	private static native void	nSetNumSolverVelocityIterations(long objectId, int num);
	private static native void	nSetPose(long objectId, boolean bvolume, boolean bframe);
	private static native void	nSetPoseMatching(long objectId, float poseMatching);
	private static native void	nSetPressure(long objectId, float pressure);
	private static native void	nSetRigidContactHardness(long objectId, float rigidContactHardness);
	private static native void	nSetSoftContactHardness(long objectId, float softContactHardness);
	private static native void	nSetSoftKineticClusterHardness(long objectId, float hardness);
	private static native void	nSetSoftKineticClusterImpulseSplit(long objectId, float split);
	private static native void	nSetSoftRigidClusterHardness(long objectId, float hardness);
	private static native void	nSetSoftRigidClusterImpulseSplit(long objectId, float split);
	private static native void	nSetSoftSoftClusterHardness(long objectId, float hardness);
	private static native void	nSetSoftSoftClusterImpulseSplit(long objectId, float split);
	private static native void	nSetTimeScale(long objectId, float timeScale);
	private static native void	nSetTotalMass(long objectId, float mass, boolean fromFaces);
	private static native void	nSetVelocity(long objectId, Vec3 vec);
	private static native void	nSetVolumeConversation(long objectId, float conservation);
	private static native void	nSetMaterialVST(long objectId, int index, float stiffness);
	private static native void	nSetVelocityCorrection(long objectId, float velocityCorrectionFactor);
	private static native void	nSetWindVelocity(long objectId, Vec3 vector);
	private static native void	nTransform(long objectId, Transform transform);
	
}
