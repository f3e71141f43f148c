package collada;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyData;
import com.ixledex.math.Line;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.threading.IWorker;
import com.ixledex.threading.Task;
import com.ixledex.threading.TaskQueue;
import com.ixledex.threading.WorkerQueue;
import com.ixledex.util.Array;
import com.ixledex.visibility.Sphere;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final public class Retargeter
{
	final public Model     model;
	final public Motion    motion;
	final public JointMotion baseMotion;
	final private Map<String,String> jointNameMap;
	final public Set<String>jointNameSet;
	final private boolean  skipFirstKey;
	final private boolean  fixEndEffectors;
	final public boolean   loopAnimation;

	public JointMotion sourceMotion;
	public JointMotion referenceMotion;
	public JointMotion restMotion;
	public JointMotion retargetedMotion;
	public boolean[] jointMask;
	public float[]   offsets;
	public float[]   baseAngles;
	public float scale = -1;

	public Retargeter(Model model, Motion motion, JointMotion baseMotion, Map<String,String> jointNameMap, Set<String> jointNameSet, boolean skipFirstKey, boolean fixEndEffectors, boolean loopAnimation)
	{
		this.model         = model;
		this.motion        = motion;
		this.baseMotion    = baseMotion;
		this.jointNameMap  = jointNameMap;
		this.jointNameSet  = jointNameSet;
		this.skipFirstKey  = skipFirstKey;
		this.fixEndEffectors = fixEndEffectors;
		this.loopAnimation   = loopAnimation;
	}

	/**
	 * The twist is signed by whether its axis points along or against delta, so the result is a
	 * signed angle about delta rather than an unsigned magnitude.
	 */
	final private static float twistAngle(Quat quat, Vec3 delta)
	{
		Quat swing = new Quat();
		Quat twist = new Quat();
		quat.getTwistDecomposition(swing, twist, delta);
		
		Vec3 axis = new Vec3();
		float angle = twist.getAxisAngle(axis);

		return angle*MathFunc.sign(axis.dot(delta));
	}

	final private static float orientedAngle(Vec3 a, Vec3 b, Vec3 normal)
	{
		Vec3 normalA = new Vec3();
		normalA.project(normal, a);
		normalA.subtract(a, normalA);

		Vec3 normalB = new Vec3();
		normalB.project(normal, b);
		normalB.subtract(b, normalB);

		return normalA.angleOriented(normalB, normal);
	}

	// finds a twist value of the entire chain's concatenated rotation without intermediary rotational contributions
	final static public float chainTwistAngle(Array<Joint> chain, Vec3 delta)
	{
		Quat rotation = new Quat();
		chainPosition(chain, delta, false);
		accumulateRotation(chain, rotation);
		delta.normalize();

		return twistAngle(rotation, delta);
	}

	/**
	 * Circular mean in radians. Values more than pi away from the current mean are shifted by 2pi
	 * toward it, and the mean is recomputed until nothing moves. For example, 3.0, -3.0, 3.0 has a
	 * mean of 1.0. Then -3.0 is 4.0 away, so it becomes about 3.283, and the next mean of about
	 * 3.094 ends the loop. An empty array gives NaN.
	 */
	final private static float meanAngle(float[] values)
	{
		final int count = values.length;
			
		float[] averaged = new float[count];
		float[] work = new float[count];
	
		System.arraycopy(values, 0, averaged, 0, count);

		while (true)
		{
			float mean = average(averaged);
		
			int hit = 0;
			for (int i = 0; i < count; ++i)
			{
				// find intervals greater than pi
				float value = averaged[i];
				float workValue = value-mean;
			
				work[i] = workValue;
				if (MathFunc.abs(workValue) > 3.1415927f)
				{
					hit++;
					averaged[i] = value-MathFunc.sign(value)*2.0f*3.1415927f; // subtract 2pi from interval
				}
			}
		
			// Only a pass with no wrapped value returns, so the result is the mean of values that
			// all lie within pi of it.
			if (hit == 0) return mean;
		}
	}

	// returns the root if the path from the joint's parent up to the root is unbranched and marked in the mask
	public static final Joint findUnbranchedAncestor(JointMotion basis, Joint lowerJoint, int lowerJointIx, boolean[] mask)
	{
		Joint upperJoint = null;
	
		boolean isUnbranched = (lowerJoint.parent >= 0 && mask[lowerJointIx]) || (lowerJoint.parent >= 0 && !mask[lowerJointIx] && mask[lowerJoint.parent]);

		if (isUnbranched)
		{
		  upperJoint = basis.joints[lowerJoint.parent];

		  while (upperJoint.parent >= 0)
		  {
				if (basis.getChilds(upperJoint).size() > 1 || !mask[basis.indexOf(upperJoint)])
				{
					upperJoint = null;
					break;
				}

		  	upperJoint = basis.joints[upperJoint.parent];
			}

		  if (upperJoint == null || upperJoint.parent != -1)
		  	isUnbranched = false;
		}
		
		return (isUnbranched ? upperJoint : null);
	}

	//
	// INTERNAL
	//

	public static final JointMotion duplicateWithRestKeys(String name, JointMotion jointMotionRest)
	{
		final int jointCount = jointMotionRest.joints.length;

		// duplicate pose
		JointMotion duplicate = jointMotionRest.duplicateHierarchy(name);
    
		// duplicate rest transforms
		for (int j = 0; j < jointCount; ++j)
		{
			Joint srcJoint = jointMotionRest.joints[j];
			Joint dstJoint = duplicate.joints[j];
		
			KeyData srcKeyData = srcJoint.keys.getIndex(0);
			dstJoint.keys.insert(srcKeyData.time, ((Transform)srcKeyData.value).clone());
		}
		
		return duplicate;
	}

	// find chain of joints between two joints; lower one, upper one
	public static final Array<Joint> getChainBetween(JointMotion basis, Joint upperJoint, Joint lowerJoint)
	{
		Array<Joint> chain = new Array<Joint>();
	
		Joint current = lowerJoint;
		
		while (true)
		{
		  chain.add(current);
		  
		  if ((upperJoint != null && current.name == upperJoint.name) || (upperJoint == null && current.parent == -1)) break;
		  
		  current = basis.joints[current.parent];
		}
		
		Collections.reverse(chain);
		
		return chain;
	}

	/**
	 * i indexes keyTimes, while the frame written is i-startFrame, the key index in
	 * retargetedMotion.
	 */
	private Boolean runFrameTask(float[] keyTimes, int i, int startFrame, Task task) throws Throwable
	{
		retargetFrame(i-startFrame, keyTimes[i]);
		return true;
	}

	/**
	 * Each call builds its own working poses and writes only key frameIx of retargetedMotion.
	 * Frames can therefore run on several threads, as long as the shared fields stay unchanged
	 * during retarget().
	 */
	private final void retargetFrame(int frameIx, float time)
	{
		// create a working copy of the rest motion
		JointMotion animated = duplicateWithRestKeys("", restMotion);

		// map the source motion onto the skeleton at the given time
		JointMotion retargeted = createPose("", motion.jointMotion, time);

		final int retargetedJointCount = retargeted.joints.length; // includes joints from the basis that aren't masked
		final int jointCount = animated.joints.length;
		
		Transform[] absAnimatedPose   = createTransforms(jointCount);
		Transform[] absRetargetedPose = createTransforms(jointCount);

		// get the absolute pose of the mapped source
		retargeted.getAbsoluteKeys(absRetargetedPose, 0);

		// chainWorked marks joints whose rotation has been set. protectedJoints marks chain ends
		// already aligned, which are skipped from then on. skippedJoints marks intermediate
		// joints, which feeds findUnbranchedAncestor.
		boolean[]      chainWorked     = new boolean[jointCount];
		boolean[]      skippedJoints   = new boolean[jointCount];
		boolean[]      protectedJoints = new boolean[jointCount];

		Vec3        rootPosition           = new Vec3();
		Vec3        animatedEffectorBase   = new Vec3();
		Vec3        retargetedEffectorBase = new Vec3();
		Vec3        animatedTwistAxis      = new Vec3();
		Vec3        retargetedTwistAxis    = new Vec3();
		Vec3        animatedEffector       = new Vec3();
		Vec3        retargetedEffector     = new Vec3();

		Quat rotation                = new Quat();
		Quat restChainRotation       = new Quat();
		Quat retargetedChainRotation = new Quat();
		Quat jointRotation           = new Quat(); // rotation of the joint being aligned
		Quat rotationDiff            = new Quat();
		Quat rotation2               = new Quat();

		//
		// MAIN LOOP
		//

		for (int animatedChainUpperExtremityIx = 0; animatedChainUpperExtremityIx < jointCount; ++animatedChainUpperExtremityIx)
		{
			if (protectedJoints[animatedChainUpperExtremityIx] || !jointMask[animatedChainUpperExtremityIx])
			{
				continue;
			}

			Joint  animatedChainUpperExtremityJoint = animated.joints[animatedChainUpperExtremityIx];
			Joint retargetedChainUpperExtremityJoint = retargeted.joints[animatedChainUpperExtremityIx];
			int animatedChainLowerExtremityIx = -1;

			Joint  animatedBaseJoint     = null;
			Joint retargetedBaseJoint     = null;
			Joint  animatedChainLowerBase = null;

			int   animatedBaseJointIx       = -1;

			if (animatedChainUpperExtremityJoint.parent >= 0)
			{
				// the base is the closest masked ancestor
				animatedBaseJoint = findMaskedAncestor(animated, animatedChainUpperExtremityJoint);
				animatedBaseJointIx = animated.indexOf(animatedBaseJoint);

				if (animatedBaseJointIx >= 0)
				{
					retargetedBaseJoint = retargeted.joints[animatedBaseJointIx];
				}

				if (animatedBaseJoint != null)
				{
					Array<Joint> animatedBaseAncestors = getChainBetween(animated, animatedBaseJoint, animatedChainUpperExtremityJoint);
		
					// base may be the parent, so test for any non-end joints that have no more than one descendant
					int baseAncestorCount = animatedBaseAncestors.size()-1;

					for (int k = 0; k < baseAncestorCount; ++k)
					{
						Joint candidate = animatedBaseAncestors.get(k);
			
						// find topmost joint whose subtree has only one descendant
						if (getSelectedDescendants(animated, candidate).size() == 1)
						{
							// use that lower base instead
							animatedChainLowerBase = candidate;
							animatedChainLowerExtremityIx = animated.indexOf(candidate);

							break;
						}
					}
				}

			}

			boolean animatedChainLowerRotated;

			// chain to align
			if (animatedBaseJoint == null)
			{
				Array<Joint> animatedChain = getChainBetween(animated, null, animatedChainUpperExtremityJoint);

				// any bones from root to protected begin point are all unprotected?; if true use transform
				boolean good = isUnmaskedChain(animated, animatedChain);

				if (!good) continue;

				// mark the intermediate joints of the root chain
				for (int k = 1; k < animatedChain.size()-1; ++k)
				{
					int jointIx = animated.indexOf(animatedChain.get(k));
					skippedJoints[jointIx] = true;
				}

				if (!jointMask[animatedChainUpperExtremityIx]) continue;

				// fix position
				Array<Joint> retargetedChain = getChainBetween(retargeted, null, retargetedChainUpperExtremityJoint);
				chainPosition(animatedChain, animatedEffectorBase, true);
				chainPosition(retargetedChain, retargetedEffectorBase, true);
				// This is the offset the root must move so that the animated chain end lands where
				// the retargeted one is.
				retargetedEffectorBase.subtract(animatedEffectorBase);

				Joint  rootJoint = animatedChain.get(0);
				Transform animatedTransform = rootJoint.keys.getValueAt(0);
				animatedTransform.getPosition(rootPosition);

				rootPosition.add(retargetedEffectorBase);

				animatedTransform.setPosition(rootPosition);

				rootJoint.keys.setValueAt(0, animatedTransform);
			}
			else
			// chain to align
			if ((animatedChainLowerRotated = chainWorked[animatedBaseJointIx]) ? (animatedChainLowerExtremityIx != -1 && !chainWorked[animatedChainLowerExtremityIx]) : (!chainWorked[animatedBaseJointIx]))
			{
				// rotate the lower base if the base has already been rotated, otherwise the base itself
				int rotatedJointIx = (animatedChainLowerRotated ? animatedChainLowerExtremityIx : animatedBaseJointIx);

				// Without a prior rotation, the base itself receives the rotation, so the key
				// written below belongs to it.
				if (!animatedChainLowerRotated) animatedChainLowerBase = animatedBaseJoint;

				// transform animated absolute keys
				animated.getAbsoluteKeys(absAnimatedPose, 0);

				// chain to align
				Array<Joint> animatedJoints = getSelectedDescendants(animated, animatedBaseJoint);

				boolean isChain;
				
				if (animatedChainLowerRotated)
				{
					//
					// BIPED-ish
					//

					Vec3 pointA = new Vec3();
					Vec3 pointB = new Vec3();

					Transform animatedHandXfm       = absAnimatedPose[animatedChainUpperExtremityIx];
					Transform animatedShoulderXfm   = absAnimatedPose[animatedBaseJointIx];
					Transform animatedElbowXfm      = absAnimatedPose[animatedChainLowerExtremityIx];
					Transform retargetedHandXfm     = absRetargetedPose[animatedChainUpperExtremityIx];
					Transform retargetedShoulderXfm = absRetargetedPose[animatedBaseJointIx];

					Vec3 animatedElbowPos = new Vec3();
					animatedElbowXfm.getPosition(animatedElbowPos);

					Vec3 animatedShoulderPos = new Vec3();
					animatedShoulderXfm.getPosition(animatedShoulderPos);
					
					Vec3 delta = new Vec3();

					delta.subtract(retargetedHandXfm.getPosition(pointA), retargetedShoulderXfm.getPosition(pointB));
					animatedEffector.subtract(animatedHandXfm.getPosition(pointA), animatedElbowXfm.getPosition(pointB));

					// intersect the reach around the elbow with the retargeted direction from the shoulder
					Sphere sphere = new Sphere(animatedElbowPos, animatedEffector.magnitude());
					
					Line line = new Line();
					line.setDirection(animatedShoulderPos, delta);

					Vec3[] intersection = sphere.intersection(line);
					boolean isCollision = false;

					switch (intersection.length)
					{
						case 1:
						isCollision = true;
						retargetedEffector.subtract(intersection[0], animatedElbowPos);
						break;
						case 2:
						isCollision = true;
						pointA.subtract(intersection[0], animatedElbowPos);
						pointB.subtract(intersection[1], animatedElbowPos);

						float dotter_a = pointA.dot(delta);
						float dotter_b = pointB.dot(delta);
						
						// choose the one with the larger dot product
						retargetedEffector.set(dotter_a > dotter_b ? pointA : pointB);
						break;
					}

					// With no intersection the reach cannot be met, so this chain is left
					// unchanged for the frame.
					if (!isCollision) continue;

					isChain = false;
				}
				else
				{
					isChain = alignSegment(animated, animatedChainUpperExtremityIx, animatedBaseJointIx, animatedJoints, absAnimatedPose, absRetargetedPose, animatedEffector, retargetedEffector);
				}

				if (!tryMarkChain(animated, animatedChainUpperExtremityIx, animatedChainUpperExtremityJoint, animatedBaseJoint, animatedEffector, retargetedEffector, protectedJoints, skippedJoints))
				{
					KeyData lowerBaseKey = animatedChainLowerBase.keys.getIndex(0);
					((Transform)lowerBaseKey.value).getRotation(jointRotation);

					if (isChain) 
					{
						solveChainRotation(animated, rotatedJointIx, animatedJoints, absAnimatedPose, absRetargetedPose, animatedEffector, retargetedEffector, rotationDiff);
					}
					else
					{
						rotationDiff.setVectorRotation(animatedEffector, retargetedEffector);
					}
					
					if (!rotationDiff.isIdentity())
					{
						applyRelativeRotation(absAnimatedPose[rotatedJointIx], rotationDiff, rotation);
						jointRotation.multiply(jointRotation, rotation);
					}

					if (!isChain)
					{
						Array<Joint> animatedChain          = getChainBetween(animated  , animatedChainLowerBase, animatedChainUpperExtremityJoint);
						Array<Joint> retargetedChain      = getChainBetween(retargeted, retargetedBaseJoint, retargetedChainUpperExtremityJoint);
					
						float animatedAverageTwist      = chainTwistAngle(animatedChain      , animatedTwistAxis);
						float retargetedAverageTwist    = chainTwistAngle(retargetedChain    , retargetedTwistAxis);
						// Both twists are measured against their own rest offsets: the retargeted
						// twist relative to baseAngles, and the animated twist relative to
						// offsets. Only their difference is applied.
						float deltaTwist = retargetedAverageTwist-baseAngles[animatedBaseJointIx]-(animatedAverageTwist-offsets[rotatedJointIx]);
						
						if (deltaTwist != 0.0f)
						{
							rotation2.setAxisAngle(animatedTwistAxis, deltaTwist);
							jointRotation.multiply(jointRotation, rotation2);
						}
					}
					
					// rotate the parent instead if base rooted or parent exclusive
					Joint unbranchedAncestor = findUnbranchedAncestor(animated, animatedBaseJoint, animatedBaseJointIx, skippedJoints);
		
					// When the base hangs from a single unbranched line of skipped joints up to
					// the root, the rotation goes on the root instead. The rotated joint is still
					// marked so it is not rotated again.
					if (unbranchedAncestor != null)
					{
						int unbranchedAncestorIx = animated.indexOf(unbranchedAncestor);
				
						applyRelativeRotation(absAnimatedPose[unbranchedAncestorIx], rotationDiff, rotation);
						applyRotationToJoint(unbranchedAncestor, rotation);

						chainWorked[unbranchedAncestorIx] = true;
						chainWorked[rotatedJointIx] = true;
					}
					else
					{
						// modify rotation of the target bone
						((Transform)lowerBaseKey.value).setRotation(jointRotation);
	
						animatedChainLowerBase.keys.setIndex(0, lowerBaseKey);

						chainWorked[rotatedJointIx] = true;
					}
	
					protectedJoints[animatedChainUpperExtremityIx] = true;
	
					boolean isRetargetedEndEffector = getSelectedDescendants(animated, animatedChainUpperExtremityJoint).isEmpty();
	
					// End effectors take the rest-to-target change of their own local rotation,
					// expressed in the retargeted absolute frame, instead of following their
					// parent.
					if (fixEndEffectors && isRetargetedEndEffector)
					{
						// use absolute rotations for end effectors, based on the rotation of rest->target
						Transform restRotXfm   = referenceMotion.joints[animatedChainUpperExtremityIx].keys.getValueAt(0);
						Transform targetRotXfm = retargetedChainUpperExtremityJoint.keys.getValueAt(0);

						restRotXfm.getRotation(restChainRotation);
						targetRotXfm.getRotation(retargetedChainRotation);
	
						rotation.set(restChainRotation);
						rotation.invert();
						rotation.multiply(rotation, retargetedChainRotation);
	
						Transform retargetedBaseXfm  = absRetargetedPose[animatedChainUpperExtremityIx];
						
						Quat retargetedRotation = new Quat();
						retargetedBaseXfm.getRotation(retargetedRotation);
						Quat retargetedRotationInverse = retargetedRotation.clone();
						retargetedRotationInverse.invert();
						rotation.multiply(retargetedRotation, rotation);
						rotation.multiply(rotation, retargetedRotationInverse);
	
						applyRelativeRotation(absAnimatedPose[animatedChainUpperExtremityIx], rotation, rotation);					
	
						applyRotationToJoint(animatedChainUpperExtremityJoint, rotation);
					}
				}
			}
	  
		}

		//
		// END MAIN LOOP
		//

		// copy the rotations of the working pose into the frame of the retargeted motion
		Quat    absRotation = new Quat();
		Vec3    scaledPos   = new Vec3();
		Vec3    deltaPos    = new Vec3();
		Vec3    movedPos    = new Vec3();

		// The loop is bounded by the retargeted pose's joint count, so animated and
		// retargetedMotion must have at least that many joints in the same order.
		for (int k = 0; k < retargetedJointCount; ++k)
		{
			Transform srcXfm = animated.joints[k].keys.getValueAt(0);
			
			Joint dstJoint = retargetedMotion.joints[k];

			Transform dstXfm = dstJoint.keys.getValueAt(frameIx);

			srcXfm.getRotation(absRotation);
			dstXfm.setRotation(absRotation);
			
			// recalculate root offset
			if (dstJoint.parent == -1)
			{
				Transform srcRootXfm = restMotion.joints[k].keys.getValueAt(0);

				srcXfm.getPosition(deltaPos);
				srcRootXfm.getPosition(movedPos);
				deltaPos.subtract(movedPos);
				deltaPos.multiply(scale);

				dstXfm.getPosition(scaledPos);
				scaledPos.add(deltaPos);
				dstXfm.setPosition(scaledPos);
			}

			dstJoint.keys.setValueAt(frameIx, dstXfm);
		}
	}

	/**
	 * Both outputs are unit directions from base to chain end. Coincident positions leave a
	 * zero-length vector, which tryMarkChain then treats as degenerate.
	 */
	final private static void alignPair(int animatedChainUpperExtremityIx, int animatedBaseJointIx, Transform[] absAnimatedPose, Transform[] absRetargetedPose, Vec3 animatedEffector, Vec3 retargetedEffector)
	{
		Vec3 animatedChainUpperExtremityPos = new Vec3();
		Vec3 animatedBasePos = new Vec3();
		Vec3 retargetedChainUpperExtremityPos = new Vec3();
		Vec3 retargetedBasePos = new Vec3();

		Transform animatedChainUpperExtremityXfm = absAnimatedPose[animatedChainUpperExtremityIx];
		Transform animatedBaseXfm = absAnimatedPose[animatedBaseJointIx];
		animatedEffector.subtract(animatedChainUpperExtremityXfm.getPosition(animatedChainUpperExtremityPos), animatedBaseXfm.getPosition(animatedBasePos));
		animatedEffector.normalize();

		Transform retargetedChainUpperExtremityXfm = absRetargetedPose[animatedChainUpperExtremityIx];
		Transform retargetedBaseXfm = absRetargetedPose[animatedBaseJointIx];
		retargetedEffector.subtract(retargetedChainUpperExtremityXfm.getPosition(retargetedChainUpperExtremityPos), retargetedBaseXfm.getPosition(retargetedBasePos));
		retargetedEffector.normalize();
	}

	/**
	 * Express a rotation relative to the rotation of a transform (conjugated by it)
	 */
	final public static void applyRelativeRotation(Transform xfm, Quat rotation, Quat rotationDiff)
	{
		Quat absoluteRotation = new Quat();
		xfm.getRotation(absoluteRotation);

		Quat rotationConjugate  = absoluteRotation.clone();
		rotationConjugate.invert();

		rotationDiff.multiply(rotationConjugate, rotation);
		rotationDiff.multiply(rotationDiff, absoluteRotation);
	}

	/**
	 * Multiply joints transform rotation from the right and update
	 */
	final public static void applyRotationToJoint(Joint joint, Quat rotationDiff)
	{
		Quat rotationA = new Quat();

		Transform rotXfm = joint.keys.getValueAt(0);
		rotXfm.getRotation(rotationA);
		rotationA.multiply(rotationA, rotationDiff);
		rotXfm.setRotation(rotationA);

		joint.keys.setValueAt(0, rotXfm);
	}

	/**
	 * Compute the normals of the polygon spanned by up to three joints of the chain, in animated and retargeted pose
	 * @param basis
	 * @param animatedBaseJointIx
	 * @param animatedJoints
	 * @param absAnimatedPose
	 * @param absRetargetedPose
	 * @param animatedEffector
	 * @param retargetedEffector
	 */
	final private static void alignChain(JointMotion        basis,
		int         animatedBaseJointIx,
		Array<Joint> animatedJoints,
		Transform[]     absAnimatedPose,
		Transform[]     absRetargetedPose,
		Vec3         animatedEffector,
		Vec3         retargetedEffector)
	{
		Vec3      animatedPos = new Vec3();
		Vec3      animatedNextPos = new Vec3();
		Vec3 animatedNextBasePos = new Vec3();

		Vec3      retargetedPos = new Vec3();
		Vec3      retargetedNextPos = new Vec3();
		Vec3 retargetedNextBasePos = new Vec3();

		final int animatedJointCount = animatedJoints.size();

		// line an approximate plane using the following three segments with unique end points
		// or if there are only two, use the base joint as the third point
		final int segmentCount = (animatedJointCount == 2 ? 3 : MathFunc.min(animatedJointCount, 3));

		animatedEffector.setZero();
		retargetedEffector.setZero();

		int i = 0;
		while (i < segmentCount)
		{
			// When the chain has two joints, the third point is meant to come from the base joint.
			int jointIx = (animatedJointCount == 2 && i == 2 ? animatedBaseJointIx : basis.indexOf(animatedJoints.get(i)));
			animatedPos.set(absAnimatedPose[jointIx].getPosition(animatedPos));
			retargetedPos.set(absRetargetedPose[jointIx].getPosition(retargetedPos));

			i++;
			int next = i % segmentCount;

			int nextJointIx = (animatedJointCount == 2 && next == 2 ? animatedBaseJointIx : basis.indexOf(animatedJoints.get(next)));
			animatedNextPos.set(absAnimatedPose[nextJointIx].getPosition(animatedNextPos));
			retargetedNextPos.set(absRetargetedPose[nextJointIx].getPosition(retargetedNextPos));

			animatedEffector.x += (animatedPos.y-animatedNextPos.y)*(animatedPos.z+animatedNextPos.z);
			animatedEffector.y += (animatedPos.z-animatedNextPos.z)*(animatedPos.x+animatedNextPos.x);
			animatedEffector.z += (animatedPos.x-animatedNextPos.x)*(animatedPos.y+animatedNextPos.y);

			retargetedEffector.x += (retargetedPos.y-retargetedNextPos.y)*(retargetedPos.z+retargetedNextPos.z);
			retargetedEffector.y += (retargetedPos.z-retargetedNextPos.z)*(retargetedPos.x+retargetedNextPos.x);
			retargetedEffector.z += (retargetedPos.x-retargetedNextPos.x)*(retargetedPos.y+retargetedNextPos.y);
		}

		animatedEffector.normalize();
		retargetedEffector.normalize();
	}

	/**
	 * Rotation from the animated to the retargeted effector, refined twice by the mean twist of the chain joints around the animated effector
	 * @param basis
	 * @param rotatedJointIx
	 * @param animatedJoints
	 * @param absAnimatedPose
	 * @param absRetargetedPose
	 * @param animatedEffector
	 * @param retargetedEffector
	 * @param rotation
	 */
	final public static void solveChainRotation(JointMotion basis,
		int          rotatedJointIx,
		Array<Joint> animatedJoints,
		Transform[]  absAnimatedPose,
		Transform[]  absRetargetedPose,
		Vec3         animatedEffector,
		Vec3         retargetedEffector,
		Quat         rotation)
	{
		Vec3 animatedOffset    = new Vec3();
		Vec3 animatedBasePos   = new Vec3();
		Vec3 animatedPos       = new Vec3();
		Vec3 retargetedOffset  = new Vec3();
		Vec3 retargetedBasePos = new Vec3();
		Vec3 retargetedPos     = new Vec3();
		Quat twist = new Quat();

		final int animatedJointCount = animatedJoints.size();

		// Start with the rotation that takes one normal onto the other, then correct the remaining
		// spin about animatedEffector.
		rotation.setVectorRotation(animatedEffector, retargetedEffector);

		// Two passes: the second measures the twist left over after the first correction and adds
		// to it.
		for (int pass = 0; pass < 2; ++pass)
		{
			Quat rotationInverse = new Quat();
			rotationInverse.set(rotation);
			rotationInverse.invert();

			float[] angles = new float[animatedJointCount];

			absAnimatedPose[rotatedJointIx].getPosition(animatedBasePos);
			absRetargetedPose[rotatedJointIx].getPosition(retargetedBasePos);

			for (int i = 0; i < animatedJointCount; ++i)
			{
				int jointIx = basis.indexOf(animatedJoints.get(i));

				absAnimatedPose[jointIx].getPosition(animatedPos);
				animatedOffset.subtract(animatedPos, animatedBasePos);

				absRetargetedPose[jointIx].getPosition(retargetedPos);
				retargetedOffset.subtract(retargetedPos, retargetedBasePos);

				// bring the retargeted offset back into the unrotated frame
				rotationInverse.rotate(retargetedOffset, retargetedOffset);

				angles[i] = orientedAngle(animatedOffset, retargetedOffset, animatedEffector);
			}

			float angle = meanAngle(angles);

			if (angle != 0.0f)
			{
				twist.setAxisAngle(animatedEffector, angle);
				rotation.multiply(rotation, twist);
			}
		}
	}

	/**
	 * Choose a pair or more of points for approximating the change of the segment in max. 3 dimensions
	 * @param basis
	 * @param animatedChainUpperExtremityIx
	 * @param animatedBaseJointIx
	 * @param animatedJoints
	 * @param absAnimatedPose
	 * @param absRetargetedPose
	 * @param animatedEffector
	 * @param retargetedEffector
	 * @return true if the chain's plane normals were used
	 */
	final public static boolean alignSegment(JointMotion basis, int animatedChainUpperExtremityIx, int animatedBaseJointIx, Array<Joint> animatedJoints, Transform[] absAnimatedPose, Transform[] absRetargetedPose, Vec3 animatedEffector, Vec3 retargetedEffector)
	{
		boolean isChain = false;

		final int animatedJointCount = animatedJoints.size();
		
		// use the three disconnected points to make a plane and use the difference between its normal
		if (animatedJointCount > 1)
		{
			alignChain(basis, animatedBaseJointIx, animatedJoints, absAnimatedPose, absRetargetedPose, animatedEffector, retargetedEffector);

			isChain = true;
		}
		else
		// align direction between last two joints
		{
			alignPair(animatedChainUpperExtremityIx, animatedBaseJointIx, absAnimatedPose, absRetargetedPose, animatedEffector, retargetedEffector);
		}

		return isChain;
	}

	/**
	 * Mark an animated chain as done when one of its effectors is degenerate
	 * @param animated
	 * @param animatedChainUpperExtremityIx
	 * @param animatedChainUpperExtremityJoint
	 * @param animatedBaseJoint
	 * @param animatedEffector
	 * @param retargetedEffector
	 * @param protectedJoints
	 * @param skippedJoints
	 * @return true if the chain was marked
	 */
final public static boolean tryMarkChain(JointMotion animated, int animatedChainUpperExtremityIx, Joint animatedChainUpperExtremityJoint, Joint animatedBaseJoint, Vec3 animatedEffector, Vec3 retargetedEffector, boolean[] protectedJoints, boolean[] skippedJoints)
{
	// Vectors shorter than 1e-5 count as zero, since a direction that short cannot define a
	// rotation.
	boolean unaligned = (animatedEffector.distance(Vec3.ZERO) < 1e-5f);
	unaligned = unaligned || (retargetedEffector.distance(Vec3.ZERO) < 1e-5f);

	if (unaligned)
	{
		// get all joints between base-end and end of animated chain
		Array<Joint> jointsInChain = getChainBetween(animated, animatedBaseJoint, animatedChainUpperExtremityJoint);

		// The base is not marked as skipped, so it can still be the base of other chains.
		jointsInChain.remove(0); // base
		for (Joint joint : jointsInChain) skippedJoints[animated.indexOf(joint)] = true;

		protectedJoints[animatedChainUpperExtremityIx] = true;

		return true;
	}

	return false;
}

	///
  /// UTILITY
  ///

	// concatenated rotation of all chain joints after the first
	private static void accumulateRotation(Array<Joint> chain, Quat rotation)
	{
		Quat jointRotation = new Quat();
		rotation.setIdentity();
		final int count = chain.size();
		for (int i = 1; i < count; ++i)
		{
			chain.get(i).keys.getValueAt(0).getRotation(jointRotation);
			rotation.multiply(rotation, jointRotation);
		}
	}

	// position of the chain's end relative to its first joint (or including the first joint's own transform)
	private static void chainPosition(Array<Joint> chain, Vec3 position, boolean includeFirst)
	{
		Transform accumulated = new Transform();
		Transform local = new Transform();
		Vec3 localPosition = new Vec3();
		Quat localRotation = new Quat();
		final int count = chain.size();
		for (int i = (!includeFirst ? 1 : 0); i < count; ++i)
		{
			Transform xfm = chain.get(i).keys.getValueAt(0);
			local.setIdentity();
			local.setPosition(xfm.getPosition(localPosition));
			local.setRotation(xfm.getRotation(localRotation));
			accumulated.multiply(accumulated, local);
		}
		accumulated.getPosition(position);
	}

	final static private float average(float[] values)
	{
		float total = 0.0f;
		final int count = values.length;
		for (int i = 0; i < count; ++i) total += values[i];
		// An empty array divides by zero and gives NaN.
		return total/count;
	}

	final public static Transform[] createTransforms(int count)
	{
		Transform[] transforms = new Transform[count];
		for (int i = 0; i < count; ++i) transforms[i] = new Transform();

		return transforms;
	}

	/**
	 * Returns the nearest masked proper ancestor, or null if none is masked. The joint itself is
	 * never tested.
	 */
	public final Joint findMaskedAncestor(JointMotion basis, Joint joint)
	{
		Joint result = null;

		while (joint.parent >= 0)
		{
			Joint checkJoint = basis.joints[joint.parent];
			int checkJointIx = joint.parent;
			
			if (jointMask[checkJointIx])
			{
				result = checkJoint;

				break;
			}
			joint = checkJoint;
		}

		return result;
	}

	final public Joint findJointByMappedName(String jointName, JointMotion jointMotion)
	{
		String jointMapping = jointNameMap.get(jointName);

		return (jointMapping == null ? null : jointMotion.getJoint(jointMapping));
	}

	/**
	 * Every masked joint needs an entry in jointNameMap that names a joint of source. Unmasked
	 * joints keep their bind pose.
	 */
	public final JointMotion createPose(String name, JointMotion source, float time)
	{
		JointMotion animated = duplicateWithRestKeys(name, model.skeleton.getBindPose());

		final int animatedJointCount = animated.joints.length; // includes joints from the basis that aren't masked

		Transform[] animatedAbsPoses = createTransforms(source.joints.length);

		// get the global joint transforms of the frame
		source.getAbsoluteKeys(animatedAbsPoses, time);

		// assign transforms of joints that match, convert to relative space afterwards
		animated.relativeToAbsolute();

		for (int i = 0; i < animatedJointCount; ++i)
		{
			if (!jointMask[i]) continue;

			Joint animatedJoint  = animated.joints[i];
			Joint referenceJoint = findJointByMappedName(animatedJoint.name, source);

			final int xfmIx = source.indexOf(referenceJoint);

			Transform referenceAbsTransform = animatedAbsPoses[xfmIx];
			Transform animatedAbsTransform = animatedJoint.keys.getValueAt(0);

			animatedAbsTransform.set(referenceAbsTransform);
			animatedJoint.keys.setValueAt(0, animatedAbsTransform);
		}

		// convert to relative space
		animated.absoluteToRelative();

		return animated;
	}

	/**
	 * Each branch is followed only down to its first masked joint, so the result holds the nearest
	 * masked descendants, not all of them.
	 */
	final public Array<Joint> getSelectedDescendants(JointMotion basis, Joint ancestor)
	{
		Array<Joint> descendants = new Array<Joint>();

		for (Joint child : basis.getChilds(ancestor))
		{
			collectSelectedJoints(descendants, basis, child);
		}

		return descendants;
	}

	private final void collectSelectedJoints(Array<Joint> joints, JointMotion basis, Joint jointIn)
	{
		if (jointMask[basis.indexOf(jointIn)])
		{
			joints.add(jointIn);
		}
		else for (Joint joint : basis.getChilds(jointIn))
		{
			collectSelectedJoints(joints, basis, joint);
		}
	}

	/**
	 * Retarget every key frame of the source motion onto the skeleton
	 */
	public final void retarget()
	{
		TreeSet<Float> keyTimes = new TreeSet<Float>();

		motion.jointMotion.listKeyTimes(keyTimes);

		// Key times come from the sorted set, so frames are processed in increasing time without
		// duplicates.
		float[] keyTimesArray = MathFunc.timeSetToArray(keyTimes);				

		int startFrame = 0;
		if (skipFirstKey) startFrame = MathFunc.clamp(1, 0, keyTimesArray.length-1);
		
		final int jointCount = sourceMotion.joints.length;

		// setup retargeted pose by duplicating rest keys from the hierarchy of the unmasked animation
		retargetedMotion = duplicateWithRestKeys("retargeted", sourceMotion);
	
		for (int i = 0; i < jointCount; ++i)
		{
			Joint joint = retargetedMotion.joints[i];
			Transform rest = joint.keys.getValueAt(0);
			
			// reset keys
			joint.keys.clear();

			for (int j = startFrame; j < keyTimesArray.length; ++j)
			{
				final float time = keyTimesArray[j];				
				joint.keys.insertOrdered(time, rest.clone(), j-startFrame);
			}	  	   
		}

		final int frameCount = keyTimesArray.length;
		
		IxleDex engine = IxleDex.get();
		IWorker worker = engine.getInternalWorker();
		boolean allowMultiThreading = engine.isParallelizeOnMultipleThreads();

		// Parallel work is skipped when there is no worker, when the worker is a WorkerQueue, or
		// when the engine disallows it.
		boolean useMultiThreading = !(worker == null | worker instanceof WorkerQueue | !allowMultiThreading);

		if (useMultiThreading)
		{
			TaskQueue<Boolean> taskQueue = new TaskQueue<Boolean>();

			for (int frameIx = startFrame; frameIx < frameCount; ++frameIx)
				{
				final int frame = frameIx;
				final int firstFrame = startFrame;
				taskQueue.queue(new Task<Boolean>((task) -> runFrameTask(keyTimesArray, frame, firstFrame, task)), worker);
				}

			// Blocks until every frame is written, so retargetedMotion is complete when this
			// returns in either mode.
			taskQueue.waitQueueEmpty();
		}
		else for (int frameIx = startFrame; frameIx < frameCount; ++frameIx)
			{
			retargetFrame(frameIx-startFrame, keyTimesArray[frameIx]);
			}
	}

	/**
	 * True when no joint except the last is masked. The last joint is the chain end and is not
	 * tested.
	 */
	final public boolean isUnmaskedChain(JointMotion animated, Array<Joint> animatedChain)
	{
		boolean good = true;

		// any bones from root to protected begin point are all unprotected?; if true use transform
		for (int i = 0; i < animatedChain.size()-1; ++i)
		{
			int jointIx = animated.indexOf(animatedChain.get(i));
			
			if (jointMask[jointIx])
			{
				good = false;
				break;
			}
		}

		return good;
	}

}
