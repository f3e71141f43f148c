/*
 * Bridges the GL picker and the editor selection. pickEvent decides, per event, whether picking
 * runs and which groups renderObjects draws into the pick pass: level, splines, selected game
 * objects, selected control points. pickMissed and processPicked turn the outcome into hover text,
 * selection changes or custom actions. processInput tracks the Control key, which turns drags into
 * rectangle selection and makes clicks toggle against the current selection. Selection handlers
 * get the first chance at events, and the render flags are state shared between pickEvent and
 * renderObjects, reset once pickEvent passes its early checks.
 */
package ixledex.editor.ui.screen.editor;

import ixledex.assetrepo.AssetRepository;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.editor.Project;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.Level;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.gamekit.GameObject;
import com.ixledex.io.input.IInput;
import com.ixledex.io.input.IInputListener;
import com.ixledex.math.Area;
import com.ixledex.math.MathFunc;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.Set;

class Picking implements Pickable, IInputListener {

    private final EditorContext context;
    private final Selection selection;
    private final Picker picker;
    private final RenderOptions pickingOptions;
    @Inject
    private WorldEditorModule worldEditorModule;
    @Inject
    private ScreenController screenController;
    @Inject
    private PluginTool tool;
    /**
     * Kept only for a Drag with Control held; reset sets it back to null.
     */
    private Area dragRegion;
    private boolean ctrlPressed = false;
    /**
     * Marks that this class set the hover text, so reset clears the text only in that case.
     */
    private boolean mouseTextSet = false;
    /**
     * These four flags are set in pickEvent and read in renderObjects to choose what is drawn for
     * picking.
     */
    private boolean renderLevel;
    private boolean renderGameObjectSelection;
    private boolean renderControlPointSelection;
    private boolean renderSpline;

    public Picker getPicker() {
        return picker;
    }

    Picking(EditorContext context) {
        // Injection runs before anything else so the injected fields are filled before any picking
        // callback can use them.
        context.getWorldEditorModule().getTool().inject(this);
        this.context = context;
        this.selection = new Selection(context);

        // Accuracy follows the UI scale truncated to int and clamped to at least 1: a scale of
        // 0.75 truncates to 0 and becomes 1, while 2.5 becomes 2.
        int pickAccuracy = (int) UI.SCALE;
        this.picker = new Picker(this);
        this.picker.setPickAccuracy(MathFunc.max(pickAccuracy, 1));

        // Options handed to the level's pick pass: picking enabled, using this picker, root models
        // only.
        this.pickingOptions = new RenderOptions();
        this.pickingOptions.setPicking(true);
        this.pickingOptions.setPickingPicker(picker);
        this.pickingOptions.setPickingRootModelOnly(true);
    }

    public Selection getSelection() {
        return selection;
    }

    /**
     * Non-null only after a Control drag in the latest pickEvent that reached reset.
     */
    public final Area getDragRegion() {
        return dragRegion;
    }

    private void reset() {
        if (mouseTextSet) {
            mouseTextSet = false;
            context.getEditor().setMouseText(null);
        }
        this.dragRegion = null;
        this.renderLevel = false;
        this.renderGameObjectSelection = false;
        this.renderControlPointSelection = false;
        this.renderSpline = false;
    }

