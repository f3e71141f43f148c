/*
 * Turns parsed layers, polygon lists, polygon tags, vertex maps and an optional scene into a Model
 * with a skeleton, animations, materials and meshes. load drives the work in a fixed order. First,
 * buildSkeleton scans every layer for bone polygons and fills the shared bones list. Next, the
 * layers are reduced to root layers with children. Then each layer's surfaces are registered as
 * materials, and uvMappings and smoothAngles are filled under the index each material receives.
 * Last, buildMesh walks each root layer, and buildMeshGeometry reads those maps, plus bones
 * (non-null means skinning), to emit indexed geometry. The caller must fill materialNames and
 * meshNodes before load, since tag indices and layers are resolved through them.
 */
package collada;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyData;
import com.ixledex.io.Stream;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.VecByteArray;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.SkinData;
import com.ixledex.model.SkinVertex;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.util.FacesIndexed;
import com.ixledex.model.reader.util.GeometryIndexed;
import com.ixledex.model.reader.util.VertexIndexed;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Internal class for loading LWO model data into a Model.
 */
public final class ModelLoader
{
	/* ========================================   Members   ======================================== */
	private Model model;
	/**
	 * Holds the result of buildSkeleton (null when there are no bone points); buildMeshGeometry
	 * assigns it to the model when skinning.
	 */
	private Skeleton skeleton;
	/**
	 * Supplies the lighting mode, smooth angle, default skin animation name and texture name
	 * mapping; set by load before anything reads it.
	 */
	private ModelReaderSettings settings;
	/**
	 * Tag names referenced by subchunk entries.
	 */
	Array<String> materialNames;
	/**
	 * Stays null unless buildSkeleton finds bone points; buildMeshGeometry treats a non-null list
	 * as the signal to build skin data.
	 */
	private Array<LwoLoader.BoneBinding> bones;
	/**
	 * Keyed by the material count at the moment each material was added, so the key matches that
	 * material's index; buildMeshGeometry looks it up with each geometry's material key.
	 */
	private final HashMap<Integer, LwoLoader.TextureLayer> uvMappings = new HashMap<>();
	/**
	 * Same keying as uvMappings; read per polygon material index when faces are stored.
	 */
	private final HashMap<Integer, Float> smoothAngles = new HashMap<>();
	/**
	 * Used by buildSkeleton to pick the scene armature that belongs to this model.
	 */
	private final String fileName;
	/**
	 * Mesh nodes; reduced to the root nodes by load.
	 */
	Array<LwoLoader.Layer> meshNodes;


	/* ========================================   Constructors   ======================================== */
	ModelLoader(String fileName) {

		this.fileName = fileName;
		this.meshNodes = new Array<>();
	}


	/* ========================================   Private   ======================================== */
	private static int findChunkIndex(LwoLoader.PolygonTags subchunk, int polygonIndex) {

		// A missing subchunk reads as untagged, letting callers apply their defaults (no name,
		// smooth group 1).
		if (subchunk == null) return -1;

		// Fast path for tags listed in polygon order: for entries (0,a),(1,b),(2,c), polygon 1 is
		// found at position 1 without scanning; otherwise the full scan below runs.
		if (subchunk.entries.size() > polygonIndex) {
			LwoLoader.PolygonTag entry = subchunk.entries.get(polygonIndex);
			if (entry.polygon == polygonIndex) return entry.tag;
		}

		for (LwoLoader.PolygonTag entry : subchunk.entries) {
			if (entry.polygon == polygonIndex) return entry.tag;
		}

		// No entry names this polygon.
		return -1;
	}

	/**
	 * Builds the root layer's geometry and attaches non-empty descendants; returns null when
	 * neither exists so load skips empty root layers.
	 */
	private Mesh buildMesh(LwoLoader.Layer meshNode) throws IOException {

		Mesh mesh = buildMeshGeometry(meshNode);

		for (LwoLoader.Layer childNode : meshNode.children) {
			addChildMeshes(childNode, mesh);
		}

		if (mesh.getNumGeometries() <= 0 && !mesh.hasChilds()) return null;

		return mesh;
	}

