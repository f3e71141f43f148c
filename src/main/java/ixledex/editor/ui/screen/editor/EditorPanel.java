/*
 * The editor screen's main panel: it lays out the 3D editor view, the left and right side panels
 * with their collapsible sections, the mode buttons, and the hint and debug labels. Widgets are
 * bound by name from a UI XML layout, and services arrive through injection. init calls
 * bindTo(this) before it touches any widget field, wires the listeners, and ends with
 * initForProject. Project-state callbacks then re-run that setup or refresh the mode buttons.
 * updateUi refreshes the camera box, inspector and clip plane, and rebuilds the hint, memory and
 * debug text. readSettings and writeSettings move the side-panel layout between the widgets and
 * the project's Settings.UiSettings.
 */
package ixledex.editor.ui.screen.editor;

import ixledex.editor.Actions;
import ixledex.editor.Notifier;
import ixledex.editor.Project;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.actions.SetEditorModeAction;
import ixledex.editor.gl.WorldEditorRenderer;
import ixledex.editor.gl.level.ExceptionPanel;
import ixledex.editor.gl.level.Level;
import ixledex.editor.gl.level.LevelsPanel;
import ixledex.editor.gl.versioning.history.HistoryPanel;
import ixledex.editor.gl.versioning.user.UserPanel;
import ixledex.editor.gl.versioning.validation.ValidationPanel;
import ixledex.editor.ui.WorldEditorUi;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.AssetsPanel;
import ixledex.editor.ui.screen.editor.options.clip.ClipPlaneEditor;
import ixledex.editor.ui.screen.editor.options.misc.MiscPanel;
import ixledex.editor.ui.screen.editor.options.perf.PerfPanel;
import ixledex.editor.ui.screen.editor.options.script.ScriptPanel;
import ixledex.editor.ui.screen.editor.options.view.ViewPanel;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.component.camera.CameraOrientationComponent;
import ixledex.tool.plugin.ui.widget.FloatingLabel;
import ixledex.tool.plugin.ui.widget.Panel3D;
import ixledex.tool.plugin.ui.widget.PanelExtensible;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.ui.widget.SplitPane;
import ixledex.viewer.ViewerTxt;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.math.Color4;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.scene.SceneView;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.TimerSystem;

import java.util.Map;

