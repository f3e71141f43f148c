/*
 * Holds a project's editor state: render and shader options, camera view matrices, selection by
 * ID, UI panel layout, graph configs per name, and import and classpath preferences. The
 * package-private constructor fills the @Inject fields through the tool before setting defaults,
 * because syncShaderConfig reads tool. Setters for classpath, script package, spline display,
 * shader mode, rotation mode and camera type notify the project's Notifier only when the value
 * changes; the other setters just store the value. The selection lists, look-at matrices and graph
 * maps are final and are mutated in place by callers such as SettingsManager.
 */
package ixledex.editor;

import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.editor.gl.level.Level;
import ixledex.editor.ui.screen.editor.ManipulationPivot;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.renderer.with.WithCameraSelector;
import ixledex.tool.ui.grapheditor.GraphConfig;
import ixledex.tool.ui.widget.QuatField;

import com.ixledex.light.Light;
import com.ixledex.light.LightAttenuationFunction;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.shader.ShaderGeneratorConfig;
import com.ixledex.util.Array;

import java.util.Objects;
import java.util.TreeMap;

public class Settings {

    /**
     * Public layout fields for the editor's side panels, given their starting values only by
     * setDefaults, which the Settings constructor calls once.
     */
    public static class UiSettings {

        public float worldWeightY;
        public float assetsWeightY;
        public float inspectorWeightY;
        public float optionsWeightY;
        public float versioningWeightY;

        public int leftWidth;
        public int rightWidth;

        public boolean leftVisible, rightVisible, assetsMinimized, worldMinimized, inspectorMinimized,
                worldAutoMinimize, assetsAutoMinimize, inspectorAutoMinimize, optionsMinimized, optionsAutoMinimize,
                versioningMinimized, versioningAutoMinimize, hintsVisible;

        /**
         * leftWidth and rightWidth start at -1; the options and versioning panels start with
         * weight 0, minimized and auto-minimizing, while world and assets split 0.5 each and the
         * inspector starts at 1.0.
         */
        private void setDefaults() {
            leftWidth = -1;
            leftVisible = true;
            rightWidth = -1;
            rightVisible = true;
            worldWeightY = 0.5f;
            worldAutoMinimize = false;
            worldMinimized = false;
            assetsWeightY = 0.5f;
            assetsAutoMinimize = false;
            assetsMinimized = false;
            inspectorWeightY = 1.0f;
            inspectorAutoMinimize = false;
            inspectorMinimized = false;
            optionsWeightY = 0f;
            optionsAutoMinimize = true;
            optionsMinimized = true;
            versioningWeightY = 0f;
            versioningAutoMinimize = true;
            versioningMinimized = true;
            hintsVisible = true;
        }
    }

    @Inject
    private WorldEditorModule worldEditorModule;
    @Inject
    private PluginTool tool;
    private final Project project;
    private final Lights<Light> lights;
    private boolean deleteSnapshotBranchOnSave;
    private String resourceClasspath;
    private String scriptClasspath;
    private String scriptPackage;
    private RenderOptions renderOptions = new RenderOptions();
    private boolean shaderBasic;
    private boolean showSplines;
    private boolean showGrid;
    private boolean frustumUpdate;
    private boolean renderCollision;
    private WithCameraSelector.CameraType cameraType;
    /**
     * Both matrices are final, so the getters always return the same objects, which are refilled
     * in place: by setDefaultLookAt here and by the cameras' getLookAt calls in
     * SettingsManager.writeSettings.
     */
    private final Mat4x4 levelLookAt;
    private final Mat4x4 editLookAt;
    private boolean lookAtOrtho;
    private QuatField.RotationMode rotationMode;
    private ManipulationPivot manipulationPivot;
    private boolean manipulationZDepth;
    private String modelImportFolder;
    private String modelImportFilter;
    private boolean clipPlaneEnabled;
    private float clipPlaneHeight;

