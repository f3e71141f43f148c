/*
 * Represents one drawable part of a mesh. It holds faces with vertex data, a material resolved
 * lazily from a key, a bit set of state flags and cached bounding volumes. Known bits are 0x20
 * visible, 0x40 culled, 0x80 draw bounding volume and 0x1000 material needs resolving. Bits 0x100,
 * 0x200, 0x400 and 0x800 are set when bounds are dirtied, on invalidation, on a visibility change
 * and on a culling change. onVerticesAccess copies the source vertices on the first deformation
 * and writes morph-target and skinning results into that copy. getVolume caches one volume per
 * type, built by createVolume, and invalidate drops those caches whenever the vertices deform.
 */
package com.ixledex.model;

import com.ixledex.animation.KeyRange;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.io.IByteInputStream;
import com.ixledex.material.IMaterial;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.HwData;
import com.ixledex.renderer.Renderer;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.Objects;

import collada.VolumeBuilder;

/**
 * Part of a {@link Mesh} defining geometry and material.
 */
public final class GeometryData implements IDestroyable, ICullable
{
	/**
	 * Cached until bit 0x1000 is set; filled by getMaterial once a model is attached.
	 */
	private IMaterial material;
	final FaceData faceData;
	public Object physicData;
	/**
	 * An Integer, String or AssetKey as enforced by setMaterialKey, or null for no material.
	 */
	Object materialKey;
	Model model;
	Mesh mesh;
	public HwData rendererData;
	/**
	 * New geometry starts with only the visible bit set.
	 */
	int flags = 0x00000020;

	// morphing and skinning
	KeyRange<VertexData> vertexDataRange;
	/**
	 * Compared with the renderer's animation stamps to skip repeated work; onVerticesChanged
	 * resets both this and lastSkinUpdate to -2.
	 */
	private long lastMorphUpdate;
	/** Renderer update time of the last skinning. */
	private long lastSkinUpdate;
	/**
	 * False until the first deformation; while it is false, onVerticesAccess always reruns
	 * skinning.
	 */
	private boolean deformed;
	/** Forced morphing or skinning? */
	private boolean updateForced;
	/** {@link #getVertices()} data with morphing and/or skinning applied, never null. */
	VertexData currentVertices;

	float[] morphWeights;
	String[] morphNames;
	float[] skinWeights;
	String[] skinNames;

	/** Local culling volumes of the source vertices. */
	Box box;
	/**
	 * The box, sphere, cylinder and capsule come from the file or from getLocalVolume. The cached*
	 * fields hold volumes of the current deformed state and are cleared by invalidate(true).
	 */
	Sphere sphere;
	Cylinder cylinder;
	Capsule capsule;
	Box cachedBox;
	Sphere cachedSphere;
	Cylinder cachedCylinder;
	Capsule cachedCapsule;

	public GeometryData(FaceData faceData, int materialKey)
	{
		// A negative id means no material: -1 becomes null, while 5 becomes Integer 5.
		this(faceData, materialKey < 0 ? null : Integer.valueOf(materialKey));
	}

	public GeometryData(FaceData faceData, Object materialKey)
	{
		this.faceData = faceData;
		// Set before reset(), which reassigns it to the same source vertices.
		currentVertices = faceData.vertexData;
		this.materialKey = materialKey;
		reset();
	}

	public GeometryData(FaceData faceData, String materialKey) {
		// The cast selects the Object constructor; without it, overload resolution would pick this
		// same constructor.
		this(faceData, (Object)materialKey);
	}