@Injectable
@WidgetXml("/ixledex/editor/ui/screen/editor/editor-panel.ui.xml")
public class EditorPanel extends Panel implements LangListener, MouseMotionListener, Notifier.IProjectListener, IDestroyable {
    public static final Insets MOUSE_ANCHOR_OFFSET = new Insets(0, 5, 0, 15);
    @Inject
    private Actions actions;
    @BindToName("editor-assets")
    AssetsPanel assetsPanel;
    @BindToName("editor-assetstoogle")
    private PanelToogle assetsToogle;
    @BindToName("editor-camerabox")
    private CameraOrientationComponent camerabox;
    @BindToName("editor-clipplane")
    ClipPlaneEditor clipPlaneEditor;
    @BindToName("editor-debuginfo")
    private Label debugInfo;
    @Inject
    private Editor editor;
    @BindToName("editor-popups")
    private EditorPopups editorPopups;
    /**
     * The 3D view that renders the editor. It feeds mouse moves, presses, exits and resizes back
     * to the editor through the listeners added in init.
     */
    @BindToName("editor-editorview")
    Panel3D editorview;
    @BindToName("editor-floating")
    private FloatingLabel floatingL;
    @BindToName("editor-hintabout")
    private Label hintabout;
    @BindToName("editor-hints")
    private Label hintsLabel;
    @BindToName("editor-history")
    HistoryPanel historyPanel;
    @BindToName("editor-inspector")
    InspectorPanel inspector;
    @BindToName("editor-inspectorToogle")
    PanelToogle inspectorToogle;
    @BindToName("editor-left")
    private PanelExtensible left;
    @BindToName("editor-leftsplit")
    private SplitPane leftsplit;
    @BindToName("editor-levels")
    LevelsPanel levelsPanel;
    @BindToName("editor-levelstoogle")
    private PanelToogle levelsToogle;
    /**
     * The sum of Utils.memoryUsage over the loaded models, each divided by 1024. While a project
     * is ready it is recomputed only when timePassed passes 30000; otherwise it is forced to 0.
     */
    private float memUsage;
    @BindToName("editor-misc")
    private MiscPanel miscPanel;
    @BindToName("editor-modeedit")
    private Label modeedit;
    @BindToName("editor-moderun")
    private Label moderun;
    @BindToName("editor-modesim")
    private Label modesim;
    @Inject
    private WorldEditorModule module;
    @BindToName("editor-optionstab")
    TabPanel optionsTab;
    @BindToName("editor-optionstoogle")
    PanelToogle optionsToogle;
    @BindToName("editor-overeditorui")
    Panel overeditorui;
    @BindToName("editor-perf")
    private PerfPanel perfPanel;
    /**
     * Four localized lines joined by newlines. It is built only in onLangChanged while the debug
     * label is visible, and it stays null until then, so updateDynamicText writes no debug text
     * before that.
     */
    private String profileFormat;
    @BindToName("editor-projectstate")
    private Label projectStateLabel;
    @BindToName("editor-right")
    private PanelExtensible right;
    @BindToName("editor-rightsplit")
    private SplitPane rightsplit;
    @Inject
    private ScreenController screenController;
    @BindToName("editor-script")
    ScriptPanel scriptPanel;
    @BindToName("editor-scriptexception")
    ExceptionPanel scriptexception;
    @BindToName("editor-showhideleft")
    private SelectButton showHideLeft;
    @BindToName("editor-showhideright")
    private SelectButton showHideRight;
    @BindToName("editor-softkeyboard")
    private Button softKeyboard;
    @BindToName("editor-softmenu")
    private CheckButton softMenu;
    /**
     * On Android, each press of this button advances softMouseState through 0, 1, 2 and back to 0,
     * and the icon is refreshed from the theme.
     */
    @BindToName("editor-softmouse")
    private Button softMouse;
    /* 0 - Rotate
     * 1 - Translate
     * 2 - Scale */
    int softMouseState;
    @Inject
    private PluginTool tool;
    @BindToName("editor-user")
    UserPanel userPanel;
    @BindToName("editor-validation")
    private ValidationPanel validationPanel;
    @BindToName("editor-historytab")
    private TabPanel versioningTab;
    @BindToName("editor-versioningtoogle")
    private PanelToogle versioningToogle;
    @BindToName("editor-view")
    private ViewPanel viewPanel;
    @Inject
    private WorldEditorRenderer worldEditorRenderer;
    @Inject
    private WorldEditorUi worldEditorUi;
    /**
     * Milliseconds from the tool timer, accumulated across updateDynamicText calls while a project
     * is ready, to pace the model memory scan.
     */
    private long timePassed;
    /**
     * A builder reused for the hint text. It is cleared at the start of every update and in
     * initForProject, so no stale hints carry over.
     */
    private final StringBuilder hints;

    public EditorPanel() {
        this.timePassed = 0;
        this.hints = new StringBuilder();
    }

    /**
     * Only the assets panel and the inspector are handed the GL API here; the other sub-panels are
     * not destroyed by this method.
     */
    @Override
    public void destroy(IGLApi gl) {
        assetsPanel.destroy(gl);
        inspector.destroy(gl);
    }

    @Override
    public void onProjectStateChanged(Notifier.ProjectState state) {
        switch (state) {
            case Closed:
            case Opened:
                initForProject();
                break;
            case Level:
                syncLevelMode();
                break;
            case LevelMode:
                editor.getCurrentSelection().unselectAll();
                syncLevelMode();
                break;
        }
    }

