/*
 * Holds a named skeleton as an array of joints, each with a parent index into the same array
 * (negative for a root) and a keyframed Transform track. It converts those tracks between
 * parent-relative and absolute form. read and write move a motion through a byte stream, with
 * names looked up in a shared string table, and filter and remap rebuild the joint array from an
 * index mapping. The getAbsolute methods, updateMatrices and relativeToAbsolute combine each joint
 * with its parent's result in one forward pass over the array. They therefore rely on every parent
 * sitting at a lower index than its children, which read does not check: it rejects only
 * out-of-range and self-referencing parents.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.memory.MemoryStack;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public final class JointMotion implements Cloneable {
	/**
	 * Null when read found a name index of zero or less; getName and toString return it as is.
	 */
	String name;
	/**
	 * Parent fields index into this array, and remap overwrites its slots in place while the array
	 * reference stays the same.
	 */
	public final Joint[] joints;

	/** Reserved motion name for bind-pose */
	public static final String BIND_POSE = "bind-pose";

	public JointMotion (String name, Joint[] joints) {
		this.name = name;
		this.joints = joints;
	}

	/**
	 * Reads the name index as one byte: values above zero pick a string from the table, with the
	 * readString flag set once the index is 2 or more, and anything else gives a null name. A name
	 * equal to BIND_POSE is swapped for the constant itself, so it can be compared by reference.
	 */
	final static JointMotion read (IByteInputStream in, String[] strings) throws IOException {
		final int nameIndex = in.readByte();

		String name;
		if (nameIndex > 0) {
			final String nstr = Model.readString(in, strings, nameIndex >= 2);
			name = nstr.equals(BIND_POSE) ? BIND_POSE : nstr;
		} else {
			name = null;
		}

		// A negative count is rejected; zero yields a motion with an empty joint array.
		final int numJoints = in.readInt();
		if (numJoints < 0) {
			throw new IOException("Invalid joint count: " + numJoints);
		}

		// grow with the data actually read instead of trusting the declared count up front
		final ArrayList<Joint> jointList = new ArrayList<>();

		for (int i = 0; i < numJoints; i++) {
			jointList.add(Joint.read(in, strings));
		}

		final Joint[] joints = jointList.toArray(new Joint[jointList.size()]);

		// Parents are checked only after all joints are read, because a parent may refer to a
		// later joint. With 3 joints, a parent of 3 or a joint naming itself throws, while any
		// negative parent marks a root and passes.
		for (int i = 0; i < joints.length; i++) {
			final int parent = joints[i].parent;
			if (parent >= joints.length || parent == i) {
				throw new IOException("Invalid parent index " + parent + " for joint " + i);
			}
		}

		return new JointMotion(name, joints);
	}

	/**
	 * Keeps only the joints whose old index is a key in jointIndexMapping and places each at its
	 * mapped index. With internal set, this motion's keys are made absolute first, so a joint
	 * whose parent is dropped can be reattached to its nearest kept ancestor; the result is then
	 * made relative again. Without internal, a dropped parent throws. Kept Joint objects are
	 * shared and their parent fields are rewritten in place, so this motion changes too.
	 */
	final JointMotion filter (boolean internal, HashMap<Integer, Integer> jointIndexMapping) {
		final int max = this.joints.length;
		final int numConnectedJoints = jointIndexMapping.size();

		if (internal) {
			relativeToAbsolute();
		}

		// The result has as many slots as the mapping has entries, so the mapped values must cover
		// 0 to size-1, or slots stay null.
		final Joint[] newJoints = new Joint[numConnectedJoints];

		for (int i = 0; i < max; i++) {
			final Integer joint = jointIndexMapping.get(i);

			if (joint != null) {
				final Joint jtemp = this.joints[i];
				final int jt = jtemp.parent;

				if (jt >= 0) {
					Integer parent = jointIndexMapping.get(jt);

					if (parent == null) {
						if (!internal) {
							throw new IllegalArgumentException("global must be true to filter internal bones");
						}

						// Example: joints 0 and 3 are kept, joint 3's parent 2 is dropped, and
						// joint 2's parent is 0. The walk steps from 2 to 0, finds 0 mapped, and
						// joint 3 gets 0's new index. Reaching a root with no kept ancestor gives
						// -1.
						long pk = jt;

						// find closest connected ancestor joint if we have an internal connection matrix:
						while (parent == null) {
							pk = this.joints[(int)pk].parent;

							if (pk >= 0) {
								parent = jointIndexMapping.get((int)pk);

							} else {
								parent = -1;
							}
						}
					}

					jtemp.parent = parent;

				} else {
					jtemp.parent = -1;
				}

				newJoints[joint] = jtemp;
			}
		}

		final JointMotion result = new JointMotion(this.name, newJoints);

		if (internal) {
			result.absoluteToRelative();
		}

		return result;
	}

	/**
	 * Builds a tree whose root holds null. Every joint is first attached directly under the root,
	 * then each joint with a parent is moved under its parent's node. Two passes are needed
	 * because a parent may come later in the array. A failed reconnect throws
	 * IllegalStateException.
	 */
	final Tree<Joint> buildTree () {
		final int jointCount = this.joints.length;
		final Tree<Joint> rootNode = new Tree<>(null);

		for (int i = 0; i < jointCount; i++) {
			rootNode.connect(this.joints[i]);
		}

		for (int i = 0; i < jointCount; i++) {
			final Joint jt = this.joints[i];

			if (jt.parent >= 0) {
				if (!rootNode.reconnect(this.joints[jt.parent], jt)) {
					throw new IllegalStateException();
				}
			}
		}

		return rootNode;
	}

	/**
	 * Writes version byte 2, the name's index in stringList and the joint count. Then, for each
	 * joint, it writes a marker byte 1, the name index, the parent index and the joint's Transform
	 * keys.
	 */
	final void write (IByteOutputStream out, Array<String> stringList) throws IOException {
		final byte ver = 2;
		out.writeByte(ver);
		out.writeInt(stringList.indexOf(this.name));
		final int numJoints = this.joints.length;
		out.writeInt(numJoints);

		for (int i = 0; i < numJoints; i++) {
			final Joint j = this.joints[i];
			out.writeByte((byte)1);
			out.writeInt(stringList.indexOf(j.name));
			out.writeInt(j.parent);
			KeyFrame.write(out, j.keys, Transform.class);
		}
	}

	/**
	 * Moves each joint from slot i to slot remapping.get(i) and translates its parent index
	 * through the same map. Every index from 0 to length-1 must be a key and the values must form
	 * a permutation, otherwise slots end up null. The temporary array keeps joints that have not
	 * moved yet from being overwritten.
	 */
	final void remap (HashMap<Integer, Integer> remapping) {
		final int jointCount = this.joints.length;
		final Joint[] newJoints = new Joint[jointCount];

		for (int i = 0; i < jointCount; i++) {
			final Joint jt = this.joints[i];

			if (jt.parent >= 0) {
				jt.parent = remapping.get(jt.parent);
			}

			final int index = remapping.get(i);
			newJoints[index] = jt;
		}

		for (int i = 0; i < jointCount; i++) {
			this.joints[i] = newJoints[i];
		}
	}

	/**
	 * Turns each pose Transform into a matrix, multiplies it by the parent's matrix (already
	 * updated earlier in this loop) and stores it in matrices[i]. Returns true if any matrix
	 * changed. Once one matrix differs, every later one is copied without comparing. The
	 * MemoryStack buffer is taken and freed in pairs.
	 */
	final boolean updateMatrices (Mat4x4[] matrices, Transform[] pose) {
		final Mat4x4 buffer = MemoryStack.useMat();
		final int numMatrices = this.joints.length;
		boolean moving = false;

		for (int i = 0; i < numMatrices; i++) {
			final Joint jt = this.joints[i];
			pose[i].getMatrix(buffer);

			if (jt.parent >= 0) {
				buffer.multiply3x4(matrices[jt.parent], buffer);
			}

			final Mat4x4 m = matrices[i];

			if (moving || !m.equals(buffer)) {
				moving = true;
				m.set(buffer);
			}
		}

		MemoryStack.freeMat(buffer);
		return moving;
	}

	/**
	 * Example: activeJoint {true, false, true} with joint 2's parent at 1 returns true. Roots
	 * never count, and activeJoint needs an entry for every joint.
	 */
	final boolean hasOrphanedJoint (boolean[] activeJoint) {
		final int numJoints = this.joints.length;

		for (int i = 0; i < numJoints; i++) {
			final Joint j = this.joints[i];

			if (j.parent >= 0) {
				if (activeJoint[i]) {
					if (!activeJoint[j.parent]) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Converts keys from absolute to parent-relative by repeatedly taking the tree's current
	 * leaves, removing them and rewriting each key as the inverse of the parent times the joint's
	 * own key. Working from the leaves up means a parent's keys are still absolute when its
	 * children are converted. The loop ends when the tree is empty or only the null-valued root
	 * remains.
	 */
	public final void absoluteToRelative () {
		final Transform parentNodeRel = new Transform();
		final Mat4x4 parentNode = new Mat4x4();
		final Mat4x4 b = new Mat4x4();
		final Tree<Joint> rootNode = buildTree();

		while (true) {
			final Array<Tree<Joint>> leafNodes = new Array<>();
			leafNodes.addElements(Trees.leafs(rootNode));

			if (leafNodes.isEmpty()) {
				break;
			}

			if (leafNodes.size() == 1 && leafNodes.get(0) == rootNode) {
				break;
			}

			for (int i = 0; i < leafNodes.size(); i++) {
				final Tree<Joint> n = leafNodes.get(i);
				rootNode.removeNode(n);

				final Joint j = n.get();

				if (j != null) {
					if (j.parent >= 0) {
						final Joint pJoint = this.joints[j.parent];

						for (int k = 0; k < j.keys.size(); k++) {
							final KeyData kf1 = j.keys.getIndex(k);
							((Transform)kf1.value).getMatrix(b);

							// The parent is sampled at the child's key time, so its value may be
							// interpolated between the parent's own keys.
							pJoint.keys.getValue(parentNodeRel, kf1.time);
							parentNodeRel.getMatrix(parentNode);

							parentNode.inverse(parentNode);
							parentNode.multiply(parentNode, b);
							((Transform)kf1.value).setMatrix(parentNode);
							j.keys.setIndex(k, kf1);
						}
					}
				}
			}
		}
	}

	/**
	 * get full clone of this motion
	 * @return New JointMotion instance with identical content
	 */
	@Override
	public final JointMotion clone () {
		final int max = this.joints.length;
		final Joint[] cjs = new Joint[max];

		for (int i = 0; i < max; i++) {
			// Each joint is cloned into a new array, so the copy's array is not shared with this
			// motion.
			cjs[i] = this.joints[i].clone();
		}
		final JointMotion copy = new JointMotion(this.name, cjs);
		return copy;
	}

	/**
	 * Get clone of this motion without animation keys
	 * @param cloneName Name for cloned motion
	 * @return new JointMotion identical to this one but without animation keys.
	 */
	public final JointMotion duplicateHierarchy (String cloneName) {
		final int max = this.joints.length;
		final Joint[] cjs = new Joint[max];

		for (int i = 0; i < max; i++) {
			final Joint ol = this.joints[i];
			// No keys are carried over: each new Joint gets only the name and parent index.
			final Joint n = new Joint(ol.name);
			n.parent = ol.parent;
			cjs[i] = n;
		}

		final JointMotion copy = new JointMotion(cloneName, cjs);
		return copy;
	}

	/**
	 * Get absolute transformations from relative transformations
	 * @param absolute Output array of Transforms
	 * @param time Animation time
	 */
	public final void getAbsoluteKeys (Transform[] absolute, float time) {
		// Computes absolute[i] as absolute[parent] times joint i's relative key at time, in array
		// order. Every slot of absolute must already hold a Transform.
		final Transform relBuffer = MemoryStack.useTransform();
		final int numJoints = this.joints.length;

		for (int i = 0; i < numJoints; i++) {
			final Joint j = this.joints[i];

			j.keys.getValue(relBuffer, time);
			final Transform result = absolute[i];
			result.set(relBuffer);

			if (j.parent < 0) {
				continue;
			}

			result.multiply(absolute[j.parent], result);
		}

		MemoryStack.freeTransform(relBuffer);
	}

	/**
	 * @param matrices Output array of matrices
	 * @param time Animation time
	 */
	public final void getAbsoluteMatrices (Mat4x4[] matrices, float time) {
		// Same forward pass as getAbsoluteKeys, but it works on matrices with multiply3x4 and
		// needs preallocated Mat4x4 slots.
		final Transform relBuffer = MemoryStack.useTransform();
		final int numJoints = this.joints.length;

		for (int i = 0; i < numJoints; i++) {
			final Joint j = this.joints[i];

			j.keys.getValue(relBuffer, time);
			final Mat4x4 result = matrices[i];
			relBuffer.getMatrix(result);

			if (j.parent < 0) {
				continue;
			}

			result.multiply3x4(matrices[j.parent], result);
		}

		MemoryStack.freeTransform(relBuffer);
	}

	/**
	 * Computes one joint's matrix without touching the others: it starts from the joint's own
	 * matrix and multiplies each ancestor's matrix onto the front while walking up the parent
	 * links. For joint 2 under joint 1 under joint 0, this gives M0·M1·M2. A negative jointIndex
	 * leaves out unchanged.
	 */
	public final void getAbsoluteMatrix (Mat4x4 out, int jointIndex, float time) {
		final Transform relBuffer = MemoryStack.useTransform();
		final Mat4x4 temp = MemoryStack.useMat();

		int k = jointIndex;

		if (k >= 0) {
			final Joint first = this.joints[k];
			first.keys.getValue(relBuffer, time);
			relBuffer.getMatrix(out);
			k = first.parent;
		}

		while (k >= 0) {
			final Joint j = this.joints[k];
			j.keys.getValue(relBuffer, time);
			relBuffer.getMatrix(temp);
			out.multiply3x4(temp, out);
			// walk up to the parent joint
			k = j.parent;
		}

		MemoryStack.freeTransform(relBuffer);
		MemoryStack.freeMat(temp);
	}

	public final Array<Joint> getChilds (Joint j) {
		final Array<Joint> childList = new Array<>();
		// find joint index:
		int index = -1;

		// Joints are matched by identity, so a joint not held by this motion yields an empty list.
		for (int i = 0; i < this.joints.length; i++) {
			if (this.joints[i] == j) {
				index = i;
				break;
			}
		}

		if (index >= 0) {
			for (final Joint sj : this.joints) {
				if (sj.parent < 0) {
					continue;
				}
				if (sj.parent == index) {
					childList.add(sj);
				}
			}
		}

		return childList;
	}

	/**
	 * Returns the first joint with that name in array order, or null.
	 */
	public final Joint getJoint (String jointName) {
		for (final Joint j : this.joints) {
			if (j.name.equals(jointName)) {
				return j;
			}
		}

		return null;
	}

	public final String getName () {
		return this.name;
	}

	public final int getNumJoints () {
		return this.joints.length;
	}

	/**
	 * Only local values: relative[i] is filled in place with no parent composition.
	 */
	final public void getRelativeKeys (Transform[] relative, float time) {
		final int c = this.joints.length;
		for (int i = 0; i < c; i++) {
			final Joint j = this.joints[i];
			final Transform curr = relative[i];
			j.keys.getValue(curr, time);
		}
	}

	/**
	 * Same as the time-based overload, but each track is sampled using timeInfo.
	 */
	final public void getRelativeKeys (Transform[] relative, AnimNode timeInfo) {
		final int c = this.joints.length;
		for (int i = 0; i < c; i++) {
			final Joint j = this.joints[i];
			final Transform curr = relative[i];
			j.keys.getValue(curr, timeInfo);
		}
	}

	public final int indexOf (Joint j) {
		for (int i = 0; i < this.joints.length; i++) {
			if (this.joints[i] == j) {
				return i;
			}
		}

		return -1;
	}

	public final int indexOf (String jointName) {
		for (int i = 0; i < this.joints.length; i++) {
			if (this.joints[i].name.equals(jointName)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Adds every joint's key times to set, which merges duplicate times.
	 */
	final public void listKeyTimes (Set<Float> set) {
		for (final Joint j : this.joints) {
			j.keys.listKeyTimes(set);
		}
	}

	final public void listKeyTimes (Set<Float> set, Animation from) {
		for (final Joint j : this.joints) {
			j.keys.listKeyTimes(set, from);
		}
	}

	/**
	 * Converts keys from parent-relative to absolute in one forward pass. For each child, the
	 * parent's key times are passed to the child's insertTimes, then each child key is multiplied
	 * by the parent's value at its time. The parent was converted earlier in the loop, so the
	 * parent must come first in the array.
	 */
	public final void relativeToAbsolute () {
		final Transform parentTransform = new Transform();
		final int numJoints = this.joints.length;
		final TreeSet<Float> timeSet = new TreeSet<Float>();
		final KeyRange<Transform> kfr = new KeyRange<Transform>();

		for (int i = 0; i < numJoints; i++) {
			final Joint j = this.joints[i];

			if (j.parent < 0) {
				continue;
			}

			final Joint parent = this.joints[j.parent];

			timeSet.clear();

			parent.keys.listKeyTimes(timeSet);
			j.keys.insertTimes(timeSet);

			final int kc = j.keys.size();
			for (int k = 0; k < kc; k++) {
				final KeyData kl = j.keys.getIndex(k);
				parent.keys.getKeyRange(kfr, kl.time);

				final Transform parentValue = kfr.getValue(parentTransform);
				((Transform)kl.value).multiply(parentValue, (Transform)kl.value);
				j.keys.setIndex(k, kl);
			}
		}
	}

	@Override
	public final String toString () {
		// Null when the motion has no name.
		return this.name;
	}
}
