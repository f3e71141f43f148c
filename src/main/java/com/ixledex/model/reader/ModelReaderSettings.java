/*
 * Holds the settings a model reader uses (input streams, animation split ranges, heightmap,
 * lighting, octree limits, texture path rules, option flags and per-LOD settings) and applies them
 * to a freshly read model. postProcess runs a fixed order: split the animation, initialize, adjust
 * materials, run the optimizer, optionally flatten and octree-split, precompute bounding volumes,
 * then update at time zero. clone and equals each list every setting by hand, and materialName and
 * textureName clean up names taken from model files.
 */
package com.ixledex.model.reader;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Transform;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.Skeleton;
import com.ixledex.model.VertexData;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;
import com.ixledex.util.ReaderSettings;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.Arrays;
import java.util.Objects;

import collada.OctreeSplitter;

/**
 * Settings used when reading a model.
 */
public class ModelReaderSettings extends ReaderSettings {
	
	public static final String DEFAULT_ANIM_NAME = "anim"; 

	public boolean animated = false;	
	public Stream animationStream, animationAdditional[];
	public AnimationSplitInfo[] animationSplit;
	/**
	 * Index of the skeleton motion that split() cuts into clips; used only when animationSplit is
	 * non-null.
	 */
	public int animationSplitIndex;
	public Stream weaponStream, textureStream;
	
	public boolean character = false;
	public String qualityName, skinName;
	
	public float heightmapHeight = 0.0f, heightmapGridWidth = 0.0f, heightmapGridDepth = 0.0f;
	public int heightmapOctreeMaxFaces = -1;
	/**
	 * Any value other than None makes postProcess mark every material as receiving light.
	 */
	public LightingMode lighting = LightingMode.None;
	public float lightingSmoothAngle = 0f;
	
	/**
	 * Zero skips bounding-volume precomputation in postProcess.
	 */
	public int boundingVolumeGenerated = VolumeType.BOX.volumeOptions;	// VolumeOptions value of the precomputed bounding volumes
	public boolean spacePartitioning = false;
	public Optimizer optimizer;
	/**
	 * Takes effect only when spacePartitioning is on and no optimizer is set.
	 */
	public boolean octreeOptimizeMesh = true;
	/**
	 * A value of -1 (or a negative minimum volume) leaves that limit unset; the octree split runs
	 * only if at least one of the three limits is set.
	 */
	public int octreeMaxSubdivisions = -1;
	public int octreeMaxFaces = -1;
	public float octreeMinVolume = -1f;
	
	public boolean addPathInTextureFinder = true;
	public String prependTexturePath;
	public boolean keepTextureRelPath = false;
	
	/**
	 * Final, so clone copies its flags into the new instance's own Options instead of sharing the
	 * object.
	 */
	public final Options options = new Options();

	public ModelReaderSettings lod1, lod2, lod3;
	public IExtraAsset extraAsset;
	
	public ModelReaderSettings() {
		super(null);
	}
	
	/**
	 * Recursively gives a white diffuse color to every material whose diffuse color is black while
	 * it has a diffuse map.
	 */
	private static final void fixBlackMaterials(Model model) {
		for (int i = 0, n = model.getNumMaterials(); i < n; i++) {
			SurfaceStandard ss = model.getMaterial(i).getSurfaceDefault();
			if (ss.diffuse.isBlack() && ss.getMapList().get(Map.MapType.Diffuse) != null)
				ss.diffuse.setWhite();
		}
		for (Model node : model.getChilds()) {
			fixBlackMaterials(node);
		}
	}
	
	/**
	 * Walks each geometry and child mesh, precomputing volumes for skinning, morph targets and
	 * morphing separately.
	 */
	private static void precomputeMeshBv(Skeleton skeleton, Mesh m, int vb) {
		for (GeometryData gd : m.getGeometries()) {
			VertexData vd = gd.getVertices();
			if (vd.hasSkinning())
				vd.skin.precomputeBoundingVolumes(vb, skeleton, gd);
			if (vd.hasMorphTargets())
				vd.morphTargets.precomputeBoundingVolumes(vb, gd);
			if (vd.hasMorphing())
				vd.morph.precomputeBoundingVolumes(vb, gd);
		}
		for (Mesh child : m.getChilds())
			precomputeMeshBv(skeleton, child, vb);		
	}