    @Override
    public final void onLangChanged() {
        if (debugInfo.isVisibleHerited()) {
            profileFormat = String.format(
                    "%s\n%s\n%s\n%s",
                    ViewerTxt.guiFps, ViewerTxt.guiMem,
                    ViewerTxt.guiGeometry, ViewerTxt.guiVmMem);
        }
    }

    public Label getHintabout() {
        return hintabout;
    }

    public FloatingLabel getFloatingL() {
        return floatingL;
    }

    /**
     * The order matters: bindTo(this) runs before any widget field is used, and initForProject
     * runs last so that its project-dependent enabling and hiding override the states set earlier
     * in this method.
     */
    public final void init() {
        // binding listeners
        tool.getLang().addLangListener(this);
        module.getNotifier().addProjectListener(this);
        // initial state
        bindTo(this);
        editorview.setRenderable(editor);
        editorview.addMouseMotionListener(this);
        // A press inside the view lets the camera manager handle events again. Leaving the view
        // tells the selection that the mouse is gone.
        editorview.addMouseListener(new MouseListener() {
            @Override
            public boolean mousePressed(MouseEvent event) {
                if (editorview.isMouseOverOrDown()) {
                    editor.getCurrentCameraManager().setEventsStopped(false);
                }
                return false;
            }

            @Override
            public void mouseExited(MouseEvent event) {
                editor.getCurrentSelection().onMouseExit();
            }
        });
        // On resize, the view's current SceneView is passed to the editor so it can adapt to the
        // new size.
        editorview.setResizeEventListener(() -> {
            if (editor != null) {
                SceneView sceneView = editorview.getSceneView();
                editor.onReshape(sceneView);
            }
        });
        // only for android
        if (PluginTool.ANDROID) {
            softKeyboard.setBackground(tool.getPluginUiResources()
                    .createSprite("/ixledex/editor/ui/screen/editor/keyboard.tga", 30, 30));
            softKeyboard.addActionListener((ActionEvent event) -> tool.getPlatform().showSoftKeyboard());
            softMouse.addActionListener((ActionEvent event) -> {
                // For example, from Scale (2) the next press gives (2 + 1) % 3 = 0, back to
                // Rotate.
                softMouseState = (softMouseState + 1) % 3;
                syncSoftMouseState();
            });
            // Sets the starting icon for the initial state before any press.
            syncSoftMouseState();
            softMenu.setCheck(tool.getPluginUiResources()
                    .createSprite("/ixledex/editor/ui/screen/editor/menu-active.png", 30, 30));
            softMenu.setUncheck(tool.getPluginUiResources()
                    .createSprite("/ixledex/editor/ui/screen/editor/menu-inactive.png", 30, 30));
            // A checked menu button sets the platform soft mouse button to 3; unchecked sets it to
            // 1.
            softMenu.addChangeListener((ChangeEvent event) -> tool.getPlatform().setSoftMouseButton(softMenu.isSelected() ? 3 : 1));
        }
        // left panel
        left.init(tool);
        leftsplit.init(tool);
        // Left panel visibility follows the show/hide button: it is set once here and then again
        // on each change of the button.
        left.setVisible(showHideLeft.isSelected());
        showHideLeft.addChangeListener((ChangeEvent event) -> left.setVisible(showHideLeft.isSelected()));
        // Each mode label runs a mode change on the module. syncLevelMode keeps the label for the
        // current mode disabled.
        modeedit.addActionListener((actionEvent) -> new SetEditorModeAction(Level.Mode.edit).run(module));
        modesim.addActionListener((actionEvent) -> new SetEditorModeAction(Level.Mode.simulate).run(module));
        moderun.addActionListener((actionEvent) -> new SetEditorModeAction(Level.Mode.run).run(module));
        // levels
        levelsToogle.init(tool);
        levelsPanel.init();
        // assets
        assetsToogle.init(tool);
        assetsPanel.init();
        // right panel
        right.init(tool);
        rightsplit.init(tool);
        right.setVisible(showHideRight.isSelected());
        showHideRight.addChangeListener(event -> right.setVisible(showHideRight.isSelected()));
        optionsToogle.init(tool);
        // script
        scriptPanel.init();
        // view
        viewPanel.init(module);
        miscPanel.init(module);
        // inspector
        inspectorToogle.init(tool);
        inspector.init();
        // tools (versioning + validation)
        versioningToogle.init(tool);
        // The history panel is registered to hear when the versioning section is minimized.
        versioningToogle.addMinimizeListener(historyPanel);
        historyPanel.init(module);
        userPanel.init(module);
        validationPanel.init(module);
        // popups
        editorPopups.init();
        // syncing labels
        optionsToogle.setTitle(WorldEditorTxt.options);
        inspectorToogle.setTitle(WorldEditorTxt.detailsEditor);
        levelsToogle.setTitle(WorldEditorTxt.world);
        assetsToogle.setTitle(WorldEditorTxt.assets);
        versioningToogle.setTitle(WorldEditorTxt.versioning);
        // These indices are tab positions in the bound layout: versioning tabs 0 to 2 are user,
        // history and validation, and options tabs 0 to 4 are script, view, performances, clip
        // plane and various.
        versioningTab.setTabTitle(0, WorldEditorTxt.user);
        versioningTab.setTabTitle(1, WorldEditorTxt.history);
        versioningTab.setTabTitle(2, WorldEditorTxt.validation);
        optionsTab.setTabTitle(0, WorldEditorTxt.script);
        optionsTab.setTabTitle(1, TTxt.view);
        optionsTab.setTabTitle(2, WorldEditorTxt.performances);
        optionsTab.setTabTitle(3, WorldEditorTxt.clipPlane);
        optionsTab.setTabTitle(4, WorldEditorTxt.various);
        // In dev builds the debug label is shown, but it stays empty until profileFormat has been
        // built by onLangChanged.
        if (PluginTool.DEV) {
            debugInfo.setVisible(true);
            debugInfo.setColor(Color4.LIGHT_GREY);
        }
        initForProject();
    }

