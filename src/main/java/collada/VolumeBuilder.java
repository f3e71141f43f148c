/*
 * Builds bounding volumes for meshes, model trees, skinned vertex buffers and lists of
 * already-transformed volumes. There are two strategies, chosen by the optimize flag. The computed
 * builder gathers the vertex positions that faces actually reference and passes them to
 * VolumeComputer. The precomputed builder reuses the volume each geometry already stores.
 * Recursive walks over mesh and model children multiply each node's matrix onto its parent's
 * transform and fold every result into one running volume through Volumes.concatenate. Each level
 * borrows a temporary matrix from MemoryStack and returns it before that level returns.
 */
package collada;

import com.ixledex.animation.KeyRange;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.SkinVertices;
import com.ixledex.model.VertexData;
import com.ixledex.util.Array;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeComputer;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

public abstract class VolumeBuilder {

	/**
	 * Both builders are stateless singletons shared by every static entry point; optimize=true
	 * selects computedBuilder and false selects precomputedBuilder.
	 */
	private static final ComputedVolumeBuilder computedBuilder = new ComputedVolumeBuilder();
	private static final PrecomputedVolumeBuilder precomputedBuilder = new PrecomputedVolumeBuilder();
	
	VolumeBuilder () {
	}
	
	public static final IVolume<?> createMeshVolume (
		int volumeOptions, Mesh mesh, boolean optimize, boolean applyTransform, boolean onlyDir, boolean checkVisible, boolean checkCulled
	) {
		// The walk starts with no accumulated volume and a null parent transform.
		return addMeshVolumes(optimize?computedBuilder:precomputedBuilder, VolumeOptions.getType(volumeOptions), mesh, null, null, applyTransform, onlyDir, checkVisible, checkCulled);
	}

	/** Combines the volumes of the given model and its children. **/
	public static final IVolume<?> createModelVolume (
		int volumeOptions, Model model, int lodLevel, boolean optimize, boolean applyTransform, boolean checkVisible, boolean checkCulled
	) {
		return addModelVolumes(optimize?computedBuilder:precomputedBuilder, VolumeOptions.getType(volumeOptions), model, lodLevel, null, null, applyTransform, checkVisible, checkCulled);
	}
	
	private static final IVolume<?> skeletonVolume (Model model, Mat4x4 transform, VolumeType volumeType) {
		// Always uses the computed builder, because the precomputed one throws from boneVolume.
		return computedBuilder.boneVolume(volumeType, transform, model.skeletonAbsoluteMatrices);
	}	

	/** computes the volume of the vertices of a skinned vertex buffer that are influenced by the given bone. **/
	public static final IVolume<?>computeSkinnedVolume (VolumeType volumeType, Vec3Array positions, SkinVertices skinVertices, int boneIndex) {
		// A null position buffer gives no volume; a buffer with no skin data yields the volume of
		// all its positions, whatever boneIndex is.
		if (positions==null) return null;
		if (skinVertices==null) {
			return VolumeComputer.compute(volumeType, positions, positions.length);
		}
		
		final Vec3 temptvr = new Vec3();
		
		// Sized for the worst case where every vertex uses the bone; only the first currentSize
		// slots are filled and passed on.
		final Vec3Array vertices = new Vec3Array(positions.length);
			
		final int len = positions.length;
		int currentSize = 0;
		
		for (int i=0; i<len; i++) {
			final SkinVertex skinVertex = skinVertices.get(i);
			// Only the active weights are scanned. For example, ids {3,5,0,0} with two active
			// weights and boneIndex 5 selects the vertex, while boneIndex 0 does not.
			final int boneCount = skinVertex.countActiveWeights();
			
			boolean containsBone = false;
			for (int j=0; j<boneCount; j++) {
				int id = skinVertex.ids[j];
				if (id==boneIndex) {
					containsBone = true;
					break;
				}
			}
			
			if (containsBone) {
				positions.get(i, temptvr);
				vertices.set(currentSize++, temptvr);
			}		
		}
		
		// No vertex is influenced by the bone, so there is nothing to bound.
		if (currentSize==0) return null;
		return VolumeComputer.compute(volumeType, vertices, currentSize);
	}

	public static final IVolume<?>createGeometryVolume (VolumeType volumeType, GeometryData geometry, VertexData prev, VertexData next) {
		// No transform is passed, so the result stays in the geometry's own space.
		return computedBuilder.blendedVolume(volumeType, null, geometry, prev, next);
	}
	
	abstract IVolume<?>geometryVolume (VolumeType volumeType, Mat4x4 transform, GeometryData geometry);
	abstract IVolume<?>blendedVolume (VolumeType volumeType, Mat4x4 transform, GeometryData geometry, VertexData prev, VertexData next);
	abstract IVolume<?>boneVolume (VolumeType volumeType, Mat4x4 transform, Mat4x4[] bones);
	
