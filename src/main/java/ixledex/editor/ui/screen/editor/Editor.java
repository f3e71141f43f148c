/*
 * Drives the world editor's main screen. It owns two EditorContext instances: one for whole levels
 * and one for a single game object opened for editing. getContext picks the edit context whenever
 * that context holds a level. Each frame, update routes input into the active context and installs
 * its picker on the view. render draws either the loading animation or the active context's level,
 * grid, clip planes, tools and drag rectangle, depending on the level mode. Most remaining methods
 * forward to the loaded panel.
 */
package ixledex.editor.ui.screen.editor;

import java.awt.event.KeyEvent;

import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.editor.Project;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.actions.SetEditorModeAction;
import ixledex.editor.actions.SetEditorSidePanelVisibilityAction;
import ixledex.editor.gl.level.ExceptionPanel;
import ixledex.editor.gl.level.Level;
import ixledex.editor.gl.level.LevelsPanel;
import ixledex.editor.gl.level.gameobject.GameObjectEditor;
import ixledex.editor.gl.versioning.history.HistoryPanel;
import ixledex.editor.gl.versioning.user.UserPanel;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.AssetsPanel;
import ixledex.editor.ui.screen.asset.spline.SplineEditor;
import ixledex.editor.ui.screen.editor.options.clip.ClipPlaneEditor;
import ixledex.editor.ui.screen.editor.options.script.ScriptPanel;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.renderer.loading.MorphAnim;
import ixledex.tool.plugin.renderer.with.WithCameraSelector;
import ixledex.tool.plugin.renderer.with.WithLight;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.loading.ProgressText;
import ixledex.tool.plugin.ui.screen.IScreen;
import ixledex.tool.plugin.ui.screen.ScreenState;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.util.GLUtil;

import com.ixledex.io.input.IInput;
import com.ixledex.io.input.IInputListener;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Area;
import com.ixledex.math.Color4b;
import com.ixledex.math.Point;
import com.ixledex.math.Vec3;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.shape.geometry.Quad;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;
import com.ixledex.util.TimerSystem;

public class Editor implements IInputListener, IScreen, ISceneViewRenderable {
    private final PluginTool tool;
    final private WorldEditorModule module;
    private final ScreenController screenController;
    private EditorPanel contents;// the ui panel
    private final WithLight withLight= new WithLight();// renderlight

    /** the editor context used for edit game objects only */
    private EditorContext editContext;
    
    /** the editor context used for edit levels */
    private EditorContext levelContext;

    /** the clip planes */
    public final ClipPlaneManager clipPlaneManager= new ClipPlaneManager();

    final Point mousePos= new Point(0, 0);

    /**
     * Progress indicator for the asset repository; its loading flag is the supplier set in
     * postConstruct.
     */
    final ProgressText assetRepoState= new ProgressText();

    @Override
    public PluginTool getTool() {
        return tool;
    }

    public WorldEditorModule getModule() {
        return module;
    }

    public Editor(final PluginTool tool, final WorldEditorModule module, final ScreenController screenController) {
        this.tool= tool;
        this.module= module;
        this.screenController= screenController;
    }

    @PostConstruct
    private void postConstruct() {
        // Both contexts are created here; reloadUi, update, render and getContext dereference
        // them, so this must run before any of those. The boolean passed in is the context's edit
        // flag, which selects its grid type.
        levelContext= new EditorContext(this, false);
        editContext= new EditorContext(this, true);

        // Reports loading only when a project is open, has finished its own load and its asset
        // repository is still working; with no project, or during project load, it reports false.
        assetRepoState.setIsLoading(() -> {
            final Project project= module.getProject();
            return project!=null && !project.isLoading() && project.getAssetRepository().isWorking();
        });
    }

    @EventListener(LoadUiEvent.class)
    public void reloadUi() {
        // The previous panel is destroyed through the module before a new one is read, so each
        // reload replaces the panel instead of adding one; on the first call contents is null and
        // nothing is destroyed.
        final EditorPanel oldContents= contents;
        if (oldContents!=null)
            module.destroy(oldContents);
        contents= UiReader.uiRead(module, EditorPanel.class, false);
        contents.init();
        // Both camera managers are rebound, not only the active one, so the context that is
        // inactive now already follows the new editorview widget when it becomes active.
        levelContext.getCameraManager().bindToWidget(contents.editorview);
        editContext.getCameraManager().bindToWidget(contents.editorview);
    }