    private void initForProject() {
        // Without a project, every side panel and toggle is disabled and both sides are hidden.
        // With a project but zero levels, the left side is opened first. readSettings then runs
        // and applies the saved leftVisible, so a saved hidden left side wins over that. The
        // options toggle is enabled in both cases.
        Project project = module.getProject();
        boolean showOptions = project != null;
        boolean showKeyboard = showOptions && PluginTool.ANDROID;
        boolean showMouse = showOptions && PluginTool.ANDROID;
        // panels activation
        inspectorToogle.setEnabled(showOptions);
        camerabox.setVisible(showOptions);
        levelsToogle.setEnabled(showOptions);
        assetsToogle.setEnabled(showOptions);
        versioningToogle.setEnabled(showOptions);
        left.setEnabled(showOptions);
        right.setEnabled(showOptions);
        showHideLeft.setEnabled(showOptions);
        showHideRight.setEnabled(showOptions);
        if (!showOptions) {
            showLeftPanels(false);
            showRightPanels(false);
        } else if (module.getLevels().length == 0) {
            showLeftPanels(true);
        }
        optionsToogle.setEnabled(true);
        // hide/show soft mouse etc.
        softKeyboard.setVisible(showKeyboard);
        softMouse.setVisible(showMouse);
        softMenu.setVisible(showMouse);
        hints.setLength(0);
        if (project != null) {
            readSettings(project.getSettings());
        }
    }

    /**
     * For example, a level in simulate mode enables the edit and run buttons and disables the
     * simulate button.
     */
    private void syncLevelMode() {
        // With no level, mode is null and there is no level to switch, so all three mode buttons
        // are disabled.
        Level level = editor.getContext().getLevel();
        Level.Mode mode;
        if (level != null) {
            mode = level.getMode();
        } else {
            mode = null;
        }
        modeedit.setEnabled(mode != null && mode != Level.Mode.edit);
        modesim.setEnabled(mode != null && mode != Level.Mode.simulate);
        moderun.setEnabled(mode != null && mode != Level.Mode.run);
    }

