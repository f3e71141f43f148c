/*
 * Keeps the editor's state and the project's Settings in step in both directions, and rebuilds
 * shaders when the shader mode changes. readSettings resolves stored IDs and indices into splines,
 * control points and game objects and applies them to the editor, together with camera, clip plane
 * and import options; writeSettings does the reverse, turning the current selection back into IDs
 * and indices. Both hold the Settings object's monitor. readSettings runs only when the volatile
 * settingsChanged flag is set, which requestSyncSettings raises. As a Notifier listener registered
 * after construction, it handles only the ShaderGenerator state.
 */
package ixledex.editor;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.gl.level.Level;
import ixledex.editor.ui.screen.editor.CameraManager;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.editor.ui.screen.editor.Selection;
import ixledex.editor.ui.screen.editor.options.clip.ClipPlaneEditor;
import ixledex.editor.ui.screen.model.importer.ModelImportStudio;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.impl.shader.UnloadShadersAction;
import ixledex.tool.plugin.inject.PostConstruct;

import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;

public class SettingsManager implements Notifier.ISettingsListener {
	/**
	 * Starts true so the first readSettings call applies the stored settings.
	 */
	private volatile boolean settingsChanged = true;

	private final PluginTool tool;
	private final WorldEditorModule worldEditorModule;
	private final Editor editor;
	private final ModelImportStudio modelImportStudio;

	public SettingsManager(PluginTool tool, WorldEditorModule worldEditorModule, Editor editor, ModelImportStudio modelImportStudio) {
		this.tool = tool;
		this.worldEditorModule = worldEditorModule;
		this.editor = editor;
		this.modelImportStudio = modelImportStudio;
	}

	@PostConstruct
	private void postConstruct() {
		worldEditorModule.getNotifier().addSettingsListener(this);
	}

	@Override
	public void onSettingsStateChanged(Notifier.SettingsState state) {
		// Every state other than ShaderGenerator is ignored.
		switch (state) {
			case ShaderGenerator:
				final Project project = worldEditorModule.getProject();
				if (project == null)
					break;

				final AssetManager assetManager = project.getAssetRepository().getAssetManager();

				// The work runs on the GL thread. Shaders are unassigned from the loaded models of
				// the current level's game objects and from every loaded asset-manager model
				// before any regeneration starts, so the new shaders are built from the config
				// syncShaderConfig just wrote. Models not yet loaded are skipped.
				tool.runInGLThread(api -> {
					// unassign shaders
					Level level = worldEditorModule.getLevel();
					if (level != null)
						for (GameObjectAsset obj : level.get().getGameObjects(null)) {
							ModelInstance modelInstance = obj.getGameObjectModel();
							if (modelInstance == null)
								continue;
							Model model = modelInstance.getModelIfLoaded();
							if (model != null)
								UnloadShadersAction.unassignShaders(model);
						}
					for (AsyncModel model : assetManager.models.assets()) {
						Model lModel = model.getIfLoaded();
						if (lModel != null)
							UnloadShadersAction.unassignShaders(lModel);
					}

					// regenerate shaders
					for (AsyncModel model : assetManager.models.assets()) {
						Model lModel = model.getIfLoaded();
						if (lModel != null)
							assetManager.generateShadersAsync(lModel);
					}
				});
				break;
			default:
				break;
		}
	}

	public final void requestSyncSettings() {
		settingsChanged = true;
	}