	/**
	 * Creates Skeleton from chunks loaded from LWO file.
	 */
	private Skeleton buildSkeleton(AnimationTypes.LwsScene scene) throws IOException {

		// Without a scene, no skeleton is made and bones stays null, so meshes are built without
		// skin.
		if (scene == null) return null;

		AnimationTypes.Armature animSource = scene.findArmature(fileName);

		// A second lookup runs only when the file name gave no armature and the scene has at least
		// one.
		if (animSource == null && !scene.armatures.isEmpty()) {
			animSource = scene.findArmature(".lwo");
		}

		// Collect joints
		HashMap<Integer, LwoLoader.JointNode> jointNodes = new HashMap<>();
		// Runs over every layer before load reduces the list to roots, so bone polygons in child
		// layers count too. Each distinct point used by a bone polygon becomes one joint named by
		// insertion order: polygons (5,2) and (2,7) give joints "0","1","2" for points 5, 2 and 7.
		for (LwoLoader.Layer meshNode : meshNodes) {

			for (LwoLoader.PolygonList chunk : meshNode.polygonLists) {

				if (chunk.type != LwoLoader.PolygonType.BONE) continue;

				for (LwoLoader.Polygon polygon : chunk.polygons) {

					for (int i = 0; i < polygon.vertexIndices.length; i++) {

						int pointIndex = polygon.vertexIndices[i];
						if (jointNodes.containsKey(pointIndex)) continue;

						Vec3 jointPos = meshNode.channels.positions.value.get(pointIndex, new Vec3());
						jointNodes.put(pointIndex, new LwoLoader.JointNode(Integer.toString(jointNodes.size()), jointPos));
					}
				}
			}
		}

		// No bone points means no skeleton, and bones is left null.
		if (jointNodes.isEmpty()) return null;

		// Collect joint bindings
		bones = new Array<>();
		for (LwoLoader.Layer meshNode : meshNodes) {

			for (LwoLoader.PolygonList chunk : meshNode.polygonLists) {

				if (chunk.type != LwoLoader.PolygonType.BONE) continue;

				// Only the first BONE, BNWT and BNUP subchunks are used; their tag indices resolve
				// to names through materialNames.
				LwoLoader.PolygonTags itemSC = null;
				for (LwoLoader.PolygonTags subchunk : chunk.tags) {
					if (subchunk.type == LwoLoader.SubTag.BONE) {
						itemSC = subchunk;
						break;
					}
				}

				LwoLoader.PolygonTags weightSC = null;
				for (LwoLoader.PolygonTags subchunk : chunk.tags) {
					if (subchunk.type == LwoLoader.SubTag.BNWT) {
						weightSC = subchunk;
						break;
					}
				}

				LwoLoader.PolygonTags restSC = null;
				for (LwoLoader.PolygonTags subchunk : chunk.tags) {
					if (subchunk.type == LwoLoader.SubTag.BNUP) {
						restSC = subchunk;
						break;
					}
				}

				for (int polygonIndex = 0; polygonIndex < chunk.polygons.size(); polygonIndex++) {

					LwoLoader.Polygon polygon = chunk.polygons.get(polygonIndex);
					String name = findChunkName(itemSC, polygonIndex);

					String weightName = findChunkName(weightSC, polygonIndex);
					String restName = findChunkName(restSC, polygonIndex);

					// Weight channel chosen by the BNWT name; null when the polygon has no such
					// tag or no float channel has that name.
					LwoLoader.NamedValue<Float[]> aw = findNamedData(meshNode, weightName);

					// Find rest pose
					try {
						SceneReader2.parseVector(restName);
					} catch (Exception ignored) {
					}

					// Checks existing bindings against this name before adding a new one.
					boolean addBinding = true;
					for (LwoLoader.BoneBinding binding : bones) {
						if (binding.name == name) {
							addBinding = false;
							break;
						}
					}

					if (addBinding) {

						// The polygon's first point is this joint, its second (if present) the
						// parent joint.
						LwoLoader.JointNode thisNode = jointNodes.get(polygon.vertexIndices[0]);
						LwoLoader.JointNode parentNode = (polygon.vertexIndices.length < 2) ? null : jointNodes.get(polygon.vertexIndices[1]);

						if (parentNode != null) {
							thisNode.parent = parentNode;
							if (thisNode.parent == null) {
								throw new IOException("Unexpected error: Joint not found.");
							}
						}

						LwoLoader.BoneBinding binding = new LwoLoader.BoneBinding();
						binding.name = name;
						// Position in bones; also the fallback index into the armature's bone list
						// when no bone matches by name.
						binding.index = bones.size();
						binding.node = thisNode;
						binding.parent = parentNode;
						binding.weights = aw;

						if (animSource != null) {
							binding.track = animSource.findBone(binding.name);
							if (binding.track == null) binding.track = animSource.bones.get(binding.index);

							// When the tags gave no weight map, the track's weight map name is
							// tried instead.
							if (binding.track != null && binding.weights == null) {
								binding.weights = findNamedData(meshNode, binding.track.weightMapName);
							}
						}

						bones.add(binding);
					}
				}
			}
		}

		// Create joint motion

		JointMotion bindPoseMotion = new JointMotion("bind-pose", new Joint[jointNodes.size()]);

		// Joint order follows the HashMap's iteration order. Parents are resolved in a second pass
		// because a parent can sit later in the array.
		int jc = 0;
		for (LwoLoader.JointNode jn : jointNodes.values()) {
			bindPoseMotion.joints[jc] = jn.joint;
			jc++;
		}

		for (LwoLoader.JointNode jn : jointNodes.values()) {
			if (jn.parent != null) {
				jn.joint.setParent(bindPoseMotion.indexOf(jn.parent.joint));
			}
		}

		// Create skeleton
		Skeleton skeleton = new Skeleton(bindPoseMotion);

		// The skeleton is attached and the bind pose registered on the model before the skeleton
		// is sorted.
		this.model.skeleton = skeleton;
		this.model.addAnimationBindPose();

		skeleton.sort();

		// Joint indices are looked up only after sort(), so they match the joint order the
		// skeleton ends with; later steps index joint arrays with them.
		for (LwoLoader.BoneBinding binding : bones) {
			binding.jointIndex = bindPoseMotion.indexOf(binding.node.joint);
			binding.parentJointIndex = (binding.parent != null) ?
					bindPoseMotion.indexOf(binding.parent.joint) : -1;
		}

		/* ====================================================================================================
		 * 		Create Animation
		 * ====================================================================================================*/

		int bc = bindPoseMotion.joints.length;
		// The number of animation keys is derived from the resource as lastKeyIndex minus
		// firstKeyIndex plus one; with lastKeyIndex 10 and firstKeyIndex 4 there are 7 key frames,
		// and a value of 0 or less skips animation entirely.
		int kc = scene.lastKeyIndex - scene.firstKeyIndex + 1;
		// Animation needs joints, a positive key count and an armature; otherwise only the bind
		// pose exists.
		if (bc > 0 && kc > 0 && animSource != null) {

			JointMotion animMotion;

			// The animated motion shares the bind pose hierarchy and starts without keys; the
			// steps below fill it.
			animMotion = bindPoseMotion.duplicateHierarchy(this.settings.getDefaultSkinAnimName());

			Joint[] bindPoseJoints = animMotion.joints;

			// Keys before firstKeyIndex in each track are skipped, so copying starts at that frame
			// index.
			copyAnimationKeys(bindPoseJoints, scene.firstKeyIndex);

			// Order matters: parents without keys get offset keys only after copying, then missing
			// bind rotations are filled, first for each bound joint and then also for its parent.
			applyBindOffsets(bindPoseJoints);
			adjustRootRotations(bindPoseMotion.joints, bindPoseJoints, false);
			adjustRootRotations(bindPoseMotion.joints, bindPoseJoints, true);

			TreeSet<Float> keyTimes = new TreeSet<>();
			animMotion.listKeyTimes(keyTimes);
			float[] times = MathFunc.timeSetToArray(keyTimes);

			// Keys at times 0, 0.5 and 1.0 give start 0, end 1.0 and loopDuration 0.5; a single
			// key gives loopDuration 0.
			float firstTime = times[0];
			float lastTime = times[times.length - 1];
			float lastButOneTime = (times.length > 1) ? times[times.length - 2] : firstTime;

			Animation a = new Animation();
			a.start = firstTime;
			a.end = lastTime;
			a.loop = a.start;
			a.loopDuration = lastTime - lastButOneTime;

			model.addAnimation(a, animMotion);
		}

		// Keys above are edited as absolute transforms; only then are the bind pose and every
		// motion converted to parent-relative form and bind pose matrices built from them.
		skeleton.getBindPose().absoluteToRelative();
		for (int i = 0; i < skeleton.getNumMotions(); i++) {
			skeleton.getMotion(i).absoluteToRelative();
		}

		skeleton.makeBindPoseMatrices();

		int na = this.model.getNumAnimations();
		if (na > 0) {

			// Picks the second animation when there is more than one, otherwise the only one.
			int ai = (na > 1) ? 1 : 0;

			Animation a = model.getAnimation(ai);
			model.getAnimationContext().setAnimation(a);
		}

		return skeleton;
	}

