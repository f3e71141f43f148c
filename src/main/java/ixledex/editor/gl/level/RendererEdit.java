/*
 * Collects the visible renderables of a game-object tree each frame and draws them, either
 * normally or in picking mode. update walks the tree with PacketBuilder, takes a pooled Packet for
 * each visible renderable, keeps those the frustum cull reports as Visible and optionally sorts
 * them. render then draws the model instances held in those packets and runs each active plugin
 * component renderer over the whole tree. The packet list is shared between the two, so render
 * draws whatever the last update collected. The scene graph is either created here and owned, or
 * supplied by a caller and left untouched on destroy.
 */
package ixledex.editor.gl.level;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.component.ComponentFactory;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.math.Mat4x4;
import com.ixledex.memory.ObjectPool;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.Frustum;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;

import java.util.function.Predicate;

class RendererEdit implements IDestroyable {

	/** Freeze the frustum to debug; moving the camera.*/
	private boolean freezeFrustum;

	private PhysicWorld physic;

	private final WorldEditorModule worldEditorModule;

	/**
	 * Packets are taken from this pool in allocPacket and handed back in freePacket, so each frame
	 * reuses the same Packet objects instead of creating new ones.
	 */
	private final ObjectPool<Packet> stack;
	private final Array<Packet> packets;
	private final PacketBuilder packetBuilder;
	private final Visibility visibility;
	private boolean sort;
	private final RenderOptions pickingRenderOptions;
	private GameObject sceneGraph;
	/**
	 * True only when the single-argument constructor created the graph; it gates synchronize in
	 * update and component teardown in destroy.
	 */
	private boolean sceneGraphOwned;

	public GameObject getSceneGraph () {
		return this.sceneGraph;
	}

	public boolean isFreezeFrustum () {
		return this.freezeFrustum;
	}

	public void setFreezeFrustum (boolean freezeFrustum) {
		this.freezeFrustum = freezeFrustum;
	}

	public boolean isSort () {
		return this.sort;
	}

	public void setSort (boolean sort) {
		this.sort = sort;
	}

	public RendererEdit (WorldEditorModule worldEditorModule, GameObject sceneGraph) {
		this(worldEditorModule);
		this.sceneGraph = sceneGraph;
		this.sceneGraphOwned = false;
	}

	public RendererEdit (final WorldEditorModule worldEditorModule) {
		this.worldEditorModule = worldEditorModule;

		this.stack = new ObjectPool<Packet>(16, () -> new Packet());
		this.packets = new Array<>(128);
		this.packetBuilder = new PacketBuilder();
		this.visibility = new Visibility();
		this.visibility.setFrustumCullingMaxDepth(0);
		this.sort = true;
		this.pickingRenderOptions = new RenderOptions();
		this.pickingRenderOptions.setPicking(true);

		this.sceneGraph = new GameObject();
		this.sceneGraphOwned = true;
	}

	/**
	 * Created lazily on first call; later calls return the same instance.
	 */
	public PhysicWorld getPhysicWorld () {
		if (this.physic == null)
			this.physic = new PhysicWorld();
		return this.physic;
	}

	/**
	 * Tries to update the frustum, and calculates the {@link RendererEdit#packets}.
	 */
	public final void update (SceneView sceneView) {
		// A graph supplied by a caller is not synchronized here.
		if (this.sceneGraphOwned)
			this.sceneGraph.synchronize();
		final Frustum frustum = this.visibility.getFrustum();
		// While frozen, the frustum keeps its last view, so culling results stay fixed while the
		// camera moves.
		if (!this.freezeFrustum)
			frustum.update(sceneView.getView());
		// The previous frame's packets go back to the pool before the tree is walked again.
		clearPackets();
		Trees.visitIgnoreRoot(this.sceneGraph, this.packetBuilder);
		if (this.sort) {
			// The same array is passed as source and destination, so the packets are sorted in
			// place.
			this.visibility.sort(this.packets, this.packets, true);
		}
	}

	public final void render (Renderer renderer, RenderOptions renderOptions) {
		// With collision rendering on, models are skipped, but the plugin renderers below still
		// run.
		if (!this.worldEditorModule.getSettings().isRenderCollision())
			renderGameObjectModels(renderer, renderOptions);
		for (IComponentRenderer rc : this.worldEditorModule.getProject().getPlugins().getPluginComponentRenderers()) {
			if (rc.isActive()) {
				rc.renderStart(renderer);
				Trees.visitIgnoreRoot(this.sceneGraph, rc.getRenderVisitor());
				rc.renderEnd();
			} else
				rc.destroy(renderer.getCurrentContext());
		}
	}