	public final void readSettings() {
		Project project = worldEditorModule.getProject();
		// Returning here leaves settingsChanged set, so a request made while the project is
		// loading is applied on a later call.
		if (project == null || project.isLoading())
			return;

		Settings settings = project.getSettings();
		AssetRepository assetRepository = project.getAssetRepository();

		synchronized (settings) {
			// Testing and clearing the flag under the lock means two callers racing on one request
			// apply it only once.
			if (!settingsChanged)
				return;
			settingsChanged = false;

			Level level = worldEditorModule.getLevel();
			CameraManager levelCam = editor.getCurrentCameraManager();
			CameraManager editCam = editor.getCurrentCameraManager();
			Selection levelSelection = editor.getLevelSelection();
			Selection editSelection = editor.getEditSelection();
			ClipPlaneEditor clipPlaneEditor = editor.getClipPlaneEditor();

			String splineID = settings.getSelectedSpline();
			Spline spline = splineID == null ? null : assetRepository.findSpline(splineID);

			if (spline != null) {
				levelSelection.selectSpline(spline);
				Array<ControlPoint> controlPoints = new Array<>();
				// Stored indices whose lookup throws are skipped, so a stale index leaves the rest
				// of the control point selection intact.
				for (Integer indexInt : settings.getSelectedControlPoints()) {
					try {
						controlPoints.add(spline.getControlPoint(indexInt));
					} catch (Throwable ignored) {
					}
				}
				levelSelection.selectControlPoints(spline, controlPoints);
			} else {
				// With no stored spline, or an ID that no longer resolves, the control point
				// selection is cleared.
				levelSelection.selectControlPoints(null, null);
			}

			Array<GameObjectAsset> selectedGameObjects = new Array<>();
			if (level != null) {
				for (String gameObjectID : settings.getSelectedGameObjects()) {
					GameObjectAsset obj = level.get().getGameObjectFromId(gameObjectID);
					// IDs missing from the level are dropped; with no level, no game objects are
					// selected.
					if (obj != null)
						selectedGameObjects.add(obj);
				}
			}

			Array<GameObjectAsset> selectedGameObjectsBank = new Array<>();
			Array<String> bank = settings.getSelectedGameObjectsBank();

			// the first entry names the bank root, the following ones are looked up below it
			GameObjectAsset bankRoot = null;
			// Example: with bank [R, A, B], where R is found and A exists below it but B does not,
			// the result is [R, A]; if R itself is not found, the loop stops with an empty list.
			for (int i = 0; i < bank.size(); i++) {
				String id = bank.get(i);
				GameObjectAsset bankObj;
				if (i == 0) {
					bankObj = worldEditorModule.getGameObjectBank(id);
					if (bankObj == null)
						break;
					bankRoot = bankObj;
				} else {
					bankObj = null;
					for (GameObjectAsset child : Trees.list(bankRoot)) {
						if (child.getID().equals(id)) {
							bankObj = child;
							break;
						}
					}
				}
				if (bankObj != null)
					selectedGameObjectsBank.add(bankObj);
			}

			if (!selectedGameObjectsBank.isEmpty()) {
				// The root entry is removed before selecting, so the edit selection holds only the
				// objects after it; in the example, the editor opens R's root and selects A. When
				// a bank selection exists, the stored level game-object selection is not applied.
				GameObjectAsset root = GameObjectAsset.getGameObjectRoot(selectedGameObjectsBank.remove(0));
				editor.setLevel(root, false);
				editSelection.selectGameObjects(selectedGameObjectsBank);
				editCam.onCameraChanged();
			} else {
				// An empty list is passed as null.
				levelSelection.selectGameObjects(selectedGameObjects.isEmpty() ? null : selectedGameObjects);
			}

			levelCam.onCameraChanged();

			// load settings
			editor.readSettings(settings);
			clipPlaneEditor.setClipPlaneEnabled(settings.isClipPlaneEnabled());
			clipPlaneEditor.setClipPlanePercent(settings.getClipPlaneHeight());
			modelImportStudio.readSettings(settings);
		}
	}

	public final void writeSettings(Project project) {
		Settings settings = project.getSettings();
		AssetRepository assetRepository = project.getAssetRepository();

		synchronized (settings) {
			CameraManager levelCam = editor.getCurrentCameraManager();
			CameraManager editCam = editor.getCurrentCameraManager();
			Selection levelSelection = editor.getLevelSelection();
			Selection editSelection = editor.getEditSelection();
			ClipPlaneEditor clipPlaneEditor = editor.getClipPlaneEditor();

			Array<String> selectedGameObjects = settings.getSelectedGameObjects();
			selectedGameObjects.clear();
			Array<String> selectedGameObjectsBank = settings.getSelectedGameObjectsBank();
			selectedGameObjectsBank.clear();

			Array<Integer> selectedControlPoints = settings.getSelectedControlPoints();
			selectedControlPoints.clear();

			// set selected gameobject(s)
			Spline spline;
			Level editlevel = worldEditorModule.getEditLevel();
			Level level = worldEditorModule.getLevel();
			// When an edit level is open, its camera fills editLookAt and its selection fills the
			// bank list; levelLookAt keeps its previous value, the level game-object list stays
			// empty, and no spline is saved.
			if (editlevel != level) {
				spline = null;
				editCam.getLookAt(settings.getEditLookAt());

				for (GameObjectAsset obj : editSelection.getSelectedGameObjects()) {
					String root = GameObjectAsset.getGameObjectRoot(obj).getID();

					// The first selected object's root ID becomes entry 0, and later objects are
					// stored only if they share that root. Example: with A and C under R and B
					// under S, selected in order A, B, C, the list becomes [R, A, C].
					if (selectedGameObjectsBank.isEmpty())
						selectedGameObjectsBank.add(root);
					if (root.equals(selectedGameObjectsBank.get(0)))
						selectedGameObjectsBank.add(obj.getID());
				}
			} else {
				levelCam.getLookAt(settings.getLevelLookAt());

				for (GameObjectAsset obj : levelSelection.getSelectedGameObjects())
					selectedGameObjects.add(obj.getID());
				// set selected spline
				spline = editor.getSelectedSpline();
			}

			// A null spline stores null, and the control point list below then stays empty.
			settings.setSelectedSpline(spline == null ? null : assetRepository.getSplineID(spline));

			if (spline != null)
				for (ControlPoint controlPoint : levelSelection.getSelectedControlPoints()) {
					int indexInt = spline.indexOf(controlPoint);
					// Control points not found on the spline give a negative index and are left
					// out.
					if (indexInt >= 0)
						selectedControlPoints.add(indexInt);
				}
			// store settings
			editor.writeSettings(settings);
			settings.setClipPlaneEnabled(clipPlaneEditor.isClipPlaneEnabled());
			settings.setClipPlaneHeight(clipPlaneEditor.getClipPlanePercent());
			modelImportStudio.writeSettings(settings);
		}
	}
}
