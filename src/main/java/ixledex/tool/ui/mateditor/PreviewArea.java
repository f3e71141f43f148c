/*
 * Shows the material being edited on a preview model inside a 3D panel, with a popup menu to pick
 * the model shape, the camera type and an axis overlay. Menu choices and selectModel only record
 * the chosen PreviewModelShape and raise materialOrModelChanged. The next render call then
 * destroys the old instance and assets and loads the new one, and its load callback binds every
 * geometry to the current material and resets the camera. update tints the background while the
 * material's surface shader is still loading. tool and withCameraSelector are never assigned here
 * and must be set before render runs.
 */
package ixledex.tool.ui.mateditor;

import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.renderer.with.WithCameraSelector;
import ixledex.tool.plugin.renderer.with.WithLight;
import ixledex.tool.plugin.ui.widget.Panel3D;

import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.material.IMaterial;
import com.ixledex.material.Material;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Color4;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.util.Utils;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.shape.ShapeRenderer;
import com.ixledex.scene.ISceneViewRenderable;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;
import com.ixledex.shape.geometry.Axis;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.util.Array;

abstract class PreviewArea extends Panel3D implements ISceneViewRenderable, IDestroyable {

    /**
     * Lazily created light set shared by every PreviewArea, since each one starts with this same
     * object in lights.
     */
    private static Lights<Light> defaultLights;

    private RadioGroup groupModels;
    private RadioButton teapot;
    private RadioButton sphere;
    private RadioButton cube;
    private RadioButton quad;
    private RadioButton room;

    private RadioButton manipulatorCamera;
    private RadioButton freeCamera;
    /** Menu entry to open a custom model */
    private Menu custom;
    private ModelInstance instance;
    final AssetManager assets;
    /**
     * Raised by any model or material change and cleared by getOrLoadModelInstance, which then
     * tears down and reloads the preview on the next render.
     */
    boolean materialOrModelChanged;
    /**
     * Read by the load callback, so a new material shows only after materialOrModelChanged is also
     * raised and the model reloads.
     */
    IMaterial material;
    private PreviewModelShape previewModelShape;
    WithCameraSelector withCameraSelector;
    private boolean drawAxis;
    WithLight withLight;
    Lights<Light> lights = getDefaultLightManager();
    /**
     * When false, the default, the light follows the camera; render passes the inverse to
     * withLight.setLightRelToCamera.
     */
    private boolean lightRelToModel;
    PluginTool tool;
    
    /**
     * Creates the shared light set on the first call with room for one light, and returns that
     * same object on every later call; no locking is done.
     */
    static Lights<Light> getDefaultLightManager() {
        if (defaultLights == null) {
            defaultLights = Lights.create(1);
        }
        return defaultLights;
    }

    PreviewArea() {
        super();
        withLight = new WithLight();
        assets = AssetManager.create(true);
        setInsets(0, 0, 0, 0);
        // Registers this object's render method as the panel's renderable.
        setRenderable(this);
        setClearDepth(true);
        setClearDepthAfter(true);
        // Must run before selectModel, because selectModel calls groupModels.setSelected and
        // groupModels is created here.
        registerMenuPopup();
        selectModel(PreviewModelShape.teapot);
    }

