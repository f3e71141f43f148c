/*
 * Mirrors the animation keys of a biped whose body parts are sets of joint names and whose left
 * and right joints are linked by BipedSymmetry pairs. mirrorArm and mirrorLeg swap the keys of
 * each paired joint and reflect them across a plane with normal (1, 0, 0) through the connection
 * joint's position at each key's time. mirror swaps and reflects arms and legs across a given
 * plane and reflects torso and head in place. Each JointMotion goes through relativeToAbsolute
 * before the changes and absoluteToRelative after them, and the Skeleton overloads repeat this for
 * every motion.
 */
package com.ixledex.model.util;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.asset.AssetManager;

import java.util.HashSet;

public final class Biped {
	
	/**
	 * Names of the joints whose sampled positions place the mirror planes for mirrorArm and
	 * mirrorLeg.
	 */
	public final String armConnection, legConnection;
	
	public final BipedPart head;
	public final BipedPart torso;
	public final BipedPart armR, armL;
	public final BipedPart legR, legL;
	
	/**
	 * Must hold the left/right pairs before mirroring; a joint with no pair here is never swapped.
	 */
	public final HashSet<BipedSymmetry> symmetries;
	
	/**
	 * The x axis, used as the normal of the per-key planes built in mirrorKeys.
	 */
	private final Vec3 mirrorNormal;
	

	public Biped(String armConnection, String legConnection) {
		
		this.armConnection = armConnection;
		this.legConnection = legConnection;
		
		head = new BipedPart();
		torso = new BipedPart();
		armR = new BipedPart();
		armL = new BipedPart();
		legR = new BipedPart();
		legL = new BipedPart();
		
		symmetries = new HashSet<>();
		
		mirrorNormal = new Vec3(1.0F, 0.0F, 0.0F);
	}

	public final void mirrorArm(JointMotion motion) {
		
		// Keys are reflected between the two conversions and turned back into relative keys
		// afterwards.
		motion.relativeToAbsolute();
		mirrorSymmetriesAbout(motion, collectSymmetries(armL, armR), armConnection);
		motion.absoluteToRelative();
	}

	public final void mirrorArm(Skeleton skeleton) {
		
		for(int i = 0, d = skeleton.getNumMotions(); i < d; i++) {
			mirrorArm(skeleton.getMotion(i));
		}
	}

	public final void mirrorLeg(JointMotion motion) {
		
		motion.relativeToAbsolute();
		mirrorSymmetriesAbout(motion, collectSymmetries(legL, legR), legConnection);
		motion.absoluteToRelative();
	}

	public final void mirrorLeg(Skeleton skeleton) {
		
		for(int i = 0, d = skeleton.getNumMotions(); i < d; i++) {
			mirrorLeg(skeleton.getMotion(i));
		}
	}
	
	public final void mirror(JointMotion motion, Plane plane) {
		
		// Both pair sets are gathered before any keys change, since they depend only on joint
		// names.
		HashSet<BipedSymmetry> legSyms = collectSymmetries(legL, legR);
		HashSet<BipedSymmetry> armSyms = collectSymmetries(armL, armR);
		
		motion.relativeToAbsolute();
		
		mirrorSymmetries(motion, legSyms, plane);
		mirrorSymmetries(motion, armSyms, plane);
		
		mirrorPart(motion, torso, plane);
		mirrorPart(motion, head, plane);
		
		motion.absoluteToRelative();
	}

	public final void mirror(Skeleton skeleton, Plane plane) {
		
		for(int i = 0, d = skeleton.getNumMotions(); i < d; i++) {
			mirror(skeleton.getMotion(i), plane);
		}
	}

	private static void mirrorPart(JointMotion motion, BipedPart part, Plane plane) {
		
		// These joints are reflected in place, with no swap.
		for(String j : part.jointNames) {
			mirrorKeyFrame(motion.getJoint(j).keys, plane);
		}
	}

	// Swaps the keys of left and right joints and mirrors them on the plane
	private static void mirrorSymmetries(JointMotion motion, HashSet<BipedSymmetry> symmetries, Plane plane) {
		
		for(BipedSymmetry s : symmetries) {
			
			Joint jL = motion.getJoint(s.jointNameL);
			Joint jR = motion.getJoint(s.jointNameR);
			
			// The left keys are saved before jL is overwritten, so each side receives the other
			// side's original keys; mirrorKeyFrame reflects the given KeyFrame in place and
			// returns that same object.
			KeyFrame<Transform> l = jL.keys;
			
			jL.keys = mirrorKeyFrame(jR.keys, plane);
			jR.keys = mirrorKeyFrame(l, plane);
		}
	}

	private final void mirrorSymmetriesAbout(JointMotion motion, HashSet<BipedSymmetry> symmetries, String aboutJoint) {
		
		// The connection joint's keys are fetched once and only sampled afterwards.
		KeyFrame<Transform> body = motion.getJoint(aboutJoint).keys;
		
		for(BipedSymmetry s : symmetries) {
			
			Joint jL = motion.getJoint(s.jointNameL);
			Joint jR = motion.getJoint(s.jointNameR);
			
			KeyFrame<Transform> l = jL.keys;
			
			jL.keys = mirrorKeys(jR.keys, body);
			jR.keys = mirrorKeys(l, body);
		}
	}

