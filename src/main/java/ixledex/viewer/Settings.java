/*
 * Holds the model viewer's display options, light set, texture parameters and model import folder
 * and filter, each read and written through plain accessors. After construction the injection hook
 * sets the default bounding volume and four lights, then overlays values from a settings file in
 * the working directory. Because the file is read last, its values win over those defaults. Only
 * the z-up setter does more than store a field: it also forwards the value to the component
 * configuration.
 */
package ixledex.viewer;

import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.ui.component.ComponentConfiguration;
import ixledex.viewer.controller.ViewerController;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.texture.TextureParam;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.File;

/**
 * ModelViewer settings
 */
public class Settings {
    /**
     * The path is resolved against the process working directory, so which file gets read depends
     * on where the application was started.
     */
    public static final File settingsFile = new File(".", "default.modelviewer.xml");
    /**
     * Each constant is a volume type code combined with the oriented-visible option by
     * VolumeOptions; the box code is the one applied as the default.
     */
    public static final int boundingCylinderType = VolumeOptions.orientedVisible(VolumeType.CYLINDER);
    public static final int boundingBoxType = VolumeOptions.orientedVisible(VolumeType.BOX);
    public static final int boundingSphereType = VolumeOptions.orientedVisible(VolumeType.SPHERE);
    public static final int boundingCapsuleType = VolumeOptions.orientedVisible(VolumeType.CAPSULE);

    /**
     * Perspective is on by default; isOrthographic returns the inverse of this flag.
     */
    private boolean perspective = true;
    private boolean frustumCulling = true;
    private boolean renderSkeleton;
    private boolean renderJointAxis;
    private boolean renderJointName;
    private boolean renderJointBv;
    private boolean zUp;
    private boolean drawGridAndAxis = true;

    /**
     * This field is not final because setRenderOptions may replace the object, so anyone holding
     * the old reference would no longer see later changes.
     */
    private RenderOptions renderOptions = new RenderOptions();
    /**
     * The texture parameters object is fixed for the life of these settings and is changed only
     * through its own methods.
     */
    private final TextureParam textureParam = new TextureParam();

    // Lights
    private Lights<Light> lights;
    private boolean lightRelToModel;
    private boolean renderLights;
    private float renderLightSize = 1f;

    /**
     * The import folder is empty and the filter matches everything until the settings file
     * supplies other values.
     */
    private String modelImportFolder = "";
    private String modelImportFilter = "*";

    private final ViewerController viewerController;
    private final ComponentConfiguration componentConfiguration;

    public Settings(ViewerController viewerController, ComponentConfiguration componentConfiguration) {
        this.viewerController = viewerController;
        this.componentConfiguration = componentConfiguration;
    }

    public void setFrustumCulling(boolean frustumCulling) {
        this.frustumCulling = frustumCulling;
    }

    public void setLights(Lights<Light> lights) {
        this.lights = lights;
    }

    public void setModelImportFilter(String modelImportFilter) {
        this.modelImportFilter = modelImportFilter;
    }

    public void setModelImportFolder(String modelImportFolder) {
        this.modelImportFolder = modelImportFolder;
    }

    public void setRenderJointAxis(boolean renderJointAxis) {
        this.renderJointAxis = renderJointAxis;
    }

    public void setRenderJointBv(boolean renderJointBv) {
        this.renderJointBv = renderJointBv;
    }

    public void setRenderJointName(boolean renderJointName) {
        this.renderJointName = renderJointName;
    }

    public void setRenderLightSize(float renderLightSize) {
        this.renderLightSize = renderLightSize;
    }

    public void setRenderLights(boolean renderLights) {
        this.renderLights = renderLights;
    }

    public void setRenderOptions(RenderOptions renderOptions) {
        this.renderOptions = renderOptions;
    }

    public void setRenderSkeleton(boolean renderSkeleton) {
        this.renderSkeleton = renderSkeleton;
    }

    public ViewerController getViewerController() {
        return viewerController;
    }

    public ComponentConfiguration getComponentConfiguration() {
        return componentConfiguration;
    }

    public boolean isPerspective() {
        return perspective;
    }

    public void setPerspective(boolean perspective) {
        this.perspective = perspective;
    }

    public boolean isFrustumCulling() {
        return frustumCulling;
    }

    public boolean isRenderSkeleton() {
        return renderSkeleton;
    }

    public boolean isRenderJointAxis() {
        return renderJointAxis;
    }

    public boolean isRenderJointName() {
        return renderJointName;
    }

    public boolean isRenderJointBv() {
        return renderJointBv;
    }

    public boolean isZUp() {
        return zUp;
    }

    public boolean isDrawGridAndAxis() {
        return drawGridAndAxis;
    }

    public void setDrawGridAndAxis(boolean drawGridAndAxis) {
        this.drawGridAndAxis = drawGridAndAxis;
    }

    public RenderOptions getRenderOptions() {
        return renderOptions;
    }

    public TextureParam getTextureParam() {
        return textureParam;
    }

    public Lights<Light> getLights() {
        return lights;
    }

    public boolean isLightRelToModel() {
        return lightRelToModel;
    }

    public void setLightRelToModel(boolean lightRelToModel) {
        this.lightRelToModel = lightRelToModel;
    }

    public boolean isRenderLights() {
        return renderLights;
    }

    public float getRenderLightSize() {
        return renderLightSize;
    }

    public String getModelImportFolder() {
        return modelImportFolder;
    }

    public String getModelImportFilter() {
        return modelImportFilter;
    }

    @PostConstruct
    private void postConstruct() {
        // Bounding box as default type
        renderOptions.setBoundingVolumeOptions(boundingBoxType);

        // Create the lights
        lights = Lights.create(4);

        // Disable all lights except light(0)
        for (int i = 1; i < lights.getNumLights(); i++) {
            // Lights 1 to 3 of the four start disabled, so by default only light 0 is on.
            lights.getLight(i).setEnabled(false);
        }

        // Load settings
        loadSettings();
    }

    /**
     * Any failure, such as a missing or malformed file, is only logged as text without a stack
     * trace. Values already set stay in place, whether they are defaults or were read before the
     * failure.
     */
    private final void loadSettings() {
        try {
            new SettingsIO(this).read(new Stream(settingsFile.getAbsolutePath()));
        } catch (Throwable e) {
            Log.println(e.toString());
        }
    }

    /**
     * Orthographic is not stored on its own; it is the negation of the perspective flag, so
     * setting one sets the other.
     */
    public final boolean isOrthographic() {
        return !perspective;
    }

    public void setZup(boolean zUp) {
        this.zUp = zUp;
        // The value is also pushed to the component configuration, so the shared component setup
        // follows the viewer's axis choice.
        componentConfiguration.setZUp(zUp);
    }
}