    private void registerMenuPopup() {
        teapot = new RadioButton(new Label(TTxt.teapot));
        teapot.setCheckStyle("menuRadioButton-default");
        sphere = new RadioButton(new Label(TTxt.sphere));
        sphere.setCheckStyle("menuRadioButton-default");
        cube = new RadioButton(new Label(TTxt.cube));
        cube.setCheckStyle("menuRadioButton-default");
        quad = new RadioButton(new Label(TTxt.quad));
        quad.setCheckStyle("menuRadioButton-default");
        room = new RadioButton(new Label(TTxt.room));
        room.setCheckStyle("menuRadioButton-default");
        custom = new Menu(TTxt.openModel);
        groupModels = new RadioGroup();
        groupModels.add(teapot);
        groupModels.add(sphere);
        groupModels.add(cube);
        groupModels.add(quad);
        groupModels.add(room);
        // Events whose source is null or no longer selected are ignored, so only the newly
        // selected button switches the model.
        groupModels.addChangeListener((event) -> {
            RadioButton sel = (RadioButton) event.getSource();
            if (sel == null || !sel.isSelected())
                return;
            if (sel == teapot) {
                selectModel(PreviewModelShape.teapot);
            } else if (sel == sphere) {
                selectModel(PreviewModelShape.sphere);
            } else if (sel == cube) {
                selectModel(PreviewModelShape.cube);
            } else if (sel == quad) {
                selectModel(PreviewModelShape.quad);
            } else if (sel == room) {
                selectModel(PreviewModelShape.room);
            }
        });
        // Clears the built-in radio selection first, then asks the tool to pick a model; the shape
        // changes only if the chooser reports a valid answer.
        custom.addActionListener((event) -> {
            groupModels.setSelected(null);
            selectModel();
        });

        manipulatorCamera = new RadioButton(new Label(TTxt.manipulatorCamera));
        manipulatorCamera.setCheckStyle("menuRadioButton-default");
        freeCamera = new RadioButton(new Label(TTxt.freeCamera));
        freeCamera.setCheckStyle("menuRadioButton-default");
        RadioGroup groupCameras = new RadioGroup();
        groupCameras.add(manipulatorCamera);
        groupCameras.add(freeCamera);
        // Set before the listener is added, so this initial choice triggers no selectCamera call.
        groupCameras.setSelected(manipulatorCamera);
        groupCameras.addChangeListener((event) -> {
            RadioButton sel = (RadioButton) event.getSource();
            if (sel.isSelected()) {
                if (sel == manipulatorCamera) {
                    selectCamera(WithCameraSelector.CameraType.VolumeManipulator);
                } else if (sel == freeCamera) {
                    selectCamera(WithCameraSelector.CameraType.FreeCamera);
                }
            }
        });
        Label resetCamera = new Label(TTxt.adjustView);
        resetCamera.addActionListener((event) -> resetView());

        Menu menuModel = new Menu(TTxt.model);
        menuModel.add(teapot);
        menuModel.add(sphere);
        menuModel.add(cube);
        menuModel.add(quad);
        menuModel.add(room);
        menuModel.addSeparator();
        menuModel.add(custom);

        Menu menuCamera = new Menu(TTxt.camera);
        menuCamera.add(manipulatorCamera);
        menuCamera.add(freeCamera);
        menuCamera.addSeparator();
        menuCamera.add(resetCamera);

        CheckBox chkDrawAxis = new CheckBox(new Label());
        chkDrawAxis.setCheckStyle("menuCheckButton-default");
        chkDrawAxis.setTextObject(TTxt.showAxis);
        chkDrawAxis.addChangeListener((event)->{
            drawAxis = chkDrawAxis.isSelected();
        });

        MenuPopup menu = new MenuPopup();
        menu.add(menuModel);
        menu.add(menuCamera);
        menu.add(chkDrawAxis);
        setMenuPopup(menu);
    }
    
    /**
     * Opens a model chooser through the tool's actions, loading into this panel's asset manager; a
     * valid answer becomes the custom shape.
     */
    private void selectModel() {
        tool.getActions().selectModel(new IAnswer<AsyncModel>(){
            @Override
            public void onValid(AsyncModel answer) {
                PreviewArea.this.selectModel(answer);
            }
        }, assets);
    }

    private void selectModel(AsyncModel modelAsync) {
        // Stored on the enum constant custom itself, so it is shared by every PreviewArea; the
        // caller has already cleared the radio selection.
        PreviewModelShape.custom.external = modelAsync;
        previewModelShape = PreviewModelShape.custom;
        materialOrModelChanged = true;
    }

    /**
     * Only records the choice; the load happens on the next render. The radio group is synced so
     * code calls and menu clicks show the same selection, and custom clears it.
     */
    public final void selectModel(PreviewModelShape modelPrev) {
        previewModelShape = modelPrev;
        materialOrModelChanged = true;
        switch (modelPrev) {
        case teapot:
            groupModels.setSelected(teapot);
            break;
        case sphere:
            groupModels.setSelected(sphere);
            break;
        case cube:
            groupModels.setSelected(cube);
            break;
        case quad:
            groupModels.setSelected(quad);
            break;
        case room:
            groupModels.setSelected(room);
            break;
        case custom:
            groupModels.setSelected(null);
            break;
        }
    }

    private void selectCamera(WithCameraSelector.CameraType cameraType) {
        // Also checks the matching radio button, keeping the menu in step when the camera is
        // changed by code, as after each model load.
        withCameraSelector.setCameraType(cameraType);
        switch (cameraType) {
        case VolumeManipulator:
            manipulatorCamera.setSelected(true);
            break;
        case FreeCamera:
            freeCamera.setSelected(true);
            break;
        }
    }

    private void resetView() {
        withCameraSelector.reset();
    }

    public final void setLightRelToModel(boolean lightRelToModel) {
        this.lightRelToModel = lightRelToModel;
    }

    public final boolean isLightRelToModel() {
        return lightRelToModel;
    }

    @Override
    public void update(UI ui, long elapsedTimeMillis) {
        super.update(ui, elapsedTimeMillis);
        // Hidden panels skip the shader check and keep their last background.
        if (!isVisibleHerited())
            return;
        // Counts as loaded unless a surface shader exists and is not loaded yet; in that case the
        // background turns dark red (0.5, 0, 0, 1). No material, or no shader, keeps it
        // transparent.
        boolean loaded = true;
        if (material != null) {
            Shader surfaceShader = material.getSurface(null).getSurfaceShader(null, -1, -1);
            if (surfaceShader != null) {
                if (!surfaceShader.isLoaded()) {
                    loaded = false;
                }
            }
        }
        if (loaded)
            setBackgroundColor(Color4.TRANSPARENT);
        else
            setBackgroundColor(new Color4(0.5f, 0, 0, 1));
    }

