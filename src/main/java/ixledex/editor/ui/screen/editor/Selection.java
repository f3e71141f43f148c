/*
 * Tracks the editor's current selection of game objects and spline control points, each held by
 * its own ObjectManipulator that draws handles, takes part in picking and consumes input. Changes
 * go through selectGameObjects and selectControlPoints, which keep the two kinds apart: a
 * non-empty game object selection clears the spline, and selecting points on a spline clears the
 * game objects. Both also update the screen controller's inspector, and selectGameObjects also
 * updates the tree. Control point wrappers are cached per point, and that cache is cleared on each
 * new control point selection. The nested listener groups edits in a change tracker so a cancelled
 * action can be discarded.
 */
package ixledex.editor.ui.screen.editor;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.ObjectManipulator;
import ixledex.editor.gl.level.GameObjectManipulator;
import ixledex.editor.gl.versioning.history.ChangeTracker;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.AssetSelection;
import ixledex.editor.ui.screen.asset.spline.ControlPointManipulator;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.io.input.IInput;
import com.ixledex.io.input.IInputListener;
import com.ixledex.math.Mat4x4;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.Volumes;

import java.util.HashMap;

public class Selection implements IInputListener {
	
	@Inject
	private ScreenController screenController;
	
	@Inject
	private PluginTool tool;
	
	@Inject
	private WorldEditorModule worldEditorModule;
	
	private final EditorContext context;
	final ManipulatorTool manipulatorTool;
	final SelectorTool selectorTool;
	
	final ObjectManipulator<GameObjectAsset> gameObjectSelection;
	
	private final HashMap<ControlPoint, ControlPointManipulator> controlPointCache;
	final ObjectManipulator<ControlPoint> controlPointSelection;
	
	private final IBoundable volume;
	
	Selection(EditorContext pContext) {
		
		// Injection has to come first: the worldEditorModule field is passed to both
		// ObjectManipulator constructors below and would still be null otherwise.
		pContext.getWorldEditorModule().getTool().inject(this);
		context = pContext;
		manipulatorTool = new ManipulatorTool();
		selectorTool = new SelectorTool();
		
		// Game objects are not cached; each wrap builds a new GameObjectManipulator.
		gameObjectSelection = new ObjectManipulator<GameObjectAsset>(worldEditorModule, new ManipulatorListener<GameObjectAsset>() {
			@Override
			public final ObjectManipulator.IObjectWrapper wrapObject(GameObjectAsset object) {
				return new GameObjectManipulator(worldEditorModule, object);
			}
		});
		
		controlPointCache = new HashMap<ControlPoint, ControlPointManipulator>();
		controlPointSelection = new ObjectManipulator<ControlPoint>(worldEditorModule, new ManipulatorListener<ControlPoint>() {
			@Override
			public final ObjectManipulator.IObjectWrapper wrapObject(ControlPoint pControlPoint) {
				// reuse the cached manipulator for this control point, or create one
				ControlPointManipulator manipulator = getControlPointFromCache(pControlPoint);
				// A point whose manipulator edits a tangent switches off the scale and Z-rotation
				// handles of the whole control point manipulator, and any other point switches
				// them back on, each time a point is wrapped.
				boolean flag = !manipulator.isEditTangent();
				controlPointSelection.setState(ObjectManipulator.PickID.scale, flag);
				controlPointSelection.setState(ObjectManipulator.PickID.scaleX, flag);
				controlPointSelection.setState(ObjectManipulator.PickID.scaleXY, flag);
				controlPointSelection.setState(ObjectManipulator.PickID.scaleXZ, flag);
				controlPointSelection.setState(ObjectManipulator.PickID.scaleY, flag);
				controlPointSelection.setState(ObjectManipulator.PickID.scaleYZ, flag);
				controlPointSelection.setState(ObjectManipulator.PickID.rotateZ, flag);
				return manipulator;
			}
		});
		
		// Returns the first non-null volume in this order: selected game objects, selected control
		// points, the selected spline, the level asset, and finally a size-1 volume of the
		// requested type.
		volume = options -> {
			// try gameobjects
			IVolume result = Volumes.getVolume(options, (Array) getSelectedGameObjects());
			if (result != null) return result;
			// try control points
			result = Volumes.getVolume(options, Array.map(getSelectedControlPoints(), (controlPoint) -> getControlPointFromCache(controlPoint)));
			if (result != null) return result;
			// try spline
			Spline spline = context.getEditor().getSelectedSpline();
			if (spline != null) {
				result = spline.getVolume(options);
				if (result != null) return result;
			}
			// try level asset
			LevelAsset levelAsset = context.getLevelAsset();
			if (levelAsset != null) {
				result = levelAsset.getVolume(options);
				if (result != null) return result;
			}
			// fail safe, just give us something
			return Volumes.createVolume(VolumeOptions.getType(options), 1f);
		};
	}
	