    /**
     * Picking paths:<br>
     * - if Selection Editor tool: editor tool selects level/GO/CP, does not return
     * true<br>
     * -- no GO/CP, simple selector tool<br>
     * - if Manipulator Editor tool: selection Editor tool returns true if selected
     * GO/CP got picking event, editor tool follows with returning false<br>
     *
     * @return true if picking event has been handled.
     */
    @Override
    public boolean pickEvent(IGLApi api, PickingEvent pickingEvent, Area dragRegion) {
        boolean eventHandled = false;
        Project project = worldEditorModule.getProject();
        Editor editor = context.getEditor();
        IEditorTool editorTool = context.getEditorTool();
        // No picking without a loaded project or while the editor screen is not current.
        if (project == null || project.isLoading() || !screenController.isEditorCurrent()) return false;
        // Only the selector or manipulator tool may pick, and only with a camera, not on a right
        // press and not over UI.
        if (!((editorTool == selection.manipulatorTool || editorTool == selection.selectorTool) && context.getCameraManager().getCamera() != null && pickingEvent != PickingEvent.RightPress && !editor.isMouseOverUi())) return false;

        Level level = context.getLevel();
        Level.Mode mode = null;
        if (level != null) {
            mode = level.getMode();
            // Run mode refuses picking outright; simulate mode still allows the level and selected
            // game objects but turns off splines and control points through noSimulation.
            if (mode == Level.Mode.run) {
                return false;
            }
        }
        boolean noSimulation = mode != Level.Mode.simulate;
        reset();
        AssetManager assets = worldEditorModule.getAssets();
        Settings settings = worldEditorModule.getSettings();
        boolean noCtrl = !ctrlPressed;
        // The level is pickable only when present, non-empty and collision rendering is off.
        boolean pickLevel = level != null && !level.isEmpty() && !settings.isRenderCollision();
        boolean pickSpline = noSimulation && assets.splines.size() > 0 && settings.isShowSplines();
        // Selected game objects are picked through their selection only when the level itself is
        // pickable.
        boolean pickGameObject = selection.hasSelectedGameObjects() && pickLevel;
        boolean pickControlPoint = noSimulation && selection.hasSelectedControlPoints() && pickSpline;
        if (pickingEvent == PickingEvent.Drag && ctrlPressed) {
            this.dragRegion = dragRegion;
        }
        // With neither selected game objects nor splines pickable, a manipulator tool falls back
        // to the selector.
        if (!pickGameObject && !pickSpline) {
            // show selector tool if manipulator tool selected
            if (editorTool == selection.manipulatorTool) {
                context.setEditorTool(selection.selectorTool);
            }
        } else {
            // picking may be handled by selection tool itself
            if (pickGameObject && selection.gameObjectSelection.pickEvent(api, pickingEvent, dragRegion)) {
                renderGameObjectSelection = true;
                eventHandled = true;
            }
            if (pickSpline && selection.controlPointSelection.pickEvent(api, pickingEvent, dragRegion)) {
                renderControlPointSelection = renderSpline = true;
                eventHandled = true;
            }

            if (eventHandled) {
                return true;
            }
            // A selection that reports it is still picking, but claimed nothing, refuses the
            // event.
            if (selection.isPicking()) {
                return false;
            }
        }

        // Control with no selected game objects means rectangle selection, so the camera stops
        // reacting.
        if (!selection.hasSelectedGameObjects() && ctrlPressed) {
            // for simple selection disable camera
            context.getCameraManager().setCameraActive(false);
        }

        // Events not listed here set no render flags.
        switch (pickingEvent) {
            case Drag:
            case Area:
                // Control is held inside this branch, so noCtrl is false: selected control points
                // leave the level out, and selected game objects leave splines out.
                if (noSimulation && ctrlPressed) {
                    this.renderLevel = pickLevel && (noCtrl || !pickControlPoint);
                    this.renderSpline = pickSpline && (noCtrl || !pickGameObject);
                    if (pickingEvent == PickingEvent.Area) {
                        // The finished area re-enables the camera that was turned off above.
                        context.getCameraManager().setCameraActive(true);
                    }
                }
                break;
            // Move falls through to LeftClick unless simulating, so in simulate mode hovering
            // draws nothing.
            case Move:
                if (!noSimulation) {
                    break;
                }
            case LeftClick:
                // With control points selected, a click draws splines but not the level.
                this.renderLevel = pickLevel && !pickControlPoint;
                this.renderSpline = pickSpline && (noCtrl || !pickGameObject);
                break;
        }

        // The event counts as handled whenever anything will be drawn in the pick pass.
        if (!eventHandled) {
            eventHandled = renderLevel || renderSpline || renderGameObjectSelection || renderControlPointSelection;
        }

        return eventHandled;
    }

    @Override
    public void pickMissed(IGLApi glApi, PickingEvent pickingEvent, Area dragRegion) {

        // Registered selection handlers get the miss first; if one consumes it, the selection
        // stays as it is.
        if (selection.gameObjectSelection.isEventRegistered() && selection.gameObjectSelection.pickMissed(glApi, pickingEvent, dragRegion)) {
            return;
        }

        if (selection.controlPointSelection.isEventRegistered() && selection.controlPointSelection.pickMissed(glApi, pickingEvent, dragRegion)) {
            return;
        }

        // A plain left click on empty space clears the whole selection; with Control held it is
        // kept.
        if (pickingEvent == PickingEvent.LeftClick && !ctrlPressed && !context.getEditor().isMouseOverUi()) {
            selection.unselectAll();
        }
    }