    @Override
    public void onStateChanged(final ScreenState state) {
        // Only entering or returning to the foreground reactivates a camera, and only that of the
        // context active at this moment; other states leave camera activity untouched.
        if (state==ScreenState.ENTER || state==ScreenState.FOREGROUND) {
            getCurrentCameraManager().setCameraActive(true);
        }
    }

    public final void onReshape(final SceneView sceneview) {
        // Both contexts get the new view, so the context that is not currently shown is also up to
        // date when it becomes active.
        levelContext.getCameraManager().onReshape(sceneview);
        editContext.getCameraManager().onReshape(sceneview);
    }

    @Override
    public void destroy(final IGLApi api) {
        // Releases the light, both contexts and the panel; contents must already have been loaded
        // by reloadUi, since it is dereferenced here.
        withLight.destroy(api);
        levelContext.destroy(api);
        editContext.destroy(api);
        contents.destroy(api);
    }

    public void onClose() {
        // Clears the selections of both contexts; levels and cameras are left as they are.
        levelContext.onClose();
        editContext.onClose();
    }

    /** to select entities by mouse */
    @Override
    public void update(final IGLApi api) {
        final UI ui= tool.getUI();
        final IInput input= tool.getInput();
        final SceneView sceneview= getSceneView();

        // isMouseOverUi is true whenever the pointer is neither over nor pressed on the editor
        // view. Picking results from the 3D view are therefore discarded while the user works in
        // other widgets.
        if (isMouseOverUi())
            sceneview.resetPicking();

        contents.updateUi(ui, sceneview);

        // give the opengl-widget ui-focus by default, thus escape and
        // delete will not be hit the ui
        if (!isMouseOverUi())
            ui.setFocus(contents.editorview);

        // process input if we have ui focus
        if (!isMouseOverUi())
            processInput(sceneview, input);

        // if context-switch: set picker!
        EditorContext ctx= getContext();
        // The active context is read after input handling. Its update refreshes the grid. Then all
        // pickers are removed before its picker is added, so after each frame the view holds only
        // the active context's picker, including right after a switch between contexts.
        ctx.update();
        SceneView uiSceneview= contents.editorview.getSceneView();
        uiSceneview.removePickers();
        uiSceneview.addPicker(ctx.getPicker());
    }

    /**
     * render the currently selected game-object and the grid-axis:
     */
    @Override
    public final void render(final IGLApi api, final SceneView view) {

        final Project project= getModule().getProject();

        // With no project the morph loading animation is drawn, timed by the tool's timer. While a
        // project is loading nothing is drawn at all. Otherwise the active context is rendered.
        if (project==null) {
            MorphAnim.render(api, view, getTool().getTimer().getTimePassedMillis());
        } else if (!project.isLoading()) {
            renderEditor(api, view, getContext());
        }
    }