	static GeometryData read(IByteInputStream s, String[] nameBuffer)
		throws IOException
	{
		// The version selects how the material key is stored and whether a cylinder and capsule
		// follow.
		final int fileFormatVersion = s.readByte();

		final FaceData faceData = FaceData.read(s, nameBuffer);

		Object materialKey = null;

		if (fileFormatVersion == 0)
		{
			// Version 0 stores a plain numeric id. Later versions prefix a type byte: 1 is an int,
			// 2 a string and 3 an AssetKey. Any other type byte, or a negative version, leaves the
			// key null.
			materialKey = s.readInt();
		}
		else if (fileFormatVersion > 0)
		{
			final int type = s.readByte();

			if (type == 1) {
				materialKey = s.readInt();
			}
			else if (type == 2) {
				materialKey = Model.readString(s, nameBuffer, true);
			}
			else if (type == 3) {
				materialKey = new AssetKey(Model.readString(s, nameBuffer, true));
			}
		}

		final int flags = s.readInt();

		// Each volume is preceded by a boolean presence flag, and only present ones are read.
		Box box = null;

		if (Model.readBoolean(s)) {
			box = Model.readBox(s);
		}

		Sphere sphere = null;

		if (Model.readBoolean(s)) {
			sphere = Model.readSphere(s);
		}

		Cylinder cylinder = null;

		if (fileFormatVersion >= 2 && Model.readBoolean(s)) {
			cylinder = Model.readCylinder(s);
		}

		Capsule capsule = null;

		if (fileFormatVersion >= 2 && Model.readBoolean(s)) {
			capsule = Model.readCapsule(s);
		}

		final GeometryData data = new GeometryData(faceData, materialKey);
		// The stored flags replace the constructor's default flags entirely.
		data.flags = flags;
		data.box = box;
		data.sphere = sphere;
		data.cylinder = cylinder;
		data.capsule = capsule;
		return data;
	}

	/**
	 * Recurses into every morph frame and morph target vertex set, so nested vertex data also
	 * drops its renderer context data.
	 */
	static void releaseRenderData(VertexData vertexData)
	{
		Renderer.onContextLost(vertexData.rendererData);

		if (vertexData.morph != null)
		{
			for (VertexData data : vertexData.morph.getFrameVertexDatas()) {
				releaseRenderData(data);
			}
		}

		if (vertexData.morphTargets != null)
		{
			for (VertexData data : vertexData.morphTargets.getTargetVertexDatas()) {
				releaseRenderData(data);
			}
		}
	}

	private void invalidate(boolean vertexPropertyChanged)
	{
		// Always set; the deformed-volume caches are dropped only when vertex positions changed,
		// and the local volumes are never touched here.
		flags |= 0x00000200;

		if (vertexPropertyChanged)
		{
			cachedBox = null;
			cachedSphere = null;
			cachedCylinder = null;
			cachedCapsule = null;
		}
	}

	/**
	 * The source is chosen in priority order. Skinning is used when the vertices are skinned and
	 * the model has skin matrices; per-bone volumes are then combined through those matrices.
	 * Otherwise the morph frame volumes are used, then the morph target volumes, and last the
	 * volume of the source vertices.
	 */
	private IVolume createVolume(VolumeType type)
	{
		final VertexData vertexData = getVertices();
		final boolean morph = vertexData.hasMorphing();
		final boolean morphTargets = vertexData.hasMorphTargets();
		final boolean skin = vertexData.hasSkinning() && model.skinMatrices != null;

		if (skin)
		{
			final IVolume[] bvs;

			if (type == VolumeType.BOX || type == VolumeType.SPHERE ||
				type == VolumeType.CYLINDER || type == VolumeType.CAPSULE) {
				bvs = vertexData.skin.getBoneBvs(model.skeleton, this, type);
			}
			else if (type == VolumeType.CAPSULE) {
				bvs = vertexData.skin.getBoneBvs(model.skeleton, this, VolumeType.CAPSULE);
			}
			else {
				bvs = vertexData.skin.getBoneBvs(model.skeleton, this, type);
			}

			return VolumeBuilder.combineVolumes(model.skinMatrices, bvs);
		}
		else if (morph)
		{
			final KeyRange<VertexData> vertexDataRange = getVertexDataRange();
			final int prevIndex = vertexDataRange.getPreviousID();
			final int nextIndex = vertexDataRange.getNextID();
			final MorphData morphData = faceData.vertexData.morph;

			IVolume v = morphData.getVolume(this, type, prevIndex);

			// Between two different frames the volume is interpolated by the range's T; for
			// example, T = 0.25 between frames 2 and 3 lies a quarter of the way toward frame 3.
			if (prevIndex != nextIndex)
			{
				IVolume v2 = morphData.getVolume(this, type, nextIndex);
				return v.clone().interpolate(v, v2, vertexDataRange.getT());
			}

			return v;
		}
		else if (morphTargets) {
			return vertexData.morphTargets.getVolume(type, this);
		}

		// non-skinned, non-morphed:
		return getLocalVolume(type);
	}

