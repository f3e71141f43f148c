/*
 * Reads a BVH motion file into a skeleton and one animation. readJoint parses the HIERARCHY block
 * recursively into the flat joints list. readFrames then reads the MOTION values, using each
 * joint's channel count from that list. buildModel finally turns the offsets into a bind pose and
 * the per-frame channel values into keyed transforms. The three calls share joints, frameCount and
 * frameTime, so they must run in that order.
 */
package collada;

import com.ixledex.animation.Animation;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;

/**
 * Joints are stored in the order they are read, parents before children, and frames are stored per
 * joint in that same order.
 */
public final class BvhParser
{
	/**
	 * Channels stay null unless a CHANNELS line is read, and end sites get no frames; each frames
	 * entry holds one value per channel, in channel order.
	 */
	public static final class JointData
	{
		String name;
		JointData parent;
		boolean isEnd;
		String[] channels;
		Vec3 offset;
		
		final Array<float[]> frames = new Array<float[]>();

		JointData() {}
	}

	/**
	 * A flat list in read order; buildModel uses positions in it as joint indices, and indexOf
	 * into it gives the parent index.
	 */
	private final Array<JointData> joints = new Array<JointData>();
	private int frameCount;
	private float frameTime;

	/**
	 * Builds a bind pose from the joint offsets, then, when frames exist, one animation whose
	 * first frame replaces the bind pose.
	 */
	public final void buildModel(Model model, ModelReaderSettings settings)
	{
		// bind-pose
		final int numJoints = joints.size();
		// Index i in this array, the joints list and the bind-pose joints all refer to the same
		// joint.
		final Joint[] jointArray = new Joint[numJoints];
		for (int i=0; i<numJoints; i++)
		{
			JointData jd = joints.get(i);

			Joint j = new Joint(jd.name);
			if (jd.parent != null)
				j.setParent(joints.indexOf(jd.parent));

			// Every joint gets a key at time 0, with or without an OFFSET, so that frame 0 always
			// has a bind-pose key to overwrite later.
			if (jd.offset != null)
			{
				Transform t = new Transform();
				t.setPosition(jd.offset);
				j.keys.insert(0f, t);
			}
			else
			{
				Transform t = new Transform();
				j.keys.insert(0f, t);
			}

			jointArray[i] = j;
		}

		JointMotion bindpose = new JointMotion("bind-pose", jointArray);
		Skeleton skeleton = new Skeleton(bindpose);
		model.skeleton = skeleton;
		model.addAnimationBindPose();

		// motion
		Vec3 offset = new Vec3();
		Quat localRotation = new Quat();
		Quat rotX = new Quat();

		// With no frames, the model keeps only the bind pose and no motion animation is added.
		if (frameCount > 0)
		{
			JointMotion motion = bindpose.duplicateHierarchy(settings.getDefaultSkinAnimName());

			// Motion joints share indices with the joints list, because the motion duplicates the
			// bind-pose hierarchy built from it.
			for (int i=0; i<motion.joints.length;i++)
			{
				final JointData jd = joints.get(i);
				final Joint joint = motion.joints[i];
				final Joint bposej = jointArray[i];

				for (int j=0; j<frameCount; j++)
				{
					Transform t = new Transform();

					// End sites have no channels or frame data, so they only keep their fixed
					// offset.
					if (jd.isEnd == false)
					{
						// Position channels replace single offset components, so a joint that has
						// only rotation channels keeps its OFFSET as its position in every frame.
						offset.set(jd.offset);
						localRotation.setIdentity();

						// Frame j's values for this joint, as stored by readFrames; the list is
						// indexed by frame number.
						float[] frameData = jd.frames.get(j);
						// Channels apply in file order; each rotation is multiplied on the right,
						// so the rotation listed first is the outermost.
						for (int l=0; l<jd.channels.length; l++)
						{
							String channel = jd.channels[l];
							// Values are read by channel position, so an unrecognised channel name
							// still uses up its slot, and the channels after it keep their
							// indices.
							float value = frameData[l];

							if ("Xposition".equals(channel))
							{
								offset.x = value;
							}
							else if ("Yposition".equals(channel))
							{
								offset.y = value;
							}
							else if ("Zposition".equals(channel))
							{
								offset.z = value;
							}
							else
							{
								Vec3 axis;
								if ("Xrotation".equals(channel))
									axis = Vec3.AXIS_X;
								else if ("Yrotation".equals(channel))
									axis = Vec3.AXIS_Y;
								else if ("Zrotation".equals(channel))
									axis = Vec3.AXIS_Z;
								else continue;

								// BVH angles are in degrees, so they are converted to radians
								// before the quaternion is built.
								rotX.setAxisAngle(axis, MathFunc.toRadians(value));
								localRotation.multiply(localRotation, rotX);
							}
						}

						t.setPosition(offset);
						t.setRotation(localRotation);
					}
					else if (jd.offset != null)
					{
						// An end site with no OFFSET keeps the identity transform.
						t.setPosition(jd.offset);
					}

					// For example, frame 3 at a frameTime of 0.04 gets a key at 0.12.
					float time = j * frameTime;
					joint.keys.insert(time, t);

					// Frame 0 overwrites the bind-pose key, so the bind pose matches the first
					// frame of motion.
					if (j == 0)
					{
						Transform bind = bposej.keys.getValueAt(0);
						bind.set(t);
						bposej.keys.setValueAt(0, bind);
					}
				}
			}

			Animation anim = new Animation();
			// Keys sit at j * frameTime, so the last key, at index frameCount-1, is the end; e.g.
			// 10 frames at 0.5 gives an end of 4.5.
			anim.end = (frameCount-1) * frameTime;
			model.addAnimation(anim, motion);
		}
		
		// prepare for use
		HashMap<Integer, Integer> boneMap = skeleton.sort();
		skeleton.makeBindPoseMatrices();
		
		// When sort returns a map, the model is passed to applySort with it; when it returns null,
		// nothing is remapped.
		if (boneMap != null)
			skeleton.applySort(model, boneMap);
		
		// Selects the motion animation when one was added after the bind pose, otherwise the bind
		// pose.
		model.getAnimationContext().setAnimation(model.getAnimation(model.getNumAnimations() > 1 ? 1 : 0));
	}