    /**
     * Renders one context according to the level mode. Edit gets lights, clip planes, axis, grid,
     * splines, editor tool and drag rectangle. Simulate keeps camera update, selection input and
     * the editor tool. Run only draws the level. A missing or empty level counts as disabled,
     * which skips level drawing and leaves the overlay UI visible.
     */
    private void renderEditor(final IGLApi api, final SceneView view, final EditorContext ctxt) {
        final Settings settings= module.getSettings();
        final IInput input= tool.getInput();
        final TimerSystem timer= tool.getTimer();
        final Selection selection= ctxt.getSelection();

        final IGL gl= api.getGL();

        final Level level= ctxt.getLevel();
        final CameraManager camman= ctxt.getCameraManager();

        // Example: a non-empty level in simulate mode gives disabled=false, mode_edit=false and
        // mode_edit_sim=true, so the camera is updated but lights, clip planes and grid are
        // skipped.
        boolean disabled= level==null || level.isEmpty();
        boolean mode_edit= !disabled && level.getMode()==ixledex.editor.gl.level.Level.Mode.edit;
        boolean mode_edit_sim= !disabled && (level.getMode()==ixledex.editor.gl.level.Level.Mode.edit
                || level.getMode()==ixledex.editor.gl.level.Level.Mode.simulate);

        // In run mode the camera manager's camera is neither updated nor applied to the GL state
        // here.
        if (mode_edit_sim) {
            camman.update(view, tool.getTimer().getTimePassedMillis());
            GLUtil.setCamera(gl, view, camman);
        }

        if (mode_edit) {
            final Lights<Light> lights= settings.getLights();
            withLight.setLightRelToCamera(true); // TODO maybe relative to object?
            withLight.update(view, camman, lights);
        }

        // Clip planes are bound only in edit mode and unbound in the finally block under the same
        // local condition, so bind and unbind stay paired even when rendering throws.
        if (mode_edit)
            clipPlaneManager.bind(api);
        try {

            if (mode_edit) {
                renderEditorAxis(api);
                clipPlaneManager.render(api);

                // The edit context always draws its grid; the level context draws it only when the
                // grid setting is on.
                if (settings.isShowGrid() || !isLevelContext()) {
                    ctxt.getGridAxis().render(api, view);
                }
            }

            // Selection input is skipped while the pointer is over other UI, matching the picking
            // reset in update.
            if (mode_edit_sim && !isMouseOverUi())
                selection.processInput(view, input);

            if (!disabled) {
                // render the edit-game object in all modes
                level.updateAndRender(api, view);
            } else if (mode_edit) {
                // render only an axis when there is no level to render
                ShapeRenderer.renderShape(api, true, null, new Axis(1));
            }

            // show ui only on editmode or if there is no level
            contents.overeditorui.setVisible(disabled || mode_edit);

            if (mode_edit_sim) {
                // Splines and the editor tool share one renderer batch between start and end.
                // Splines are drawn only for the level context in edit mode with the spline
                // setting on. The editor tool is updated and drawn in both edit and simulate.
                final Renderer renderer= Renderer.get();
                renderer.start(api);
                if (mode_edit && isLevelContext()) {
                    if (settings.isShowSplines())
                        screenController.getSplineEditor().render(renderer, timer.getTimePassedMillis());
                }
                if (mode_edit_sim) {
                    ctxt.getEditorTool().update(input, timer.getTimePassedMillis());
                    ctxt.getEditorTool().render(renderer);
                }
                renderer.end();
            }

        }

        finally {
            if (mode_edit)
                clipPlaneManager.unbind(api);
        }

        // The drag rectangle is drawn last, after clipPlaneManager.unbind and outside the renderer
        // batch, as a screen-space overlay on top of the scene.
        if (mode_edit) {
            renderMouseSelection(api, view, ctxt);
        }
    }

    private void renderEditorAxis(final IGLApi api) {
        final IGL gl= api.getGL();
        // The editor axis is drawn with 5-pixel-wide lines, and the width is restored to 1
        // afterwards so that later line drawing, such as the grid, is not thickened.
        gl.glLineWidth(5);
        ShapeRenderer.renderShape(api, true, null, new Axis(15));
        gl.glLineWidth(1);
    }

    private void renderMouseSelection(final IGLApi api, final SceneView sceneview, final EditorContext ctxt) {
        final IGL gl= api.getGL();
        final GLc glc= gl.getGLc();
        final Area area= ctxt.getPicking().getDragRegion();
        // A null drag region means no rectangle is drawn this frame.
        if (area!=null) {
            ViewHelper.beginOrtho(api, sceneview.getViewport());
            // The region is converted to viewport-relative coordinates for the orthographic
            // projection. For example, an area at (300, 200) in a viewport starting at (100, 50)
            // is drawn at (200, 150).
            final Vec3 pos= new Vec3(
                    area.x-sceneview.getViewport().x,
                    area.y-sceneview.getViewport().y,
                    0);
            // GL_BLEND
            gl.glEnable(3042);
            // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
            gl.glBlendFunc(770, 771);
            // A filled quad in translucent blue (alpha 0.25) is drawn with blending on. Blending
            // is then switched off and the same quad is drawn again as a wire outline.
            ShapeRenderer.renderShape(api, true, null, new Quad(new Vec3(area.width, 0, 0),
                    new Vec3(0, area.height, 0), null).withColor(new Color4b().set(0,0,1,0.25f)).at(pos));
            gl.glDisable(3042);
            ShapeRenderer.renderShape(api, false, null, new Quad(new Vec3(area.width, 0, 0),
                    new Vec3(0, area.height, 0), null).wired().at(pos));
            // Resets the current color to opaque white before leaving the orthographic projection,
            // so following draws start from white.
            glc.setColor(1, 1, 1, 1);
            ViewHelper.endOrtho(api);

        }
    }

