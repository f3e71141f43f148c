/*
 * Holds retarget settings: a sorted map from model keys to motion keys, a sorted set of bind-pose
 * entries to keep, and a reorient-last-joint flag that starts false.
 */
package ixledex.assetrepo.retarget;

import java.util.TreeMap;
import java.util.TreeSet;

public final class RetargetInfo {
	private final TreeMap<String, String> modelToMotion=new TreeMap<String, String>();
	private final TreeSet<String> keepBindPose=new TreeSet<String>();
	private boolean reorientLastJoint=false;
	
	public final TreeMap<String, String> getModelToMotion() {
		// Returns the live map, so callers fill it in place.
		return modelToMotion;
	}
	
	public final TreeSet<String> getKeepBindPose() {
		return keepBindPose;
	}
	
	public final void setReorientLastJoint(boolean value) {
		reorientLastJoint=value;
	}
	
	public final boolean isReorientLastJoint() {
		return reorientLastJoint;
	}
}