	private static IVolume<?> addMeshVolumes (VolumeBuilder builder, VolumeType volumeType, Mesh mesh, IVolume<?> volume, Mat4x4 parentTransform, boolean applyTransform, boolean onlyDir, boolean checkVisible, boolean checkCulled) {
		// A hidden or culled mesh is skipped together with all its children, and the running
		// volume is returned unchanged; these returns happen before any matrix is borrowed.
		if (checkVisible && !mesh.isVisible()) return volume;
		if (checkCulled && mesh.isCulled()) return volume;
		
		// tempm is freed only after the children are walked, because transform may be this same
		// matrix and children read it as their parent transform.
		final Mat4x4 tempm = MemoryStack.useMat();
		
		// With applyTransform false, the parent transform is used as-is and the mesh's own matrix
		// is ignored.
		final Mat4x4 transform = applyTransform ? Mat4x4.multiply(tempm, parentTransform, mesh.getMatrix(tempm)) : parentTransform;
			
		final Array<GeometryData> geometries = mesh.getGeometries();
		
		IVolume<?> sumVolume = volume;
		for (int i=0; i<geometries.size(); i++) {
			final GeometryData geom = geometries.get(i);
			sumVolume = Volumes.concatenate(sumVolume, builder.geometryVolume(volumeType, transform, geom));
		}
		
		// onlyDir limits the result to this mesh's own geometries. Children are always walked with
		// applyTransform=true and onlyDir=false, so every descendant is included.
		if (!onlyDir) {
			final Array<Mesh> childs = mesh.getChilds();
			for (int i=0; i<childs.size(); i++) {
				sumVolume = addMeshVolumes(builder, volumeType, childs.get(i), sumVolume, transform, true, false, checkVisible, checkCulled);
			}
		}
		
		MemoryStack.freeMat(tempm);
		
		return sumVolume;
	}
	private static IVolume<?>addModelVolumes (VolumeBuilder builder, VolumeType volumeType, Model model, int lodLevel, IVolume<?> volume, Mat4x4 parentTransform, boolean applyTransform, boolean checkVisible, boolean checkCulled) {
		if (checkVisible && !model.isVisible()) return volume;
		if (checkCulled && model.isCulled()) return volume;
		
		final Mat4x4 tempm = MemoryStack.useMat();
		
		final Mat4x4 transform = applyTransform ? Mat4x4.multiply(tempm, parentTransform, model.getMatrix(tempm)) : parentTransform;
		
		IVolume<?> sumVolume = volume;
		// Only the meshes of the requested LOD level contribute; child models are walked with the
		// same lodLevel.
		final Array<Mesh> meshes = model.getMeshes(lodLevel);
		for (int i=0; i<meshes.size(); i++) {
			sumVolume = addMeshVolumes(builder, volumeType, meshes.get(i), sumVolume, transform, true, false, checkVisible, checkCulled); 
		}
		final Array<Model> childs = model.getChilds();
		for (int i=0; i<childs.size(); i++) {
			sumVolume = addModelVolumes(builder, volumeType, childs.get(i), lodLevel, sumVolume, transform, true, checkVisible, checkCulled); 
		}
		// The skeleton is used only when no mesh or child produced a volume, for example a model
		// whose geometry is all hidden but which has bone matrices.
		if (sumVolume==null && model.skeletonAbsoluteMatrices!=null) {
			sumVolume = Volumes.concatenate(sumVolume, skeletonVolume(model, transform, volumeType));
		}
		
		MemoryStack.freeMat(tempm);
		
		return sumVolume;
	} 
	
	/** combines a series of volume and their respective matrices. **/	
	public static final IVolume<?> combineVolumes (Mat4x4[] transforms, IVolume<?>[] volumes) {
		// transforms is indexed in parallel with volumes and must be at least as long. Null
		// volumes are skipped, and the sum is converted to an axis-aligned volume.
		final int len = volumes.length;
		IVolume<?> sumVolume = null;
		for (int i=0; i<len; i++) {
			final Mat4x4 transform = transforms[i];
			final IVolume<?> volume = volumes[i];
			if (volume!=null) sumVolume = Volumes.concatenate(sumVolume, volume, transform);
		}
		return Volumes.toAxisAligned(sumVolume);
	}
	
	/**
	 * Supports only geometryVolume; the blended and bone variants throw IllegalStateException.
	 */
	static final class PrecomputedVolumeBuilder extends VolumeBuilder {

		private PrecomputedVolumeBuilder () {
		}