    public final void resetSoftMenu() {
        softMenu.setSelected(false);
    }

    /**
     * Any value outside 0 to 2 falls back to the Rotate icon, the same as state 0.
     */
    private void syncSoftMouseState() {
        Sprite icon;
        switch (softMouseState) {
        case 0:
            icon = tool.getUI().getTheme().getSprite("Rotate");
            break;
        case 1:
            icon = tool.getUI().getTheme().getSprite("Translate");
            break;
        case 2:
            icon = tool.getUI().getTheme().getSprite("Scale");
            break;
        default:
            icon = tool.getUI().getTheme().getSprite("Rotate");
            break;
        }
        softMouse.setBackground(icon);
    }

    /**
     * The camera box is pointed at the current camera manager on each call, because the editor may
     * have switched managers since the last one.
     */
    public void updateUi(UI ui, SceneView view) {
        camerabox.setCamera(editor.getCurrentCameraManager());
        inspector.update();
        clipPlaneEditor.update();
        updateDynamicText(view);
    }

    /**
     * Hints are built only for a project that is open and not loading. A preview camera replaces
     * every other hint with its exit and pause/resume hints. Otherwise the panel hint comes first,
     * then one of three branches (picking, selection or idle), and then camera and collision hints
     * when the camera is not being edited.
     */
    private void updateDynamicText(SceneView view) {
        Settings settings = module.getSettings();
        Project project = module.getProject();
        AssetManager assets = module.getAssets();
        CameraManager cameraManager = editor.getCurrentCameraManager();
        Selection selection = editor.getCurrentSelection();
        TimerSystem timer = tool.getTimer();
        boolean ready = project != null && !project.isLoading();
        // hints
        hints.setLength(0);
        if (project != null && ready) {
            if (cameraManager.isPreviewCamera()) {
                hints.append(WorldEditorTxt.hintEscCameraExt).append("\n");
                if (screenController.getSplineEditor().isPreviewCameraPaused()) {
                    hints.append(WorldEditorTxt.hintSpaceCameraResumeExt).append("\n");
                } else {
                    hints.append(WorldEditorTxt.hintSpaceCameraPauseExt).append("\n");
                }
            } else {
                // isPanelExpanded is true only when both sides are visible, so the panels-off hint
                // appears only in that case.
                hints.append(this.isPanelExpanded() ? WorldEditorTxt.hintPanelsOff : WorldEditorTxt.hintPanelsOn)
                        .append("\n");
                if (selection.isPicking()) {
                    hints.append(WorldEditorTxt.hintEscCancel).append("\n");
                    if (selection.isPickingLimitable()) {
                        hints.append(WorldEditorTxt.hintManipXYZ).append("\n");
                    }
                    if (selection.isPickingScale()) {
                        hints.append(WorldEditorTxt.hintShiftScale).append("\n");
                    }
                } else if (selection.hasSelected()) {
                    // The TRS hint needs exactly one selected item; the box hint is shown for any
                    // non-empty selection.
                    if (selection.getNumSelected() == 1) {
                        hints.append(WorldEditorTxt.hintManipTRS).append("\n");
                    }
                    hints.append(WorldEditorTxt.hintManipBox).append("\n");
                } else {
                    // The spline toggle hint is offered only when the asset manager holds at least
                    // one spline.
                    if (assets.splines.size() > 0) {
                        hints.append(settings.isShowSplines() ? WorldEditorTxt.hintSplineOff : WorldEditorTxt.hintSplineOn)
                                .append("\n");
                    }
                    hints.append(view.getProjection().isOrthographic() ? WorldEditorTxt.hintCamPersp : WorldEditorTxt.hintCamOrtho)
                            .append("\n");
                    hints.append(WorldEditorTxt.hintCamView).append("\n");
                }
                if (!editor.isCameraEditing()) {
                    if (cameraManager.isFreeCamera()) {
                        hints.append(WorldEditorTxt.hintCameraManipulator).append("\n");
                    } else if (cameraManager.isVolumeManipulator()) {
                        hints.append(WorldEditorTxt.hintCameraEditor).append("\n");
                    }
                    // The collision toggle hint is listed only while the editor view has focus.
                    if (editorview.hasFocus()) {
                        hints.append(settings.isRenderCollision() ? WorldEditorTxt.hintCollisionOff : WorldEditorTxt.hintCollisionOn)
                                .append("\n");
                    }
                }
            }
        }
        Runtime runtime = Runtime.getRuntime();
        // For example, if the accumulated time reaches 30016, it resets to 0 and memUsage is
        // re-summed. Models still loading return null and are skipped, so the figure can read low.
        // After a project becomes ready, it can read 0 until the first 30000 have passed.
        if (ready) {
            timePassed += timer.getTimePassedMillis();
            if (timePassed > 30000) {
                this.timePassed = 0;
                memUsage = 0f;
                // 30 sec later
                for (Map.Entry<ModelReaderSettings, AsyncModel> model : assets.models) {
                    Model modelInstance = model.getValue().getIfLoaded();
                    // model can be null due to async loading
                    if (modelInstance != null) {
                        memUsage += Utils.memoryUsage(modelInstance) / 1024f;
                    }
                }
            }
        } else {
            memUsage = 0f;
        }
        // dynamic content
        if (debugInfo.isVisibleHerited() && profileFormat != null) {
            BatchProfile batchProfile = BatchProfile.get();
            debugInfo.setText(String.format(tool.getLang().getLocale(), profileFormat,
                    timer.getFPS(),
                    memUsage,
                    batchProfile.getPrevNumBatches(), batchProfile.getPrevNumIndices(),
                    batchProfile.getPrevNumVertices(),
                    (runtime.totalMemory() - runtime.freeMemory()) / 1048576f,
                    runtime.totalMemory() / 1048576f,
                    runtime.maxMemory() / 1048576f));
        }
        // Without a project the label prompts to open one. With a project, it shows asset
        // repository progress only when assetRepoState.update reports true for this tick;
        // otherwise it gets null.
        String projectState = null;
        if (project == null) {
            projectState = WorldEditorTxt.hintOpenProject.get();
        } else {
            if (editor.assetRepoState.update(tool.getTimer().getTimePassedMillis())) {
                projectState = WorldEditorTxt.assetRepoWorking.get(editor.assetRepoState.get());
            }
        }
        projectStateLabel.setText(projectState);
        hintsLabel.setText(hints.toString());
    }