    @Override
    public void renderObjects(IGLApi api, SceneView sceneView, Picker picker) {
        Level level = context.getLevel();
        // Loads the scene modelview so the pick pass uses the same view as the display.
        api.getGL().getGLc().getModelview().set(sceneView.getModelview().getMatrix());
        ClipPlaneManager clipPlaneManager = context.getEditor().clipPlaneManager;
        // Clip planes stay bound for the whole pass and are unbound in finally even when rendering
        // throws.
        clipPlaneManager.bind(api);
        try {
            if (renderLevel) {
                // renderLevel was only set while pickEvent saw a non-empty level.
                level.renderPicking(api, pickingOptions);
            }

            Renderer renderer = Renderer.get();
            renderer.start(api);
            // The selection draws its own pickable parts according to the two selection flags.
            selection.renderPicking(renderer, this.picker, this.renderGameObjectSelection, this.renderControlPointSelection);

            if (renderSpline) {
                screenController.getSplineEditor().renderPicking(renderer, this.picker);
            }
            renderer.end();
        } finally {
            clipPlaneManager.unbind(api);
        }
    }

    /**
     * Handle special editor classes.
     */
    @Override
    public void processPicked(IGLApi glApi, PickingEvent pickingEvent, Area dragRegion, Object primaryPick, Set<Object> picked) {
        boolean noCtrl = !ctrlPressed;
        Editor editor = context.getEditor();
        if (editor.isMouseOverUi()) {
            // other widgets overlapping edit mode display
            return;
        }

        Project project = worldEditorModule.getProject();
        AssetRepository assetRepository = project.getAssetRepository();
        LevelAsset levelAsset = context.getLevelAsset();
        // Hover only sets text: game objects and model instances show their asset ID, splines
        // their ID, control points their spline ID and index.
        if (pickingEvent == PickingEvent.Move) {
            if (primaryPick instanceof GameObject) {
                GameObject gameObject = (GameObject) primaryPick;
                GameObjectAsset gameObjectAsset = levelAsset.getGameObjectFrom(gameObject);
                if (gameObjectAsset != null) {
                    editor.setMouseText(gameObjectAsset.getID());
                    mouseTextSet = true;
                }
            } else if (primaryPick instanceof ModelInstance) {
                ModelInstance gameObjectObject = (ModelInstance) primaryPick;
                GameObjectAsset gameObjectAsset = levelAsset.getGameObjectFromModelInstance(gameObjectObject);
                if (gameObjectAsset != null) {
                    editor.setMouseText(gameObjectAsset.getID());
                    mouseTextSet = true;
                }
            } else if (primaryPick instanceof Spline) {
                Spline spline = (Spline) primaryPick;
                String id = assetRepository.getSplineID(spline);
                if (id != null) {
                    editor.setMouseText(id);
                    mouseTextSet = true;
                }
            } else if (primaryPick instanceof ControlPoint) {
                ControlPoint controlPoint = (ControlPoint) primaryPick;
                // Example: the point at position 3 of a spline with ID "road" shows "road [3]".
                int index = 0;
                String controlPointID = null;
                // use first found
                loop:
                for (Map.Entry<String, Spline> entry : assetRepository.getSplines()) {
                    String id = entry.getKey();
                    Spline spline = entry.getValue();
                    index = spline.indexOf(controlPoint);
                    if (index >= 0) {
                        controlPointID = id;
                        break loop;
                    }
                }
                if (controlPointID != null) {
                    editor.setMouseText(controlPointID + " [" + index + "]");
                    mouseTextSet = true;
                }
            } else if (primaryPick instanceof IPickingAction) {
                // A hovered custom action is called with Move; its exceptions are printed so
                // picking carries on.
                try {
                    ((IPickingAction) primaryPick).onPick(pickingEvent, dragRegion);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Except for Area, selection handlers may consume the hit; a handler that is still picking
        // but did not take the event also stops processing.
        if (pickingEvent != PickingEvent.Area) {
            // may select game object or control point
            if (selection.gameObjectSelection.pickEvent(glApi, pickingEvent, dragRegion)) {
                if (selection.gameObjectSelection.processPicked(glApi, pickingEvent, dragRegion, picked)) {
                    return;
                }
            } else if (selection.gameObjectSelection.isPicking()) {
                return;
            }

            if (selection.controlPointSelection.pickEvent(glApi, pickingEvent, dragRegion)) {
                if (selection.controlPointSelection.processPicked(glApi, pickingEvent, dragRegion, picked)) {
                    return;
                }
            } else if (selection.controlPointSelection.isPicking()) {
                return;
            }
        }

        // Only Drag, Area and LeftClick change the selection; Move ends here.
        if (pickingEvent == PickingEvent.Drag || pickingEvent == PickingEvent.Area || pickingEvent == PickingEvent.LeftClick) {
            // not Move
            boolean rectScan = pickingEvent == PickingEvent.Drag || pickingEvent == PickingEvent.Area;

            Array<GameObjectAsset> selectedGameObjects = new Array<>();
            Spline selectedControlPointSpline = null;
            Array<ControlPoint> selectedControlPoints = new Array<>();
            // Only a Control-click starts from the current selection; drags, areas and plain
            // clicks build a fresh one.
            if (!rectScan && !noCtrl) {
                // ctrl click adds to previous selection
                selectedGameObjects.addElements(selection.getSelectedGameObjects());
                selectedControlPointSpline = editor.getSelectedSpline();
                selectedControlPoints.addElements(selection.getSelectedControlPoints());
            }

            boolean msgProcessed = false;
            Array<IPickingAction> customListeners = new Array<>();
            for (Object object : picked) {
                // A plain click handles only the first game object, spline or control point in the
                // set's order; custom actions and other objects do not count.
                if (!rectScan && noCtrl && msgProcessed) {
                    // single click stops after the first processed object
                    break;
                }
                if (object instanceof GameObject) {
                    GameObject gameObject = (GameObject) object;
                    GameObjectAsset gameAsset = levelAsset.getGameObjectFrom(gameObject);
                    if (gameAsset == null) {
                        continue;
                    }
                    // Toggling: a Control-click on an already selected game object removes it.
                    if (!selectedGameObjects.contains(gameAsset)) {
                        selectedGameObjects.add(gameAsset);
                    } else {
                        selectedGameObjects.remove(gameAsset);
                    }
                } else if (object instanceof Spline) {
                    Spline spline = (Spline) object;
                    // Splines and control points are held to one spline: once one is chosen, hits
                    // on any other are skipped.
                    if (selectedControlPointSpline != null && selectedControlPointSpline != spline) {
                        continue;
                    }
                    selectedControlPointSpline = spline;
                } else if (object instanceof ControlPoint) {
                    ControlPoint controlPoint = (ControlPoint) object;
                    Spline spline = null;
                    // The owning spline is found by scanning all splines; a point that belongs to
                    // none is skipped.
                    for (Map.Entry<String, Spline> entry : assetRepository.getSplines()) {
                        if (entry.getValue().indexOf(controlPoint) >= 0) {
                            spline = entry.getValue();
                            break;
                        }
                    }
                    if (spline == null) {
                        continue;
                    }
                    if (selectedControlPointSpline != null && selectedControlPointSpline != spline) {
                        continue;
                    }
                    if (!selectedControlPoints.contains(controlPoint)) {
                        selectedControlPoints.add(controlPoint);
                    } else {
                        selectedControlPoints.remove(controlPoint);
                    }
                    selectedControlPointSpline = spline;
                } else if (object instanceof IPickingAction) {
                    customListeners.add((IPickingAction) object);
                    // for single click break, custom listeners processed at the end
                    continue;
                } else {
                    continue;
                }

                msgProcessed = true;
            }

            // When both lists are filled, game objects are selected first and then cleared by the
            // control-point branch, so control points win. A spline hit with no points selects
            // that spline's empty point list and keeps game objects.
            if (!selectedGameObjects.isEmpty()) {
                this.selection.selectControlPoints(null, null);
                selection.selectGameObjects(selectedGameObjects);
            }
            if (selectedControlPointSpline != null) {
                if (!selectedControlPoints.isEmpty()) {
                    selection.selectGameObjects(null);
                }
                selection.selectControlPoints(selectedControlPointSpline, selectedControlPoints);
            }

            // after above
            if (!customListeners.isEmpty() && selectedGameObjects.isEmpty() && selectedControlPoints.isEmpty() && selectedControlPointSpline == null) {
                for (IPickingAction action : customListeners) {
                    try {
                        action.onPick(pickingEvent, dragRegion);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Refreshes ctrlPressed on each input pass; pickEvent, pickMissed and processPicked all read
     * it.
     */
    @Override
    public void processInput(SceneView sceneView, IInput input) {
        // 17: control key
        ctrlPressed = input.isKeyPressed(KeyEvent.VK_CONTROL) > 0;
    }

}