	/**
	 * Precomputes the bounding volumes of the skinned, morph-target and
	 * morphing geometries of the model and its children.
	 *
	 * @param model
	 * @param vb
	 *            value of {@link VolumeOptions}
	 */
	public static void precomputeBv(Model model, int vb) {
		Skeleton skeleton = model.skeleton;
		// Covers every LOD level, not just the first.
		for (int i = 0; i < model.getNumLodLevels(); i++) {
			for (Mesh m : model.getMeshes(i))
				precomputeMeshBv(skeleton, m, vb);
		}
		for (Model child : model.getChilds())
			precomputeBv(child, vb);
	}

	/**
	 * Cuts one motion into clips. For index-based info with startIndex 10 and endIndex 20, keys
	 * 10..20 are copied per joint; if the reference joint's keys there sit at 0.4 s and 0.8 s,
	 * they are shifted by -0.4, so the clip runs 0 to 0.4. Children are processed even when this
	 * model has no matching motion.
	 */
	public static void split(Model model, AnimationSplitInfo[] split, int motionIndex) {
		Skeleton skeleton = model.skeleton;
		if (skeleton != null && skeleton.getNumMotions() > motionIndex) {
			JointMotion source = skeleton.getMotion(motionIndex);
			Array<Animation> anims = Utils.removeAnimations(model, source);
			if (!anims.isEmpty()) {
				// Only the first returned animation is used, as the source of speed, and it is
				// removed from the model.
				Animation anim = anims.get(0);
				model.removeAnimation(anim);
				for (AnimationSplitInfo info : split) {
					boolean index = info.useIndex();
					// create new motion and keyframes
					JointMotion target = source.duplicateHierarchy(info.animationName);
					Joint sj = null;
					// target.joints is read in step with source.joints by index, so the duplicated
					// hierarchy must keep the joint order.
					for (int i = 0; i < target.joints.length; i++) {
						Joint sjoint = source.joints[i];
						Joint tjoint = target.joints[i];
						KeyFrame<Transform> tkeys;
						if (index) {
							int startIndex = info.startIndex;
							int endIndex = info.endIndex;
							tkeys = sjoint.keys.subRange(startIndex, endIndex);
						} else {
							float startTime = info.startTime;
							float endTime = info.endTime;
							tkeys = sjoint.keys.subRange(startTime, endTime);
						}
						tjoint.keys.set(tkeys);
						// The first joint with the most keys becomes the time reference for
						// index-based ranges.
						if (sj == null || sj.keys.size() < sjoint.keys.size())
							sj = sjoint;
					}
					float start = info.startTime;
					float end = info.endTime;
					if (index) {
						start = sj.keys.getTimeAt(info.startIndex);
						end = sj.keys.getTimeAt(info.endIndex);
					}
					for (Joint s : target.joints)
						s.keys.offsetTime(-start);
					// create new animation
					Animation nanim = new Animation();
					nanim.start = 0;
					nanim.end = end - start;
					nanim.speed = anim.speed;
					if (index) {
						// A loop point inside [start, end) is kept relative to the clip start; any
						// other value loops at the clip end.
						if (info.loopIndex >= info.startIndex && info.loopIndex < info.endIndex) {
							nanim.loop = sj.keys.getTimeAt(info.loopIndex) - start;
						} else {
							nanim.loop = nanim.end;
						}
					} else {
						if (info.loopTime >= info.startTime && info.loopTime < info.endTime) {
							nanim.loop = info.loopTime - start;
						} else {
							nanim.loop = nanim.end;
						}
					}
					nanim.loopDuration = info.loopDuration;
					// add
					model.addAnimation(nanim, target);
				}
			}
		}
		for (Model child : model.getChilds())
			split(child, split, motionIndex);
		// Refreshes the model at time zero after its animations change.
		model.update(0);
	}
	