    @Override
    public boolean mouseMoved(MouseEvent event) {
        editor.mousePos.set(event.getX(), event.getY());
        return false;
    }

    final boolean isPanelExpanded() {
        return left.isVisible() && right.isVisible();
    }

    /**
     * Both methods set the toggle button's selection; the panel's visibility is then set by the
     * change listener registered in init.
     */
    public final void showLeftPanels(boolean show) {
        showHideLeft.setSelected(show);
    }

    public final void showRightPanels(boolean show) {
        showHideRight.setSelected(show);
    }

    /**
     * Restores widths, side visibility, and each section's auto-minimize, minimized and vertical
     * weight. The split separators are synced afterwards so the split bars match the new sizes.
     * hintsVisible is written by writeSettings but not read here.
     */
    public final void readSettings(Settings settings) {
        // UI
        Settings.UiSettings uiSettings = settings.getUiSettings();
        left.setSize(uiSettings.leftWidth, -1);
        showHideLeft.setSelected(uiSettings.leftVisible);
        right.setSize(uiSettings.rightWidth, -1);
        showHideRight.setSelected(uiSettings.rightVisible);
        levelsToogle.setAutoMinimize(uiSettings.worldAutoMinimize);
        levelsToogle.setMinimized(uiSettings.worldMinimized);
        levelsToogle.getConstraint().weightY = uiSettings.worldWeightY;
        assetsToogle.setAutoMinimize(uiSettings.assetsAutoMinimize);
        assetsToogle.setMinimized(uiSettings.assetsMinimized);
        assetsToogle.getConstraint().weightY = uiSettings.assetsWeightY;
        inspectorToogle.setAutoMinimize(uiSettings.inspectorAutoMinimize);
        inspectorToogle.setMinimized(uiSettings.inspectorMinimized);
        inspectorToogle.getConstraint().weightY = uiSettings.inspectorWeightY;
        optionsToogle.setAutoMinimize(uiSettings.optionsAutoMinimize);
        optionsToogle.setMinimized(uiSettings.optionsMinimized);
        optionsToogle.getConstraint().weightY = uiSettings.optionsWeightY;
        versioningToogle.setAutoMinimize(uiSettings.versioningAutoMinimize);
        versioningToogle.setMinimized(uiSettings.versioningMinimized);
        versioningToogle.getConstraint().weightY = uiSettings.versioningWeightY;
        leftsplit.syncSeparators();
        rightsplit.syncSeparators();
    }