	private void renderGameObjectModels (final Renderer renderer, RenderOptions renderOptions) {
		// Null options mean a normal draw, where each model instance uses its own renderOptions.
		final boolean picking = (renderOptions != null) ? renderOptions.isPicking() : false;
		final Picker picker = (renderOptions != null) ? renderOptions.getPickingPicker() : null;
		// In picking mode the shared pickingRenderOptions, whose picking flag is set once in the
		// constructor, takes the caller's render mode and bounding-volume options and is then used
		// for every model.
		if (picking) {
			this.pickingRenderOptions.setRenderMode(renderOptions.getRenderMode());
			this.pickingRenderOptions.setBoundingVolumeOptions(renderOptions.getBoundingVolumeOptions());
			renderOptions = this.pickingRenderOptions;
		}

		final GLc glc = renderer.getCurrentContext().getGL().getGLc();
		MatrixStack modelview = glc.getModelview();

		for (Packet p : this.packets) {
			Mat4x4 m = p.worldMatrix;
			boolean useMatrix = (m != null);
			// A packet without a world matrix draws in the current modelview; otherwise push,
			// multiply and pop keep its transform from affecting the next packet.
			if (useMatrix) {
				modelview.push();
				modelview.multiply(m);
			}
			// The class is compared exactly, so subclasses of ModelInstance are not drawn here.
			if (p.renderable.getClass() == ModelInstance.class) {
				ModelInstance modelInstance = (ModelInstance)p.renderable;
				if (picking && picker != null)
					glc.setColor(picker.getColorId(p.pickId));
				RenderOptions useRenderOptions = (picking != false) ? renderOptions : modelInstance.renderOptions;
				renderer.render(modelInstance.getModel(), useRenderOptions);
			}
			if (useMatrix)
				modelview.pop();
		}
		if (picking && picker != null)
			glc.setColor(1f, 1f, 1f, 1f);
	}

	private Packet allocPacket (GameObject gameObject, ICullableNode renderable) {
		Packet p = this.stack.use();
		// The packet's scratch matrices are passed in as targets, and set then combines the two
		// results.
		p.set(renderable, gameObject.getWorldMatrix(p._worldMatrix), renderable.getMatrix(p._matrix));
		p.pickId = gameObject;
		return p;
	}

	private void freePacket (Packet packet) {
		packet.reset();
		this.stack.release(packet);
	}

	private void clearPackets () {
		while (!this.packets.isEmpty()) {
			freePacket(this.packets.removeLast());
		}
	}

	@Override
	public final void destroy (IGLApi glApi) {
		clearPackets();
		for (IComponentRenderer rc : this.worldEditorModule.getProject().getPlugins().getPluginComponentRenderers())
			rc.destroy(glApi);
		// Only an owned graph has its nodes' components destroyed and its children removed.
		if (this.sceneGraphOwned) {
			for (GameObject go : Trees.list(this.sceneGraph, false)) {
				ComponentFactory.destroyComponents(go);
			}
			this.sceneGraph.removeChilds();
		}
	}

	/**
	 * One renderable queued for drawing, together with its world matrix, combined matrix and pick
	 * id, reused through the pool.
	 */
	private final static class Packet implements IBoundable {
		ICullable renderable;
		Mat4x4 worldMatrix;
		Mat4x4 matrix;
		Object pickId;

		final Mat4x4 _worldMatrix = new Mat4x4();
		final Mat4x4 _matrix = new Mat4x4();

		void set (ICullable renderable, Mat4x4 worldMatrix, Mat4x4 matrix) {
			this.renderable = renderable;
			this.worldMatrix = worldMatrix;
			this.matrix = matrix;
			// With a world matrix, matrix is replaced by the product written into _matrix from
			// worldMatrix and _matrix.
			if (worldMatrix != null)
				this.matrix = this._matrix.multiply(worldMatrix, this._matrix);
		}

		void reset () {
			// Only the renderable is cleared; the matrices and pickId are overwritten by the next
			// set and allocPacket.
			this.renderable = null;// release renderables to avoid leaks
		}

		@Override
		public IVolume<?> getVolume (int baseMask) {
			// The oriented flag is always requested; if the caller also asked for it the volume is
			// returned as is, otherwise it is wrapped with this packet's matrix.
			IVolume<?> ret = this.renderable.getVolume(VolumeOptions.withOrientedFlag(baseMask));
			if (VolumeOptions.hasOrientedFlag(baseMask))
				return ret;
			return OrientedVolume.of(ret, matrix);
		}
	}

	class PacketBuilder implements Predicate<GameObject> {

		@Override
		public boolean test (GameObject o) {
			final boolean visible = o.isNodeVisible();
			if (visible) {
				final RenderableComponent component = o.renderable;
				if (component != null) {
					// A component with no GameObject yet is initialised with this node on first
					// visit.
					if (component.getGameObject() == null)
						component.init(o);
					ICullableNode r = component.getRenderable();
					if (r.isVisible()) {
						// The packet is taken before culling and returned to the pool at once
						// unless the component culls as Visible.
						Packet p = allocPacket(o, r);
						final CullTest cullTest = RendererEdit.this.visibility.cull(component);
						if (cullTest == CullTest.Visible)
							RendererEdit.this.packets.add(p);
						else
							freePacket(p);
					}
				}
			}
			return visible;
		}

	}
}
