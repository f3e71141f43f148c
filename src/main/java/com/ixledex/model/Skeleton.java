/*
 * Holds a skinned model's joint hierarchy: one bind pose, a list of named joint motions, and one
 * inverse bind matrix per joint. updateSkinMatrices takes a per-joint pose from the model's
 * animation graph, or the bind pose if that fails, builds absolute matrices and multiplies them by
 * the inverses to get the model's skin matrices. Editing operations (filter, sort, merge, rename,
 * reconnect, retarget) keep the bind pose, every motion, the inverses and the skinned vertex data
 * in the same joint indexing. read and write store the bind pose first, then the motions, then the
 * inverse matrices.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.util.Biped;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import collada.Retargeter;

public final class Skeleton implements Cloneable {
	
	
	/**
	 * Reference pose whose joint order defines the joint indices used by the inverses, skin data
	 * and all motions.
	 */
	private JointMotion bindPose;
	
	
	
	
	
	/**
	 * Never use directly! Use
	 * getMotion(int index) or
	 * getMotion(Animation animation)
	 * instead.
	 */
	private final Array<JointMotion> motions;
	/**
	 * One inverse absolute bind matrix per bind pose joint, indexed like bindPose.joints; null
	 * until read or built by makeBindPoseMatrices.
	 */
	private Mat4x4[] bindPoseInverses;
	
	
	/**
	 * Per-joint buffers kept between calls and reallocated by allocateBuffers only when the joint
	 * count changes.
	 */
	private Transform[] relativeTransforms;
	private Transform[] scratchTransforms;
	
	
	
	/**
	 * Motions start empty with room for two; inverses stay null until read or makeBindPoseMatrices
	 * fills them.
	 */
	public Skeleton(JointMotion bindPose) {
		super();
		this.bindPose = bindPose;
		motions = new Array<JointMotion>(2);
		bindPoseInverses = null;
	}
	
	//XXX move this into the binary package?
	static final Skeleton read(IByteInputStream fis, String[] strings) throws IOException {
		@SuppressWarnings("unused")
		int version = fis.readByte();
		// The stored count includes the bind pose, so nM-1 motions follow it; write emits
		// getNumMotions()+1 to match.
		int nM = fis.readInt();
		Skeleton skel = new Skeleton(JointMotion.read(fis, strings));
		if(Objects.equals(skel.bindPose.name, "bind-pose")) {
			skel.bindPose.name = "bind-pose";
		}
		skel.motions.setSize(nM-1);
		for(int i=0; i< nM-1; i++) {
			skel.motions.set(i, JointMotion.read(fis, strings));
		}
		// A count of 0 leaves bindPoseInverses null, mirroring write, which emits 0 when the array
		// is null.
		int nMats = fis.readInt();
		if(nMats > 0) {
			skel.bindPoseInverses = Mat4x4.allocate(nMats);
			for(int i=0; i<nMats; i++) {
				Mat4x4 local = skel.bindPoseInverses[i];
				fis.readFloats(local.m, 0, local.m.length);
			}
		}
		return skel;
	}
	
	private static HashSet<VertexData> collectVertexDatas(Model model) {
		// Collected into a HashSet so a VertexData reached through several geometries is visited
		// only once.
		return Utils.listVertexDatas(Utils.listGeometryDatas(Utils.listMeshes(model, -1, false)));
	}
	
	private final void allocateBuffers(Model model, int nJoints) {
		// Each buffer is rebuilt only when missing or sized for a different joint count; otherwise
		// the existing objects are reused.
		if(relativeTransforms==null || relativeTransforms.length != nJoints) {
			relativeTransforms = new Transform[nJoints];
			for(int n=0; n<nJoints; n++) {
				relativeTransforms[n] = new Transform();
			}
		}
		if(scratchTransforms ==null || scratchTransforms.length != nJoints) {
			scratchTransforms = new Transform[nJoints];
			for(int n=0; n<nJoints; n++) {
				scratchTransforms[n] = new Transform();
			}
		}
		// The model's skin and absolute matrix arrays are sized here too, so updateSkinMatrices
		// can index them by joint without further checks.
		if(model.skinMatrices==null || model.skinMatrices.length != nJoints) {
			model.skinMatrices = Mat4x4.allocate(nJoints);
		}
		if(model.skeletonAbsoluteMatrices==null || model.skeletonAbsoluteMatrices.length != nJoints) {
			model.skeletonAbsoluteMatrices = Mat4x4.allocate(nJoints);
		}
	}
	
	final void write(IByteOutputStream fos, Array<String> strings) throws IOException {
		// Version byte; read consumes it but ignores its value.
		fos.writeByte((byte) 0);
		int nM = getNumMotions();
		fos.writeInt(nM+1);
		bindPose.write(fos, strings);
		for(int i=0; i<nM; i++) {
			motions.get(i).write(fos, strings);
		}
		int matcnt = (bindPoseInverses==null)?0:bindPoseInverses.length;
		fos.writeInt(matcnt);
		for(int i=0; i<matcnt; i++) {
			Mat4x4 local = bindPoseInverses[i];
			fos.writeFloats(local.m, 0, local.m.length);
		}
	}
	
	
	/**
	 * Requires bindPoseInverses to hold at least one matrix per bind pose joint, since every
	 * joint's skin matrix reads its inverse.
	 */
	final void updateSkinMatrices(Model model) {
		JointMotion jointMotion = getBindPose();
		AnimationContext ac = model.getAnimationContext();
		int nJoints = jointMotion.getNumJoints();
		allocateBuffers(model, nJoints);

		Mat4x4[] skinMats = model.skinMatrices;
		Mat4x4[] absMats = model.skeletonAbsoluteMatrices;
		
		AnimGraph graph = ac.getAnimGraph();
		boolean ok = false;
		
		// A graph pose is used only when getPose reports success; otherwise relativeTransforms is
		// refilled from the bind pose with 0 as second argument.
		if(graph != null) {
			ok = graph.getPose(model, relativeTransforms);
		}
		if(!ok) {
			jointMotion.getRelativeKeys(relativeTransforms, 0);
		}
		// Skin matrices and renderer data are refreshed only when updateMatrices reports that the
		// absolute matrices changed.
		boolean poseChanged = jointMotion.updateMatrices(absMats, relativeTransforms);
		if(poseChanged) {
			for(int n=0; n<nJoints; n++) {
				Mat4x4 absMat = absMats[n];
				Mat4x4 skinMat = skinMats[n];
				// Skin matrix = absolute joint matrix times inverse bind matrix, so a joint still
				// in its bind pose yields an identity-like skin matrix.
				skinMat.multiply3x4(absMat, bindPoseInverses[n]);
			}
			if (model.rendererData != null) {
				model.rendererData.updateAnim();
			}
		}
	}
	
	
	
	
	
	
	
	
	
	
	public final void addMotion(JointMotion motion) {
		// The motions list is its own lock for adds and removes.
		synchronized (motions) {
			motions.add(motion);
		}
	}
	
	/**
	 * sorter maps old joint index to new; influence bytes are rewritten in place and per-joint
	 * bounding shapes are moved to their new slots.
	 */
	public final void applySort(Model m, HashMap<Integer,Integer> sorter) {
		HashSet<VertexData> vds = collectVertexDatas(m);
		for(VertexData vd: vds) {
			if(vd.hasSkinning()) {
				SkinData sd = vd.skin;
				byte[] infs = sd.skinVertices.matrixIds;
				byte[] wgts = sd.skinVertices.weightBytes;
				for(int o=0; o<infs.length; o++) {
					int inf = infs[o] & 0xff;
					int wgt = wgts[o] & 0xff;
					// Only slots with a nonzero weight are remapped; zero-weight slots keep their
					// old byte.
					if(wgt!=0) {
						Integer newInf = sorter.get(inf);
						// New indices are stored as unsigned bytes, read back with & 0xff, so they
						// must fit 0..255.
						infs[o] = (byte) (newInf & 0xff);
					}
				}
					
				//XXX can I build these after join after sort?
				int nj = this.getBindPose().getNumJoints();
				Box[] boxs = sd.boxes;
				if(boxs!=null) {
					int on = boxs.length;
					// New arrays have one slot per bind pose joint; a shape whose old index has no
					// mapping, or a null shape, is dropped. For example sorter {0:0, 2:1} and
					// boxes [a, b, c] give [a, c, null, ...].
					Box[] nboxs = new Box[nj];
					for(int i=0; i<on; i++) {
						Integer ni = sorter.get(i);
						Box box = boxs[i];
						if(ni==null || box==null) continue;
						nboxs[ni] = box;
					}
					sd.boxes = nboxs;
				}
				Sphere[] spheres = sd.spheres;
				if(spheres!=null) {
					int on = spheres.length;
					Sphere[] nspheres = new Sphere[nj];
					for(int i=0; i<on; i++) {
						Integer ni = sorter.get(i);
						Sphere sphere = spheres[i];
						if(ni==null || sphere==null) continue;
						nspheres[ni] = sphere;
					}
					sd.spheres = nspheres;
				}
					
				Cylinder[] cylinders = sd.cylinders;
				if(cylinders!=null) {
					int on = cylinders.length;
					Cylinder[] ncylinders = new Cylinder[nj];
					for(int i=0; i<on; i++) {
						Integer ni = sorter.get(i);
						Cylinder cylinder = cylinders[i];
						if(ni==null || cylinder==null) continue;
						ncylinders[ni] = cylinder;
					}
					sd.cylinders = ncylinders;
				}

				Capsule[] capsules = sd.capsules;
				if(capsules!=null) {
					int on = capsules.length;
					Capsule[] ncapsules = new Capsule[nj];
					for(int i=0; i<on; i++) {
						Integer ni = sorter.get(i);
						Capsule capsule = capsules[i];
						if(ni==null || capsule==null) continue;
						ncapsules[ni] = capsule;
					}
					sd.capsules = ncapsules;
				}
			}
		}
	}
	
	public final Skeleton duplicate() {
		// The clone shares this bind pose object; only the inverse matrices are copied into newly
		// allocated ones.
		Skeleton clone = new Skeleton(getBindPose());
		clone.motions.set(motions);
		if(bindPoseInverses!=null) {
			int num = bindPoseInverses.length;
			clone.bindPoseInverses = Mat4x4.allocate(num);
			for(int i=0; i<num; i++) {
				clone.bindPoseInverses[i].set(bindPoseInverses[i]);
			}
		}
		return clone;
	}
	
	public final void filter(Model m, boolean[] activeJoints) {
		// activeJoints has one flag per bind pose joint; the orphan check decides whether filtered
		// motions keep absolute keys.
		boolean defaultAbsolute = getBindPose().hasOrphanedJoint(activeJoints);
	
		int numOldJoints = getBindPose().getNumJoints();
		HashMap<Integer, Integer> indexRemap = new HashMap<Integer, Integer>();
		int removed = 0;
		// Kept joints are renumbered by subtracting how many joints before them were dropped.
		// Example: flags [true, false, true, true] give {0:0, 2:1, 3:2}.
		for(int i=0; i<numOldJoints; i++) {
			if(activeJoints[i]) {
				indexRemap.put(i, i-removed);
			}
			else {
				removed++;
			}
		}
		int numNewJoints = indexRemap.size();
		
		bindPose = bindPose.filter(defaultAbsolute, indexRemap);
		for(int m0=0; m0<getNumMotions(); m0++) {
			JointMotion local = getMotion(m0);
			JointMotion filteredLocal = local.filter(defaultAbsolute, indexRemap);
			motions.set(m0, filteredLocal);
		}
		
		// Surviving matrices are carried to their new slots, then makeBindPoseMatrices recomputes
		// all of them in this array, whose length already matches.
		Mat4x4[] oldBpis = bindPoseInverses;
		Mat4x4[] newBpis = Mat4x4.allocate(numNewJoints);
		for(int o=0; o<numOldJoints; o++) {
			Integer n = indexRemap.get(o);
			if(n!=null && oldBpis!=null) {
				newBpis[n] = oldBpis[o];
			}
		}
		bindPoseInverses = newBpis;
		Skeleton skel = this;
		skel.makeBindPoseMatrices();
	
		// The vertex influences and bounding shapes are renumbered with the same map, so skin data
		// matches the filtered joints.
		skel.applySort(m,  indexRemap);
	}
	
	public final JointMotion getBindPose() {
		return bindPose;
	}

	/**
	 * n must be a valid bind pose joint index and the inverses must already exist.
	 */
	public final void getBindPoseMatrixInv(int n, Mat4x4 matrix) {
		matrix.set(bindPoseInverses[n]);
	}

	/**
	 * Returns the index'd motion, or null if the index is out of range.
	 */
	public final JointMotion getMotion(int index) {
		JointMotion rval = null;
		if(index>=0 && index < motions.size()) {
			rval = motions.get(index);
		}
		return rval;
	}
	
	public final JointMotion getMotion(Animation animation) {
		// Looks the motion up by the animation's skeletonMotion name; with a null animation it
		// searches for a motion whose name is null. Either lookup falls back to the bind pose when
		// nothing matches.
		JointMotion rval = getMotion(animation == null ? null : animation.skeletonMotion);
		return (rval==null)?getBindPose():rval;
	}
	
	public final JointMotion getMotion(String animationName) {
		// Linear search by name in motion order; the first match wins, so duplicate names hide
		// later motions.
		for(int i=0; i<getNumMotions(); i++) {
			JointMotion jm = getMotion(i);
			if(Objects.equals(jm.name, animationName)){
				return jm;
			}
		}
		return null;
	}
	
	public final int getNumMotions() {
		return motions.size();
	}

	public final int jointNameToID(String name) {
		return bindPose.indexOf(bindPose.getJoint(name));
	}

	public final void makeBindPoseMatrices() {
		// The array is reused when its length matches the joint count, otherwise replaced.
		int nj = bindPose.joints.length;
		if (bindPoseInverses==null || bindPoseInverses.length!=nj){
			bindPoseInverses = Mat4x4.allocate(nj);
		}
		
		JointMotion sjm = bindPose;
		int nJoints = sjm.joints.length;
		for(int n=0; n<nJoints; n++) {
			Joint local = sjm.joints[n];
			// Each joint's parent index must be below its own (roots use a negative parent), and
			// each joint needs at least one key; otherwise IllegalArgumentException is thrown
			// before any matrix is written.
			if((local.parent< n)==false) {
				throw new IllegalArgumentException();
			}
			if (local.keys.isEmpty()) {
				throw new IllegalArgumentException();
			}
		}
		// Absolute bind matrices are written into the inverse array and then inverted in place.
		sjm.getAbsoluteMatrices(bindPoseInverses, 0);
		for(Mat4x4 matrix: bindPoseInverses) {
			matrix.inverse(matrix);
		}
		
	}

	/**
	 * Builds a new motion over this skeleton's hierarchy from a source motion, matching joints by
	 * name, registers it on the model and returns it.
	 */
	public final Motion merge(Model model, Motion source) {
		
		final Animation resultAnim = source.animation;
		JointMotion sourceJm = source.jointMotion;
		int numBpJoints0 = sourceJm.joints.length;
		int numBpJoints1 = this.bindPose.joints.length;
		
		// Flags are indexed by source joint, set when a bind pose joint of the same name uses it.
		boolean[] isFromAnim = new boolean[numBpJoints0];
		
		
		// The new motion copies this bind pose's hierarchy and takes the source motion's name.
		JointMotion newBindPose = this.bindPose.duplicateHierarchy(sourceJm.name);
		
		int[] jointMapper = new int[numBpJoints1];
		for(int i=0; i<numBpJoints1; i++) {
			Joint destJoint = newBindPose.joints[i];
			
			int sourceIndex = -1;
			for(int k=0; k<sourceJm.joints.length; k++) {
				if(sourceJm.joints[k].name.equals(destJoint.name)) {
					sourceIndex = k;
					break;
				}
			}
			if(sourceIndex ==-1) {
				destJoint.keys = new KeyFrameTransform(1);
				destJoint.keys.insert(0.0f, new Transform());
			}
			else {
				isFromAnim[sourceIndex] = true;
			}
			jointMapper[i] = sourceIndex;
		}
		// If the used source joints leave an orphan, keys are combined in absolute space so
		// unmatched joints cannot distort matched ones.
		boolean isAbsolute = sourceJm.hasOrphanedJoint(isFromAnim);
		JointMotion bindPoseKeys = this.bindPose;
		if (isAbsolute) {
			// Unmatched joints then take a copy of the bind pose's keys, in absolute space too.
			bindPoseKeys = this.bindPose.clone();
			bindPoseKeys.relativeToAbsolute();
			// Also mark every ancestor of a joint taken from the animation.
			boolean foundMiss = true;
			// Repeated until nothing changes because a forward pass marks only one level per
			// joint. Example: chain 0<-1<-2 with only 2 marked: pass one marks 1, pass two marks
			// 0, pass three finds nothing and stops.
			while (foundMiss) {
				foundMiss = false;
				for (int i = 0; i < isFromAnim.length; i++) {
					Joint j = sourceJm.joints[i];
					if (isFromAnim[i] && j.parent >= 0 && !isFromAnim[j.parent]) {
						isFromAnim[j.parent] = true;
						foundMiss = true;
					}
				}
			}
			
			
			JointMotion sourceCpy = sourceJm.clone();
			int numOldJoints = sourceCpy.joints.length;
			HashMap<Integer, Integer> indexRemap = new HashMap<Integer, Integer>();
			int removed = 0;
			for(int i=0; i<numOldJoints; i++) {
				if(isFromAnim[i]) {
					indexRemap.put(i, i-removed);
				}
				else {
					removed++;
				}
			}
			// The source is reduced to the marked joints and made absolute, so jointMapper is
			// rebuilt below against the filtered indices by name.
			sourceJm = sourceCpy.filter(false, indexRemap);
			sourceJm.relativeToAbsolute();
			//XXX consider setting the bind pose here and again?

			
			for(int i=0; i<numBpJoints1; i++) {
				// Joints with no match stay at -1 and keep using the bind pose keys.
				if(jointMapper[i] < 0) continue;
				Joint destJoint = newBindPose.joints[i];
				
				int sourceIndex = -1;
				for(int k=0; k<sourceJm.joints.length; k++) {
					if(sourceJm.joints[k].name.equals(destJoint.name)) {
						sourceIndex = k;
						break;
					}
				}
				jointMapper[i] = sourceIndex;
			}
		}
		
		
		// The key objects are shared, not copied: matched joints reuse the source keys, and
		// unmatched joints reuse this bind pose's keys (their absolute copy in absolute space).
		for(int i=0; i<numBpJoints1; i++) {
			int src = jointMapper[i];
			Joint destJoint = (src<0)?bindPoseKeys.joints[i]:sourceJm.joints[src];
			newBindPose.joints[i].keys  = destJoint.keys;
		}
		
		// Converted back to relative keys only when combined in absolute space and there is more
		// than one joint.
		if (isAbsolute && numBpJoints1 > 1) {
			newBindPose.absoluteToRelative();
		}
		
		Motion newm = new Motion(resultAnim, newBindPose);
		model.addAnimation(newm.animation, newm.jointMotion);
		return newm;
	}

	public final void reconnectJoints(int src, int dest) {
		// Index -1 selects the bind pose, then each motion is processed, so every joint list is
		// reparented the same way.
		for(int i=-1; i<getNumMotions(); i++) {
			JointMotion jointMotion = (i<0)?this.bindPose:getMotion(i);
			for(Joint joint: jointMotion.joints) {
				// Only children of src are moved; roots with a negative parent are never changed.
				if(joint.parent >=0 && joint.parent == src) {
					joint.parent = dest;
				}
			}
		}
	}

	public final boolean removeMotion(JointMotion motion) {
		synchronized (motions) {
			return motions.remove(motion);
		}
	}

	public final void renameJoint(int n, String name) {
		// Every motion must have a joint at index n, as the bind pose does, since the index is
		// applied to each list directly.
		for(int i=-1; i<getNumMotions(); i++) {
			JointMotion jointMotion = (i<0)?this.bindPose:getMotion(i);
			jointMotion.joints[n].name = name;
		}
	}

	public final void renameMotion(Model m, JointMotion motion, String name) {
		String oldName = motion.name;
		motion.name = name;
		// With no previous name, only the motion is renamed; animations are not searched.
		if(oldName == null) return;
		
		int na = m.getNumAnimations();
		for(int i=0; i<na; i++) {
			Animation animation = m.getAnimation(i);
			// Every animation referring to the old name is pointed at the new one.
			if(Objects.equals(oldName, animation.skeletonMotion)) {
				animation.skeletonMotion = name;
			}
		}
	}


	public final void replaceJointInfluence(Model m, String nameI, String nameJ) {
		Joint jointI = this.bindPose.getJoint(nameI);
		
		Joint jointJ = this.bindPose.getJoint(nameJ);
		// An unknown source joint leaves the skin untouched.
		if(jointI == null) {
			return;
		}
		
		
		int bindInfluenceI = this.bindPose.indexOf(jointI);
		int bindInfluenceJ = this.bindPose.indexOf(jointJ);
		HashSet<VertexData> vds = collectVertexDatas(m);
		for(VertexData vd: vds) {
			if(vd.hasSkinning()) {
				SkinData sd = vd.skin;
				byte[] infs = sd.skinVertices.matrixIds;
				byte[] wgts = sd.skinVertices.weightBytes;
					
				for(int q=0; q < sd.skinVertices.length; q++) {
					boolean touched = false;
					for(int b=0; b<4; b++) {
						// Each skin vertex has four influence slots, so vertex q, slot b sits at
						// q*4+b; vertex 3, slot 2 is byte 14.
						int o = (q<<2) + b;
						int inf = infs[o] & 0xff;
						int wgt = wgts[o] & 0xff;
						if(inf == bindInfluenceI && wgt!=0) {
							// When the target joint has a negative index, the influence and its
							// weight are cleared instead of moved.
							if(bindInfluenceJ < 0) {
								infs[o] = 0;
								wgts[o] = 0;
							}
							else {
								infs[o] = (byte) (bindInfluenceJ & 0xff);
							}
							touched = true;
						}
					}
					// Only changed vertices are read back, welded and stored again.
					if(touched) {
						SkinVertex vertex = sd.skinVertices.get(q);
						vertex.weld();
						sd.skinVertices.set(q, vertex);
					}
				}
			}
		}
		}
		
	/**
	 * Fits a source motion onto this model's joints through a Retargeter, adds the resulting
	 * animation to the model and returns it.
	 */
	public final Motion retarget(Model model, Motion sourceMotion, JointMotion bindPose, Map<String, String> jointNameMap, Set<String> nullAttachNames, boolean auto, boolean snap, boolean loops, String animNm) {
		Retargeter retargeter = new Retargeter(model, sourceMotion, bindPose, jointNameMap, nullAttachNames, auto, snap, loops);
		// The working pose is a rest-key copy of the model's own bind pose, not the bindPose
		// argument.
		retargeter.sourceMotion = Retargeter.duplicateWithRestKeys("endUserBindPose", retargeter.model.skeleton.getBindPose());

		int jn = retargeter.sourceMotion.joints.length;
		retargeter.jointMask = new boolean[jn];
		for (int i = 0; i < jn; i++) {
			Joint j = retargeter.sourceMotion.joints[i];
			Joint match = retargeter.findJointByMappedName(j.name, retargeter.baseMotion);
			// A joint takes part only when its mapped name exists in the base motion.
			retargeter.jointMask[i] = match != null;
		}
		retargeter.referenceMotion = retargeter.createPose("performerBindPose", retargeter.baseMotion, 0f);

		JointMotion reference = retargeter.referenceMotion;
		JointMotion source = retargeter.sourceMotion;
		int phCount = reference.joints.length;
		Transform[] sourceAbs = Retargeter.createTransforms(phCount);
		Transform[] refAbs = Retargeter.createTransforms(phCount);
		reference.getAbsoluteKeys(refAbs, 0f);
		boolean[] isDestBranch = new boolean[phCount];
		boolean[] forbidCandidate = new boolean[phCount];
		boolean[] skipJoint = new boolean[phCount];
		Vec3 restDir = new Vec3();
		Vec3 targetDir = new Vec3();
		Quat wQ = new Quat();
		Quat localRot = new Quat();
		Quat deltaWorld = new Quat();
		// Rotates each masked joint's masked ancestor so the segment between them points the same
		// way as in the reference pose; joints handled once are marked in skipJoint.
		for (int i = 0; i < phCount; i++) {
			if (skipJoint[i]) continue;
			if (!retargeter.jointMask[i]) continue;
			Joint joint = source.joints[i];
			Joint ancestor;
			int ancestorIdx;
			if (joint.parent < 0) {
				ancestor = null;
				// Root joints use index 0 as their ancestor slot; their ancestor is null, so only
				// the chain check below runs.
				ancestorIdx = 0;
			} else {
				ancestor = retargeter.findMaskedAncestor(source, joint);
				ancestorIdx = source.indexOf(ancestor);
			}
			boolean isAlignVector = false;
			if (ancestor == null) {
				Array<Joint> chain = Retargeter.getChainBetween(source, null, joint);
				if (retargeter.isUnmaskedChain(source, chain)) {
					// Interior joints of an unmasked chain from the root are barred as rotation
					// candidates.
					for (int k = 1; k < chain.size() - 1; k++) {
						Joint kj = chain.get(k);
						int kk = source.indexOf(kj);
						forbidCandidate[kk] = true;
					}
				}
			} else {
				if (!retargeter.jointNameSet.contains(ancestor.name)) {
					// Absolute keys are re-evaluated each time because earlier iterations may have
					// rotated ancestors.
					source.getAbsoluteKeys(sourceAbs, 0f);
					Array<Joint> chain = retargeter.getSelectedDescendants(source, ancestor);
					isAlignVector = Retargeter.alignSegment(source, i, ancestorIdx, chain, sourceAbs, refAbs, restDir, targetDir);
					boolean alignFailure = Retargeter.tryMarkChain(source, i, joint, ancestor, restDir, targetDir, skipJoint, forbidCandidate);
					if (!alignFailure) {
						KeyData oldKd = ancestor.keys.getIndex(0);
						Transform oldT = (Transform) oldKd.value;
						oldT.getRotation(wQ);

						if (isAlignVector) {
							Retargeter.solveChainRotation(source, ancestorIdx, chain, sourceAbs, refAbs, restDir, targetDir, deltaWorld);
						} else {
							deltaWorld.setVectorRotation(restDir, targetDir);
						}
						if (!deltaWorld.isIdentity()) {
							Transform parentAbs = sourceAbs[ancestorIdx];
							Retargeter.applyRelativeRotation(parentAbs, deltaWorld, localRot);
							wQ.multiply(wQ, localRot);
						}
						Joint limitAnc = Retargeter.findUnbranchedAncestor(source, ancestor, ancestorIdx, forbidCandidate);
						// If an unbranched ancestor is found the rotation goes to that joint,
						// otherwise it is written into the direct ancestor's first key.
						if (limitAnc != null) {
							// Apply to limit ancestor's key
							int limAncIdx = source.indexOf(limitAnc);
							Transform parentAbs = sourceAbs[limAncIdx];
							Retargeter.applyRelativeRotation(parentAbs, deltaWorld, localRot);
							Retargeter.applyRotationToJoint(limitAnc, localRot);
							isDestBranch[limAncIdx] = true;
							isDestBranch[ancestorIdx] = true;
						} else {
							oldT.setRotation(wQ);
							ancestor.keys.setIndex(0, oldKd);
							isDestBranch[ancestorIdx] = true;
						}
						skipJoint[i] = true;
					}
				}
			}
		}
		retargeter.restMotion = Retargeter.duplicateWithRestKeys("intermediateBindPose", retargeter.sourceMotion);
		// The intermediate pose is edited in absolute space: each masked joint takes the reference
		// joint's position, then it is converted back to relative.
		retargeter.restMotion.relativeToAbsolute();
		Transform[] tempTms = Retargeter.createTransforms(jn);
		retargeter.referenceMotion.getAbsoluteKeys(tempTms, 0f);
		Vec3 pos = new Vec3();
		for (int i = 0; i < jn; i++) {
			if (!retargeter.jointMask[i]) continue;
			Joint joint = retargeter.restMotion.joints[i];
			Transform t = tempTms[i];
			t.getPosition(pos);
			Transform v3 = joint.keys.getValueAt(0);
			v3.setPosition(pos);
			joint.keys.setValueAt(0, v3);
		}

		retargeter.restMotion.absoluteToRelative();
		JointMotion rest = retargeter.restMotion;
		JointMotion ref = retargeter.referenceMotion;
		int jc = rest.joints.length;
		retargeter.offsets = new float[jc];
		retargeter.baseAngles = new float[jc];
		Vec3 restLower = new Vec3();
		Vec3 refLower = new Vec3();
		// For each masked joint with a masked ancestor, the twist of the rest chain and of the
		// reference chain are stored under the ancestor's index.
		for (int k = 0; k < jc; k++) {
			if (!retargeter.jointMask[k]) continue;
			Joint joint = rest.joints[k];
			Joint ancestor;
			int ancestorIdx;
			if (joint.parent < 0) {
				ancestor = null;
				ancestorIdx = -1;
			} else {
				ancestor = retargeter.findMaskedAncestor(rest, joint);
				ancestorIdx = rest.indexOf(ancestor);
			}
			if (ancestor == null) continue;
			Joint refJoint = ref.joints[k];
			Joint refAnc = ref.joints[ancestorIdx];
			Array<Joint> restChain = Retargeter.getChainBetween(rest, ancestor, joint);
			float offset = Retargeter.chainTwistAngle(restChain, restLower);
			Array<Joint> refChain = Retargeter.getChainBetween(ref, refAnc, refJoint);
			float baseAngle = Retargeter.chainTwistAngle(refChain, refLower);
			retargeter.offsets[ancestorIdx] = offset;
			retargeter.baseAngles[ancestorIdx] = baseAngle;
		}

		int n = retargeter.sourceMotion.joints.length;
		Transform[] transforms = Retargeter.createTransforms(n);
		Transform[] refTransforms = Retargeter.createTransforms(n);
		retargeter.sourceMotion.getAbsoluteKeys(transforms, 0f);
		retargeter.referenceMotion.getAbsoluteKeys(refTransforms, 0f);
		Box box = Box.notInitialized();
		Vec3 min = box.getMin();
		Vec3 max = box.getMax();
		Box refBox = Box.notInitialized();
		Vec3 rmin = refBox.getMin();
		Vec3 rmax = refBox.getMax();
		Vec3 lov = new Vec3();
		Vec3 rlov = new Vec3();
		// Bounding boxes over masked joints' absolute positions give the size of both skeletons.
		for (int k = 0; k < n; k++) {
			if (!retargeter.jointMask[k]) continue;
			Transform tv = transforms[k];
			tv.getPosition(lov);
			min.min(min, lov);
			max.max(max, lov);
			tv = refTransforms[k];
			tv.getPosition(rlov);
			rmin.min(rmin, rlov);
			rmax.max(rmax, rlov);
		}
		box.getSize(lov);
		refBox.getSize(rlov);
		Vec3 ratio = new Vec3();
		ratio.divide(lov, rlov);
		// Scale is the mean of the per-axis size ratios: sizes (2,4,6) against (1,2,3) give ratios
		// 2,2,2 and scale 2. A NaN ratio such as 0/0 falls back to scale 1.
		retargeter.scale = (ratio.x + ratio.y + ratio.z) / 3f;
		if(Float.isNaN(retargeter.scale)) {
			retargeter.scale = 1f;
		}
		retargeter.retarget();
		// For looping animations the retargeted motion is wrapped in a model and run through the
		// Optimizer with compression level -1.
		if(retargeter.loopAnimation) {
			Motion mot = new Motion(new Animation(), retargeter.retargetedMotion);
			Model m = Biped.motionToModel(mot);
			Optimizer optimizer = new Optimizer();
			optimizer.setAnimationCompressionLevel(-1);
			optimizer.optimize(m);
		}

		Animation newAnim = retargeter.motion.animation.clone();
		// A given name replaces both the cloned animation's name and the motion's name, so they
		// stay matched.
		if (animNm != null) {
			newAnim.name = animNm;
			retargeter.retargetedMotion.name = animNm;
		}
		Motion newMotion = new Motion(newAnim, retargeter.retargetedMotion);
		retargeter.model.addAnimation(newMotion.animation, newMotion.jointMotion);
		return newMotion;
	}
	
	/**
	 * Reorders the bind pose joints so that every parent comes before its children,
	 * and remaps the bind pose inverses and all motions accordingly.
	 * Vertex data is not touched; pass the returned map to applySort for that.
	 * Returns the old-to-new index map, or null if the joints were already in order.
	 */
	
	public final HashMap<Integer,Integer> sort() {
		// Result maps old joint index to new, plus -1 to -1 so root parents survive the remap.
		HashMap<Integer,Integer> visited= null;
		JointMotion orig = this.bindPose;
		int numJoints = orig.joints.length;

		boolean hasBrokenJoint = false;
		for(int i=0; i<numJoints; i++) {
			Joint local = orig.joints[i];
			// Joints are already in order when every non-root parent index is below its child's
			// index; then nothing is changed.
			if(local.parent>=0 && local.parent >= i) {
				hasBrokenJoint = true;
				break;
			}
		}
		if(hasBrokenJoint==false) {
			return null;
		}

		HashMap<Joint, Integer> oldIndexes = new HashMap<Joint, Integer>();
		for(int i=0; i<numJoints; i++) {
			oldIndexes.put(orig.joints[i], i);
		}
		
		Tree<Joint> tree = orig.buildTree();

		Array<Joint> sorted = new Array<Joint>();
		sorted.addElements(Trees.listValues(tree, false));
		// The tree must yield exactly one entry per joint, or RuntimeException is thrown before
		// anything is modified.
		if(sorted.size() != numJoints) {
			throw new RuntimeException();
		}
		visited = new HashMap<Integer, Integer>();

		visited.put(-1, -1);
		for(int i=0; i<sorted.size(); i++) {
			visited.put(oldIndexes.get(sorted.get(i)), i);
		}
		// Parent indices are rewritten through the map while joints are stored in sorted order.
		// Example: A(parent 1), B(root) sorted to [B, A] gives {1:0, 0:1}, so A's parent becomes
		// 0.
		for (int i = 0; i < numJoints; i++) {
			Joint j = sorted.get(i);
			if (j.parent>=0) {
				j.parent = visited.get(j.parent);
			}
			orig.joints[i] = j;
		}
		
		

		Mat4x4[] oldBpis = this.bindPoseInverses;
		
		if(oldBpis!=null) {
			int n = oldBpis.length;
			Mat4x4[] newlist = new Mat4x4[n];
			for(int i=0; i<n; i++) {
				// Each inverse moves to its joint's new index, then is copied back into the same
				// array object.
				newlist[visited.get(i)] = oldBpis[i];
				}
			for(int i=0; i<oldBpis.length; i++) {
				oldBpis[i] = newlist[i];
			}
		}
		
		for(int n=0; n<getNumMotions(); n++) {
			JointMotion aJoint= getMotion(n);
			// Motions are remapped with the same map; skin data is left for applySort.
			aJoint.remap(visited);
		}

		return visited;
	}
	
	@Deprecated
	public final void transform(Mat4x4 m) {
		// The matrix is applied as a Transform to every joint of the bind pose and all motions.
		Transform t = new Transform();
		t.setMatrix(m);

		for(Joint kj: bindPose.joints) {
			kj.applyTransform(t);
		}
		// Inverses are rebuilt only if they already existed.
		if(bindPoseInverses!=null) {
			makeBindPoseMatrices();
		}
		for(int i=0; i<getNumMotions(); i++) {
			JointMotion jm = getMotion(i);
			for(Joint kjm: jm.joints) {
				kjm.applyTransform(t);
			}
		}
	}

}