	/**
	 * Returns a copy if requested or if the vertices aren't static,
	 * else {@code this} instance.
	 * @param forceClone If true, a copy is always returned.
	 * @return A copy or {@code this} instance.
	 */
	GeometryData cloneIfNeeded(boolean forceClone)
	{
		// Non-static vertices get a new instance sharing the same face data, so each owner keeps
		// its own deformed copy and volume caches.
		if (forceClone || !faceData.vertexData.isStatic()) {
			return with(faceData);
		}

		return this;
	}

	/**
	 * Returns the cached volume of the source vertices.
	 * 
	 * @param type The volume type.
	 * 
	 * @return Returns null if the given volume type is not supported.
	 */
	IVolume getLocalVolume(VolumeType type)
	{
		// we assume: source volume and vertices never change
		final VertexData vd = getVertices();

		// Each type is built once from the source vertices and kept until onVerticesChanged(true);
		// an unsupported type returns null.
		if (type == VolumeType.BOX)
		{
			if (box == null) {
				box = (Box) VolumeBuilder.createGeometryVolume(type, this, vd, null);
			}

			return box;
		}
		else if (type == VolumeType.SPHERE)
		{
			if (sphere == null) {
				sphere = (Sphere) VolumeBuilder.createGeometryVolume(type, this, vd, null);
			}

			return sphere;
		}
		else if (type == VolumeType.CYLINDER)
		{
			if (cylinder == null) {
				cylinder = (Cylinder) VolumeBuilder.createGeometryVolume(type, this, vd, null);
			}

			return cylinder;
		}
		else if (type == VolumeType.CAPSULE)
		{
			if (capsule == null) {
				capsule = (Capsule) VolumeBuilder.createGeometryVolume(type, this, vd, null);
			}

			return capsule;
		}

		return null;
	}

	/**
	 * Called by the constructor.
	 */
	final void reset()
	{
		// This restores the source vertices and clears the frame range, then marks bounds and
		// material dirty so the first getMaterial after attaching resolves the key. It also
		// detaches model and mesh.
		onVerticesChanged(false);
		markBoundsDirty();
		markMaterialDirty();
		this.model = null;
		this.mesh = null;
		this.material = null;
	}

	/**
	 * Called when the animation moved on: the morph frame range is looked up again for the new
	 * time, and the cached volumes are dropped since the deformed positions move.
	 */
	final void invalidateSkinning() {
		vertexDataRange = null;
		invalidate(true);
	}

	/**
	 * @see #getMaterial()
	 */
	final void markMaterialDirty() {
		flags |= 0x00001000;
	}

	/**
	 * Marks the bounds as dirty without modifying the current
	 * visibility status.
	 */
	final void markBoundsDirty() {
		flags |= 0x00000100;
	}

	@Override
	public void destroy(IGLApi api)
	{
		// Releases the geometry's renderer data, the face data's renderer data, the source
		// vertices and the current vertices, in that order.
		if (rendererData != null) {
			rendererData.destroy(api);
		}

		if (getFaceData().rendererData != null) {
			getFaceData().rendererData.destroy(api);
		}

		getVertices().destroy(api);
		currentVertices.destroy(api);
	}

	public FaceData getFaceData() {
		return faceData;
	}

	public IMaterial getMaterial()
	{
		// Resolves only once a model is attached and the dirty bit is set, and the bit is cleared
		// before the lookup. The assets are told only when the resolved instance differs, is
		// non-null, and the geometry belongs to a mesh. For example, after setMaterialKey(2) the
		// next call looks up key 2.
		if (model != null && (flags & 0x00001000) != 0)
		{
			flags &= ~0x00001000;

			final IMaterial lastMat = material;
			material = model.getMaterial(materialKey);

			if (lastMat != material && material != null && mesh != null) {
				model.assets.onMaterialChanged(mesh, material);
			}
		}

		return material;
	}

	public Object getMaterialKey() {
		return materialKey;
	}

	public KeyRange<VertexData> getVertexDataRange()
	{
		// Built lazily from the model's current key frame node; a null graph passes a null node to
		// fillKeyRange. This needs model to be set. It is rebuilt after invalidateSkinning,
		// onVerticesChanged or a new vertex copy.
		if (vertexDataRange == null)
		{
			vertexDataRange = new KeyRange<>();
			final AnimGraph ctx = model.getAnimationContext().getAnimGraph();
			final AnimNode kfn = (ctx == null) ? null : ctx.getKeyFrameNode();
			currentVertices.fillKeyRange(vertexDataRange, kfn);
		}

		return vertexDataRange;
	}