	public final void readFrames(FileTokenizer tk) throws IOException
	{
		tk.nextString(); // Frames:
		// Expects the tokens "Frames:", the count, "Frame", "Time:" and the value; the label
		// tokens are read but never checked.
		frameCount = tk.nextInt();
		tk.nextString(); // Frame
		tk.nextString(); // Time:
		frameTime = tk.nextFloat();

		// Values are read per frame in joint order, skipping end sites, matching the channel
		// counts from the hierarchy.
		for(int i=0; i<frameCount; i++)
		{
			for (JointData joint : joints)
			{
				if (joint.isEnd)
					continue;

				// The number of values per joint comes from the channels readJoint stored, so the
				// hierarchy must be read first.
				float[] frameData = new float[joint.channels.length];
				for (int l=0; l<frameData.length; l++)
				{
					frameData[l] = tk.nextFloat();
				}
				joint.frames.add(frameData);
			}
		}
	}

	/**
	 * The joint is added before its children are read, so parents always precede their children in
	 * the list.
	 */
	public final void readJoint(FileTokenizer tk, JointData parent, String name, boolean isEnd) throws IOException
	{
		// The caller has already read the joint's name, or "End Site"; this call starts before the
		// joint's opening brace.
		JointData joint = new JointData();
		joint.name = name;
		joint.parent = parent;
		joint.isEnd = isEnd;
		joints.add(joint);
		
		// The brace depth inside this joint: 0 before its "{", and 1 inside its own block, since
		// nested blocks are consumed by the recursive calls.
		int bcount = 0;
		// If tokens run out before the closing brace, the method returns without an error, keeping
		// what it has read.
		while(tk.hasMoreTokens())
		{
			String token = tk.nextString();

			if (token.equals("#"))
			{
				// comment
				tk.ignoreLine();
			}
			else if (token.equals("{"))
			{
				bcount++;
			}
			else if (token.equals("}"))
			{
				bcount--;
				// Only the brace that closes this joint's own block ends this call; braces of
				// nested joints are consumed by the recursive calls.
				if (bcount > 0) continue;
				// A "}" met before this joint's "{" drives the depth below zero.
				if (bcount < 0) throw new IOException("Non closing bracket");
				break;
			}
			else if (bcount == 1)
			{
				if ("OFFSET".equals(token))
				{
					// Three floats, read in X, Y, Z order.
					joint.offset = new Vec3(tk.nextFloat(),tk.nextFloat(), tk.nextFloat());
				}
				else if ("CHANNELS".equals(token))
				{
					int numChannels = tk.nextInt();
					String[] channels = new String[numChannels];
					for(int i=0; i<channels.length; i++)
					{
						channels[i] = tk.nextString();
					}
					joint.channels = channels;
				}
				else if ("JOINT".equals(token))
				{
					String name2 = tk.nextString();
					// The recursive call reads the child's whole block, so this joint's brace
					// depth is unchanged when it returns.
					readJoint(tk, joint, name2, false);
				}
				else if ("End".equals(token))
				{
					tk.nextString(); // Site
					// End sites are named after their parent plus "End"; for example, "LeftHand"
					// gives "LeftHandEnd".
					readJoint(tk, joint, joint.name+"End", true);
				}
			}
		}
	}
}
