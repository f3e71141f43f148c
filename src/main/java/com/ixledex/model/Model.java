/*
 * Holds one node of a model hierarchy: per-LOD mesh lists, child models, materials, animations, an
 * optional skeleton and morph motions, plus a keyframed local transform. Edits only set dirty bits
 * in `flags`. `update` first advances the shared `AnimationContext` through `updateAnimations`,
 * then walks the tree with `refresh`. That walk resamples transforms, rebuilds skin matrices,
 * updates meshes and clears cached bounding volumes as needed. `read` and `write` serialize the
 * whole tree; the current format writes a name table first, and mesh, material, animation,
 * skeleton and morph records refer to names by index into that table.
 */
package com.ixledex.model;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.animation.IUpdatable;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;
import com.ixledex.io.log.Check;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;
import com.ixledex.util.IMutableTree;
import com.ixledex.util.Iterables;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeCache;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import collada.VolumeBuilder;

public final class Model
implements	IUpdatable, 
			ITransformable, 
			IDestroyable,
			IMutableTree<Model>,
			ICullableNode,
			ILod,
			Cloneable,
			Comparable<Model> {
	
	/**
	 * Dirty bits live in the high byte of `flags`, apart from the state bits 0x1 to 0x80 below.
	 * `refresh` consumes them and ORs them into its result, so a parent can react to changes
	 * reported by children or meshes.
	 */
	private static final int	TRANSFORM_DIRTY		= 0x100,
								HIERARCHY_DIRTY		= 0x200,
								LOD_DIRTY			= 0x400,
								LOD_CULLING_DIRTY	= 0x800,
								ANY_DIRTY = TRANSFORM_DIRTY | HIERARCHY_DIRTY | LOD_DIRTY | LOD_CULLING_DIRTY;

	/**
	 * Persisted in `flags` and combined into a `RenderState.Cull` by `getCullFace`; the setters
	 * can apply them to the whole subtree.
	 */
	private final static int CULL_FRONT = 0x2;
	private final static int CULL_BACK = 0x1;

	private final static int DRAW_BV = 0x80;
	private final static int VISIBLE = 0x20;
	private final static int CULLED = 0x40;
	
	/**
	 * These two bits only appear in streams read by `read`, which moves them onto each material's
	 * default surface and then clears them from `flags`.
	 */
	private final static int RECEIVE_LIGHT = 0x4;
	private final static int TWO_SIDED = 0x8;
	
	/**
	 * Index into `meshLods`. `refresh`, `updateAnimations`, `getCullableNodes`, `getVolume` and
	 * `getAnimationKeys` only look at this level's meshes.
	 */
	private int lodLevel;
	private float lodDistance;
	
	/**
	 * Keyframed source of the local transform; null means identity. `refresh` samples it into
	 * `keyRange` and then into `transform`.
	 */
	private KeyFrame<Transform> transforms;
	private KeyRange<Transform> keyRange;
	
	/**
	 * Created on demand by `getAnimationContext`. The constructor's `initialize` call creates it,
	 * so `update` and `isAnimated` can use it directly. Children flagged `md3` sample their
	 * parent's context instead of their own.
	 */
	private AnimationContext animationContext;
	
	public String name;

	public Skeleton skeleton;
	public Mat4x4[] skeletonAbsoluteMatrices, skinMatrices;
	
	// Shared
	public HwData rendererData;
	
	public AssetManager assets;

	/**
	 * When set, `refresh` samples this node's transforms with the parent's animation context.
	 * `updateAnimations` also marks the node dirty whenever the parent's context advanced.
	 */
	public boolean md3;	
	
	private Array<MaterialStandard>	materials;
	/**
	 * One mesh list per LOD level. The constructor always adds level 0, so `getMeshes()` has a
	 * list to return even for an empty model.
	 */
	private Array<Array<Mesh>> meshLods;
	private Array<Model> children;
	private Array<Animation> animations;
	
	private final Array<MorphMotion> morphMotions;
	
	private int flags;

	/**
	 * Caches bounding volumes by the id built in `getVolume`. `refresh` clears it on transform or
	 * hierarchy changes and drops visible-only volumes on visibility or culling changes.
	 */
	private final VolumeCache volumeCache;
	
	/**
	 * Holds the matrix of `transform` once `getMatrix` has computed it. `matrixCached` is reset
	 * whenever `refresh` samples a new transform.
	 */
	private final Mat4x4 matrixCache;
	private boolean matrixCached;
	
	private final Transform transform;

	/**
	 * True when the sampled transform is identity or there are no keys. In that case `getMatrix`
	 * and `getTransform` return null instead of a value.
	 */
	private boolean identityTransform;

	/**
	 * The asset manager is required because materials and child models read from streams resolve
	 * their assets through it. The model starts visible, with one empty LOD level. `initialize`
	 * then creates the animation context and runs a first `update`.
	 */
	public Model(AssetManager assets) {
		this.lodDistance = IxleDex.get().getDefaultLodDistance();
		
		Check.checkArgument(assets != null);
		this.assets = assets;
		
		this.md3 = false;

		this.materials = new Array<MaterialStandard>(0);
		this.meshLods = new Array<Array<Mesh>>(4);
		this.meshLods.add(new Array<Mesh>(0));
		this.children = new Array<Model>(0);
		this.animations = new Array<Animation>(0);
		
		this.morphMotions = new Array<MorphMotion>();
		
		this.flags = VISIBLE;
		
		this.volumeCache = new VolumeCache();
		
		this.matrixCache = new Mat4x4();
		this.matrixCached = false;
		
		this.transform = new Transform();
		this.identityTransform = true;
		
		this.initialize();
	}
	
	/**
	 * Called with null for the root. It snapshots the dirty bits and clears them before any work,
	 * so marks set while refreshing survive until the next call. The result ORs this node's
	 * snapshot with whatever its current-LOD meshes and its children return, so dirtiness
	 * propagates upward through the tree.
	 */
	private final int refresh(Model parent) {
		int f = flags;
		flags &= ~ANY_DIRTY;
		
		// Hierarchy changes invalidate every cached volume and require the skeleton to recompute
		// skin matrices; models without a skeleton drop them.
		if((f & HIERARCHY_DIRTY) != 0) {
			volumeCache.clear();
			
			if(skeleton != null)
				skeleton.updateSkinMatrices(this);
			else skinMatrices = null;
		}
		
		int res = 0;
		
		if((f & TRANSFORM_DIRTY) != 0) {
			boolean changed;
			// The key range is resampled against the keyframe node of the active anim graph, if
			// there is one. `changed` tells whether the sampled range moved.
			if(transforms != null) {
				if(keyRange == null)
					keyRange = new KeyRange<Transform>();
				
				AnimationContext c = md3 ? parent.animationContext : animationContext;
				AnimGraph g = c.getAnimGraph();
				AnimNode node = g != null ? g.getKeyFrameNode() : null;
				
				changed = transforms.getKeyRange(keyRange, node);
			}
			else {
				// Removing the keys counts as a change only if a range was previously in use, so a
				// model that was already at identity skips the reset below.
				changed = keyRange != null;
				keyRange = null;
			}
			
			if(changed) {
				volumeCache.resetAABV(false);
				
				if(keyRange == null)
					identityTransform = true;
				else {
					keyRange.getValue(transform);
					identityTransform = transform.isIdentity();
				}
				
				matrixCached = false;
			}
		}
		
		Array<Mesh> meshes = getMeshes(lodLevel);
		
		for(int i = 0; i < meshes.size(); ++i) {
			Mesh mesh = meshes.get(i);
			int ret = mesh.update(this);
			res |= ret;
		}
		
		for(int i = 0; i < children.size(); ++i) {
			Model child = children.get(i);
			int ret = child.refresh(this);
			res |= ret;
		}
		
		// A transform or hierarchy change in any child or mesh also changes this node's combined
		// volume, so the whole cache is dropped, not only the axis-aligned one.
		if((res & (TRANSFORM_DIRTY | HIERARCHY_DIRTY)) != 0)
			volumeCache.clear();
			
		// The node's own snapshot is merged after the child test above, so the LOD test below sees
		// both this node's and its descendants' visibility and culling changes.
		res |= f;
		
		if((res & (LOD_DIRTY | LOD_CULLING_DIRTY)) != 0)
			volumeCache.resetVisibleBV();
		
		return res;
	}
	
	/**
	 * Builds a shallow copy first: lists, skeleton, context, key range and renderer data are all
	 * shared with this model. `applyCopyOptions` then replaces the shared parts that the flags ask
	 * to be independent. Morph motions are copied into the new model's own list because that field
	 * is final.
	 */
	private final Model copy(boolean transforms, boolean meshes, boolean context, boolean animations, boolean vertices) {
		Model m = new Model(assets);
		m.name = this.name;
		m.md3 = this.md3;
		m.meshLods = this.meshLods;
		m.children = this.children;
		m.materials = this.materials;
		m.animations = this.animations;
		m.transforms = this.transforms;
		m.skeleton = this.skeleton;
		m.morphMotions.set(morphMotions);
		m.flags = this.flags;
		m.assets = this.assets;
		
		m.animationContext = this.animationContext;
		
		m.keyRange = this.keyRange;
		
		m.skeletonAbsoluteMatrices = this.skeletonAbsoluteMatrices;
		m.skinMatrices = this.skinMatrices;
		
		m.rendererData = this.rendererData;
		
		m.applyCopyOptions(transforms, meshes, context, animations, vertices);
		
		return m;
	}
	
	/**
	 * A box whose min equals `Vec3.MAX_VALUE` and whose max equals `Vec3.MIN_VALUE` is the marker
	 * `writeBox` uses for a missing box, so it reads back as null.
	 */
	static final Box readBox(IByteInputStream in) throws IOException {
		Vec3 min = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		Vec3 max = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		
		return min.equals(Vec3.MAX_VALUE) && max.equals(Vec3.MIN_VALUE) ? null : new Box(min, max);
	}
	
	static final Capsule readCapsule(IByteInputStream in) throws IOException {
		Vec3 pos = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		float rad = in.readFloat(), height = in.readFloat();
		
		// Position zero with both radius and height equal to `Vec3.MIN_VALUE.x` is the null marker
		// written by `writeCapsule`. The same rule is used for cylinders and spheres.
		return pos.equals(Vec3.ZERO) && rad == Vec3.MIN_VALUE.x && height == Vec3.MIN_VALUE.x ? null : new Capsule(pos, rad, height);
	}

	static final Cylinder readCylinder(IByteInputStream in) throws IOException {
		Vec3 pos = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		float rad = in.readFloat(), height = in.readFloat();
		
		return pos.equals(Vec3.ZERO) && rad == Vec3.MIN_VALUE.x && height == Vec3.MIN_VALUE.x ? null : new Cylinder(pos, rad, height);
	}
	
	static final Sphere readSphere(IByteInputStream in) throws IOException {
		Vec3 pos = new Vec3(in.readFloat(), in.readFloat(), in.readFloat());
		float radius = in.readFloat();
		
		return pos.equals(Vec3.ZERO) && radius == Vec3.MIN_VALUE.x ? null :
			new Sphere(pos, radius);
	}
	
	/**
	 * Only this node's materials are released; `unreferenceAssets` adds the recursion over
	 * children.
	 */
	private final void unreferenceMaterials() {
		for(int i = 0; i < getNumMaterials(); ++i) {
			MaterialStandard mat = getMaterial(i);
			mat.unreferenceAssets();
		}
	}

	static final void writeBox(IByteOutputStream out, Box box) throws IOException {
		boolean nullBox = box == null;
		Vec3 min = nullBox ? Vec3.MAX_VALUE : box.getMin();
		Vec3 max = nullBox ? Vec3.MIN_VALUE : box.getMax();
		
		out.writeFloat(min.x);
		out.writeFloat(min.y);
		out.writeFloat(min.z);
		out.writeFloat(max.x);
		out.writeFloat(max.y);
		out.writeFloat(max.z);
	}
	
	static final void writeCapsule(IByteOutputStream out, Capsule volume) throws IOException {
		boolean nullVolume = volume == null;
		// The bottom point is stored, not the center, so `readCapsule` must pass that point back
		// to the `Capsule` constructor.
		Vec3 pos = nullVolume ? Vec3.ZERO : volume.getBottom(new Vec3());
		float radius = nullVolume ? Vec3.MIN_VALUE.x : volume.getRadius();
		float height = nullVolume ? Vec3.MIN_VALUE.x : volume.getHeight();
		
		out.writeFloat(pos.x);
		out.writeFloat(pos.y);
		out.writeFloat(pos.z);
		out.writeFloat(radius);
		out.writeFloat(height);
	}
	
	static final void writeCylinder(IByteOutputStream out, Cylinder volume) throws IOException {
		boolean nullVolume = volume == null;
		Vec3 pos = nullVolume ? Vec3.ZERO : volume.getBottom(new Vec3());
		float radius = nullVolume ? Vec3.MIN_VALUE.x : volume.getRadius();
		float height = nullVolume ? Vec3.MIN_VALUE.x : volume.getHeight();
		
		out.writeFloat(pos.x);
		out.writeFloat(pos.y);
		out.writeFloat(pos.z);
		out.writeFloat(radius);
		out.writeFloat(height);
	}
	
	static final void writeSphere(IByteOutputStream out, Sphere volume) throws IOException {
		boolean nullVolume = volume == null;
		Vec3 center = nullVolume ? Vec3.ZERO : volume.getCenter(new Vec3());
		float radius = nullVolume ? Vec3.MIN_VALUE.x : volume.getRadius();
		
		out.writeFloat(center.x);
		out.writeFloat(center.y);
		out.writeFloat(center.z);
		out.writeFloat(radius);
	}	
	
	/**
	 * Only marks the node dirty. Resetting the key range makes the next `refresh` resample from
	 * scratch rather than reuse the previously found interval.
	 */
	private final void markAnimationDirty(boolean resetKeyRanges) {
		if(resetKeyRanges && keyRange != null)
			keyRange.reset();
		
		flags |= TRANSFORM_DIRTY;
	}
	
	/**
	 * With `vertices` set, it marks the hierarchy dirty and re-initialises every mesh in all LOD
	 * levels, then recurses into children. With only `anim` set, it just ensures this node has a
	 * context and marks its transform dirty.
	 */
	private final void propagateChanges(boolean vertices, boolean anim) {
		if(anim)
			getAnimationContext();
		
		onAnimationChanged();
		
		if(vertices) {
			onHierarchyChanged();
			
			for(int j = 0; j < getNumLodLevels(); ++j) {
				Array<Mesh> meshes = getMeshes(j);
				
				for(int i = 0; i < meshes.size(); ++i) {
					Mesh mesh = meshes.get(i);
					
					mesh.init();
				}
			}
			
			for(int i = 0; i < children.size(); ++i) {
				Model child = children.get(i);
				child.propagateChanges(vertices, anim);
			}
		}
	}
	
	/**
	 * Each flag detaches one shared part of a fresh copy. `transforms` clones the keys and forces
	 * a resample. `anim` gives the copy its own context derived from the source and clears
	 * per-instance skinning and renderer state. `motions` additionally clones the animation list.
	 * `meshes` duplicates every mesh of every LOD and deep-copies the children.
	 */
	private final void applyCopyOptions(boolean transforms, boolean meshes, boolean anim, boolean motions, boolean vertices) {
		if(transforms) {
			if(this.transforms != null)
				this.transforms = this.transforms.clone();
			this.keyRange = null;
		}
		
		if(anim) {
			keyRange = null;
			skinMatrices = null;
			if(animationContext != null)
				animationContext = new AnimationContext(this, animationContext);
			if(motions)
				animations = animations.clone();
		}
		
		// The child copies receive false for transforms, so each copied child keeps sharing its
		// source's keyframe object.
		if(meshes) {
			Array<Array<Mesh>> lodMeshes = new Array<Array<Mesh>>();
			for(int j = 0; j < getNumLodLevels(); ++j) {
				Array<Mesh> lod = getMeshes(j);
				Array<Mesh> my = new Array<Mesh>(lod.size());
				for(Mesh mesh : lod) {
					if(meshes)
						mesh = mesh.duplicate(meshes, anim, vertices);
					
					my.add(mesh);
				}
				
				lodMeshes.add(my);
			}
			
			this.meshLods = lodMeshes;
			
			Array<Model> l = this.children;
			this.children = new Array<Model>(l.size());
			
			for(Model model : l) {
				if(meshes)
					model = model.copy(false, meshes, anim, motions, vertices);
				
				addChild(model);
			}
		}
		
		if(anim) {
			skeletonAbsoluteMatrices = null;
			skinMatrices = null;
			rendererData = null;
		}
	}
	
	/**
	 * Returns true if this node's context advanced or any mesh changed skinned vertices anywhere
	 * in the subtree. The context is advanced once per node, and every child is always visited
	 * even when this node's context did not change.
	 */
	private boolean updateAnimations(long deltaNanos) {
		boolean updated = animationContext.update(deltaNanos);
		boolean hierarchy = updated;

		if(updated && transforms != null)
			markAnimationDirty(false);
		
		if(updated) {
			if(skeleton != null)
				onHierarchyChanged();
			boolean vertices = false;
			
			Array<Mesh> meshes = getMeshes(lodLevel);
			
			for(int i = 0; i < meshes.size(); ++i) {
				Mesh mesh = meshes.get(i);
				vertices |= mesh.updateSkinning();
			}
			
			hierarchy |= vertices;
		}
		
		for(int j = 0; j < children.size(); ++j) {
			Model child = children.get(j);
			boolean ret = child.updateAnimations(deltaNanos);
			hierarchy |= ret;

			// An md3 child samples this node's context (see `refresh`), so it must be resampled
			// whenever this context advanced, even if the child's own context did not.
			if(child.md3 && updated)
				child.markAnimationDirty(false);
		}
		
		return hierarchy;
	}
	
	/**
	 * Fills `model` in place and returns it. A negative mesh count marks a versioned stream
	 * followed by a version byte; a non-negative count is version 0. From version 3 on, a name
	 * table comes first and several LOD levels follow. Older versions store one LOD, encoded in
	 * the mesh count itself, and an empty name table.
	 */
	public static final Model read(IByteInputStream in, Model model) throws IOException {
		model.name = readString(in, null, false);
		model.md3 = readBoolean(in);
		int meshCount = in.readInt();
		int version = 0;
		if(meshCount < 0)
			version = in.readByte();
		
		String[] names = null;
		
		if(version >= 3) {
			int size = readCount(in);
			names = new String[size];
			for(int i = 0; i < size; ++i)
				names[i] = readString(in, null, false);
			
			size = readCount(in);
			model.meshLods.setSize(size);
			
			for(int j = 0; j < size; ++j) {
				int c = readCount(in);
				
				Array<Mesh> meshLod = new Array<Mesh>(c);
				meshLod.setSize(c);
				for(int i = 0; i < c; ++i) {
					Mesh mesh = Mesh.read(in, names);
					meshLod.set(i, mesh);
				}
				
				model.meshLods.set(j, meshLod);
			}
		}
		else {
			names = new String[0];
			
			// Versions 1 and 2 encode the count in the negative marker. Version 1 with marker -3
			// gives 3 meshes; version 2 with marker -4 gives -(-4+1) = 3. A negative marker with
			// version byte 0 gives a negative count and is rejected below.
			switch(version) {
			case 0:
				break;
			case 1:
				meshCount = -meshCount;
				break;
			case 2:
				meshCount = -(meshCount + 1);
				break;
			default:
				throw new IllegalStateException();
			}
			
			if(meshCount < 0)
				throw new IOException("Invalid mesh count: " + meshCount);
			
			Array<Mesh> meshLod = new Array<Mesh>(meshCount);
			meshLod.setSize(meshCount);
			for(int i = 0; i < meshCount; ++i) {
				Mesh mesh = Mesh.read(in, names);
				meshLod.set(i, mesh);
			}
			
			model.meshLods.set(0, meshLod);
		}
		
		final int childCount = readCount(in);
		model.children.setSize(childCount);
		for(int i = 0; i < childCount; ++i) {
			// Each child is created with the parent's asset manager and read recursively from the
			// same stream.
			Model child = new Model(model.assets);
			read(in, child);
			model.children.set(i, child);
		}
		
		final int matCount = readCount(in);
		model.materials.setSize(matCount);
		for(int i = 0; i < matCount; ++i) {
			MaterialStandard material = MaterialStandard.read(in, model.assets, names);
			model.materials.set(i, material);
		}
		
		final int animationCount = readCount(in);
		model.animations.setSize(animationCount);
		for(int i = 0; i < animationCount; ++i) {
			Animation anim = Animation.read(in, names);
			model.animations.set(i, anim);
		}
		
		final boolean skeleton = readBoolean(in);
		if(skeleton) {
			model.skeleton = Skeleton.read(in, names);		
			
			JointMotion bindPose = model.skeleton.getBindPose();
			// Older streams may leave motions unnamed. An unnamed bind pose is named "bind-pose"
			// and bound to animation 0.
			if(bindPose.getName() == null && animationCount > 0) {
				Animation animation = model.getAnimation(0);
				animation.skeletonMotion = "bind-pose";
				
				model.skeleton.renameMotion(model, bindPose, "bind-pose");
				
			}
			
			// Motion i is paired with animation i + 1, since animation 0 belongs to the bind pose.
			// For example, with 2 motions and 3 animations, motion 0 takes animation 1's name and
			// motion 1 takes animation 2's.
			final int l = MathFunc.min(model.skeleton.getNumMotions() ,animationCount);
			
			for(int i = 0; i < l; ++i) {
				JointMotion m0 = model.skeleton.getMotion(i);
				if(m0.getName() == null && animationCount > i + 1) {
					Animation animation = model.getAnimation(i + 1);
					animation.skeletonMotion = animation.name;
					
					model.skeleton.renameMotion(model, m0, animation.name);
				}
			}
		}
		
		// Morph motions are present only in versioned streams.
		if(version > 0) {
			int numMorphMotions = readCount(in);
			model.morphMotions.setSize(numMorphMotions);
			for(int i = 0; i < numMorphMotions; ++i) {
				MorphMotion morphMotion = MorphMotion.read(in, names);
				model.morphMotions.set(i, morphMotion);
			}
		}
		
		// Only the sign of this count matters here. The keys themselves carry their own layout,
		// which `KeyFrame.read` consumes.
		final int directTransformCount = in.readInt();
		
		if(directTransformCount > 0)
			model.transforms = KeyFrame.read(in);
		
		model.flags = in.readInt();
		
		boolean receiveLight = (model.flags & RECEIVE_LIGHT) != 0;
		boolean twoSided = (model.flags & TWO_SIDED) != 0;
		
		// When neither bit is set, the materials keep whatever surface settings they were read
		// with.
		if(receiveLight || twoSided) {
			for(int i = 0; i < model.materials.size(); ++i) {
				SurfaceStandard surface = model.materials.get(i).getSurfaceDefault();
				surface.setReceiveLight(receiveLight);
				surface.setTwoSided(twoSided);
			}
		}
		
		model.flags &= ~RECEIVE_LIGHT;
		model.flags &= ~TWO_SIDED;
		
		return model;
	}
	
	/**
	 * Any non-zero byte reads as true, which matches the -1 that `writeBoolean` writes.
	 */
	public static final boolean readBoolean(IByteInputStream in) throws IOException {
		final int v = in.readByte();
		return v != 0;
	}
	
	private static int readCount(IByteInputStream in) throws IOException {
		int n = in.readInt();
		if(n < 0)
			throw new IOException("Invalid count: " + n);
		return n;
	}
	
	/**
	 * With `requireNames`, a string is an index into `names`, and a negative index means null.
	 * Otherwise it is length-prefixed. -1 means null, and -2 means a char count followed by chars,
	 * which is the only form `writeString` produces. A non-negative length means raw bytes,
	 * decoded with the platform default charset by `new String(byte[])`.
	 */
	public static final String readString(IByteInputStream in, String[] names, boolean requireNames) throws IOException {
		if(requireNames) {
			int idx = in.readInt();
			if(idx < 0)
				return null;
			if(names == null || idx >= names.length)
				throw new IOException("Invalid name index: " + idx);
			return names[idx];
		}
		else {
			int textLen = in.readInt();
			
			if(textLen == -1)
				return null;
			
			if(textLen == -2) {
				textLen = in.readInt();
				if(textLen < 0)
					throw new IOException("Invalid string length: " + textLen);
				char[] text = new char[textLen];
				in.readChars(text, 0, textLen);
				
				return new String(text);
			}
	
			if(textLen < 0)
				throw new IOException("Invalid string length: " + textLen);
			
			byte[] buf = new byte[textLen];
			in.readBytes(buf, 0, textLen);
			
			return new String(buf);
		}
	}
	
	public static final void writeBoolean(IByteOutputStream out, boolean v) throws IOException {
		out.writeByte((byte) (v ? -1 : 0));
	}
	
	public static final void writeString(IByteOutputStream out, String text) throws IOException {
		if(text == null)
			out.writeInt(-1);
		else {
			out.writeInt(-2);
			
			final int n = text.length();
			char[] s = new char[n];
			text.getChars(0, n, s, 0);
			
			out.writeInt(n);
			out.writeChars(s, 0, n);
		}
	}

	/**
	 * GPU disposal walks all LOD levels and children. Without it, only this node's renderer data
	 * is destroyed.
	 */
	final void destroyResources(IGLApi gl, boolean disposeGPUData, boolean disposeCPUData) {
		if(disposeGPUData) {
			for(int j = 0; j < getNumLodLevels(); ++j) {
				
				Array<Mesh> meshes = getMeshes(j);
				
				for(int i = 0; i < meshes.size(); ++i) {
					Mesh mesh = meshes.get(i);
					mesh.destroyResources(gl, true, disposeGPUData, disposeCPUData);
				}
			}
			
			for(int i = 0; i < children.size(); ++i) {
				Model child = children.get(i);
				child.destroyResources(gl, disposeGPUData, disposeCPUData);
			}
		}
		
		if(rendererData != null)
			rendererData.destroy(gl);
	}
	
	/**
	 * Additions are guarded by the list's monitor. `syncPending` signals the context to catch up
	 * with the changed animation list.
	 */
	public final void addAnimation(Animation animation) {
		synchronized(animations) {
			animations.add(animation);
		}
		
		AnimationContext c = getAnimationContext();
		c.syncPending = true;
	}
	
	/**
	 * Requires a skeleton. The animation takes the motion's name when it has none and is bound to
	 * that motion by name before the motion is added to the skeleton.
	 */
	public final void addAnimation(Animation animation, JointMotion motion) {
		Check.checkState(skeleton != null);
		
		if(animation.name == null)
			animation.name = motion.getName();
		
		animation.skeletonMotion = motion.getName();
		
		addAnimation(animation);
		skeleton.addMotion(motion);
	}
	
	public final void addAnimationBindPose() {
		Check.checkState(skeleton != null);
		
		Animation animation = new Animation();
		animation.name = "bind-pose";
		animation.skeletonMotion = "bind-pose";
		
		addAnimation(animation);
	}
	
	@Override
	public final void addChild(Model child) {
		// Only direct self-insertion is rejected; deeper cycles are not checked.
		Check.checkArgument(child != this);//Avoid stack overflow
		children.add(child);	
	}
	
	public final void addMaterial(MaterialStandard material) {
		materials.add(material);
		
		onMaterialChanged();
	}
	
	public final void addMesh(int lodLevel, Mesh mesh) {
		Check.checkArgument(mesh != null);
		
		// A level past the last one has no list yet; setMeshes appends it.
		Array<Mesh> l = lodLevel < getNumLodLevels() ? getMeshes(lodLevel) : null;
		if(l == null) {
			l = new Array<Mesh>();
			setMeshes(lodLevel, l);
		}
		
		l.add(mesh);
	}
	
	public final void addMorphMotion(MorphMotion morphMotion) {
		morphMotions.add(morphMotion);
	}
	
	@Override
	public final int compareTo(Model o) {
		// Orders models by name; both names must be non-null or `String.compareTo` throws.
		return name.compareTo(o.name);
	}
	
	/**
	 * Unlike `destroyResources`, this also releases material assets. It always walks the whole
	 * subtree, and it passes false for every mesh disposal flag.
	 */
	@Override
	public final void destroy(IGLApi gl) {
		
		unreferenceMaterials();
		for(int j = 0; j < getNumLodLevels(); ++j) {
			Array<Mesh> meshes = getMeshes(j);
			
			for(int i = 0; i < meshes.size(); ++i) {
				Mesh mesh = meshes.get(i);
				mesh.destroyResources(gl, false, false, false);
			}
		}
		
		for(int i = 0; i < children.size(); ++i) {
			Model child = children.get(i);
			child.destroy(gl);
		}
		
		if(rendererData != null)
			rendererData.destroy(gl);
	}
	
	/**
	 * Produces an independent copy according to the flags. `propagateChanges` then re-initialises
	 * the copy's meshes if vertices were copied and marks it dirty so the next update resamples
	 * its transform.
	 */
	public final Model duplicate(boolean vertices, boolean anim, boolean motions, boolean groupGeometries) {
		Model real = copy(true, vertices, anim, motions, groupGeometries);
		real.propagateChanges(vertices, anim);
		return real;
	}
	
	public final Animation getAnimation(int index) {
		return animations.get(index);
	}
	
	public final Animation getAnimation(String name) {
		final int lim = getNumAnimations();
		for(int i = 0; i < lim; ++i) {
			Animation animation = getAnimation(i);
			if( Objects.equals(animation.name, name))
				return animation;
		}
		return null;
	}
	
	/**
	 * Lazily creates the context, so callers such as the animation add/remove methods never see
	 * null.
	 */
	public final AnimationContext getAnimationContext() {
		if(animationContext == null)
			animationContext = new AnimationContext(this);
		
		return animationContext;
	}

	public final int getAnimationIndex(Animation animation) {
		return animations.indexOf(animation);
	}
	
	//Animations
	
	public final void getAnimationKeys(Set<Float> times, Animation anim) {
		if(transforms != null)
			transforms.listKeyTimes(times, anim);
		
		Array<Mesh> meshes = getMeshes(lodLevel);
		
		for(int i = 0; i < meshes.size(); ++i) {
			Mesh mesh = meshes.get(i);
			mesh.listKeyTimes(times, anim);
		}
		
		if(skeleton != null) {
			JointMotion motion = skeleton.getMotion(anim);
			if(motion != null)
				motion.listKeyTimes(times, anim);
		}
		
		for(String name: anim.morphMotions) {
			MorphMotion motion = getMorphMotion(name);
			if(motion != null)
				motion.listKeyTimes(times, anim);
		}
	}
	
	@Override
	public final Model getChild(int index) {
		return children.get(index);
	}
		
	public final Array<Model> getChilds() {
		return children;
	}
	
	public final RenderState.Cull getCullFace() {
		return RenderState.Cull.of(isCullFrontFace(), isCullBackFace());
	}
	
	/**
	 * Children come before current-LOD meshes. When one side is empty, the other list is returned
	 * directly instead of a concatenated view.
	 */
	@Override
	public final Iterable<? extends ICullableNode> getCullableNodes() {
		Array<Mesh> childs = getMeshes(lodLevel);
		
		return 
			children.isEmpty() ? childs : 
				 (childs.isEmpty() ? children :
					 Iterables.concat((Iterable)children, (Iterable)childs));
	}
	
	@Override
	public final float getLodDistance() {
		return lodDistance;
	}
	
	@Override
	public final int getLodLevel() {
		return lodLevel;
	}
	
	/**
	 * Dispatches on the key's exact class. A `String` is a material name, an `Integer` is an index
	 * (out of range gives null), and an `AssetKey` is looked up by name in the asset manager's
	 * material table, which must exist. Any other type throws `IllegalArgumentException`.
	 */
	public final IMaterial getMaterial(Object key) throws IllegalStateException, IllegalArgumentException {
		if(key == null) {
			return null;
		}
		
		Class<?> clazz = key.getClass();
		
		if(clazz == String.class) {
			return getMaterial((String)key);
		}
		else if(clazz == Integer.class) {
			return getMaterial(((Integer)key).intValue());
		}
		else if(clazz == AssetKey.class) {
			AssetKey localKey = (AssetKey)key;
			
			Check.checkState(assets.materials != null);
			
			return assets.materials.get(localKey.name);
		}
		
		throw new IllegalArgumentException();
	}
	
	public final MaterialStandard getMaterial(int index) {
		return index < 0 || index >= materials.size() ? null : materials.get(index);
	}
	
	/**
	 * `name` must be non-null; materials without a name never match.
	 */
	public final MaterialStandard getMaterial(String name) {
		for(int i = 0; i < materials.size(); ++i) {
			MaterialStandard mat = materials.get(i);
			
			if(name.equals(mat.getName()))
				return mat;
		}
		
		return null;
	}
	
	/**
	 * Resamples first if the transform is dirty. It returns null for identity, so callers must
	 * treat null as "no transform". The returned matrix is the shared cache and is overwritten
	 * after the next change.
	 */
	public final Mat4x4 getMatrix() {
		
		if((flags & TRANSFORM_DIRTY) == TRANSFORM_DIRTY)
			update(0);
		
		if(identityTransform)
			return null;
		
		if(!matrixCached) {
			matrixCached = true;
			transform.getMatrix(matrixCache);
		}
		
		return matrixCache;
	}
	
	/**
	 * Writes identity into `out` but still returns null for an identity transform, so callers can
	 * skip the multiplication.
	 */
	@Override
	public final Mat4x4 getMatrix(Mat4x4 out) {
		Mat4x4 m = getMatrix();
		if(m == null) {
			out.setIdentity();
			return null;
		}

		out.set(m);
		return out;
	}
	
	public final Array<Mesh> getMeshes() {
		return meshLods.get(0);
	}

	public final Array<Mesh> getMeshes(int lodLevel) {
		return meshLods.get(lodLevel);
	}
	
	//Morph motion
	
	public final MorphMotion getMorphMotion(int index) {
		return morphMotions.get(index);
	}
	
	public final MorphMotion getMorphMotion(String name) {
		for(int i = 0; i < morphMotions.size(); ++i) {
			MorphMotion m = morphMotions.get(i);
			if(Objects.equals(m.getName(), name))
				return m;
		}
		
		return null;
	}
	
	public final int getNumAnimations() {
		return animations.size();
	}
	
	public final int getNumAnimationsRec() {
		int iteratorCount = getNumAnimations();
		for(int j = 0; j < children.size(); ++j) {
			Model model = children.get(j);
			iteratorCount += model.getNumAnimationsRec();
		}
		
		return iteratorCount;
	}
	
	@Override
	public final int getNumChilds() {
		return children.size();
	}

	@Override
	public final int getNumLodLevels() {
		return meshLods.size();
	}

	public final int getNumMaterials() {
		return materials.size();
	}
	
	public final int getNumMorphMotions() {
		return morphMotions.size();
	}
	
	public final Transform getTransform() {
		
		if((flags & TRANSFORM_DIRTY) == TRANSFORM_DIRTY)
			update(0);
		
		if(identityTransform)
			return null;
		
		return transform;
	}
		
	@Override
	public final Transform getTransform(Transform out) {
		Transform t = getTransform();
		if(t == null) {
			out.setIdentity();
			return null;
		}
		
		out.set(t);
		return out;
	}
	
	public final KeyFrame<Transform> getTransforms() {
		return transforms;
	}
	
	/**
	 * Volumes default to boxes. Hidden or culled models yield null when the options ask for
	 * visible-only or non-culled volumes. An outer volume of a transformed model is built already
	 * oriented. Otherwise the local volume is built, then wrapped in an `OrientedVolume` with the
	 * model matrix and cached under a second id.
	 */
	@Override
	public final IVolume<?> getVolume(int options) {
		options = VolumeOptions.withDefaultType(options, VolumeType.BOX);

		boolean nonCulled = VolumeOptions.hasNonCulledFlag(options);
		boolean visibleOnly = VolumeOptions.hasVisibleFlag(options);
		
		//Discard in any case, regardless of OUTER/INNER flags.
		
		if((visibleOnly && !isVisible()) || (nonCulled && isCulled()))
			return null;
		
		// Outer volume requested
		boolean outer	= (options & 0x10000000) != 0;
		
		boolean needsOrientation = !identityTransform;
		needsOrientation &= !VolumeOptions.hasOrientedFlag(options);
		
		boolean oriented = needsOrientation && outer;
		
		int volumeId = VolumeCache.bvId(options, oriented, outer, nonCulled, visibleOnly, false);
		IVolume<?> volume = volumeCache.get(volumeId);
		if(volume == null)
			volume = volumeCache.set(volumeId, VolumeBuilder.createModelVolume(options, this, lodLevel, outer, oriented, visibleOnly, nonCulled));
		
		if(needsOrientation && !oriented) {
			int bvId = VolumeCache.bvId(options, true, false, nonCulled, visibleOnly, false);
			volume = volumeCache.set(bvId, OrientedVolume.of(volume, getMatrix()));
		}
		
		return volume;
	}
	
	public final int indexOfMaterial(MaterialStandard material) {
		return materials.indexOf(material);
	}

	/**
	 * Runs the full change propagation and a zero-time update, so the context exists and the
	 * transform and volumes are sampled before first use.
	 */
	public final void initialize() {
		propagateChanges(true, true);
		
		update(0);
	}
	
	public final boolean isAnimated() {
		if(animationContext.isAnimated())
			return true;
		
		for(int k = 0; k < children.size(); ++k) {
			Model child = children.get(k);
			if(child.isAnimated())
				return true;
		}
		
		return false;
	}

	public final boolean isCullBackFace() {
		return (flags & CULL_BACK) != 0;
	}
	public final boolean isCullFrontFace() {
		return (flags & CULL_FRONT) != 0;
	}
	
	@Override
	public final boolean isCulled() {
		return (flags & CULLED) != 0;
	}
	
	public final boolean isDrawBoundingVolume() {
		return (flags & DRAW_BV) != 0;
	}
	
	@Override
	public final boolean isVisible() {
		return (flags & VISIBLE) != 0;
	}
	
	public final boolean isVisibleAndNotCulled() {
		// Tests both bits at once: only VISIBLE set and CULLED clear gives 0x20 == 0x20, which is
		// true.
		return (flags & (VISIBLE | CULLED)) == VISIBLE;
	}
	
	public final void onAnimationChanged() {
		markAnimationDirty(true);
	}
	
	@Deprecated 
	public final void onContextLost() {
		for(int j = 0; j < getNumLodLevels(); ++j) {
			Array<Mesh> meshes = getMeshes(j);
			
			for(int i = 0; i < meshes.size(); ++i) {
				Mesh mesh = meshes.get(i);
				mesh.onContextLost();
			}
		}
		
		for(int i = 0; i < children.size(); ++i) {
			Model child = children.get(i);
			child.onContextLost();
		}
		
		Renderer.onContextLost(rendererData);
	}
	
	public final void onHierarchyChanged() {
		flags |= HIERARCHY_DIRTY;
	}
	
	/**
	 * Marks every geometry in every LOD level, not only the current one, because any of them may
	 * reference the changed material list.
	 */
	public final void onMaterialChanged() {
		for(int j = 0; j < getNumLodLevels(); ++j) {
			Array<Mesh> meshes = getMeshes(j);
			
			for(int i = 0; i < meshes.size(); ++i) {
				Mesh mesh = meshes.get(i);
				
				for(int k = 0; k < mesh.geometries.size(); ++k) {
					GeometryData geometry = mesh.geometries.get(k);
					geometry.markMaterialDirty();
				}
			}
		}
	}
	
	public final Animation removeAnimation(int index) {
		Animation a;
		synchronized(animations) {
			a = animations.remove(index);
		}
		
		AnimationContext c = getAnimationContext();
		c.syncPending = true;
		
		return a;
	}
	
	public final boolean removeAnimation(Animation animation) {
		boolean b;
		synchronized(animations) {
			b = animations.remove(animation);
		}
		
		AnimationContext c = getAnimationContext();
		c.syncPending = true;

		return b;
	}
	
	public final boolean removeChild(Model child) {
		return children.remove(child);
	}
	
	public final boolean removeMaterial(MaterialStandard material) {
		boolean b = materials.remove(material);
		if(b)
			onMaterialChanged();
		return b;
	}
	
	/**
	 * Returns false when the level has no list or when the mesh was not in it.
	 */
	public final boolean removeMesh(int lodLevel, Mesh mesh) {
		Array<Mesh> l = getMeshes(lodLevel);
		if(l == null)
			return false;
		
		return l.remove(mesh);
	}
	
	public final MorphMotion removeMorphMotion(int index) {
		return morphMotions.remove(index);
	}
	
	public final void removeMorphMotion(MorphMotion morphMotion) {
		morphMotions.remove(morphMotion);
	}
	
	/**
	 * Resets only the timelines of each node's anim graph; nodes without a graph are skipped, but
	 * their children are still visited.
	 */
	public final void restartAnimations() {
		AnimationContext animationContext = getAnimationContext();
		AnimGraph animGraph = animationContext.getAnimGraph();
		if(animGraph != null)
			animGraph.resetTimelines();
		
		for(int i = 0; i < children.size(); ++i) {
			Model child = children.get(i);
			child.restartAnimations();
		}
	}
	
	public final Array<Model> setChilds(Array<Model> children) {
		Array<Model> v = this.children;
		// A null list is replaced with an empty one so the traversal loops never see null. The old
		// list is returned to the caller.
		this.children = children != null ? children : new Array<Model>(0);
		return v;
	}
	
	public final void setCullBackFace(boolean cullBackFace, boolean hierarchy) {
		flags = cullBackFace ? flags | CULL_BACK : flags & ~CULL_BACK;
		
		if(hierarchy) {
			for(int i = 0; i < children.size(); ++i) {
				Model child = children.get(i);
				child.setCullBackFace(cullBackFace, true);
			}
		}
	}
	
	public final void setCullFrontFace(boolean cullFrontFace, boolean hierarchy) {
		flags = cullFrontFace ? flags | CULL_FRONT : flags & ~CULL_FRONT;
		
		if(hierarchy) {
			for(int i = 0; i < children.size(); ++i) {
				Model child = children.get(i);
				child.setCullFrontFace(cullFrontFace, true);
			}
		}
	}
	
	/**
	 * Only a real change sets the culling dirty bit, so repeated calls with the same value do not
	 * invalidate visible volumes.
	 */
	@Override
	public final void setCulled(boolean culled) {
		boolean old = (flags & CULLED) != 0;
		if(old != culled) {
			flags = culled ? flags | CULLED : flags & ~CULLED;
			flags |= LOD_CULLING_DIRTY;
		}
	}
	
	public final void setDrawBoundingVolume(boolean drawBoundingVolume) {
		flags = drawBoundingVolume ? flags | DRAW_BV : flags & ~DRAW_BV;
	}
	
	public final void setLodDistance(float lodDistance) {
		this.lodDistance = lodDistance;
	}
	
	@Override
	public final void setLodLevel(int lodLevel) {
		this.lodLevel = lodLevel;
	}

	public final void setMaterials(Array<MaterialStandard> materials) {
		this.materials = materials;
		
		onMaterialChanged();
	}
	
	/**
	 * A level equal to the current count appends a non-null list and returns null. A lower level
	 * is replaced and the previous list returned. Null removes a level, but only the last one:
	 * with 3 levels, (2, null) removes level 2 while (1, null) throws.
	 */
	public final Array<Mesh> setMeshes(int lodLevel, Array<Mesh> meshes) {
		Array<Mesh> ret = null;
		
		int o = getNumLodLevels();
		if(lodLevel > o)
			throw new IllegalArgumentException();
		
		if(lodLevel == o) {
			if(meshes == null)
				throw new IllegalArgumentException();
			
			meshLods.add(meshes);
		}
		else {
			if(meshes == null) {
				--o;
				if(lodLevel != o)
					throw new IllegalArgumentException();
				
				meshes = meshLods.remove(lodLevel);
			}
			else meshes = meshLods.set(lodLevel, meshes);
			
			ret = meshes;
		}
		return ret;
	}
	
	/**
	 * Wraps the transform as a single key at time 0; null clears all keys, which `refresh` then
	 * treats as identity.
	 */
	@Override
	public final void setTransform(Transform local) {
		KeyFrame<Transform> transformKeys;
		if(local != null) {
			transformKeys = new KeyFrameTransform(1);
			transformKeys.insert(0, local);
		}
		else transformKeys = null;
		
		setTransforms(transformKeys);
	}

	public final void setTransforms(KeyFrame<Transform> transforms) {
		this.transforms = transforms;
		
		markAnimationDirty(true);
	}
	
	public final void setVisible(boolean visible) {
		boolean old = (flags & VISIBLE) != 0;
		if(old != visible) {
			flags = visible ? flags | VISIBLE : flags & ~VISIBLE;
			flags |= LOD_DIRTY;
		}
	}
	
	@Override
	public final String toString() {
		return name != null ? name : "null";
	}
	
	/**
	 * With no keys yet, the transform becomes the key at time 0. Otherwise it is combined into the
	 * existing keys by `KeyFrameTransform.multiply`. Either way the key range is reset for
	 * resampling.
	 */
	@Override
	public final void transform(Transform local) {
		if(transforms == null)
			transforms = new KeyFrame<Transform>(1);
		
		if(transforms.isEmpty())
			transforms.insert(0, local);
		else {
			boolean immutable = false;
			KeyFrameTransform.multiply(transforms, local, immutable);
		}
		
		markAnimationDirty(true);
	}
	
	public final void unreferenceAssets() {
		unreferenceMaterials();
		for(int i = 0; i < children.size(); ++i) {
			Model child = children.get(i);
			child.unreferenceAssets();
		}
	}
	
	@Override
	public final boolean update(long deltaNanos) {
		
		// Animation runs first so that the dirty marks it sets are consumed by the same `refresh`.
		boolean ret = updateAnimations(deltaNanos);
		
		refresh(null);
		
		return ret;
	}
	
	/**
	 * Writes the version-3 layout that `read` expects. The mesh-count slot holds -1 as the version
	 * marker, followed by version byte 3. The name table, LOD levels, children, materials,
	 * animations, skeleton, morph motions, transform keys and raw flags then follow in the order
	 * `read` consumes them.
	 */
	public final void write(IByteOutputStream out) throws IOException {
		
		writeString(out, name);
		writeBoolean(out, md3);
		
		out.writeInt(-1);
		out.writeByte((byte) 3);
		
		//Collect names
		
		HashSet<String> nameCollection = new HashSet<String>();
		
		// Gathers every name that the records below may refer to by index, from the materials and
		// meshes `Utils` lists for this model, its animations, skeleton and morph motions.
		for(MaterialStandard material: Utils.listMaterials(this, false)) {
			nameCollection.add(material.getName());
		
			for(Map map: material.getSurfaceDefault().getMapList()) {
				nameCollection.add(map.getTextureName());
			}
		}
		
		for(GeometryData data: Utils.listGeometryDatas(Utils.listMeshes(this, -1, false))) {
			Object key = data.getMaterialKey();
			
			if(key != null) {
				String name = null;
				
				if(key.getClass() == String.class)
					name = (String)key;
				else if(key.getClass() == AssetKey.class) {
					AssetKey assetKey = (AssetKey)key;
					name = assetKey.name;
				}
				else continue;

				nameCollection.add(name);
			}
		}
		
		for(Animation anim: animations) {
			nameCollection.add(anim.name);
			nameCollection.add(anim.skeletonMotion);
			for(String motion: anim.morphMotions)
				nameCollection.add(motion);
		}
		
		for(Mesh mesh: Utils.listMeshes(this, -1, false)) {
			nameCollection.add(mesh.name);
			nameCollection.add(mesh.getLinkToJoint());
			
			for(GeometryData geometry: mesh.getGeometries()) {
				VertexData vertices = geometry.getVertices();
				if(vertices.hasMorphTargets()) {
					nameCollection.addAll(vertices.morphTargets.getTargetNames());
				}
			}
		}
		
		if(skeleton != null) {
			
			Array<JointMotion> motions = new Array<JointMotion>();
			motions.add(skeleton.getBindPose());
			
			for(int i = 0 ; i < skeleton.getNumMotions(); ++i) {
				JointMotion motion = skeleton.getMotion(i);
				motions.add(motion);
			}
			
			for(JointMotion motion: motions) {
				nameCollection.add(motion.name);
				
				Joint[] jnts = motion.joints;
				
				for(Joint joint: jnts)
					nameCollection.add(joint.name);
			}
		}
		
		for(MorphMotion motion: morphMotions) {
			nameCollection.add(motion.getName());
			nameCollection.addAll(motion.targetKeys.keySet());
		}
		
		// Null is removed because records store a missing name as a negative index rather than as
		// a table entry.
		nameCollection.remove(null);
		
		// The table order follows `HashSet` iteration, so indices may differ between writes of the
		// same model; records stay consistent because they all use this same `nameArray`.
		String[] names = new String[nameCollection.size()];
		
		nameCollection.toArray(names);
		
		Array<String> nameArray = Array.of(names);
		
		final int nameArraySize = nameArray.size();
		out.writeInt(nameArraySize);
		for(int i = 0; i < nameArraySize; ++i)
			writeString(out, nameArray.get(i));
										
		Array<Mesh> mesh1;
		final int numLodLevels = getNumLodLevels();
		
		out.writeInt(numLodLevels);
		for(int j = 0; j < numLodLevels; ++j) {
			mesh1 = getMeshes(j);
		
			out.writeInt(mesh1.size());
			
			for(Mesh mesh2: mesh1)
				mesh2.write(out, nameArray);
		}
		
		out.writeInt(children.size());
		// Each child writes its own header and name table, matching the recursive `read` of
		// children.
		for(Model child: children)
			child.write(out);
		
		out.writeInt(materials.size());
		for(MaterialStandard material: materials)
			material.write(out, nameArray);
		
		out.writeInt(animations.size());
		for(Animation animation: animations) 
			animation.write(out, nameArray);
		
		boolean hasSkeleton = skeleton != null;
		writeBoolean(out, hasSkeleton);
		
		if(hasSkeleton)
			skeleton.write(out, nameArray);
		
		final int numMorphMotions = morphMotions.size();
		out.writeInt(numMorphMotions);
		for(int i = 0; i < numMorphMotions; ++i) {
			MorphMotion morphMotion = morphMotions.get(i);
			morphMotion.write(out, nameArray);
		}
		
		// An empty or absent key set writes a count of 0 and no key data, which `read` leaves as
		// null transforms.
		int transformCount = transforms != null ? transforms.size() : 0;
		out.writeInt(transformCount);
		if(transformCount > 0)
			KeyFrame.write(out, transforms, Transform.class);

		out.writeInt(flags);
	}
}