	/**
	 * Both parts are searched, so a pair is found from whichever side's names were registered;
	 * findSymmetry returns the stored pair object, so a pair reached from both sides is added once
	 * and swapped once.
	 */
	private final HashSet<BipedSymmetry> collectSymmetries(BipedPart lC, BipedPart rC) {
		
		HashSet<BipedSymmetry> result = new HashSet<>();
		
		for (String j : lC.jointNames) {
			
			BipedSymmetry s = findSymmetry(j);
			
			if(s != null) {
				result.add(s);
			}
		}

		for (String j : rC.jointNames) {
			
			BipedSymmetry s = findSymmetry(j);
			
			if(s != null) {
				result.add(s);
			}
		}

		return result;
	}

	/**
	 * Linear scan that returns the first pair naming this joint on either side, or null.
	 */
	private final BipedSymmetry findSymmetry(String jointName) {
		
		for(BipedSymmetry s : symmetries) {
			if(s.jointNameL.equals(jointName) || s.jointNameR.equals(jointName)) {
				return s;
			}
		}

		return null;
	}

	// Mirrors each key on a plane through the body joint's position at that key's time
	private final KeyFrame<Transform> mirrorKeys(KeyFrame<Transform> keys, KeyFrame<Transform> body) {

		// Scratch objects reused for every key.
		KeyRange<Transform> range = new KeyRange<>();
		Transform t = new Transform();
		Vec3 position = new Vec3();
		Plane plane = new Plane();
		
		for(int i = 0, d = keys.size(); i < d; i++) {
			
			KeyData<Transform> k = keys.getIndex(i);
			
			// Samples the connection joint at this key's time, so each key is reflected across the
			// plane through that sampled position, perpendicular to the x axis.
			body.getKeyRange(range, k.time);

			range.getValue(t);
			t.getPosition(position);
			plane.setFromNormal(mirrorNormal, position);
			
			mirrorTransform(k.value, plane);
			
			// k.value was changed in place, and the key is written back at the same index.
			keys.setIndex(i, k);
		}
		
		return keys;
	}
	
	private static KeyFrame<Transform> mirrorKeyFrame(KeyFrame<Transform> keys, Plane plane) {
		
		for(int i = 0, d = keys.size(); i < d; i++) {
			
			Transform t = keys.getValueAt(i);
			
			mirrorTransform(t, plane);
			
			keys.setValueAt(i, t);
		}
		
		return keys;
	}

	/**
	 * Reflects both the translation and the rotation, creating a new Vec3 and Quat on each call.
	 */
	private static void mirrorTransform(Transform transform, Plane plane) {
		
		Vec3 position = new Vec3();
		
		transform.getPosition(position);
		
		plane.mirrorPoint(position, position);
		
		transform.setPosition(position);
		
		Quat orientation = new Quat();
		
		transform.getRotation(orientation);
		
		plane.mirrorOrientation(orientation, orientation);
		
		transform.setRotation(orientation);
	}

	/**
	 * Builds a standalone model with its own AssetManager and a skeleton created from and given
	 * the motion's joint motion; bind pose matrices are made after the motion is added, and the
	 * animation is both added and made current.
	 */
	public static final Model motionToModel(Motion m) {
		
		Model model = new Model(new AssetManager());
		model.skeleton = new Skeleton(m.jointMotion);
		model.skeleton.addMotion(m.jointMotion);
		
		model.skeleton.makeBindPoseMatrices();
		
		model.addAnimation(m.animation);
		model.getAnimationContext().setAnimation(m.animation);
		
		return model;
	}

	public static final class BipedSymmetry {

		public BipedSymmetry(String jointNameL, String jointNameR) {
			this.jointNameL = jointNameL;
			this.jointNameR = jointNameR;
		}


		public final String jointNameL, jointNameR;
		
		@Override
		public final boolean equals(Object obj) {

			if(this == obj) {
				return true;
			}
			
			if(obj == null || getClass() != obj.getClass()) {
				return false;
			}
			
			BipedSymmetry other = (BipedSymmetry) obj;

			return other.jointNameL == jointNameL && other.jointNameR == jointNameR;
		}
		
		@Override
		public final int hashCode() {
			
			// Combines both names' hashes with the multiply-by-31 fold and an XOR of the high and
			// low words.
			long hash = 1;
			hash = hash * 31 + jointNameL.hashCode();
			hash = hash * 31 + jointNameR.hashCode();
			return (int) (hash ^ (hash >> 32));
		}
	}
	
	public static final class BipedPart {
		
		/**
		 * A set, so adding the same joint name twice keeps one entry.
		 */
		public final HashSet<String> jointNames = new HashSet<>();
	}
}