		@Override
		final IVolume<?>geometryVolume(VolumeType volumeType, Mat4x4 transform, GeometryData geometry) {
			// Concatenating the stored volume onto null with the transform yields that volume
			// placed in the parent's space.
			return Volumes.concatenate(null, geometry.getVolume(volumeType.volumeOptions), transform);
		}

		@Override
		final IVolume<?>blendedVolume(VolumeType volumeType, Mat4x4 transform, GeometryData geometry, VertexData prev, VertexData next) {
			throw new IllegalStateException();
		}

		@Override
		final IVolume<?>boneVolume(VolumeType volumeType, Mat4x4 transform, Mat4x4[] bones) {
			throw new IllegalStateException();
		}
	}
	
	static final class ComputedVolumeBuilder extends VolumeBuilder {
		
		private ComputedVolumeBuilder () {
		}
		
		@Override
		final IVolume<?>geometryVolume(VolumeType volumeType, Mat4x4 transform, GeometryData geometry) {
			// The range either holds a single key or lies between a previous and next key with
			// blend factor T.
			final KeyRange<VertexData> range = geometry.getVertexDataRange();
			if (range.isSingleValue()) {
				return blendedVolume(volumeType, transform, geometry, range.getSingleValue(), null);
			}
			
			final IVolume<?> prevVolume = blendedVolume(volumeType, transform, geometry, range.getPrevious(), null);
			final IVolume<?> nextVolume = blendedVolume(volumeType, transform, geometry, range.getNext(), null);
			// If only one side produced a volume, that side is returned without interpolation.
			if (prevVolume==null || nextVolume==null) return prevVolume!=null ? prevVolume : nextVolume;
			
			// The clone receives the interpolated result, so prevVolume and nextVolume are not
			// modified. T picks a point between the two volumes.
			return prevVolume.clone().interpolate(prevVolume, nextVolume, range.getT());
		}
		
		
		@Override
		final IVolume<?>blendedVolume(VolumeType volumeType, Mat4x4 transform, GeometryData geometry, VertexData prev, VertexData next) {
			// Without geometry or a first key frame there is nothing to bound.
			if (geometry==null || prev==null) return null;
			
			geometry.onVerticesAccess(false, false);
			
			// Marks each vertex index used by at least one face, so unreferenced vertices are left
			// out and shared ones count once. For example, faces (0,1,2) and (2,1,3) give
			// currentSize 4.
			final boolean[] containedIndices = new boolean[prev.positions.length];
			
			final Faces faces = geometry.getFaceData().faces;
			final int[] triangle = new int[3]; // optmize this, use 3 counters instead ?
			int currentSize = 0;
			
			final int len = faces.getNumFaces(); 
			for (int face=0; face<len; face++) {
				faces.get(face, triangle);
				for (int index=0; index<3; index++) {
					int i = triangle[index];
					if (containedIndices[i]==false) {
						containedIndices[i] = true;
						currentSize++;
					}
				}
			}
			
			if (currentSize==0) {
				return null;
			}
			
			final Vec3 tempv1 = new Vec3();
			final Vec3 tempv2 = new Vec3();
			final Vec3Array vertices = new Vec3Array(currentSize);
			
			currentSize = 0;
			
			// The second pass copies marked vertices in index order, so the array fills exactly to
			// the size counted above.
			for (int i=0; i<prev.positions.length; i++) {
				if (!containedIndices[i]) continue;
				
				prev.positions.get(i, tempv1);
				
				// TODO surely could be further optimized, need benchmark tho
				if (next!=null) {
					next.positions.get(i, tempv2);
					tempv1.add(tempv2);
				}
				
				// Each point is transformed in place, so the computed volume is already in the
				// parent's space.
				if (transform!=null) {
					transform.multiply(tempv1, tempv1);
				}
				
				vertices.set(currentSize++, tempv1);
			}
			
			// vertices.length equals the count from the first pass.
			return VolumeComputer.compute(volumeType, vertices, vertices.length);
		}

		@Override
		final IVolume<?>boneVolume(VolumeType volumeType, Mat4x4 transform,	Mat4x4[] bones) {
			// Each bone contributes its world translation as one point, so n bones give n points.
			// The bones array must not be null.
			final Vec3 tempv = new Vec3();
			final Vec3Array vertices = new Vec3Array(bones.length);
			for (int i=0; i<bones.length; i++) {
				final Mat4x4 matrix = bones[i]; 
				matrix.getTranslationWorld(tempv);
				if (transform!=null) {
					transform.multiply(tempv, tempv);
				}
				vertices.set(i, tempv);
			}
			return VolumeComputer.compute(volumeType, vertices, vertices.length);
		}
	}
	
}