	/**
	 * Turns a polygon's tag index into a string from materialNames, or null when untagged.
	 */
	private String findChunkName(LwoLoader.PolygonTags subchunk, int polygonIndex) {

		int index = findChunkIndex(subchunk, polygonIndex);
		if (index == -1) return null;

		return materialNames.get(index);
	}

	/**
	 * First float channel whose name equals the given one; a null name yields null without
	 * scanning.
	 */
	private static LwoLoader.NamedValue<Float[]> findNamedData(LwoLoader.Layer meshNode, String name) {

		if (name == null) return null;

		for (LwoLoader.NamedValue<Float[]> aw : meshNode.channels.floatChannels) {
			if (aw.name.equals(name)) return aw;
		}

		return null;
	}

	/**
	 * Same as buildMesh for a nested layer, except the child is attached to its parent only when
	 * it or its descendants hold geometry.
	 */
	private void addChildMeshes(LwoLoader.Layer meshNode, Mesh meshParent) throws IOException {

		Mesh childMesh = buildMeshGeometry(meshNode);

		for (LwoLoader.Layer childNode : meshNode.children) {
			addChildMeshes(childNode, childMesh);
		}

		if (childMesh.getNumGeometries() > 0 || childMesh.hasChilds()) {
			meshParent.addChild(childMesh);
		}
	}