	public VertexData getVertices() {
		return faceData.vertexData;
	}

	@Override
	public IVolume<?> getVolume(int flags)
	{
		// Defaults to BOX when the flags name no type. Each volume is built on its first request
		// after invalidation, and an unknown type returns null.
		final VolumeType type = VolumeOptions.getType(
			VolumeOptions.withDefaultType(flags, VolumeType.BOX));

		if (type == VolumeType.BOX)
		{
			if (cachedBox == null) {
				cachedBox = (Box)createVolume(type);
			}

			return cachedBox;
		}
		else if (type == VolumeType.SPHERE)
		{
			if (cachedSphere == null) {
				cachedSphere = (Sphere)createVolume(type);
			}

			return cachedSphere;
		}
		else if (type == VolumeType.CYLINDER)
		{
			if (cachedCylinder == null) {
				cachedCylinder = (Cylinder)createVolume(type);
			}

			return cachedCylinder;
		}
		else if (type == VolumeType.CAPSULE)
		{
			if (cachedCapsule == null) {
				cachedCapsule = (Capsule)createVolume(type);
			}

			return cachedCapsule;
		}

		return null;
	}

	@Override
	public boolean isCulled() {
		return (flags & 0x00000040) != 0;
	}

	public boolean isDrawBoundingVolume() {
		return (flags & 0x00000080) != 0;
	}

	@Override
	public boolean isVisible() {
		return (flags & 0x00000020) != 0;
	}

	/**
	 * Returns true if the geometry is visible and is currently not culled.
	 * @return true if the geometry wasn't culled
	 */
	public boolean isVisibleAndNotCulled() {
		// The mask covers both the visible and culled bits, so 0x20 passes while 0x60 (visible but
		// culled) and 0x00 do not.
		return (flags & 0x00000060) == 0x00000020;
	}

	/** Performs morphing and skinning. */
	public void onVerticesAccess(boolean wasDeformed, boolean forceUpdate)
	{
		// optimization: only perform morphing or skinning
		// if something changed or an update is forced.

		final VertexData vertexData = getVertices();
		// Morphing needs morph targets. Skinning needs skinned vertices and a model skeleton.
		boolean needsMorphUpdate = vertexData.hasMorphTargets();
		boolean needsSkinUpdate = vertexData.hasSkinning() && model.skeleton != null;

		// With renderer data present, morphing reruns only when its animation stamp has moved;
		// without renderer data it runs on every call.
		if (needsMorphUpdate && rendererData != null) {
			needsMorphUpdate = lastMorphUpdate != rendererData.lastAnimUpdate;
		}

		if (needsSkinUpdate && model.rendererData != null)
		{
			// && binds tighter than ||, so skinning reruns when the stamp moved, when nothing has
			// been deformed yet, or on a forced call after an unforced one. A second forced call
			// with the same stamp is skipped.
			needsSkinUpdate = lastSkinUpdate != model.rendererData.lastAnimUpdate
				|| !deformed || forceUpdate && !updateForced;
		}

		if (needsSkinUpdate || needsMorphUpdate)
		{
			// The first deformation replaces the shared source with a copy whose positions,
			// normals and tangents are cloned arrays, so results never overwrite the source. A
			// source without positions, or with neither skinning nor morph targets and not physic,
			// throws IllegalStateException.
			if (currentVertices == faceData.vertexData)
			{
				final VertexData source = faceData.vertexData;

				if (source.positions == null ||
					((source.hasSkinning() || source.hasMorphTargets()) == false) && !source.physic) {
					throw new IllegalStateException();
				}

				final VertexData copy = new VertexData();
				copy.set(source);
				copy.positions = source.positions.clone();

				if (source.normals != null) {
					copy.normals = source.normals.clone();
				}

				if (source.tangents != null) {
					copy.tangents = source.tangents.clone();
				}

				currentVertices = copy;
				// The old range was filled from the previous currentVertices.
				vertexDataRange = null;
			}

			// Morphing writes into dst, and skinning then reads dst, so skinning applies on top of
			// the morph; without morphing, skinning reads the source.
			VertexData src = vertexData;
			final VertexData dst = currentVertices;

			if (needsMorphUpdate)
			{
				vertexData.morphTargets.applyTargets(this, src, dst, forceUpdate);

				if (rendererData != null) {
					lastMorphUpdate = rendererData.lastAnimUpdate;
				}

				src = dst;
			}

			if (needsSkinUpdate)
			{
				vertexData.skin.applySkin(src, dst, model.skinMatrices, forceUpdate);

				if (model.rendererData != null) {
					this.lastSkinUpdate = model.rendererData.lastAnimUpdate;
				}
			}

			this.deformed = true;
			this.updateForced = forceUpdate;
			// The deformed positions moved, so all cached deformed volumes must be rebuilt.
			invalidate(true);
		}
	}