    /**
     * Selections are stored as IDs and indices rather than objects; SettingsManager clears and
     * refills these arrays in place on write and resolves them back to objects on read. In
     * selectedGameObjectsBank the first entry is the bank root's ID.
     */
    private final Array<String> selectedGameObjects;
    private final Array<String> selectedGameObjectsBank;
    private String selectedSpline;
    private final Array<Integer> selectedControlPoints;
    private final UiSettings uiSettings;
    /**
     * The TreeMaps keep graph names sorted; a null name throws NullPointerException under natural
     * ordering.
     */
    private final TreeMap<String, GraphConfig> animGraphConfigs;
    private final TreeMap<String, GraphConfig> materialGraphConfigs;

    Settings(Project project) {
        // Injection runs first so that tool and worldEditorModule are set before setShaderBasic
        // below reads tool through syncShaderConfig.
        project.getWorldEditorModule().getTool().inject(this);
        this.project = project;

        deleteSnapshotBranchOnSave = false;
        renderOptions.setBoundingVolumeOptions(ixledex.viewer.Settings.boundingBoxType);
        // This Lights instance is created once, handed to renderOptions, and returned by
        // getLights.
        lights = Lights.create(1);
        renderOptions.setLights(lights);
        showSplines = true;
        showGrid = true;
        frustumUpdate = true;
        renderCollision = false;
        cameraType = WithCameraSelector.CameraType.VolumeManipulator;
        levelLookAt = new Mat4x4();
        editLookAt = new Mat4x4();
        lookAtOrtho = false;
        rotationMode = QuatField.RotationMode.AxisAnglesDegree;
        manipulationPivot = ManipulationPivot.VolumeOrigin;
        manipulationZDepth = false;
        modelImportFolder = "";
        modelImportFilter = "*";
        selectedGameObjects = new Array<>();
        selectedGameObjectsBank = new Array<>();
        selectedControlPoints = new Array<>();
        uiSettings = new UiSettings();
        uiSettings.setDefaults();
        animGraphConfigs = new TreeMap<>();
        materialGraphConfigs = new TreeMap<>();

        setDefaultLookAt();
        // shaderBasic is still false here, so the call takes the unchanged branch: the shader
        // config is synced for the platform and no notification goes out while the object is still
        // being built.
        setShaderBasic(false); // default false
        // On Android the generator config's fast flag is set after the sync, on top of the values
        // syncShaderConfig wrote.
        if (PluginTool.ANDROID) {
            tool.getSettings().getShaderGenerator().config.fast = true;
        }
    }

    public PluginTool getTool() {
        return tool;
    }

    public WorldEditorModule getWorldEditorModule() {
        return worldEditorModule;
    }

    public Project getProject() {
        return project;
    }

    public RenderOptions getRenderOptions() {
        return renderOptions;
    }

    protected Level currentLevel;

    public Level getCurrentLevel() {
        return currentLevel;
    }