	/**
	 * For each bound joint with a parent, gives a parent that has no keys one key per child key,
	 * positioned at the child transform applied to (0,0,-radius). Because the empty check reads
	 * the parent's current keys, the first binding in bones order that reaches a parent fills it
	 * and later siblings leave it alone.
	 */
	private void applyBindOffsets(Joint[] bindPoseJoints) {

		Vec3 tmpVec = new Vec3();

		for (LwoLoader.BoneBinding binding : bones) {

			// Derive parent keys by offsetting along the local Z axis
			float offset = -binding.track.radius;

			int thisJointIndex = binding.getJointIndex();
			int parentJointIndex = binding.getParentJointIndex();
			// Root bindings have no parent to fill.
			if (parentJointIndex < 0) continue;

			Joint joint = bindPoseJoints[thisJointIndex];
			Joint parentJoint = bindPoseJoints[parentJointIndex];

			int jkc = joint.keys.size();
			boolean empty = (parentJoint.keys.size() == 0);
			if (empty) {
				for (int i = 0; i < jkc; i++) {

					KeyData<Transform> jkd = joint.keys.getIndex(i);
					Transform jt = jkd.value;

					tmpVec.set(0, 0, offset);

					jt.multiply(tmpVec, tmpVec);

					KeyData<Transform> pkd = jkd.clone();
					pkd.value.setPosition(tmpVec);
					parentJoint.keys.insert(pkd);
				}
			}
		}
	}

	/**
	 * For each joint, finds the binding with that joint index and appends clones of its track
	 * frames from startFrame on; with 10 frames and startFrame 4, frames 4 to 9 give six keys.
	 * Joints without a binding get no keys here.
	 */
	private void copyAnimationKeys(Joint[] joints, int startFrame) {

		for (int i = 0; i < joints.length; i++) {

			Joint joint = joints[i];

			LwoLoader.BoneBinding binding = null;
			for (LwoLoader.BoneBinding aBone : bones) {
				if (aBone.getJointIndex() == i) {
					binding = aBone;
					break;
				}
			}

			if (binding == null) continue;

			AnimationTypes.Bone track = binding.track;
			int kc = track.frame.size();

			for (int jki = startFrame; jki < kc; jki++) {

				KeyData<Transform> kd = track.frame.getIndex(jki);
				joint.keys.insert(kd.clone());
			}
		}
	}

	/**
	 * Works on key 0 of each bound, non-root joint. vDir1 is the animation key's local Z axis;
	 * vDir2 points from the parent's bind position toward this joint's. The rotation turning vDir1
	 * onto vDir2, composed with the animation rotation, becomes the bind rotation, written only
	 * where the bind transform has none. Example: Z (0,0,1), parent at origin, joint at (0,1,0)
	 * gives vDir2 (0,1,0), axis (-1,0,0) and a quarter turn.
	 */
	private void adjustRootRotations(Joint[] skinJoints, Joint[] animJoints, boolean updateParent) {

		Vec3 vDir1 = new Vec3();
		Vec3 vDir2 = new Vec3();
		Vec3 vAxis = new Vec3();
		Quat bindRot = new Quat();
		Quat animRot = new Quat();
		Vec3 thisPos = new Vec3();
		Vec3 parentPos = new Vec3();

		for (LwoLoader.BoneBinding binding : bones) {

			int tji = binding.getJointIndex();
			int pji = binding.getParentJointIndex();

			Transform t1 = animJoints[tji].keys.getValueAt(0);
			Transform t2 = skinJoints[tji].keys.getValueAt(0);
			t2.getPosition(thisPos);

			// Z-axis of animation transform
			t1.rotate(vDir1, Vec3.AXIS_Z);

			if (pji >= 0) {

				skinJoints[pji].keys.getValueAt(0).getPosition(parentPos);
				vDir2.subtract(parentPos, thisPos);
				vDir2.multiply(-1);
				vDir2.normalize();
				vAxis.cross(vDir1, vDir2);

				float angle = vDir1.angleOriented(vDir2, vAxis);

				// Construct bind pose rotation
				t1.getRotation(animRot);

				// A zero angle leaves the cross product degenerate, so the animation rotation is
				// used unchanged.
				if (angle != 0) {
					bindRot.setAxisAngle(vAxis, angle);
					bindRot.multiply(bindRot, animRot);
				} else {
					bindRot.set(animRot);
				}

				boolean bindHasRot = t2.hasRotation();

				if (!bindHasRot) {
					t2.setRotation(bindRot);
					skinJoints[tji].keys.setValueAt(0, t2);
				}

				// With updateParent the parent also receives this joint's bind rotation when it
				// has none.
				if (updateParent && pji >= 0) {
					Transform parentTrans = skinJoints[pji].keys.getValueAt(0);
					bindHasRot = parentTrans.hasRotation();
					if (!bindHasRot) {
						parentTrans.setRotation(bindRot);
						skinJoints[pji].keys.setValueAt(0, parentTrans);
					}
				}
			}
		}
	}

	/**
	 * Matches the polygon's tag name against material names, which still hold their full paths
	 * here because load trims them only after meshes are built; -1 when untagged or unmatched.
	 */
	private int findMaterialIndex(LwoLoader.PolygonTags subchunk, int polygonIndex) {

		String name = findChunkName(subchunk, polygonIndex);

		if (name == null) return -1;

		for (int mi = 0; mi < model.getNumMaterials(); mi++) {
			if (model.getMaterial(mi).getName().equals(name)) {
				return mi;
			}
		}

		return -1;
	}

