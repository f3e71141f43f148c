package com.ixledex.physics;

import com.ixledex.math.Vec3;

/**
 * Java representation of the Bullet soft body world parameters.
 *
 */
public class SoftBodyWorldInfo {
   
	
	/**
	 * Holds the world, not a native id. The info id is looked up again from the world on every
	 * call, so it follows the world's current dynamics world.
	 */
	private final PhysicWorld physicWorld;
	
	/**
	 * The world reference is fixed for the life of this object, and all settings live natively, so
	 * this class keeps no values of its own.
	 */
	protected SoftBodyWorldInfo(PhysicWorld physicWorld) {
	    this.physicWorld = physicWorld;
	}
	
	
	private static native float nGetAirDensity(long softBodyWorldInfoId);
	
	private static native void nGetGravity(long softBodyWorldInfoId, Vec3 gravity);
	
	private static native long nGetSoftBodyWorldInfoId(long dynamicsWorldId);
	
	private static native float nGetWaterDensity(long softBodyWorldInfoId);
	
	private static native void nGetWaterNormal(long softBodyWorldInfoId, Vec3 waterNormal);
	
	private static native float nGetWaterOffset(long softBodyWorldInfoId);
	
	private static native void nSetAirDensity(long softBodyWorldInfoId, float density);
	
	private static native void nSetGravity(long softBodyWorldInfoId, Vec3 vec);
	
	private static native void nSetWaterDensity(long softBodyWorldInfoId, float density);
	
	private static native void nSetWaterNormal(long softBodyWorldInfoId, Vec3 waterNormal);
	
	private static native void nSetWaterOffset(long softBodyWorldInfoId, float offset);
	
	
	 /**
     * Access this world's air density.
     *
     * @see #setAirDensity(float)
     * @return the air density
     */
	public float getAirDensity() {
		final long softBodyWorldInfoId = getSoftBodyWorldInfoId();
        PhysicWorld.assertNotNull(softBodyWorldInfoId);
        return nGetAirDensity(softBodyWorldInfoId);
	}
	
	/**
     * Access this world's gravitational acceleration.
     * 
     * @see #setGravity(Vec3) 
     *
     * @return out, holding the acceleration vector
     */
	public Vec3 getGravity(Vec3 out) {
		final long softBodyWorldInfoId = getSoftBodyWorldInfoId();
		PhysicWorld.assertNotNull(softBodyWorldInfoId);
		// Unlike setGravity, out is not checked for null before it is filled.
		nGetGravity(softBodyWorldInfoId, out);
		return out;
	}
	
	/**
     * Retrieve the native id of the world's soft body info.
     *
     * 
     * @return instance ID 
     */
	
    protected final long getSoftBodyWorldInfoId() {
    	// Both the dynamics world id and the info id derived from it must be non-zero before
    	// native access.
    	final long dwiId = physicWorld.getDynamicsWorldId();
    	PhysicWorld.assertNotNull(dwiId);
    	return nGetSoftBodyWorldInfoId(dwiId);
    }
    
    /**
     * Access this world's water density.
     *
     * @see #setWaterDensity(float)
     * @return the water density
     */
    public float getWaterDensity() {
    	final long softBodyWorldInfoId = getSoftBodyWorldInfoId();
        PhysicWorld.assertNotNull(softBodyWorldInfoId);
        return nGetWaterDensity(softBodyWorldInfoId);
	}
    
    /**
     * Access this world's water surface normal.
     *
     * @see #setWaterNormal(com.ixledex.math.Vec3)
     *
     * @param waterNormal
     * @return waterNormal, holding the surface direction
     */
    public Vec3 getWaterNormal(Vec3 waterNormal) {
    	final long softBodyWorldInfoId = getSoftBodyWorldInfoId();
        PhysicWorld.assertNotNull(softBodyWorldInfoId);
        // waterNormal is not checked for null before it is filled.
        nGetWaterNormal(softBodyWorldInfoId, waterNormal);
        return waterNormal;
    }  
    
 /**
     * Access this world's water surface offset.
     *
     * @see #setWaterOffset(float)
     *
     * @return the surface offset
     * 
     */
    public float getWaterOffset() {
    	final long softBodyWorldInfoId = getSoftBodyWorldInfoId();
        PhysicWorld.assertNotNull(softBodyWorldInfoId);
        return nGetWaterOffset(softBodyWorldInfoId);
    }
    
    /**
     * Alter this world's air density.
     *
     * @see #getAirDensity()
     *
     * @param density the desired air density
     */
    public void setAirDensity(float density) {
    	final long softBodyWorldInfoId = getSoftBodyWorldInfoId();
        PhysicWorld.assertNotNull(softBodyWorldInfoId);
        nSetAirDensity(softBodyWorldInfoId, density);
    }
    
    /**
     * Alter this world's gravitational acceleration for soft bodies.
     *
     * @param gravity acceleration vector (not null)
     */
    public void setGravity(Vec3 gravity) {
    	final long softBodyWorldInfoId = getSoftBodyWorldInfoId();
    	PhysicWorld.assertNotNull(softBodyWorldInfoId);
    	PhysicWorld.assertNotNull(gravity);
    	nSetGravity(softBodyWorldInfoId, gravity);
    }   
    
    /**
     * Alter this world's water density
     *
     * @see #getWaterDensity()
     *
     * @param density the desired water density
     */
    public void setWaterDensity(float density) {
    	final long softBodyWorldInfoId = getSoftBodyWorldInfoId();
        PhysicWorld.assertNotNull(softBodyWorldInfoId);
        nSetWaterDensity(softBodyWorldInfoId, density);  
    }
    
    /**
     * Alter this world's water surface normal.
     *
     * @see #getWaterNormal(com.ixledex.math.Vec3)
     *
     * @param normal the desired surface normal (not null)
     */
    public void setWaterNormal(Vec3 normal) {
    	final long softBodyWorldInfoId = getSoftBodyWorldInfoId();
        PhysicWorld.assertNotNull(softBodyWorldInfoId);
        PhysicWorld.assertNotNull(normal);
        nSetWaterNormal(softBodyWorldInfoId, normal);
    }
    
    /**
     * Alter this world's water surface offset.
     *
     * @see #getWaterOffset()
     * @param offset
     * 
     */
    
    public void setWaterOffset(float offset) {
    	final long softBodyWorldInfoId = getSoftBodyWorldInfoId();
        PhysicWorld.assertNotNull(softBodyWorldInfoId);
        nSetWaterOffset(softBodyWorldInfoId, offset);
    }
}