    public boolean isDeleteSnapshotBranchOnSave() {
        return deleteSnapshotBranchOnSave;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public String getModelImportFolder() {
        return modelImportFolder;
    }

    public String getModelImportFilter() {
        return modelImportFilter;
    }

    public boolean isClipPlaneEnabled() {
        return clipPlaneEnabled;
    }

    public float getClipPlaneHeight() {
        return clipPlaneHeight;
    }

    public Array<String> getSelectedGameObjects() {
        return selectedGameObjects;
    }

    public Array<String> getSelectedGameObjectsBank() {
        return selectedGameObjectsBank;
    }

    public String getSelectedSpline() {
        return selectedSpline;
    }

    public Array<Integer> getSelectedControlPoints() {
        return selectedControlPoints;
    }

    public TreeMap<String, GraphConfig> getAnimGraphConfigs() {
        return animGraphConfigs;
    }

    public TreeMap<String, GraphConfig> getMaterialGraphConfigs() {
        return materialGraphConfigs;
    }

    public String getResourceClasspath() {
        return resourceClasspath;
    }

    public String getScriptClasspath() {
        return scriptClasspath;
    }

    public String getScriptPackage() {
        return scriptPackage;
    }

    public boolean isShaderBasic() {
        return shaderBasic;
    }

    public boolean isShowSplines() {
        return showSplines;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public boolean isFrustumUpdate() {
        return frustumUpdate;
    }

    public boolean isRenderCollision() {
        return renderCollision;
    }

    public WithCameraSelector.CameraType getCameraType() {
        return cameraType;
    }

    public final Lights<Light> getLights() {
        return lights;
    }

    public Mat4x4 getEditLookAt() {
        return editLookAt;
    }

    public Mat4x4 getLevelLookAt() {
        return levelLookAt;
    }

    public void setDeleteSnapshotBranchOnSave(boolean deleteSnapshotBranchOnSave) {
        this.deleteSnapshotBranchOnSave = deleteSnapshotBranchOnSave;
    }

    public boolean isLookAtOrtho() {
        return lookAtOrtho;
    }

    public QuatField.RotationMode getRotationMode() {
        return rotationMode;
    }

    public ManipulationPivot getManipulationPivot() {
        return manipulationPivot;
    }

    public boolean isManipulationZDepth() {
        return manipulationZDepth;
    }

    /**
     * Resets both view matrices to one fixed matrix and turns orthographic look-at off; editLookAt
     * is set from levelLookAt, so both defaults come from the single literal. The constructor
     * calls this after both matrices exist.
     */
    final void setDefaultLookAt() {
        levelLookAt.set(new Mat4x4(0.7071f, -0.4082f, 0.5774f, 0.0f, 0f, 0.8165f, 0.5774f, 0.0f, -0.7071f, -0.4082f,
            0.5774f, 0.0f, 0, 0, -9, 1));
        editLookAt.set(levelLookAt);
        lookAtOrtho = false;
    }

    /**
     * Takes the first LevelAsset whose name equals levelName and passes it to worldEditorModule;
     * with no match, or a null name, setLevel receives null. The local variable shadows the Level
     * field currentLevel, which this method leaves unchanged.
     */
    final void setCurrentLevel(String levelName) {
        LevelAsset currentLevel = null;
        for (LevelAsset level : worldEditorModule.getLevels())
            if (level.getName().equals(levelName)) {
                currentLevel = level;
                break;
            }
        worldEditorModule.setLevel(currentLevel);
    }

    public void setShowSplines(boolean showSplines) {
        // Notifies only on a real change, so setting the same value twice sends one event.
        if (this.showSplines != showSplines) {
            this.showSplines = showSplines;
            project.getNotifier().notifySettingsStateChanged(Notifier.SettingsState.SplineShow);
        }
    }

    public void setResourceClasspath(String resourceClasspath) {
        // Objects.equals makes the comparison null-safe: switching between null and a path
        // notifies, while null to null does not.
        if (!Objects.equals(this.resourceClasspath, resourceClasspath)) {
            this.resourceClasspath = resourceClasspath;
            project.getNotifier().notifySettingsStateChanged(Notifier.SettingsState.ResourceClasspath);
        }
    }

    public void setScriptClasspath(String scriptClasspath) {
        if (!Objects.equals(this.scriptClasspath, scriptClasspath)) {
            this.scriptClasspath = scriptClasspath;
            project.getNotifier().notifySettingsStateChanged(Notifier.SettingsState.ScriptClasspath);
        }
    }

    public void setScriptPackage(String scriptPackage) {
        if (!Objects.equals(this.scriptPackage, scriptPackage)) {
            this.scriptPackage = scriptPackage;
            // A script package change is reported with the ScriptClasspath state, so listeners for
            // classpath changes also react to it.
            project.getNotifier().notifySettingsStateChanged(Notifier.SettingsState.ScriptClasspath);
        }
    }

    /**
     * Unlike the other notifying setters, this one resyncs the config even when the value is
     * unchanged. The ShaderGenerator event, which makes SettingsManager rebuild shaders, is sent
     * only on a change and only after the config is updated.
     */
    public void setShaderBasic(boolean shaderBasic) {
        if (this.shaderBasic == shaderBasic) {
            syncShaderConfig();
            return;
        }

        this.shaderBasic = shaderBasic;
        syncShaderConfig();
        project.getNotifier().notifySettingsStateChanged(Notifier.SettingsState.ShaderGenerator);
    }

    /**
     * Writes the tool's shader generator config from shaderBasic and the platform. On desktop with
     * shaderBasic true this gives four lights, LightingAlgo.None, and normal and specular mapping
     * off; with false it gives PerPixel with both mappings on. Android stays at one light with no
     * normal or specular mapping, choosing None or PerVertex.
     */
    private void syncShaderConfig() {
        ShaderGeneratorConfig config = tool.getSettings().getShaderGenerator().config;
        if (PluginTool.ANDROID) {
            config.maxNumLights = 1;
            config.lightingAlgo = shaderBasic ? ShaderGeneratorConfig.LightingAlgo.None
                    : ShaderGeneratorConfig.LightingAlgo.PerVertex;
            config.normalMapping = false;
            config.specularMapping = false;
        } else {
            config.maxNumLights = 4;
            config.lightingAlgo = shaderBasic ? ShaderGeneratorConfig.LightingAlgo.None
                    : ShaderGeneratorConfig.LightingAlgo.PerPixel;
            config.normalMapping = !shaderBasic;
            config.specularMapping = !shaderBasic;
        }
        // Linear attenuation is set on both platforms, whatever shaderBasic is.
        config.lightAttenuationFunction = LightAttenuationFunction.linear;
    }

    /**
     * Returns null when no config is stored under the name.
     */
    public GraphConfig getAnimGraphConfig(String graphName) {
        return animGraphConfigs.get(graphName);
    }

    public GraphConfig getMaterialGraphConfig(String graphName) {
        return materialGraphConfigs.get(graphName);
    }

    public void setRotationMode(QuatField.RotationMode rotationMode) {
        // Enum values compare by identity, so != detects a change.
        if (this.rotationMode != rotationMode) {
            this.rotationMode = rotationMode;
            project.getNotifier().notifySettingsStateChanged(Notifier.SettingsState.RotationMode);
        }
    }

    public void setCameraType(WithCameraSelector.CameraType cameraType) {
        if (this.cameraType != cameraType) {
            this.cameraType = cameraType;
            project.getNotifier().notifySettingsStateChanged(Notifier.SettingsState.CameraChanged);
        }
    }

    void setAnimGraphConfig(String graphName, GraphConfig graphConfig) {
        // A null config removes the entry, so this method never stores a null value, and
        // getAnimGraphConfig returns null both for removed names and for names never set.
        if (graphConfig == null)
            animGraphConfigs.remove(graphName);
        else
            animGraphConfigs.put(graphName, graphConfig);
    }

    void setMaterialGraphConfig(String graphName, GraphConfig graphConfig) {
        if (graphConfig == null)
            materialGraphConfigs.remove(graphName);
        else
            materialGraphConfigs.put(graphName, graphConfig);
    }

    /**
     * This setter and those below store the value without notifying listeners.
     */
    public void setClipPlaneEnabled(boolean clipPlaneEnabled) {
        this.clipPlaneEnabled = clipPlaneEnabled;
    }

    public void setClipPlaneHeight(float clipPlaneHeight) {
        this.clipPlaneHeight = clipPlaneHeight;
    }

    public void setFrustumUpdate(boolean frustumUpdate) {
        this.frustumUpdate = frustumUpdate;
    }

    public void setLookAtOrtho(boolean lookAtOrtho) {
        this.lookAtOrtho = lookAtOrtho;
    }

    public void setManipulationPivot(ManipulationPivot manipulationPivot) {
        this.manipulationPivot = manipulationPivot;
    }

    public void setManipulationZDepth(boolean manipulationZDepth) {
        this.manipulationZDepth = manipulationZDepth;
    }

    public void setModelImportFilter(String modelImportFilter) {
        this.modelImportFilter = modelImportFilter;
    }

    public void setModelImportFolder(String modelImportFolder) {
        this.modelImportFolder = modelImportFolder;
    }

    public void setRenderCollision(boolean renderCollision) {
        this.renderCollision = renderCollision;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setSelectedSpline(String selectedSpline) {
        this.selectedSpline = selectedSpline;
    }

    public void setRenderOptions(RenderOptions renderOptions) {
        this.renderOptions = renderOptions;
    }

    public void setTool(PluginTool tool) {
        this.tool = tool;
    }

    public void setWorldEditorModule(WorldEditorModule worldEditorModule) {
        this.worldEditorModule = worldEditorModule;
    }
}