    /** process user-interaction (mouse, keys) */
    @Override
    public void processInput(final SceneView sceneview, final IInput input) {
        final Settings settings= module.getSettings();
        // A positive return value from isKeyPressed is treated as the key being held.
        final boolean ctrl= input.isKeyPressed(KeyEvent.VK_CONTROL)>0;
        final boolean alt= input.isKeyPressed(KeyEvent.VK_ALT)>0;
        final boolean shift= input.isKeyPressed(KeyEvent.VK_SHIFT)>0;
        final EditorContext ctxt= getContext();
        final Level level= ctxt.getLevel();
        final CameraManager camman= ctxt.getCameraManager();

        // Editor input is ignored completely in run mode. With no level at all it is still
        // processed, so shortcuts such as H or F5 also work on an empty screen.
        if (level==null || level.getMode()!=Level.Mode.run) {
            // only control the editor while not running the game
            // and not pressing any modifiers
            if (!ctrl && !alt && !shift) {

                // P cycles the manipulation pivot from VolumeOrigin to VolumeCenter to ModelOrigin
                // and back to VolumeOrigin, one step per key release.
                if (input.isKeyReleased(KeyEvent.VK_P) && settings!=null) {
                    switch (settings.getManipulationPivot()) {
                    case VolumeOrigin:
                        settings.setManipulationPivot(ManipulationPivot.VolumeCenter);
                        break;
                    case VolumeCenter:
                        settings.setManipulationPivot(ManipulationPivot.ModelOrigin);
                        break;
                    case ModelOrigin:
                        settings.setManipulationPivot(ManipulationPivot.VolumeOrigin);
                        break;
                    }
                }

                // S toggles spline display only when no preview camera runs and nothing is being
                // picked or selected.
                if (input.isKeyReleased(KeyEvent.VK_S) && settings!=null) {
                    final Selection selection= ctxt.getSelection();
                    if (!camman.isPreviewCamera() && !selection.isPicking() && !selection.hasSelected())
                        settings.setShowSplines(!settings.isShowSplines());
                }

                // Toggles to the opposite of the panel's current expanded state.
                if (input.isKeyReleased(KeyEvent.VK_H)) {
                    // collapse side panel
                    new SetEditorSidePanelVisibilityAction(!contents.isPanelExpanded()).run(module);
                }

                // C switches between free camera and volume manipulator. Other camera types,
                // camera editing and the preview camera leave the camera type unchanged.
                if (input.isKeyReleased(KeyEvent.VK_C) && !isCameraEditing() && !camman.isPreviewCamera()) {
                    if (camman.isFreeCamera())
                        settings.setCameraType(WithCameraSelector.CameraType.VolumeManipulator);
                    else if (camman.isVolumeManipulator())
                        settings.setCameraType(WithCameraSelector.CameraType.FreeCamera);
                }

                // Function keys use isKeyClicked rather than isKeyReleased. F2 toggles collision
                // rendering, and F5 and F7 switch the level mode through actions run on the
                // module.
                if (input.isKeyClicked(KeyEvent.VK_F2)>0 && !isCameraEditing() && !camman.isPreviewCamera())
                    settings.setRenderCollision(!settings.isRenderCollision());

                if (input.isKeyClicked(KeyEvent.VK_F5)>0)
                    new SetEditorModeAction(Level.Mode.run).run(module);

                if (input.isKeyClicked(KeyEvent.VK_F7)>0)
                    new SetEditorModeAction(Level.Mode.simulate).run(module);

                // Space pauses or resumes the spline preview camera, and only while it is the
                // active camera.
                if (input.isKeyClicked(KeyEvent.VK_SPACE)>0 && camman.isPreviewCamera()) {
                    final SplineEditor splineEditor= screenController.getSplineEditor();
                    splineEditor.setPreviewCameraPaused(!splineEditor.isPreviewCameraPaused());
                }

                if (input.isKeyClicked(KeyEvent.VK_DELETE)>0) {
                    final Selection selection= ctxt.getSelection();
                    if (selection.hasSelectedGameObjects()) {
                        // remove the selected game-objects
                        final Array<GameObjectAsset> tmp= new Array<>();
                        // Selected game objects are copied into a separate array first, so the
                        // loop walks this copy rather than the live selection the removals may
                        // change.
                        tmp.addElements(selection.getSelectedGameObjects());
                        for (final GameObjectAsset gameObjectAsset : tmp)
                            module.getActions().removeGameObject(level.get(), gameObjectAsset);
                    }
                    // Control points are removed from the spline currently held by the spline
                    // editor, collected into one array and passed in a single call.
                    if (selection.hasSelectedControlPoints()) {
                        // remove the selected control-points of the selected spline
                        final Spline spline= screenController.getSplineEditor().getSpline();
                        final Array<ControlPoint> tmp= new Array<>();
                        for (final ControlPoint controlPoint : selection.getSelectedControlPoints())
                            tmp.add(controlPoint);
                        module.getActions().removeControlPoints(spline, tmp);
                    }
                }
            }

            // Picking input runs even while modifier keys are held, unlike the shortcuts above,
            // but still not in run mode.
            ctxt.getPicking().processInput(sceneview, input);
        }
    }