    @Override
    public void render(IGLApi gl, SceneView sceneView) {
        // Nothing is loaded or drawn while the subclass reports an empty rendering.
        if (emptyRendering())
            return;
        UI ui = tool.getUI();
        // Destroys and reloads the preview first if the model or material changed.
        ModelInstance instance = getOrLoadModelInstance(gl);
        if (instance != null) {
            instance.update(tool.getTimer().getTimePassedMillis());
            // Shaders queued in this panel's asset manager are loaded here, where the GL api is
            // passed in.
            if (assets.shaders.hasPendingLoading()) {
                assets.shaders.load(gl);
            }
            // Drawn once the instance has loaded; with the axis shown the camera and model also
            // run before that, so the axis is drawn through the current camera.
            if (instance.isLoaded() || drawAxis) {
                // The camera takes input only while isInputActive(ui) is true.
                withCameraSelector.setActive(isInputActive(ui));
                withCameraSelector.update(sceneView, tool.getTimer().getTimePassedMillis());
                withCameraSelector.render(gl, sceneView);
                withLight.setLightRelToCamera(!lightRelToModel);
                withLight.update(sceneView, withCameraSelector, lights);
                // Lights are handed to the model each frame, after withLight.update has run with
                // this frame's camera.
                instance.renderOptions.setLights(lights);
                // MatPreview Shape Render
                Renderer.render(gl, instance.getModel(), instance.renderOptions);
                if (drawAxis) {
                    ShapeRenderer.renderShape(gl, true, null, new Axis(1));
                }
            }
        }
    }

    /**
     * Loads the preview model when the material or model changed. Once loaded,
     * every geometry gets the key of the edited material and every model gets
     * a fresh material list holding only that material.
     * */
    private ModelInstance getOrLoadModelInstance(IGLApi gl) {
        // Any change, or an empty rendering, releases the old instance and every asset before a
        // new load.
        if (materialOrModelChanged || emptyRendering()) {
            destroy(gl);
        }
        if (materialOrModelChanged) {
            materialOrModelChanged = false;
            // MatPreview Shape Load
            ModelInstance instance = previewModelShape.load(assets);
            if (instance != null) {
                // The callback runs once the model has loaded and reads material at that moment,
                // not at the time of the change.
                instance.onLoad((modelInstance) -> {
                    Model model = modelInstance.getInternalModelIfLoaded();
                    IMaterial materialModel = material;
                    Object materialKeyMesh = materialModel != null ? materialModel.getKey() : null;
                    for (Mesh m : Utils.listMeshes(model, 0, true)) {
                        for (GeometryData geometry : m.getGeometries()) {
                            geometry.setMaterialKey(materialKeyMesh);
                        }
                    }
                    // Both checks below compare the exact class, so a subclass of MaterialStandard
                    // or Material takes neither path and the model keeps an empty material list.
                    for (Model modelComp : Utils.listModels(model)) {
                        modelComp.assets = assets;
                        modelComp.setMaterials(new Array<>(1));// avoids nullpointer
                        // use the custom material if it is a standard material
                        if (materialModel != null && materialModel.getClass() == MaterialStandard.class) {
                            modelComp.addMaterial((MaterialStandard) materialModel);
                        }
                    }
                    // plain materials are registered in the asset manager
                    if (materialModel != null && materialModel.getClass() == Material.class) {
                        assets.materials.add(materialModel.getName(), (Material) materialModel);
                    }
                    // Each completed load switches back to the manipulator camera and refits the
                    // view to the new model.
                    selectCamera(WithCameraSelector.CameraType.VolumeManipulator);
                    resetView();
                });
            }
            // Camera fitting uses the new instance's bounds, or none when loading returned null.
            withCameraSelector.setBoundable(instance);
            this.instance = instance;
        }
        // Returns the field, which the block above has just replaced when a reload ran.
        return instance;
    }

    @Override
    public final void destroy(IGLApi gl) {
        // Releases the instance before the asset manager, and clears the registered materials so a
        // reload starts with none.
        withLight.destroy(gl);
        if (instance != null) {
            instance.destroy(gl);
            instance = null;
        }
        assets.materials.clear();
        assets.destroy(gl);
        // withCameraSelector is assigned outside this class and may still be null here.
        if (withCameraSelector != null) {
            withCameraSelector.setBoundable(null);
        }
    }

    public final AssetManager getAssets() {
        return assets;
    }

    /**
     * When true, render draws nothing and getOrLoadModelInstance tears down the loaded preview.
     */
    protected abstract boolean emptyRendering();
}
