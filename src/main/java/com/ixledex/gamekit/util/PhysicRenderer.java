/*
 * Draws debug views of physics objects. drawCollisionObjectDebug picks a colour from the
 * activation state and the fill and wire modes, then drawCollisionShapeDebug pushes the object and
 * shape transforms on the modelview stack and renders a primitive, or a cached model for convex
 * hulls and BVH triangles, recursing into compound children. debugColor is shared scratch state
 * between these calls. Cached models exist only when debugModels was requested, and destroy
 * releases them.
 */
package com.ixledex.gamekit.util;

import com.ixledex.light.Lights;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color4;
import com.ixledex.math.Color4b;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.util.RenderMode;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.physics.CollisionObject;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.SoftBody;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.shape.IShapeRepresentation;
import com.ixledex.shape.geometry.Box;
import com.ixledex.shape.geometry.Capsule;
import com.ixledex.shape.geometry.Cone;
import com.ixledex.shape.geometry.Sphere;

import java.util.HashMap;

import collada.ContactPointDebugDrawer;

public class PhysicRenderer implements IDestroyable {

	/**
	 * Reused options for soft bodies. Lights are set just before rendering and cleared straight
	 * after.
	 */
	private final RenderOptions softBodyOptions = new RenderOptions();
	private final RenderOptions wireOptions = new RenderOptions();
	private final Color4b debugColor = new Color4b();
	/**
	 * Generated models keyed by shape instance, or null when debug models are off. In that case
	 * hull and BVH shapes are skipped.
	 */
	private final HashMap<CollisionShape, Model> shapeModels;
	private final AssetManager assets;
	/**
	 * Index of the compound child drawn with red zeroed. The index is compared at every compound
	 * level, and -1 matches none.
	 */
	private int highlightCompoundChild;
	
	
	public PhysicRenderer ( final boolean debugModels, final AssetManager assets ) {
		// Debug models need the asset manager to build materials and generate shaders.
		if (debugModels && assets == null) throw new IllegalArgumentException();
		this.shapeModels = !debugModels ? null : new HashMap<CollisionShape, Model>();
		this.assets = assets;
		this.highlightCompoundChild = -1;
	}
	
	/**
	 * Wraps the face data in a one-mesh model with a default material. Shaders are generated
	 * asynchronously through the assets.
	 */
	private final Model createCollisionModel ( GeometryData data ) {
		final Mesh collision = new Mesh();
		collision.name = "collision";
		collision.addGeometry(new GeometryData(data.getFaceData(), 0));

		final MaterialStandard mat = new MaterialStandard("default");

		final Model model = new Model(this.assets);
		model.name = "collision";
		model.addMesh(0, collision);
		model.addMaterial(mat);
		this.assets.generateShadersAsync(model);
		return model;
	}
	
	private static final void applyDebugColor ( final Model model, final Color4 color ) {
		SurfaceStandard surface = model.getMaterial(0).getSurfaceDefault();
		surface.diffuse.set(color);
		// Transparency is the inverse of alpha, so an alpha of 0.25 gives 0.75.
		surface.setTransparency(1f - color.a);
	}
	
	private void renderRepresentation (Renderer renderer, RenderState state, Lights<?> lights, boolean filled, boolean wired, IShapeRepresentation<?> rep) {
		rep.withColor(this.debugColor);
		if (filled)
			ShapeRenderer.renderShape(renderer, false, true, lights, rep);
		if (wired) {
			// The wire pass is forced opaque. state.color alpha is restored afterwards, but
			// debugColor keeps 255.
			float a = state.color.a;
			state.color.a = 1f;
			this.debugColor.setA((byte)255);
			ShapeRenderer.renderShape(renderer, false, true, lights, rep.wired());
			state.color.a = a;
		}
	}
	