    @Override
    public boolean onEscape() {
        // Returns true when escape is consumed, in priority order. First, ending a selection edit.
        // Then per mode: in edit, turn off collision view, else let the editor tool handle it; in
        // simulate, the tool, else back to edit mode; in run, swallowed. Finally, closing an
        // edited game object. False lets the caller handle escape.
        final EditorContext ctxt= getContext();
        {
            // selection ends editors
            if (ctxt.getSelection().isEditing())
                return true;
        }
        final Level level= ctxt.getLevel();
        if (level!=null) {
            switch (level.getMode()) {
            case edit:
                final Settings settings= module.getSettings();
                if (settings.isRenderCollision()) {
                    settings.setRenderCollision(false);
                    return true;
                } else if (ctxt.getEditorTool().onEscape())
                        return true;
                break;
            case simulate:
                if (ctxt.getEditorTool().onEscape())
                    return true;
                new SetEditorModeAction(Level.Mode.edit).run(module);
                return true;
            case run:
                return true;
            }

            // Reached when the edit case breaks without consuming escape. In the edit context,
            // setLevel(null, false) empties it so getContext falls back to the level context, and
            // that context's camera is reactivated.
            if (!isLevelContext()) {
                // close the current edited level 
                setLevel(null, false);
                levelContext.getCameraManager().setCameraActive(true);
                return true;
            }
        }
        return false;
    }

    /**
     * @return the active transform-context
     */
    public final EditorContext getContext() {
        // The edit context wins whenever it has a level. Opening a game object therefore moves
        // input, rendering, the current selection and the current camera away from the level
        // context.
        return (editContext.getLevel()!=null)
                ? editContext
                : levelContext;
    }

    /**
     * @return true if the active transform-context is the level-context
     */
    private boolean isLevelContext() {
        return getContext()==levelContext;
    }

    /**
     * set the currently edited level
     */
    public final void setLevel(final Level level) {
        levelContext.setLevel(level);
    }

    /**
     * set the currently edited game-object
     */
    public final void setLevel(final GameObjectAsset gameObject, final boolean focus) {
        // Opens gameObject in the edit context. Its root is reused in the current edit level if
        // that level already contains it; otherwise it is wrapped in a new LevelAsset and Level
        // with that root only. A null gameObject closes the edit level, and getContext returns the
        // level context again.
        final Level orig= getEditLevel();

        Level newLevel= null;
        if (gameObject!=null) {
            module.getActions().assertGameObjectBank(gameObject);

            // get the root game-object of the given part
            final GameObjectAsset goRoot= GameObjectAsset.getGameObjectRoot(gameObject);

            // Example: opening another part of the object already open keeps orig. No init, camera
            // fit, selection change or destroy happens, and editContext.setLevel is a no-op for
            // the same level.
            if (orig!=null &&
                    orig.get().containsGameObject(goRoot)) {
                newLevel= orig;
            }
            else {
                // add the root to an empty level
                final LevelAsset levelAsset= new LevelAsset(null);

                levelAsset.addGameObject(null, goRoot);

                newLevel= new Level(module, levelAsset);
            }
        }
        editContext.setLevel(newLevel);

        // Everything below runs only on an actual switch. The new level is initialised before use,
        // and the old one is destroyed later through the tool's GL thread.
        if (orig!=newLevel) {
            if (newLevel!=null) {
                newLevel.init();

                if (focus) {
                    final CameraManager cameraManager= editContext.getCameraManager();
                    // If the manager has no camera yet, it is updated once against the current
                    // view before fitTo frames the new level.
                    if (cameraManager.getCamera()==null)
                        cameraManager.update(getSceneView(), tool.getTimer().getTimePassedMillis());
                    editContext.getCameraManager().fitTo(newLevel.get());
                }

                // The part that was passed in is selected, not its root.
                editContext.getSelection().selectGameObject(gameObject);
            }

            // destroy previous level
            if (orig!=null)
                tool.runInGLThread(orig::destroy);
        }
    }