	/**
	 * Pivot and view scale are refreshed on every render so that setting changes and camera moves
	 * show up at once.
	 */
	private void render(Renderer pRenderer) {
		
		Settings settings = worldEditorModule.getSettings();
		ManipulationPivot manipulationPivot = settings.getManipulationPivot();
		// True means Z depth is switched off. Depth testing is then disabled so the handles draw
		// over the geometry, and afterwards the default render state is set, not whatever state
		// was there before.
		boolean manipulationZDepth = !settings.isManipulationZDepth();
		gameObjectSelection.setPivot(manipulationPivot);
		controlPointSelection.setPivot(manipulationPivot);
		gameObjectSelection.updateViewScale(context.getCameraManager());
		controlPointSelection.updateViewScale(context.getCameraManager());
		if (manipulationZDepth) pRenderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST);
		gameObjectSelection.render(pRenderer, null);
		controlPointSelection.render(pRenderer, null);
		if (manipulationZDepth) pRenderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
	}
	
	/**
	 * Picks all objects in this selection against the picker.
	 */
	public final void renderPicking(Renderer pRenderer, Picker pPicker, boolean pGameObjects, boolean pControlPoints) {
		
		// Returns early when neither kind is requested, so the render state is left untouched.
		// Passing the picker, rather than null as render does, draws the handles for picking.
		if (pGameObjects == false && pControlPoints == false) return;
		boolean manipulationZDepth = !worldEditorModule.getSettings().isManipulationZDepth();
		
		if (manipulationZDepth) pRenderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST);
		if (pGameObjects) gameObjectSelection.render(pRenderer, pPicker);
		if (pControlPoints) controlPointSelection.render(pRenderer, pPicker);
		if (manipulationZDepth) pRenderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
	}
	
	@Override
	public final void processInput(SceneView pSceneView, IInput pInput) {
		gameObjectSelection.processInput(pSceneView, pInput);
		controlPointSelection.processInput(pSceneView, pInput);
	}
	
	final void onMouseExit() {
		gameObjectSelection.onMouseExit();
		controlPointSelection.onMouseExit();
	}
	
	/**
	 * Calling selectControlPoints with the current spline and no points keeps that spline
	 * inspected but empties its points. With no spline, it clears the spline inspector. Last, the
	 * camera is switched back on, since the listener's setCameraActive can turn it off.
	 */
	public final void unselectAll() {
		gameObjectSelection.detachObjects();
		controlPointSelection.detachObjects();
		selectControlPoints(context.getEditor().getSelectedSpline(), null);
		context.getCameraManager().setCameraActive(true);
	}
	
	/**
	 * Builds a new snapshot holding the game objects, at most one spline (the editor's selected
	 * one) and the control points.
	 */
	public final AssetSelection getSelection() {
		AssetSelection result = new AssetSelection();
		result.gameObjects.addElements(gameObjectSelection.getObjects());
		Spline spline = context.getEditor().getSelectedSpline();
		if (spline != null) result.splines.add(spline);
		result.controlPoints.addElements(getSelectedControlPoints());
		return result;
	}
	
	public Iterable<GameObjectAsset> getSelectedGameObjects() {
		return gameObjectSelection.getObjects();
	}
	
	/**
	 * A null argument becomes a null array, which selectGameObjects treats as empty, so the
	 * selection is cleared.
	 */
	public void selectGameObject(GameObjectAsset pGameObject) {
		Array<GameObjectAsset> gameObjects = null;
		if (pGameObject != null) {
			gameObjects = new Array<GameObjectAsset>();
			gameObjects.add(pGameObject);
		}
		selectGameObjects(gameObjects);
	}
	
	public void selectGameObjects(Array<GameObjectAsset> pGameObjects) {
		if (pGameObjects == null) pGameObjects = new Array<GameObjectAsset>();
		// Only a non-empty selection clears the spline. With an empty one, the objects are
		// detached and the spline is left alone.
		if (!pGameObjects.isEmpty()) {
			gameObjectSelection.attachObjects(pGameObjects);
			selectSpline(null);
		} else gameObjectSelection.detachObjects();
		// The inspector shows an object only when exactly one is selected. For example, with two
		// objects it gets null, while the tree still receives both.
		GameObjectAsset single = pGameObjects.size() == 1 ? pGameObjects.get(0) : null;
		screenController.inspectGameObject(single, false);
		screenController.treeSelectGameObjects(pGameObjects);
	}
	
	public void unselectGameObject(GameObjectAsset pGameObject) {
		// When other objects remain selected, the inspector and the tree are not refreshed here.
		if (gameObjectSelection.removeObject(pGameObject)) {
			// all objects have been unselected
			if (gameObjectSelection.getNumObjects() == 0) selectGameObjects(null);
		}
	}
	
	public Iterable<ControlPoint> getSelectedControlPoints() {
		return controlPointSelection.getObjects();
	}
	
	public final void selectSpline(Spline pSpline) {
		// Compares by identity with the spline editor's current spline. Passing the same spline
		// again is a no-op and keeps its point selection.
		if (screenController.getSplineEditor().getSpline() != pSpline) selectControlPoints(pSpline, null);
	}
	
	public void selectControlPoints(Spline pSpline, Array<ControlPoint> pControlPoints) {
		// A null spline clears the spline inspector and the points but leaves any game objects
		// selected.
		if (pSpline == null) {
			screenController.inspectSpline(null, false, false);
			controlPointSelection.detachObjects();
		} else {
			if (pControlPoints == null) pControlPoints = new Array<ControlPoint>();
			ControlPoint single = pControlPoints.size() == 1 ? pControlPoints.get(0) : null;
			screenController.inspectSpline(pSpline, false, false);
			screenController.inspectSplineControlPoint(single, false);
			// The array is empty here, so selectGameObjects does not call back into selectSpline.
			selectGameObjects(null);
			// drop cached manipulators of the previous selection
			controlPointCache.clear();
			// The cache is cleared first, so each attached point gets a fresh manipulator from
			// wrapObject.
			controlPointSelection.attachObjects(pControlPoints);
		}
	}
	
	/**
	 * Lazily creates one manipulator per control point key, then keeps returning that same
	 * instance until the cache is cleared.
	 */
	private ControlPointManipulator getControlPointFromCache(ControlPoint pControlPoint) {
		ControlPointManipulator result = controlPointCache.get(pControlPoint);
		if (result == null) {
			result = new ControlPointManipulator(worldEditorModule, pControlPoint);
			controlPointCache.put(pControlPoint, result);
		}
		return result;
	}
	
	public final IBoundable getVolume() {
		return volume;
	}
	
	public final boolean hasSelected() {
		return hasSelectedGameObjects() || hasSelectedControlPoints();
	}
	
	public final int getNumSelected() {
		return gameObjectSelection.getNumObjects() + controlPointSelection.getNumObjects();
	}
	
	public final boolean hasSelectedGameObjects() {
		return gameObjectSelection.getNumObjects() > 0;
	}
	
	public final boolean hasSelectedControlPoints() {
		return controlPointSelection.getNumObjects() > 0;
	}
	
	public final boolean isPicking() {
		return gameObjectSelection.isPicking() || controlPointSelection.isPicking();
	}
	
	public final boolean isPickingScale() {
		return gameObjectSelection.isPickingScale() || controlPointSelection.isPickingScale();
	}
	
	public final boolean isPickingLimitable() {
		return gameObjectSelection.isPickingLimitable() || controlPointSelection.isPickingLimitable();
	}
	
	/**
	 * Reports whether either manipulator has an event registered.
	 */
	public final boolean isEditing() {
		return gameObjectSelection.isEventRegistered() || controlPointSelection.isEventRegistered();
	}
	
	/**
	 * Bridge for manipulator tool actions.
	 */
	abstract class ManipulatorListener<T> implements ObjectManipulator.IManipulatorListener<T> {
		
		/**
		 * Created on the first change after a selection change and reused for every later change
		 * until selectionChanged resets it. All edits on one selection therefore share a tracker,
		 * and onActionCancel discards through it.
		 */
		private ChangeTracker changeTracker;
		
		@Override
		public void setTooltip(String pText) {
			context.getEditor().setMouseText(pText);
		}
		
		@Override
		public Mat4x4 getLookAt(Mat4x4 pDefault) {
			return context.getCameraManager().getLookAt(pDefault);
		}
		
		@Override
		public void setCameraActive(boolean pValue) {
			context.getCameraManager().setCameraActive(pValue);
		}
		
		@Override
		public void selectionChanged() {
			changeTracker = null;
		}
		
		@Override
		public void beforeChange() {
			if (changeTracker == null) changeTracker = worldEditorModule.newChangeTracker();
			changeTracker.onChange();
		}
		
		@Override
		public void afterChange() {
		}
		
		@Override
		public void onActionCancel() {
			// undo changes
			if (changeTracker != null) changeTracker.discardChange();
		}
	}
	
	/**
	 * Escape clears the selection and returns true only when something was selected. Otherwise it
	 * returns false. ManipulatorTool and SelectorTool inherit this unchanged.
	 */
	class _Tool implements IEditorTool {
		
		@Override
		public boolean onEscape() {
			if (hasSelected()) {
				unselectAll();
				return true;
			}
			return false;
		}
		
		@Override
		public void update(IInput pInput, long pDeltaMs) {
		}
		
		@Override
		public void render(Renderer pRenderer) {
			Selection.this.render(pRenderer);
		}
	}
	
	class ManipulatorTool extends _Tool {
	}
	
	class SelectorTool extends _Tool {
	}
}