    /**
     * Restores the saved spline selection. The spline is looked up by id, and the result goes to
     * inspectSpline even if the lookup found nothing. Any failure while reading the first saved
     * control point is swallowed, leaving point null; for example, an empty list throws on get(0).
     * That null point is then passed on.
     */
    public void selectFromSettings(Settings settings) {
        String splineId = settings.getSelectedSpline();
        if (splineId != null) {
            Spline spline = module.getProject().getAssetRepository().findSpline(splineId);
            screenController.inspectSpline(spline, false, false);
            if (spline != null) {
                ControlPoint point = null;
                try {
                    point = spline.getControlPoint(settings.getSelectedControlPoints().get(0));
                } catch (Throwable ignored) {
                }
                screenController.inspectSplineControlPoint(point, false);
            }
        }
    }

    /**
     * The mirror of readSettings: it copies the current widths, visibility and section states back
     * into the project's UI settings, plus whether the hints label is visible.
     */
    public final void writeSettings(Settings settings) {
        // UI
        Settings.UiSettings uiSettings = settings.getUiSettings();
        uiSettings.leftWidth = left.getWidth();
        uiSettings.leftVisible = left.isVisible();
        uiSettings.rightWidth = right.getWidth();
        uiSettings.rightVisible = right.isVisible();
        uiSettings.worldWeightY = levelsToogle.getConstraint().weightY;
        uiSettings.worldAutoMinimize = levelsToogle.isAutoMinimize();
        uiSettings.worldMinimized = levelsToogle.isMinimized();
        uiSettings.assetsWeightY = assetsToogle.getConstraint().weightY;
        uiSettings.assetsAutoMinimize = assetsToogle.isAutoMinimize();
        uiSettings.assetsMinimized = assetsToogle.isMinimized();
        uiSettings.inspectorWeightY = inspectorToogle.getConstraint().weightY;
        uiSettings.inspectorAutoMinimize = inspectorToogle.isAutoMinimize();
        uiSettings.inspectorMinimized = inspectorToogle.isMinimized();
        uiSettings.optionsWeightY = optionsToogle.getConstraint().weightY;
        uiSettings.optionsAutoMinimize = optionsToogle.isAutoMinimize();
        uiSettings.optionsMinimized = optionsToogle.isMinimized();
        uiSettings.versioningWeightY = versioningToogle.getConstraint().weightY;
        uiSettings.versioningAutoMinimize = versioningToogle.isAutoMinimize();
        uiSettings.versioningMinimized = versioningToogle.isMinimized();
        uiSettings.hintsVisible = hintsLabel.isVisible();
    }

    @Override
    public boolean mouseDragged(MouseEvent event) {
        return false;
    }
}