    /**
     * @return the current edited level
     */
    public final Level getEditLevel() {
        return editContext.getLevel();
    }

    /**
     * set the current-editor-tool, this is the default picking or a new
     * to-edit-entity
     */
    public void setCurrentEditorTool(final IEditorTool tool) {
        // Applies to the active context only; a null tool resets that context to its selector
        // tool.
        getContext().setEditorTool(tool);
    }

    /**
     * @return the active camera-manager
     */
    public final CameraManager getCurrentCameraManager() {
        return getContext().getCameraManager();
    }

    /**
     * reset the cameras
     */
    public void resetCameras() {
        levelContext.getCameraManager().reset();
        editContext.getCameraManager().reset();
    }

    /**
     * currently selected object(s) for level-edit
     */
    public final Selection getLevelSelection() {
        return levelContext.getSelection();
    }

    /**
     * currently selected object(s) for edit-level
     */
    public final Selection getEditSelection() {
        return editContext.getSelection();
    }

    /**
     * currently selected object(s) for edit
     */
    public final Selection getCurrentSelection() {
        return getContext().getSelection();
    }

    @Override
    public EditorPanel getContents() {
        return contents;
    }

    private SceneView getSceneView() {
        return contents.editorview.getSceneView();
    }

    public void setMouseText(final String text) {
        contents.getFloatingL().setText(text);
    }

    /**
     * True whenever the pointer is neither over nor pressed on the 3D editor view, so hovering any
     * other widget counts as over the UI.
     */
    public boolean isMouseOverUi() {
        return !contents.editorview.isMouseOverOrDown();
    }

    public boolean isCameraEditing() {
        return getCurrentCameraManager().isEditing();
    }

    public boolean isSelectionEditing() {
        return getCurrentSelection().isEditing();
    }

    public void resetSoftMenu() {
        contents.resetSoftMenu();
    }

    public int getSoftMouseState() {
        return contents.softMouseState;
    }

    /**
     * Values are read into the panel first, then selectFromSettings is applied.
     */
    public void readSettings(final Settings settings) {
        contents.readSettings(settings);
        contents.selectFromSettings(settings);
    }

    public void writeSettings(final Settings settings) {
        contents.writeSettings(settings);
    }

    public final ScriptPanel getScriptPanel() {
        return contents.scriptPanel;
    }

    public final ClipPlaneEditor getClipPlaneEditor() {
        return contents.clipPlaneEditor;
    }

    public final UserPanel getUserPanel() {
        return contents.userPanel;
    }

    public AssetsPanel getAssetsPanel() {
        return contents.assetsPanel;
    }

    public LevelsPanel getLevelsPanel() {
        return contents.levelsPanel;
    }

    public HistoryPanel getHistoryPanel() {
        return contents.historyPanel;
    }

    public final Spline getSelectedSpline() {
        return contents.inspector.getSplineEditor().getSpline();
    }

    public final TextureInRepo getSelectedTexture() {
        return contents.inspector.getTextureEditor().getTextureInRepo();
    }

    public InspectorPanel getInspector() {
        return contents.inspector;
    }

    public PanelToogle getInspectorToogle() {
        return contents.inspectorToogle;
    }

    public ExceptionPanel getScriptException() {
        return contents.scriptexception;
    }

    /**
     * Expands the options area and selects its first tab.
     */
    public void showScriptPanel() {
        contents.optionsToogle.setMinimized(false);
        contents.optionsTab.setTabSelected(0);
    }

    public final void showLeftPanels(final boolean visible) {
        contents.showLeftPanels(visible);
    }

    public final void showRightPanels(final boolean visible) {
        contents.showRightPanels(visible);
    }

    public final GameObjectEditor getGameObjectEditor() {
        return getInspector().getGameObjectEditor();
    }

}
