/*
 * Wraps a holder Model that owns this instance's transform, visibility and culling state. Once
 * built, the holder carries a single child Model duplicated from either an AsyncModel or another
 * ModelInstance. The instanciate methods only record the source and copy flags and set
 * needsRebuild. The duplication happens later in rebuild, which update, isLoaded and getVolume
 * trigger, and which is retried until the source yields a model. update calls fireLoad once a
 * rebuild has succeeded. destroy frees the child either right away through a given IGLApi or later
 * through the engine's recycler.
 */
package com.ixledex.model;

import com.ixledex.IxleDex;
import com.ixledex.animation.IUpdatable;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoad;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.spline.SplineAnimator;
import com.ixledex.util.Array;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.ILod;
import com.ixledex.visibility.IVolume;

/**
 * An instance of a stored loaded model. It will delegate all its calls to the model, but with its own transform values It
 * allows to reuse a models for multiple places in your code, saving a lot of memory and your opengl context ressources.
 *
 */
public final class ModelInstance implements IUpdatable, ITransformable, IDestroyable, ICullableNode, ILod,
   Cloneable, Comparable<ModelInstance> {

	/** The internal model wrapper */
	private final Model model;
	/** The async model this instance is using */
	private AsyncModel fromModel;
	/** The model instance this instance is using */
	private ModelInstance fromInstance;

	/** arguments for model duplication */
	private boolean copyAnimations, copyMeshes, copyMaterials;
	/** set if model creation moved an animaton to current instance */
	private boolean appliedAnimations, appliedMeshes;

	/** Internal use: to not rebuild model instance over and over */
	private volatile boolean needsRebuild;

	/**
	 * Filled by onLoad; update passes this instance to fireLoad whenever no rebuild is pending.
	 */
	private final OnLoad<ModelInstance> loadListeners;
	/** like a name */
	private String instanceName;

	/** An animator to update transform keys if set. See {@link SplineAnimator}
	 */
	private SplineAnimator animator;

	/**
	 * Render options for all meshes in this model instance
	 */
	public RenderOptions renderOptions;

	/**
	 * Creates an instance with the given name
	 *
	 * @param fromInstanceName Name of this specific instance
	 */
	public ModelInstance (String fromInstanceName) {
		// The holder model gets its own AssetManager and is initialized and updated once, so it
		// has a usable state before any source is instanciated. rebuild later replaces its assets
		// with those of the duplicated child.
		this.instanceName = fromInstanceName;
		this.loadListeners = new OnLoad<>();
		this.model = new Model(new AssetManager());
		this.model.name = fromInstanceName;

		// add some transform so that mesh visibility is calculated.
		final KeyFrame<Transform> kf = new KeyFrame<>(1);
		kf.insert(0f, new Transform());
		this.model.setTransforms(kf);

		this.model.initialize();
		this.model.update(0L);

		// make sure, no assets are kept
		this.model.assets = null;
	}

	/**
	 * Create an empty instance. Model data can be applied afterwards.
	 */
	public ModelInstance () {
		this(null);
	}

	/**
	 * Nulls all children of this instance's model.
	 * 
	 * If a context is provided, it will be used to destroy the model, otherwise destruction is handed to the engine's recycler.
	 * 
	 * @param recycler If not null, recycler will be used to dispose materials and meshes.
	 */
	private final void releaseChildren (IGLApi recycler) {
		// Detaching the child list comes first, so the holder stops referring to it before
		// destruction. The applied flags are copied into locals so that the deferred recycler call
		// uses the flags from the build that made these children, even if a later rebuild changes
		// the fields.
		final Array<Model> childs = this.model.setChilds(null);
		this.model.assets = null;

		if (childs != null && childs.size() > 0) {
			final boolean animations = this.appliedAnimations;
			final boolean meshes = this.appliedMeshes;
			if (recycler != null)
				for (int i = 0, c = childs.size(); i < c; i++)
					childs.get(i).destroyResources(recycler, animations, meshes);
			else
				IxleDex.get().recycle((r) -> destroyChildren(childs, animations, meshes, r));
		}
	}

	/**
	 * Does nothing unless needsRebuild is set. Otherwise it drops the current child and duplicates
	 * the source's model with the recorded flags. If the source has no model yet, needsRebuild
	 * stays true and the next call retries. The method is synchronized so concurrent callers
	 * cannot attach two children.
	 */
	private final synchronized void rebuild () {
		if (!this.needsRebuild) return;

		Model baseModelInstance = null;
		Model newInstance = null;

		this.releaseChildren(null);

		if (this.fromModel != null) {
			// one indirection:
			baseModelInstance = this.fromModel.get();
		} else if (this.fromInstance != null) {
			// This may trigger the source instance's own rebuild, because getInternalModelIfLoaded
			// goes through isLoaded.
			baseModelInstance = this.fromInstance.getInternalModelIfLoaded();
		}

		if (baseModelInstance != null) {
			// Records the flags the current child was built with; releaseChildren later passes
			// them to destroyResources.
			this.appliedAnimations = this.copyAnimations;
			this.appliedMeshes = this.copyMeshes;

			newInstance = baseModelInstance.duplicate(this.copyAnimations, this.copyMaterials, this.copyMaterials,
				this.copyMeshes);
		}

		// The holder takes over the child's assets and is notified of the animation and hierarchy
		// changes before a zero-delta update. needsRebuild is cleared only after that.
		if (newInstance != null) {
			this.model.assets = newInstance.assets;
			this.model.addChild(newInstance);
			this.model.onAnimationChanged();
			this.model.onHierarchyChanged();
			this.model.update(0L);
			this.needsRebuild = false;
		}
	}

	/**
	 * The new AsyncModel is used before the old one is released, so its count is raised before the
	 * old count drops. Passing the current model again does nothing.
	 */
	private final void setFromModel (AsyncModel fromModel) {
		if (this.fromModel != fromModel) {
			final AsyncModel old = this.fromModel;
			this.fromModel = fromModel;

			if (fromModel != null)
				fromModel.use();

			// release last model last
			if (old != null) old.release();
		}
	}

	/**
	 * Runs with the IGLApi the recycler supplies and destroys each detached child with the flags
	 * captured when it was detached.
	 */
	private static void destroyChildren (Array<Model> childs, boolean appliedAnimations, boolean appliedMeshes, IGLApi r) {
		for (int i = 0, c = childs.size(); i < c; i++)
			childs.get(i).destroyResources(r, appliedAnimations, appliedMeshes);
	}

	@Override
	public final int compareTo (ModelInstance o) {
		// Null names sort first and two null names compare equal. For example, null against "a"
		// gives -1.
		if (this.instanceName == null) return o.instanceName == null ? 0 : -1;
		if (o.instanceName == null) return 1;
		return this.instanceName.compareTo(o.instanceName);
	}

	@Override
	public final void destroy (IGLApi recycler) {
		// Frees the current child through recycler. Then destroyAsync clears the source; its
		// rebuild finds nothing to duplicate and leaves needsRebuild set, so isLoaded stays false
		// afterwards.
		this.releaseChildren(recycler);
		this.destroyAsync();
	}

	/** @deprecated Call destroy(IGLApi) */
	@Deprecated
	public final void destroyAsync () {
		// instanciate(null) releases any AsyncModel through setFromModel. Any child still attached
		// is handed to the engine recycler by rebuild's releaseChildren(null).
		this.instanciate((ModelInstance)null);
		this.rebuild();
	}

	/**
	 * @return The {@link SplineAnimator} set on this instance or null.
	 */
	public final SplineAnimator getAnimator () {
		return this.animator;
	}

	@Override
	public final Iterable<? extends ICullableNode> getCullableNodes () {
		return this.model.getCullableNodes();
	}

	/**
	 * @return Model instance assigned by {@link ModelInstance#instanciate(ModelInstance)}
	 */
	public final ModelInstance getFromInstance () {
		return this.fromInstance;
	}

	/**
	 * @return Model assigned by {@link ModelInstance#instanciate(AsyncModel)}
	 */
	public final AsyncModel getFromModel () {
		return this.fromModel;
	}

	/**
	 * @return custom instance name
	 * @deprecated Null mostly
	 */
	@Deprecated
	public final String getInstanceName () {
		return this.instanceName;
	}

	/**
	 * @return Internal model if loaded or null otherwise
	 * @see #isLoaded()
	 * @see #getModelIfLoaded()
	 */
	public final Model getInternalModelIfLoaded () {
		// The duplicated model is always the holder's first child, because rebuild adds exactly
		// one after releasing the previous ones.
		if (this.isLoaded()) return this.model.getChilds().get(0);

		return null;
	}

	@Override
	public final float getLodDistance () {
		final Model m = this.getInternalModelIfLoaded();
		if (m != null) return m.getLodDistance();
		// Until the instance is loaded, the engine's default LOD distance is reported.
		return IxleDex.get().getDefaultLodDistance();
	}

	@Override
	public final int getLodLevel () {
		final Model m = this.getInternalModelIfLoaded();
		if (m != null) return m.getLodLevel();
		return 0;
	}

	@Override
	public final Mat4x4 getMatrix (Mat4x4 out) {
		return this.model.getMatrix(out);
	}

	/**
	 * @return The internal model wrapper, whether loaded or not.
	 * @see ModelInstance#getModelIfLoaded()
	 * @see ModelInstance#getInternalModelIfLoaded()
	 */
	public final Model getModel () {
		return this.model;
	}

	/**
	 * Finds the model ID an instance is created from. Traverses the whole instance chain up to find it.
	 *
	 * @return The model id or null
	 */
	public final String getModelID () {
		ModelInstance instance = this;

		// Follows fromInstance links until an instance has an AsyncModel. If C was made from B and
		// B from an AsyncModel, C returns that model's ID.
		while (true) {
			if (instance.fromModel != null) return instance.fromModel.getID();
			instance = instance.fromInstance;
			if (instance == null) break;
		}

		return null;
	}

	/**
	 * @return The internal model wrapper if everything went as expected or null if no model was instanciated yet or asset
	 *         loading failed
	 */
	public final Model getModelIfLoaded () {
		if (this.isLoaded()) return this.model;

		return null;
	}

	@Override
	public final int getNumLodLevels () {
		// Reports one level while not loaded, matching level 0 from getLodLevel.
		final Model m = this.getInternalModelIfLoaded();
		if (m != null) return m.getNumLodLevels();
		return 1;
	}

	@Override
	public final Transform getTransform (Transform out) {
		return this.model.getTransform(out);
	}

	@Override
	public final IVolume<?> getVolume (int index) {
		// Rebuilding first lets the volume come from the duplicated child as soon as the source is
		// available.
		rebuild();
		return this.model.getVolume(index);
	}

	/**
	 * Creates a ModelInstance bassed on another ModelInstance
	 */
	public final void instanciate (ModelInstance otherInstance) {
		// Releases any AsyncModel source and sets all copy flags to false, so rebuild passes false
		// for every copy flag to duplicate. null is accepted and leaves the instance without a
		// source, as destroyAsync relies on.
		this.fromInstance = otherInstance;
		this.setFromModel((AsyncModel)null);

		this.copyAnimations = false;
		this.copyMeshes = false;
		this.copyMaterials = false;
		this.needsRebuild = true;
	}

	/** Copies animations, materials and not meshes from another model */
	public final void instanciate (AsyncModel other) {
		this.instanciate(other, true, false, true);
	}

	/**
	 * Instanciate this instance with specific components from another model
	 *
	 * @param other Model to use as base
	 * @param copyAnimations true if animations should be copied
	 * @param copyMeshes true if meshes should be copied
	 * @param copyMaterials true if materials should be copied
	 */
	public final void instanciate (AsyncModel other, boolean copyAnimations, boolean copyMeshes, boolean copyMaterials) {
		// fromInstance is cleared so rebuild uses only the AsyncModel. Nothing is duplicated until
		// rebuild runs.
		this.fromInstance = null;
		this.setFromModel(other);

		this.copyAnimations = copyAnimations;
		this.copyMeshes = copyMeshes;
		this.copyMaterials = copyMaterials;
		this.needsRebuild = true;
	}

	/**
	 * @return true when the model is created from another model instance
	 */
	public final boolean isCreatedFromInstance () {
		return this.fromInstance != null;
	}

	/**
	 * @param otherInstance Other instance to check if this one is created from
	 * @return true if this model was instanciated from otherInstance
	 */
	public final boolean isCreatedFromInstance (ModelInstance otherInstance) {
		return this.fromInstance == otherInstance;
	}

	/**
	 * @return true when the model is created from another AsyncModel
	 */
	public final boolean isCreatedFromModel () {
		return this.fromModel != null;
	}

	/**
	 * @return true if this model instance was created from an AsyncModel with specific ID
	 */
	public final boolean isCreatedFromModel (String fromID) {
		return this.fromModel != null && this.fromModel.getID().equals(fromID);
	}

	@Override
	public final boolean isCulled () {
		return this.model.isCulled();
	}

	/**
	 * @return True if this instance has models associated and is ready to use. Call this method from the opengl thread if you
	 *         want to initialize using {@link ModelInstance#getInternalModelIfLoaded()}.
	 */
	public final boolean isLoaded () {
		// Runs a pending rebuild first, so calling this can duplicate the source model. It is true
		// only when the rebuild has completed and the holder has a child.
		this.rebuild();
		return !this.needsRebuild && this.model.hasChilds();
	}

	public final boolean isLoadingFailed () {
		// Only AsyncModel sources can report failure; an instance built from another ModelInstance
		// always returns false.
		return this.fromModel != null && this.fromModel.isFailed();
	}

	@Override
	public final boolean isVisible () {
		return this.model.isVisible();
	}

	/**
	 * @return True if model is visible and not culled
	 */
	public final boolean isVisibleAndNotCulled () {
		return this.model.isVisibleAndNotCulled();
	}

	/**
	 * Forwards a lost opengl context to the assets of the internal model, if loaded.
	 */
	public final void onContextLost () {
		final Model m = this.getInternalModelIfLoaded();
		if (m != null) {
			m.assets.onContextLost(m);
		}
	}

	public final void onLoad (OnLoadListener<ModelInstance> listener) {
		// isLoaded is called first to attempt a rebuild. The listener is then registered and
		// reached through fireLoad on a later update.
		this.isLoaded();
		this.loadListeners.addOnLoadListener(listener);
	}

	/**
	 * You should not generally call this directly. The renderer may use this method to render this instance.
	 * 
	 * @param renderer Renderer for this instance
	 */
	public final void render (Renderer renderer) {
		Model modelIfLoaded = this.getModelIfLoaded();
		// Nothing is drawn until loaded. The holder is passed rather than the child, and
		// setTransform also acts on the holder.
		if (modelIfLoaded != null) renderer.render(modelIfLoaded, this.renderOptions);
	}

	/**
	 * Set a Spline animator to transform this model. This has nothing to do with joints, which can also be animated by animation
	 * sequences.
	 *
	 * @param animator The animator to set or null to disable
	 */
	public final void setAnimator (SplineAnimator animator) {
		this.animator = animator;
	}

	@Override
	public final void setCulled (boolean isCulled) {
		this.model.setCulled(isCulled);
	}

	@Override
	public final void setLodLevel (int newLevel) {
		final Model m = this.getInternalModelIfLoaded();
		if (m != null) m.setLodLevel(newLevel);
	}

	@Override
	public final void setTransform (Transform absolute) {
		this.model.setTransform(absolute);
	}

	public final void setVisible (boolean isVisible) {
		this.model.setVisible(isVisible);
	}

	@Override
	public final String toString () {
		final String prefixname;
		// Example: name "a" with a model printing as "m" gives "a@m"; without a name it gives
		// "@m", and with neither it gives an empty string.
		if (this.fromModel == null) {
			prefixname = "";
		} else {
			prefixname = "@" + this.fromModel.toString();
		}

		return this.instanceName == null ? prefixname : this.instanceName + prefixname;
	}

	/**
	 * Transforms this instance relative to its last transform
	 */
	@Override
	public final void transform (Transform relative) {
		this.model.transform(relative);
	}

	/**
	 * Update the model, applying the spline animator if set
	 *
	 * @param delta The time since the last update
	 */
	@Override
	public final boolean update (long delta) {
		// rebuild runs first, so listeners and the animator act on a freshly built child in the
		// same call.
		this.rebuild();

		if (!this.needsRebuild) {
			this.loadListeners.fireLoad(this);
		}

		if (this.animator != null) {
			this.animator.update(delta);

			// The animator's transform replaces all holder transform keys with one key at time 0.
			// An identity transform leaves no keys at all.
			final Transform trans = new Transform();
			this.animator.getTransform(trans);

			final KeyFrame<Transform> kf = this.model.getTransforms();
			kf.clear();

			if (!trans.isIdentity()) kf.insert(0.0f, trans);

			this.model.setTransforms(kf);
		}

		// For instances built from another instance, the holder's hierarchy is marked changed on
		// every call, and it is updated with delta 0, so time does not advance through this call.
		if (this.isCreatedFromInstance()) {
			this.model.onHierarchyChanged();
			delta = 0L;
		}

		return this.model.update(delta);
	}
}