	/**
	 * Resets the deformed vertices. If {@code exact} is true, the local
	 * volumes are dropped too.
	 */
	public void onVerticesChanged(boolean exact)
	{
		// Exact changes also drop the local volumes; both cases discard the deformed copy, so the
		// next access rebuilds it.
		if (exact)
		{
			this.box = null;
			this.sphere = null;
			this.cylinder = null;
			this.capsule = null;
		}

		lastMorphUpdate = -2L;
		lastSkinUpdate = -2L;

		deformed = false;
		updateForced = false;

		currentVertices = faceData.vertexData;
		vertexDataRange = null;

		invalidate(exact);
	}

	@Override
	public void setCulled(boolean state)
	{
		// Flips the bit and sets the 0x800 change marker only on a real change; setCulled(true) on
		// culled geometry does nothing.
		if ((flags & 0x00000040) != 0 != state)
		{
			flags = state
				? (flags | 0x00000040)
				: (flags & ~0x00000040);

			flags |= 0x00000800;
		}
	}

	public void setDrawBoundingVolume(boolean draw) {
		flags = draw
			? (flags | 0x00000080)
			: (flags & ~0x00000080);
	}

	/**
	 * Changes the material key to a numeric id.
	 * 
	 * @param materialKey A numeric id, negative values clear the key.
	 */
	public void setMaterialKey(int materialKey) {
		// -3 clears the key, while 7 is boxed to Integer 7 and routed to the Object overload.
		setMaterialKey(materialKey < 0 ? null : materialKey);
	}

	public void setMaterialKey(AssetKey materialKey) {
		setMaterialKey((Object)materialKey);
	}

	public void setMaterialKey(Object materialKey)
	{
		if (materialKey != null)
		{
			final Class<?> cls = materialKey.getClass();

			// Classes are matched exactly, so subclasses of AssetKey are rejected.
			if (cls != Integer.class && cls != String.class && cls != AssetKey.class) {
				throw new IllegalArgumentException();
			}
		}

		// Setting an equal key keeps the resolved material and marks nothing dirty.
		if (Objects.equals(this.materialKey, materialKey)) {
			return;
		}

		this.materialKey = materialKey;
		// last material will be replaced in getMaterial()
		markMaterialDirty();
	}

	public void setMaterialKey(String materialKey) {
		setMaterialKey((Object)materialKey);
	}

	/**
	 * Sets the visibility and marks the change.
	 * @param state true if visible
	 */
	public void setVisible(boolean state)
	{
		// Same toggle rule as setCulled, with 0x400 as the change marker.
		if ((flags & 0x00000020) != 0 != state)
		{
			flags = state
				? (flags | 0x00000020)
				: (flags & ~0x00000020);

			flags |= 0x00000400;
		}
	}

	@Override
	public String toString() {
		return "geometry"+"@" +hashCode()+ "("+ materialKey+")";
	}

	public GeometryData with(FaceData faceData)
	{
		// The copy shares the key and model. Its flags are the source flags ORed onto the
		// constructor defaults, so material resolution reruns. Mesh, material, volumes and
		// deformation state are not copied.
		final GeometryData result = new GeometryData(faceData, materialKey);
		result.model = model;
		result.flags |= flags;
		return result;
	}

	public GeometryData with(VertexData vertexData)
	{
		final FaceData sourceFaceData = faceData;
		// The new face data shares the same Faces and tangent orientation and swaps in only the
		// vertices.
		final FaceData faceData = new FaceData(sourceFaceData.faces, vertexData);
		faceData.tangentOrientation = sourceFaceData.tangentOrientation;
		return with(faceData);
	}
}