	/**
	 * Each FACE or PTCH polygon list of the layer becomes indexed geometry appended to one mesh.
	 * Other list types, such as bone lists, are ignored here.
	 */
	private Mesh buildMeshGeometry(LwoLoader.Layer meshNode) throws IOException {

		Mesh mesh = createMesh(meshNode);

		for (LwoLoader.PolygonList chunk : meshNode.polygonLists) {

			if (chunk.type != LwoLoader.PolygonType.FACE && chunk.type != LwoLoader.PolygonType.PTCH) {
				continue;
			}

			// Find subchunks
			LwoLoader.PolygonTags surfSubchunk = null, polySubchunk = null;

			for (LwoLoader.PolygonTags subchunk : chunk.tags) {

				// Only the first SURF and first SMGP subchunks count; later duplicates are
				// ignored.
				if (subchunk.type == LwoLoader.SubTag.SURF && surfSubchunk == null) {
					surfSubchunk = subchunk;
				} else if (subchunk.type == LwoLoader.SubTag.SMGP && polySubchunk == null) {
					polySubchunk = subchunk;
				}
			}

			if (meshNode.channels == null || meshNode.channels.positions == null) {
				throw new IOException("PNTS chunk not found.");
			}

			VertexData vertices = new VertexData();
			// Vertex data shares the layer's position array; faces refer to points by their index
			// in it.
			vertices.positions = meshNode.channels.positions.value;

			HashMap<LwoLoader.PairKey, Integer>[] vmapTable = null;
			int uvMapCount = 0;

			/* ====================================================================================================
			 * 		UVs
			 * ====================================================================================================*/

			int[] vmapInfo;
			// Per-channel mode: 1 indexes UVs by point, 2 looks up per-polygon entries only, 3
			// puts point UVs first and appends per-polygon entries after them.
			if (meshNode.maps == null || meshNode.maps.uvMaps.isEmpty()) {

				// Without per-polygon maps every point channel is indexed by point; only the first
				// two become texCoords and texCoords2.
				uvMapCount = meshNode.channels.uvs.size();
				vmapInfo = new int[uvMapCount];

				int uc = 0;
				for (LwoLoader.NamedValue<Vec2Array> data : meshNode.channels.uvs) {
					vmapInfo[uc] = 1; // PNTS
					if (uc == 0) vertices.texCoords = data.value;
					else if (uc == 1) vertices.texCoords2 = data.value;
					uc++;
				}
			} else {

				uvMapCount = meshNode.maps.uvMaps.size();
				Vec2Array[] t = new Vec2Array[uvMapCount];
				vmapInfo = new int[uvMapCount];
				vmapTable = new HashMap[uvMapCount];

				int uc = 0;
				for (LwoLoader.VertexMap vmap : meshNode.maps.uvMaps) {

					LwoLoader.NamedValue<Vec2Array> vp = meshNode.channels.findByName(vmap.name);

					int arrayOffset;
					if (vp != null) {
						vmapInfo[uc] = 3; // hybrid
						// Hybrid layout: with 100 point UVs and 5 map entries the array has 105
						// slots and the entries take slots 100 to 104.
						arrayOffset = vp.value.length;
					} else {
						vmapInfo[uc] = 2; // VMAP
						arrayOffset = 0;
					}

					int dataLength = arrayOffset + vmap.values.size();
					t[uc] = new Vec2Array(dataLength);

					if (vp != null) t[uc].setElements(vp.value, 0, 0);

					HashMap<LwoLoader.PairKey, Integer> vtable = vmapTable[uc] = new HashMap<>();

					// Each (polygon, point) key gets its own slot in map iteration order, recorded
					// in the table used when faces are built.
					for (Object item : vmap.values.entrySet()) {
						Map.Entry entry = (Map.Entry) item;
						LwoLoader.PairKey vertexKey = (LwoLoader.PairKey) entry.getKey();
						Vec2 value = (Vec2) entry.getValue();
						t[uc].set(arrayOffset, value);
						vtable.put(vertexKey, arrayOffset);
						arrayOffset++;
					}

					if (uc == 0) vertices.texCoords = t[uc];
					else if (uc == 1) vertices.texCoords2 = t[uc];

					uc++;
				}
			}

			/* ====================================================================================================
			 * 		Vertex Colors
			 * ====================================================================================================*/

			HashMap<LwoLoader.PairKey, Integer> cmapTable = null;
			int cvmapInfo;

			// Colors follow the same modes as UVs with 4-byte entries; mode 0 means no colors and
			// gives index -1.
			if (meshNode.maps != null && meshNode.maps.colorMap != null) {

				LwoLoader.VertexMap cmap = meshNode.maps.colorMap;
				LwoLoader.NamedValue<VecByteArray> cp = meshNode.channels.colors;
				VecByteArray carr;
				int arrayOffset;
				if (cp != null) {
					cvmapInfo = 3; // hybrid
					arrayOffset = cp.value.length;
				} else {
					cvmapInfo = 2; // VMAP
					arrayOffset = 0;
				}

				int dataLength = arrayOffset + cmap.values.size();
				carr = new VecByteArray(4, dataLength);

				if (cp != null) carr.setElements(cp.value, 0, 0);

				cmapTable = new HashMap<>();

				byte[] buff = new byte[4];

				for (Object item : cmap.values.entrySet()) {
					Map.Entry entry = (Map.Entry) item;
					LwoLoader.PairKey vertexKey = (LwoLoader.PairKey) entry.getKey();
					Color4 value = (Color4) entry.getValue();
					value.get(buff);
					carr.set(arrayOffset, buff);
					cmapTable.put(vertexKey, arrayOffset);
					arrayOffset++;
				}

				vertices.colors = carr;

			} else if (meshNode.channels.colors != null) {
				cvmapInfo = 1; // PNTS
				vertices.colors = meshNode.channels.colors.value;
			} else {
				cvmapInfo = 0;
			}

			/* ====================================================================================================
			 * 		Faces
			 * ====================================================================================================*/

			boolean useSkin = bones != null;

			int vc = vertices.positions.length;

			// One key object is reused for every lookup via set(pi, vi), avoiding an allocation
			// per corner; it must never be stored in a table.
			LwoLoader.PairKey tmpVertexKey = new LwoLoader.PairKey(0, 0);
			GeometryIndexed.FaceStorage fc = new GeometryIndexed.FaceStorage();

			for (int pi = 0; pi < chunk.polygons.size(); pi++) {

				LwoLoader.Polygon lightWavePolygon = chunk.polygons.get(pi);

				// Material and smoothing group are recorded on the polygon before the size check,
				// so points and lines get them too.
				lightWavePolygon.materialIndex = findMaterialIndex(surfSubchunk, pi);
				lightWavePolygon.smoothGroup = findSmoothGroup(polySubchunk, pi);

				// Polygons with fewer than three points cannot form faces and are skipped.
				if (lightWavePolygon.vertexIndices.length < 3) continue;

				// Faces are grouped by material index; untagged polygons share group -1.
				FacesIndexed chunkFaces = fc.getStorage(lightWavePolygon.materialIndex);
				Float smoothAngle = smoothAngles.get(lightWavePolygon.materialIndex);
				if (smoothAngle != null) fc.setSmoothAngle(lightWavePolygon.materialIndex, smoothAngle);

				VertexIndexed.Array vias = new VertexIndexed.MultipleIndexArray(lightWavePolygon.vertexIndices.length);
				vias.allocate(lightWavePolygon.vertexIndices.length);

				int[] uvi = new int[]{-1, -1};

				for (int i = 0; i < lightWavePolygon.vertexIndices.length; i++) {

					int vi = lightWavePolygon.vertexIndices[i];

					// At most two UV channels are read, matching texCoords and texCoords2.
					for (int uvc = 0; uvc < MathFunc.min(2, uvMapCount); uvc++) {

						if (vmapInfo[uvc] == 1) {
							uvi[uvc] = vi;
						} else if (vmapInfo[uvc] == 2) {

							Integer si = vmapTable[uvc].get(tmpVertexKey.set(pi, vi));

							// A corner missing from a map-only table uses slot 0, while the hybrid
							// case falls back to the point's own UV at index vi.
							if (si == null)
								uvi[uvc] = 0;
							else
								uvi[uvc] = si;

						} else if (vmapInfo[uvc] == 3) {

							Integer si = vmapTable[uvc].get(tmpVertexKey.set(pi, vi));

							if (si == null)
								uvi[uvc] = vi;
							else
								uvi[uvc] = si;
						} else {
							uvi[uvc] = -1;
						}
					}

					int cvi;
					if (cvmapInfo == 1) {
						cvi = vi;
					} else if (cvmapInfo == 2) {
						Integer si = cmapTable.get(tmpVertexKey.set(pi, vi));

						if (si == null)
							cvi = 0;
						else
							cvi = si;

					} else if (cvmapInfo == 3) {
						Integer si = cmapTable.get(tmpVertexKey.set(pi, vi));
						if (si == null)
							cvi = vi;
						else
							cvi = si;
					} else
						cvi = -1;

					// Corners are stored in reverse, so triangle (a,b,c) is stored as (c,b,a),
					// flipping the winding.
					int rvi = lightWavePolygon.vertexIndices.length - 1 - i;
					int si = (useSkin) ? vi : -1;

					vias.setVertex(rvi, vi, uvi[0], uvi[1], -1, cvi, si);
				}

				chunkFaces.storePolygon(lightWavePolygon.smoothGroup, vias, vertices.positions);
			}

			/* ====================================================================================================
			 * 		Geometry
			 * ====================================================================================================*/

			LightingMode lightingMode = this.settings.lighting;
			// Default lighting resolves to smoothing by angle.
			if (lightingMode == LightingMode.Default) lightingMode = LightingMode.SmoothAngle;

			GeometryIndexed igb = new GeometryIndexed(lightingMode, this.settings.lightingSmoothAngle);
			igb.setFaces(fc);

			// Create skin data, if a skeleton exists
			if (useSkin) {

				// One entry per point: points with no weight from any binding get no SkinVertex. A
				// point weighted by bones with joint indices 0 and 2 gets ids [0,2] and their two
				// weights.
				SkinData skin = new SkinData(vc);
				for (int vi = 0; vi < vc; vi++) {

					int count = 0;

					for (LwoLoader.BoneBinding binding : bones) {
						if (binding.weights == null) continue;
						Float w = binding.weights.value[vi];
						if (w != null) count++;
					}

					if (count == 0) continue;

					SkinVertex vw = new SkinVertex(count);
					int wn = 0;

					for (LwoLoader.BoneBinding binding : bones) {
						if (binding.weights == null) continue;
						Float w = binding.weights.value[vi];
						if (w != null) {
							vw.ids[wn] = binding.getJointIndex();
							vw.weights[wn] = w;
							wn++;
						}
					}

					vw.weld();
					skin.skinVertices.set(vi, vw);
				}

				vertices.skin = skin;

				// this.skeleton was set by load before meshes are built, so it holds the
				// buildSkeleton result here.
				model.skeleton = this.skeleton;
			}

			mesh.getGeometries().addAll(igb.buildGeometry(vertices, false));

			// Build UV mappings
			for (GeometryData geo : mesh.getGeometries()) {

				Object key = geo.getMaterialKey();

				LwoLoader.TextureLayer mapping = uvMappings.get(key);
				if (mapping == null) continue;

				VertexData vds = geo.getVertices();
				Vec3Array vps = vds.positions;
				Vec2Array vts = new Vec2Array(vps.length);

				Vec3 v = new Vec3();
				Vec3 aux = new Vec3();
				Vec2 tex = new Vec2();
				float s;

				// Channel 1 is cylindrical and channel 0 planar; other channels leave the
				// geometry's UVs untouched.
				switch (mapping.channel) {

					case 1: {
						// Cylindric

						Vec3 normal = mapping.getPrimaryAxis();
						Vec3 anchor = mapping.getSecondaryAxis();
						Vec3 min = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
						Vec3 max = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

						for (int vi = 0; vi < vps.length; vi++) {
							vps.get(vi, v);
							min.min(min, v);
							max.max(max, v);
						}

						// The height range comes from the dot products of the bounding box's min
						// and max corners. With the Y axis and y spanning -1 to 3, a vertex at y=1
						// gets t = 0.5 × scaleY.
						float ha = min.dot(normal);
						float hb = max.dot(normal);

						for (int vi = 0; vi < vps.length; vi++) {
							vps.get(vi, v);
							float hv = v.dot(normal);
							aux.multiply(normal, hv);
							aux.subtract(v, aux);
							// The angle around the axis between the anchor and the vertex's
							// projection, divided by 2π, gives s; a negative result wraps, so
							// -0.25 becomes 0.75.
							s = anchor.angleOriented(aux, normal);
							s = s / 6.2831855F;
							if (s < 0) s = 1 + s;
							tex.set(s * mapping.scaleX, (hv - ha) / (hb - ha) * mapping.scaleY);
							vts.set(vi, tex);
						}
					}
					break;

					case 0: {
						// Planar

						Vec3 uAxis = mapping.getSecondaryAxis();
						Vec3 vAxis = mapping.getTertiaryAxis();
						Vec3 min = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
						Vec3 max = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

						for (int vi = 0; vi < vps.length; vi++) {
							vps.get(vi, v);
							min.min(min, v);
							max.max(max, v);
						}

						// Each texture axis is normalized over the bounding box the same way, so
						// box extremes map to 0 and the scale.
						float ua = min.dot(uAxis);
						float ub = max.dot(uAxis);
						float va = min.dot(vAxis);
						float vb = max.dot(vAxis);

						for (int vi = 0; vi < vps.length; vi++) {
							vps.get(vi, v);
							tex.set((v.dot(uAxis) - ua) / (ub - ua) * mapping.scaleX,
									(v.dot(vAxis) - va) / (vb - va) * mapping.scaleY);
							vts.set(vi, tex);
						}
					}
					break;

					default:
						// Unsupported UV map
						continue;
				}

				// Replaces any UVs the geometry had with the projected ones.
				vds.texCoords = vts;
			}
		}

		return mesh;
	}