	public static final void drawCollisionContactsDebug ( final Renderer renderer, final PhysicWorld world ) {
		// Depth testing is turned off so contacts show through geometry, then the default state is
		// restored.
		renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST);
		world.contactPoints(new ContactPointDebugDrawer(renderer));
		renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
	}
	
	@Override
	public final void destroy(IGLApi gl) {
		if (this.shapeModels != null) {
			// Values are copied out before clearing, and each non-null model is destroyed
			// afterwards.
			Object[] all = this.shapeModels.values().toArray();
			this.shapeModels.clear();
			for (Object o : all) {
				if (o != null)
					((IDestroyable)o).destroy(gl);
			}
		}
	}
	
	public final void drawCollisionObjectDebug ( final Renderer renderer, final CollisionObject object, final RenderState state, boolean useStateColor, float alpha, Lights<?> lights, boolean forceWires ) {
		final CollisionShape shape = object.getCollisionShape();
		// An object without a shape is drawn only if it is a SoftBody, using its own model. Any
		// other shapeless object draws nothing.
		if (shape == null) {
			if (object instanceof SoftBody) {
				ModelInstance instance = ((SoftBody)object).getModelInstance();
				this.softBodyOptions.setRenderMode(RenderMode.TransparentOutlined.mode);
				this.softBodyOptions.setLights(lights);
				renderer.render(instance.getModel(), this.softBodyOptions);
				this.softBodyOptions.setLights(null);
			}
			return;
		}
		if (useStateColor) {
			// Active objects are white, sleeping ones green, those wanting deactivation cyan,
			// those with simulation disabled yellow, and all other states red.
			switch (object.getActivationState()) {
				case activeTag :
					this.debugColor.set(1f, 1f, 1f, alpha);
				break;
				case islandSleeping :
					this.debugColor.set(0f, 1f, 0f, alpha);
				break;
				case wantsDeactivation :
					this.debugColor.set(0f, 1f, 1f, alpha);
				break;
				case disableSimulation :
					this.debugColor.set(1f, 1f, 0f, alpha);
				break;
				default :
					this.debugColor.set(1, 0f, 0f, alpha);
				break;
			}
			this.debugColor.get(state.color);
		}
		// Objects without contact response are drawn as wires only. Others are filled, and get
		// wires too only when forceWires is set.
		boolean filled = object.hasContactResponse();
		boolean wired = filled ? forceWires : true;
		Transform tmp = MemoryStack.useTransform();
		object.getTransform(tmp);
		tmp.setScale(null);
		drawCollisionShapeDebug(renderer, shape, tmp, state, useStateColor, lights, filled, wired);
		MemoryStack.freeTransform(tmp);
	}
	
	/**
	 * Every push is matched by the pop at the end, so nested compound calls leave the modelview
	 * stack unchanged. Identity transforms skip the matrix multiply.
	 */
	public final void drawCollisionShapeDebug ( final Renderer renderer, final CollisionShape shape, final Transform transform, final RenderState state, final boolean useStateColor, Lights<?> lights, final boolean filled, final boolean wired ) {
		final LocalMemory mem = LocalMemory.get();
		final Mat4x4 tmpM = MemoryStack.useMat();
		final Transform tmpT = MemoryStack.useTransform();
		final MatrixStack modelview = renderer.getCurrentContext().getGL().getGLc().getModelview();
		modelview.push();
		if (transform != null && !transform.isIdentity()) {
			transform.getMatrix(tmpM);
			modelview.multiply(tmpM);
		}
		// The shape's own transform is applied after the object transform, so compound children
		// stack on their parent's placement.
		shape.getTransform(tmpT);
		if (!tmpT.isIdentity()) {
			tmpT.getMatrix(tmpM);
			modelview.multiply(tmpM);
		}
		MemoryStack.freeTransform(tmpT);
		MemoryStack.freeMat(tmpM);
		// Without state colouring, the caller's state colour is used for primitives.
		if (!useStateColor) this.debugColor.set(state.color);
		switch (shape.getType()) {
			case box :
				shape.getBox(mem.box);
				final Box box = Box.of(mem.box);
				renderRepresentation(renderer, state, lights, filled, wired, box);
			break;
			case sphere :
				shape.getSphere(mem.sphere);
				final IShapeRepresentation<?> sphere = Sphere.of(mem.sphere, 10, 10);
				renderRepresentation(renderer, state, lights, filled, wired, sphere);
			break;
			case cylinder :
				shape.getCylinder(mem.cylinder);
				final IShapeRepresentation<?> cone = Cone.of(mem.cylinder, 10, false);
				renderRepresentation(renderer, state, lights, filled, wired, cone);
			break;
			case capsule :
				shape.getCapsule(mem.capsule);
				final Capsule capsule = new Capsule(mem.capsule, 10);
				renderRepresentation(renderer, state, lights, filled, wired, capsule);
			break;
			case convexHull : {
				if (this.shapeModels == null)
					break;
				// Models are built once per shape instance on first draw and reused afterwards.
				Model model = this.shapeModels.get(shape);
				if (model == null) {
					model = createCollisionModel(shape.getConvexHullVolume());
					this.shapeModels.put(shape, model);
				}
				if (model != null) {
					applyDebugColor(model, state.color);
					// The model is drawn filled first, then a wire pass is added on top when wired
					// is set.
					model.update(0);
					renderer.render(model, null);
					if (wired) {
						this.wireOptions.setRenderMode(RenderMode.Wire.mode);
						renderer.render(model, this.wireOptions);
					}
				}
			} break;
			case bvhTriangles : {
				if (this.shapeModels == null)
					break;
				Model model = this.shapeModels.get(shape);
				if (model == null) {
					model = createCollisionModel(shape.getBvhTriangles());
					this.shapeModels.put(shape, model);
				}
				if (model != null) {
					applyDebugColor(model, state.color);
					model.update(0);
					renderer.render(model, null);
					if (wired) {
						this.wireOptions.setRenderMode(RenderMode.Wire.mode);
						renderer.render(model, this.wireOptions);
					}
				}
			} break;
			case compound :
				final Transform tmp = MemoryStack.useTransform();
				final int count = shape.getNumChildShapes();
				for (int i = 0; i < count; i++) {
					// The highlighted child gets red zeroed only for its own draw. The original
					// value is restored for its siblings.
					boolean higlight = i == this.highlightCompoundChild;
					float r = state.color.r;
					if (higlight) state.color.r = 0;
					shape.getChildTransform(i, tmp);
					drawCollisionShapeDebug(renderer, shape.getChildShape(i), tmp, state, useStateColor, lights, filled, wired);
					state.color.r = r;
				}
				MemoryStack.freeTransform(tmp);
			break;
		}
		modelview.pop();
	}
	
	public final Model getCache ( final CollisionShape shape ) {
		// Fails when debug models are off. It returns null for a shape that has not been drawn
		// yet.
		if (this.shapeModels == null) throw new IllegalStateException();
		return this.shapeModels.get(shape);
	}

	public int getHighlightCompoundChild() {
		return this.highlightCompoundChild;
	}

	public void setHighlightCompoundChild(int highlightCompoundChild) {
		this.highlightCompoundChild = highlightCompoundChild;
	}
}
