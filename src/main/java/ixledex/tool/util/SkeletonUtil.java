/*
 * Derives per-joint data from a model's skeleton bind pose: a joint's skin matrix in world space,
 * its absolute orientation, and a bounding volume merged over every skinned geometry. Joints are
 * found by name with indexOf; a missing name throws in the first two methods and returns null in
 * getJointBv. Temporaries come from LocalMemory or MemoryStack, and every MemoryStack matrix is
 * freed before return.
 */
package ixledex.tool.util;

import com.ixledex.math.Mat4x4;
import com.ixledex.math.Quat;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.GeometryData;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public final class SkeletonUtil {
	private SkeletonUtil() {
	}

	public static Mat4x4 getJointSkinMatrix(Mat4x4 res, Model model, String nodePath) {
		model.getMatrix(res);

		int bone = model.skeleton.getBindPose().indexOf(nodePath);
		if (bone < 0)
			throw new IllegalArgumentException();

		// The model's world matrix is combined with that bone's skin matrix.
		res.multiply3x4(res, model.skinMatrices[bone]);

		return res;
	}

	public static Quat getJointAbsOrientation(Quat res, Model model, String bone) {
		res.setIdentity();

		LocalMemory local = LocalMemory.get();
		final Mat4x4 tmpMat1 = local.mtx_1;
		final Mat4x4 tmpMat2 = local.mtx_2;
		final Quat tmpQuat1 = local.q_1;
		final Quat tmpQuat2 = local.q_2;
		final Vec3 tmpVec1 = local.vec_1;

		model.getMatrix(tmpMat1);
		tmpMat1.getRotationAndScale(tmpQuat1, tmpVec1);

		// res starts as identity, so this leaves the model rotation, and the bind-pose joint
		// rotation is then applied on top of it.
		res.multiply(res, tmpQuat1);

		JointMotion motion = model.skeleton.getBindPose();
		int id = motion.indexOf(bone);

		if (id < 0)
			throw new IllegalArgumentException();

		motion.getAbsoluteMatrix(tmpMat2, id, 0);

		tmpMat2.getRotationAndScale(tmpQuat2, tmpVec1);

		res.multiply(res, tmpQuat2);

		return res;
	}

	public static IVolume<?> getJointBv(Model model, String joint, VolumeType type) {
		if (model.skeleton == null)
			return null;

		int bone = model.skeleton.getBindPose().indexOf(joint);

		if (bone < 0)
			return null;

		Mat4x4 matrix = MemoryStack.useMat();
		Mat4x4.multiply(matrix, model.getMatrix(), null);

		IVolume<?> bv = null;
		for (Mesh mesh : model.getMeshes())
			bv = getJointBv(model, mesh, bv, matrix, type, bone);

		MemoryStack.freeMat(matrix);

		return bv;
	}

	private static IVolume<?> getJointBv(Model model, Mesh mesh, IVolume<?> bv, Mat4x4 matrix, VolumeType type,
			int bone) {

		Mat4x4 tmp = MemoryStack.useMat();
		Mat4x4 meshMat = MemoryStack.useMat();

		Mat4x4.multiply(meshMat, matrix, mesh.getMatrix());
		// Without skin matrices, the mesh matrix alone places the bone volume.
		Mat4x4 jointMat = model.skinMatrices != null ? Mat4x4.multiply(tmp, meshMat, model.skinMatrices[bone])
				: meshMat;

		for (GeometryData geo : mesh.getGeometries()) {
			if (!geo.getVertices().hasSkinning())
				continue;

			bv = Volumes.concatenate(bv, geo.getVertices().skin.getBoneBvs(model.skeleton, geo, type)[bone], jointMat);
		}

		// Children get meshMat as their parent matrix, so transforms build up down the mesh
		// hierarchy.
		for (Mesh child : mesh.getChilds())
			bv = getJointBv(model, child, bv, meshMat, type, bone);

		// Freed in reverse order of use, matching the stack discipline.
		MemoryStack.freeMat(meshMat);
		MemoryStack.freeMat(tmp);

		return bv;
	}
}