	/**
	 * Untagged polygons fall into smoothing group 1.
	 */
	private static int findSmoothGroup(LwoLoader.PolygonTags subchunk, int polygonIndex) {
		int r = findChunkIndex(subchunk, polygonIndex);
		if (r == -1) return 1;
		return r;
	}

	private static Mesh createMesh(LwoLoader.Layer meshNode) {

		Mesh mesh = new Mesh();
		mesh.name = meshNode.name;

		if (mesh.name == null || mesh.name.length() == 0) {
			// Empty names get a generated name so every mesh has one.
			mesh.name = "object" + Math.random() * 100.0;
		}

		// Bit 1 of the layer flags hides the mesh.
		if ((meshNode.flags & 1) != 0) {
			// Mesh is hidden
			mesh.setVisible(false);
		}

		return mesh;
	}


	/* ========================================   Public   ======================================== */
	/**
	 * Load model data from LWO chunks into given model.
	 */
	public final void load(AnimationTypes.LwsScene scene, Model model, ModelReaderSettings settings) throws
			IOException {

		this.model = model;
		this.settings = settings;

		// Runs before hierarchy reduction so bone polygons in every layer are seen, and before
		// meshes so skinning knows about bones.
		skeleton = buildSkeleton(scene);

		Array<LwoLoader.Layer> original_list = meshNodes;
		Array<LwoLoader.Layer> root_nodes = original_list.clone();

		// Create hierarchy
		for (LwoLoader.Layer node : original_list) {

			if (node.parentIndex == -1) {
				continue;
			}

			boolean hasParent = false;

			for (LwoLoader.Layer otherNode : original_list) {
				if (node == otherNode) continue;
				if (node.parentIndex == otherNode.index) {
					otherNode.children.add(node);
					root_nodes.remove(node);
					hasParent = true;
					break;
				}
			}

			if (!hasParent) {
				node.parentIndex = -1;
			}
		}

		// Roots are copied to a new list before the old lists are cleared, because original_list
		// is the same object as the field being replaced.
		Array<LwoLoader.Layer> newList = new Array<>(root_nodes.size());
		for (LwoLoader.Layer node : root_nodes) newList.add(node);

		meshNodes = newList;
		original_list.clear();
		root_nodes.clear();

		for (LwoLoader.Layer meshNode : meshNodes) {

			for (LwoLoader.SurfaceEntry materialEntry : meshNode.materials) {

				MaterialStandard material = materialEntry.material;
				MapList mapList = material.getSurfaceDefault().getMapList();

				LwoLoader.TextureLayer firstMapping = null;

				for (LwoLoader.TextureLayer mapping : materialEntry.layers) {

					// Only the first clip with a matching index is considered
					LwoLoader.ClipEntry clip = null;
					// Only the first clip with a matching index is used, and only if it has a
					// path.
					for (LwoLoader.ClipEntry tr : meshNode.clips) {
						if (tr.index == mapping.index) {
							if (tr.path != null) clip = tr;
							break;
						}
					}

					if (clip == null) continue;

					com.ixledex.material.Map texture_map = mapping.material;
					texture_map.setTexture(model.assets, settings.textureName(clip.path));

					mapList.put(texture_map);

					// Auto-detect normal-map
					if (texture_map.type == com.ixledex.material.Map.MapType.Height) {

						com.ixledex.material.Map nm = mapList.get(com.ixledex.material.Map.MapType.Normal);
						if (nm == null) {

							Stream stream = new Stream(clip.path);
							String ext = stream.getExtension();

							LwoLoader.ClipEntry ref = null;

							if (ext.length() > 0) {

								String path = clip.path;
								path = path.substring(0, path.length() - ext.length() - 1);

								if (path.endsWith("_h")) {

									String nmp = path.substring(0, path.length() - 2) + "_n." + ext;

									for (LwoLoader.ClipEntry tr : meshNode.clips) {
										if (tr.path != null && tr.path.equals(nmp)) {
											ref = tr;
											break;
										}
									}
								}
							}

							nm = texture_map.clone();
							nm.type = com.ixledex.material.Map.MapType.Normal;

							if (ref != null) nm.setTexture(model.assets, settings.textureName(ref.path));
							else nm.setTexture(model.assets, settings.textureName(texture_map.getTextureName() + "#DOT3#"));

							mapList.put(nm);
						}
					}

					// Only the first layer with channel 0 to 3 is kept for UV projection.
					if (firstMapping == null && mapping.channel >= 0 && mapping.channel <= 3) {
						firstMapping = mapping;
					}
				}

				if (firstMapping != null) {
					// The material count is read before addMaterial, so it is the index this
					// material receives.
					uvMappings.put(model.getNumMaterials(), firstMapping);
				}

				smoothAngles.put(model.getNumMaterials(), materialEntry.smoothAngle);

				model.addMaterial(material);
			}
		}

		/* ====================================================================================================
		 * 		Build mesh
		 * ====================================================================================================*/

		for (LwoLoader.Layer meshNode : meshNodes) {

			// Empty root layers yield null and are not added.
			Mesh mesh = buildMesh(meshNode);
			if (mesh == null) continue;

			model.getMeshes().add(mesh);
		}

		// Names are trimmed to the text after the last '/' only now, since findMaterialIndex
		// matched full names; "surf/metal" becomes "metal", while "/metal" stays as is because its
		// slash is at index 0.
		for (int mi = 0; mi < model.getNumMaterials(); mi++) {
			MaterialStandard material = model.getMaterial(mi);
			int i = material.getName().lastIndexOf("/");
			if (i > 0) material.setName(material.getName().substring(i + 1));
		}
	}
}
