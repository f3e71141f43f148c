/*
 * Handles mouse picking in the viewer. On a left click or double-click with a model loaded, the
 * root model is rendered in picking mode with the supplied Picker, and the picked models, meshes
 * and geometry data go to the shared ObjectsPicked. ObjectsPicked turns on their bounding-volume
 * drawing and remembers each previous flag. Without Ctrl the previous selection is restored first,
 * while with Ctrl new hits are added. The selection is then sent to ViewerController, and a
 * double-click also opens the panel of the first hit.
 */
package ixledex.viewer.renderer;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.util.GLUtil;
import ixledex.viewer.Settings;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.controller.ViewerController;

import com.ixledex.camera.VolumeManipulator;
import com.ixledex.material.IMaterial;
import com.ixledex.math.Area;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.texture.Texture;
import com.ixledex.util.Array;

import java.util.Set;

/**
 * Picks objects of the viewer's model.
 */
public class ViewerPicking implements Pickable {
	private final PluginTool tool;
	private final ViewerModule module;
	private final ViewerRenderer renderer;
	private final ViewerController viewerController;
	private final ViewerRendererController rendererController;
	private final Settings settings;
	/**
	 * Created in postConstruct, so it is null until injection finishes.
	 */
	private RenderOptions pickOptions;


	public ViewerPicking (PluginTool tool, ViewerModule module, ViewerRenderer renderer, ViewerRendererController rendererController, ViewerController viewerController, Settings settings) {
		this.tool = tool;
		this.module = module;
		this.renderer = renderer;
		this.rendererController = rendererController;
		this.viewerController = viewerController;
		this.settings = settings;
	}


	@PostConstruct
	private void postConstruct() {
		pickOptions = new RenderOptions();
		pickOptions.setBoundingVolumeOptions(0);
		pickOptions.setPicking(true);
		// Picking is not limited to the root model, so child models and their meshes can be hit
		// individually.
		pickOptions.setPickingRootModelOnly(false);
	}


	@Override
	public boolean pickEvent (IGLApi api, PickingEvent event, Area sceneSize) {
		// Picking runs only for left clicks and double-clicks, and never when no model is loaded.
		return (event == PickingEvent.LeftClick || event == PickingEvent.DoubleLeftClick) && module.getModel() != null;
	}


	@Override
	public void pickMissed (IGLApi api, PickingEvent event, Area sceneSize) {
		// A miss without Ctrl clears the selection and restores the bounding-volume flags, while a
		// miss with Ctrl keeps it; either way the current selection is sent on.
		if (!rendererController.getObjectPicked().ctrlIsDown)
			rendererController.getObjectPicked().restore();
		viewerController.selectFromRenderer(rendererController.getObjectPicked().getSelection());
	}


	@Override
	public void renderObjects (IGLApi api, SceneView sceneView, Picker picker) {
		// Marks the viewer renderer dirty so the normal view is redrawn after the picking pass.
		renderer.setDirty();

		final IGL gl = api.getGL();
		final VolumeManipulator camera = renderer.getCamera();
		final Model rootModel = module.getModel();

		if (camera == null || settings == null || rootModel == null) return;

		GLUtil.setCamera(gl, sceneView, camera);

		pickOptions.setPickingPicker(picker);

		// This local shadows the renderer field: the shared Renderer singleton draws the pick
		// pass, and the field above supplied only the camera.
		Renderer renderer = Renderer.get();
		renderer.start(api);
		renderer.render(rootModel, pickOptions);
		renderer.end();
	}


	@Override
	public void processPicked (IGLApi api, PickingEvent event, Area sceneSize, Object pickedSurface, Set<Object> pickedArtifacts) {
		final Array<Object> pick = new Array<>();
		for (Object object: pickedArtifacts) {
			// Only models, meshes and geometry data become selectable; any other picked artifact
			// is dropped.
			if (object instanceof Model || (object instanceof Mesh) || object instanceof GeometryData)
				pick.add(object);
		}

		final ObjectsPicked objectPicked = rendererController.getObjectPicked();
		if (!objectPicked.ctrlIsDown)
			objectPicked.restore();
		objectPicked.select(pick);
		viewerController.selectFromRenderer(objectPicked.getSelection());

		if (event == PickingEvent.DoubleLeftClick) {
			if (!pick.isEmpty()) {
				// Only the first entry opens a panel, and its position follows the iteration order
				// of the picked Set. GeometryData is tested before Mesh, so geometry data is shown
				// in its own mesh panel form.
				Object selected = pick.get(0);
				if (selected instanceof GeometryData) {
					viewerController.showMeshPanel((GeometryData)selected);
				} else if (selected instanceof Mesh) {
					viewerController.showMeshPanel((Mesh)selected);
				} else if (selected instanceof Model) {
					viewerController.showModelPanel((Model)selected);
				}
			}
		}
	}



	/**
	 * Keeps track on the picked objects (models, meshes, ...). Stores the current picking state; the
	 * bounding box(es) of all picked objects.
	 */
	static class ObjectsPicked {
		/**
		 * Set by the renderer controller and read here to decide between adding to and replacing
		 * the selection.
		 */
		boolean ctrlIsDown = false;
		private final Array<Object> objects = new Array<Object>();
		/**
		 * Runs parallel to objects: index i holds the bounding-volume flag that objects[i] had
		 * before it was selected.
		 */
		private final Array<Boolean> bboxes = new Array<Boolean>();

		public ObjectsPicked () {
		}

		/**
		 * Objects already selected are skipped, so their stored original flag is not overwritten
		 * with true. Materials, textures and shaders are accepted but have no effect.
		 */
		public void select (Iterable<?> objects) {
			for (Object object: objects) {
				if (object instanceof Model) {
					final Model model = (Model)object;
					if (!this.objects.contains(model)) {
						this.objects.add(model);
						this.bboxes.add(model.isDrawBoundingVolume());
						model.setDrawBoundingVolume(true);
					}

				} else if (object instanceof Mesh) {
					final Mesh mesh = (Mesh)object;
					if (!this.objects.contains(mesh)) {
						this.objects.add(mesh);
						this.bboxes.add(mesh.isDrawBoundingVolume());
						mesh.setDrawBoundingVolume(true);
					}

				} else if (object instanceof GeometryData) {
					final GeometryData data = (GeometryData)object;
					if (!this.objects.contains(data)) {
						this.objects.add(data);
						this.bboxes.add(data.isDrawBoundingVolume());
						data.setDrawBoundingVolume(true);
					}

				} else if (object instanceof IMaterial) {

				} else if (object instanceof Texture) {

				} else if (object instanceof Shader) {

				}
			}
		}

		/**
		 * Writes each stored flag back to its object, then empties both lists together so the
		 * indices stay paired.
		 */
		void restore () {
			for (int i = 0; i < objects.size(); i++) {
				final Object article = objects.get(i);
				final Boolean bbox = bboxes.get(i);

				if (article instanceof Model)
					((Model)article).setDrawBoundingVolume(bbox);
				else if (article instanceof Mesh)
					((Mesh)article).setDrawBoundingVolume(bbox);
				else if (article instanceof GeometryData)
					((GeometryData)article).setDrawBoundingVolume(bbox);
			}
			objects.clear();
			bboxes.clear();
		}

		Array<Object> getSelection() {
			// A copy is returned, so a later restore, which clears the internal list, does not
			// empty a selection already handed out.
			return objects.clone();
		}
	}
}