	@Override
	public final ModelReaderSettings clone() {
		ModelReaderSettings mzm = new ModelReaderSettings();
		// ReaderSettings
		mzm.stream = stream;
		mzm.formatExt = formatExt;
		mzm.id = id;
		// animation
		mzm.weaponStream = weaponStream;
		mzm.animated = animated;
		mzm.animationStream = animationStream;
		mzm.animationAdditional = animationAdditional == null ? null : animationAdditional.clone();
		mzm.animationSplit = null;
		if (animationSplit != null) {
			mzm.animationSplit = new AnimationSplitInfo[animationSplit.length];
			System.arraycopy(animationSplit, 0, mzm.animationSplit, 0, animationSplit.length);
		} 
		mzm.animationSplitIndex = animationSplitIndex;
		mzm.textureStream = textureStream;
		// character		
		mzm.character = character;
		mzm.qualityName = qualityName;
		mzm.skinName = skinName;
		// model
		mzm.heightmapHeight = heightmapHeight;
		mzm.heightmapGridWidth = heightmapGridWidth;
		mzm.heightmapGridDepth = heightmapGridDepth;
		mzm.lighting = lighting;
		mzm.lightingSmoothAngle = lightingSmoothAngle;
		mzm.boundingVolumeGenerated = boundingVolumeGenerated;
		mzm.optimizer = optimizer == null ? null : optimizer.clone();
		mzm.spacePartitioning = spacePartitioning;
		mzm.octreeOptimizeMesh = octreeOptimizeMesh;
		mzm.octreeMaxSubdivisions = octreeMaxSubdivisions;
		mzm.octreeMaxFaces = octreeMaxFaces;
		mzm.octreeMinVolume = octreeMinVolume;
		mzm.addPathInTextureFinder = addPathInTextureFinder;
		mzm.prependTexturePath = prependTexturePath;
		mzm.keepTextureRelPath = keepTextureRelPath;
		mzm.options.set(options);
		// lod
		mzm.lod1 = lod1 == null ? null : lod1.clone();
		mzm.lod2 = lod2 == null ? null : lod2.clone();
		mzm.lod3 = lod3 == null ? null : lod3.clone();
		mzm.key = key;
		mzm.setStreamListeners(this);
		return mzm;
	}
	
	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		ModelReaderSettings mzm = (ModelReaderSettings) o;
		return
				Objects.equals(id, mzm.id) &&
				Objects.equals(stream, mzm.stream) &&
				Objects.equals(formatExt, mzm.formatExt) &&
				Objects.equals(weaponStream, mzm.weaponStream) &&
				animated == mzm.animated &&
				Objects.equals(animationStream, mzm.animationStream) &&
				Arrays.equals(animationAdditional, mzm.animationAdditional) &&
				Arrays.equals(animationSplit, mzm.animationSplit) &&
				animationSplitIndex == mzm.animationSplitIndex &&
				Objects.equals(textureStream, mzm.textureStream) &&
				character == mzm.character &&
				Objects.equals(qualityName, mzm.qualityName) &&
				Objects.equals(skinName, mzm.skinName) &&
				heightmapHeight == mzm.heightmapHeight &&
				heightmapGridWidth == mzm.heightmapGridWidth &&
				heightmapGridDepth == mzm.heightmapGridDepth &&
				lighting == mzm.lighting &&
				lightingSmoothAngle == mzm.lightingSmoothAngle &&
				boundingVolumeGenerated == mzm.boundingVolumeGenerated &&
				Objects.equals(optimizer, mzm.optimizer) &&
				spacePartitioning == mzm.spacePartitioning &&
				octreeMaxSubdivisions == mzm.octreeMaxSubdivisions &&
				octreeMaxFaces == mzm.octreeMaxFaces &&
				octreeMinVolume == mzm.octreeMinVolume &&
				addPathInTextureFinder == mzm.addPathInTextureFinder &&
				Objects.equals(prependTexturePath, mzm.prependTexturePath) &&
				keepTextureRelPath == mzm.keepTextureRelPath &&
				Objects.equals(options, mzm.options) &&
				Objects.equals(lod1, mzm.lod1) &&
				Objects.equals(lod2, mzm.lod2) &&
				Objects.equals(lod3, mzm.lod3) &&
				key == mzm.key;
	}
	
	public final String getDefaultSkinAnimName() {
		// Uses the file name of id when set, else the stream's name without its extension.
		return id != null ? new Stream(id).getName() : stream.getNameWithoutExtension();
	}
	
	public final void postProcess(Model model) {
		if (animationSplit != null)
			split(model, animationSplit, animationSplitIndex);
			
		// Runs after the split so the new animations exist when the model is initialized.
		model.initialize();
		// fix black materials
		if (!options.isIgnoreBlackMaterialFix())
			fixBlackMaterials(model);
		if (options.isUseDiffuseAlpha())
			Utils.setMaterialsUseDiffuseAlpha(model, true);
		if (options.isForceAlphaTest())
			Utils.setMaterialsForceAlphaTest(model, true);
		if (options.isTwoSided())
			Utils.setMaterialsTwoSided(model, true);
		if (options.isCullBackFace())
			model.setCullBackFace(true, true);
		Utils.useMaterialStringReference(model);
		// materials receive light unless lighting is off
		Utils.setMaterialsReceiveLight(model, lighting != LightingMode.None);
		
		if (optimizer != null) {
			// Holds nanoseconds despite its name; dividing by 1E09 turns 2500000000 ns into 2.5 s
			// for the log.
			long millis = System.nanoTime();
			{
				optimizer.optimize(model);
			}
			millis = System.nanoTime() - millis;
			Log.printf("Optimizer: %f s\n", (float) (millis / 1E09));
		}
		if (spacePartitioning) {
			// Flattens the model and mesh hierarchies and merges meshes per material first, so the
			// octree splits merged meshes.
			if (optimizer == null && octreeOptimizeMesh) {
				// flatten the hierarchy and merge meshes per material before partitioning
				Optimizer opt = new Optimizer();
				opt.setFlattenModelHierarchy(true);
				opt.setFlattenMeshHierarchy(true);
				opt.setMergeMeshPerMaterialId(true);
				opt.optimize(model);	
			}
			OctreeSplitter os = new OctreeSplitter(model, octreeMaxSubdivisions, 
					octreeMaxFaces, octreeMinVolume);
			// The minVolume test passes for zero or any positive value.
			if (os.maxSubdivisions >= 0 
					|| os.maxFaces >= 0
					|| !(os.minVolume < 0.0f)) {
				// The model's axis-aligned box is the root cell, with depth starting at 1.
				Box volume = Volumes.asBox(os.model.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)));
				os.splitModel(os.model, volume, 1);
			}
		}
		// Runs after optimizing and splitting, so the volumes match the final geometry.
		if (boundingVolumeGenerated != 0)
			precomputeBv(model, boundingVolumeGenerated);
		model.update(0);
	}
	
	public final void registerPath(AssetManager assets, String path) {
		// Adds the folder to the asset manager's texture finder only when addPathInTextureFinder
		// is set.
		if (addPathInTextureFinder)
			assets.getTextureFinder().addFolder(path);
	}
	
	/**
	 * Returns the texture name, without its path unless keepTextureRelPath is
	 * set, prefixed by prependTexturePath if that is not empty.
	 * @param name
	 * @return
	 */
	public final String textureName(String name) {
		// Keeps the extension; drops the path unless keepTextureRelPath is set. For
		// "\"maps\\wood.png\"" this gives "wood.png", and a non-empty prependTexturePath is then
		// joined in front through Stream.appendsSeparator.
		name = materialName(name, !keepTextureRelPath, false);
		if (prependTexturePath != null && prependTexturePath.length() > 0)
			name = Stream.appendsSeparator(prependTexturePath)+name;
		return name;
	}
	
	public static final String materialName(String name) {
		return materialName(name, false, false);
	}
	
	/**
	 * name must not be null. For "  \"dir/sub\\wood.png\"" with both flags set: the quotes go,
	 * then text up to the last '/' gives "sub\\wood.png", then up to the last '\\' gives
	 * "wood.png", then the extension leaves "wood".
	 */
	public static final String materialName(String name, boolean skipPath, boolean skipExt) {
		name = name.trim();
		// Only one leading and one trailing quote are removed, with trimming after each.
		if (name.startsWith("\""))
			name = name.substring(1).trim();
		if (name.endsWith("\""))
			name = name.substring(0, name.length() - 1).trim();
		// strip the path for both '/' and '\' separators
		if (skipPath) {
			int idx = name.lastIndexOf("/");
			if (idx != -1)
				name = name.substring(idx + 1).trim();
			idx = name.lastIndexOf("\\");
			if (idx != -1)
				name = name.substring(idx + 1).trim();
		}
		if (skipExt) {
			// Only the last dot counts, so "archive.tar.gz" becomes "archive.tar".
			int idx = name.lastIndexOf(".");
			if (idx != -1)
				name = name.substring(0, idx).trim();
		}
		return name;
	}
}
