/*
 * Shows a model in a preview with a grid, draws its edited collision body as a see-through grey
 * shape, and runs a small physics world in which test bodies can be fired at that body. init
 * builds a debug renderer and a manipulator that reads and changes the shape through an
 * EditCallback, then makes the physics world from the model's bounds, or from a unit box when
 * there is no model. attachRigidBody puts the edited body into that world, and setEditCallback
 * supplies the callback. The manipulator gets the body only while both are set. update steps the
 * physics world each frame and render draws the grid, model, joints, shots, manipulator handles
 * and the edited body in that order. Mouse clicks fire shots only while no edit callback is set.
 */
package ixledex.editor.ui.screen.model.collision;

import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.GridAxis;
import ixledex.editor.gl.ObjectManipulator;
import ixledex.editor.ui.screen.editor.ManipulationPivot;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.renderer.with.WithLight;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;
import ixledex.tool.ui.modeleditor.SelectJointListener;
import ixledex.tool.ui.modeleditor.SelectJointRenderer;

import com.ixledex.gamekit.util.PhysicRenderer;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.input.IInput;
import com.ixledex.light.Light;
import com.ixledex.light.Lights;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.Line;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Plane;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Pickable;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.scene.SceneView;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.Slider2;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

import java.util.Set;

/**
 * Panel for preview panel, for editing Collisions.
 */
@Injectable
public class CollisionPreviewPanel extends ModelPreviewPanel {

    /**
     * Half-transparent grey used as the render colour of the attached body, so the model drawn
     * before it stays visible through it.
     */
    private static final Color4 grey = new Color4(0.5f, 0.5f, 0.5f, 0.5f);

    /**
     * Scratch volumes shared by every panel because they are static; getVolume fills box and
     * returns it or a wrapper around it, so each call overwrites what the previous call returned.
     */
    private static final Box box = Box.empty();
    private static final Sphere sphere = Sphere.empty();
    private static final Cylinder cylinder = Cylinder.empty();
    private static final Capsule capsule = Capsule.empty();

    // lighting
    private final WithLight withLight = new WithLight();
    /**
     * Draws the instance's joints and picks them on hover and click; it gets the first chance at
     * those mouse events in onMouseMoved and onMouseClicked.
     */
    private final SelectJointRenderer selectedJointRenderer = new SelectJointRenderer();
    /**
     * A single light, placed relative to the camera before the shots are drawn.
     */
    private final Lights<Light> lights = Lights.create(1);

    // grid
    private GridAxis gridAxis;
    /**
     * Copy of the grid volume with its top set to the model's height; shootAll reads its size to
     * lay out the grid of shots.
     */
    private final Box gridBox = Box.empty();

    // physic
    private PhysicWorld physic;
    /**
     * Created on the first init with the current module's assets and kept across later inits; it
     * draws collision objects and caches their models.
     */
    private PhysicRenderer physicDebugRenderer;
    /**
     * The attached edited body; besides it, the world holds the ground plane and the shots.
     */
    private RigidBody rigidBody;

    /**
     * While set, the manipulator receives the body and accepts picks, and mouse clicks no longer
     * fire shots.
     */
    private EditCallback editCallback;
    private ObjectManipulator<RigidBody> manipulator;

    /**
     * Live test bodies; each one's rigid body must leave the world through destroy before the
     * world itself is destroyed.
     */
    private final Array<Shoot> shoots = new Array<>();
    /**
     * Shot parameters edited from the popup; the slider listeners keep size, mass and speed at 0.1
     * or above.
     */
    private float shootSize = 1;
    private float shootMass = 10;
    private float shootSpeed = 15;
    private CollisionShape.Type shootType = CollisionShape.Type.box;

    @Inject
    PluginTool tool;

    /**
     * Builds the right-click popup: the camera entries, then sliders for shot size (up to 5) and
     * for mass and speed (up to 50), box and sphere radio buttons, and a menu item that fires a
     * whole grid of shots.
     */
    public CollisionPreviewPanel() {
        Slider2 size = new Slider2();
        size.getConstraint().fillWidth = true;
        Slider2 mass = new Slider2();
        mass.getConstraint().fillWidth = true;
        Slider2 speed = new Slider2();
        speed.getConstraint().fillWidth = true;
        Menu shoot = new Menu();
        RadioButton box = new RadioButton(new Label(TTxt.box));
        RadioButton sphere = new RadioButton(new Label(TTxt.sphere));
        RadioGroup radioGroup = new RadioGroup();
        radioGroup.add(box);
        radioGroup.add(sphere);

        // Clears the inherited popup so only the three camera entries added back here appear ahead
        // of the shot controls.
        popup.removeAll();
        popup.add(resetCamera);
        popup.add(perspective);
        popup.add(orthographic);
        popup.addSeparator();
        popup.add(size);
        popup.add(mass);
        popup.add(speed);
        popup.add(box);
        popup.add(sphere);
        popup.add(shoot);

        size.setTextObject(TTxt.size);
        mass.setTextObject(TTxt.mass);
        speed.setTextObject(TTxt.speed);
        shoot.setTextObject(WorldEditorTxt.shoot);
        size.setMaxValue(5);
        mass.setMaxValue(50);
        speed.setMaxValue(50);
        size.setSize(240, -1);
        size.setShowText(true);
        mass.setShowText(true);
        speed.setShowText(true);
        size.setValue(shootSize);
        mass.setValue(shootMass);
        speed.setValue(shootSpeed);
        // Selects the radio button for the starting shot type; a type without a button leaves none
        // selected.
        switch (shootType) {
            case box: radioGroup.setSelected(box); break;
            case sphere: radioGroup.setSelected(sphere); break;
            default: break;
        }
        // A slider at 0 gives 0.1, so a shot never has zero size, mass or speed, and shootAll
        // never divides by a zero size.
        size.addChangeListener(e -> shootSize = MathFunc.max(size.getValue(), 0.1f));
        mass.addChangeListener(e -> shootMass = MathFunc.max(mass.getValue(), 0.1f));
        speed.addChangeListener(e -> shootSpeed = MathFunc.max(speed.getValue(), 0.1f));
        // A selection matching neither button leaves shootType as it was.
        radioGroup.addChangeListener(e -> {
            if (radioGroup.getSelected() == box)
                shootType = CollisionShape.Type.box;
            else if (radioGroup.getSelected() == sphere)
                shootType = CollisionShape.Type.sphere;
        });
        shoot.addActionListener(e -> shootAll());
    }

    public PhysicWorld getPhysic() {
        return physic;
    }

    /**
     * Runs after injection because GridAxis needs the injected tool; it also registers the picker
     * so manipulator handles can be picked in the scene view.
     */
    @PostConstruct
    private void postConstruct() {
        gridAxis = new GridAxis(tool, GridAxis.Type.gridAxis);
        getSceneView().addPicker(picker);
    }

    @Override
    public void init(PluginTool tool, ModelInstance instance) {
        super.init(tool, instance);
        // Binds the joint renderer to this scene view and the new instance.
        selectedJointRenderer.init(getSceneView().getView(), instance);

        if (physicDebugRenderer == null)
            physicDebugRenderer = new PhysicRenderer(true, ((WorldEditorModule) tool.getCurrentModule()).getAssets());

        // A new manipulator is made on each init. The wrapper it builds never reads the RigidBody
        // it is given: volume, transform and changes all go through editCallback, so the body only
        // marks what is selected.
        manipulator = new ObjectManipulator<>((WorldEditorModule) tool.getCurrentModule(), new ObjectManipulator.IManipulatorListener<RigidBody>() {

            @Override
            public ObjectManipulator.IObjectWrapper wrapObject(RigidBody rigidBody) {
                return new ObjectManipulator.IObjectWrapper() {

                    @Override
                    public void start() {

                    }

                    @Override
                    public IVolume getVolume(int flag) {
                        // A request with no type is treated as a box request; any other requested
                        // type is refused.
                        flag = VolumeOptions.withDefaultType(flag, VolumeType.BOX);
                        if (!VolumeOptions.isOfType(flag, VolumeType.BOX))
                            throw new UnsupportedOperationException();
                        // Relies on editCallback being set, which holds because
                        // registerForManipulator attaches the body only while a callback is
                        // present.
                        CollisionShape shape = editCallback.getCollisionShape();
                        // Round shapes are filled into their scratch volume and then converted by
                        // Volumes into the shared box; any type not listed throws.
                        switch (shape.getType()) {
                            default: throw new UnsupportedOperationException();
                            case box: shape.getBox(box); break;
                            case sphere: shape.getSphere(sphere); Volumes.convertToBox(box, sphere); break;
                            case cylinder: shape.getCylinder(cylinder); Volumes.convertToBox(box, cylinder); break;
                            case capsule: shape.getCapsule(capsule); Volumes.convertToBox(box, capsule); break;
                        }
                        if (VolumeOptions.hasOrientedFlag(flag))
                            return box;
                        else
                            return OrientedVolume.of(box, this);
                    }

                    @Override
                    public Transform getTransform(Transform storage) {
                        // The current transform is read from the callback, while setTransform
                        // refuses, so the manipulator can change the shape only through transform
                        // below.
                        return editCallback.getTransform(storage);
                    }

                    @Override
                    public void setTransform(Transform transform) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void transform(Transform transform) {
                        editCallback.transform(transform);
                    }

                    @Override
                    public void end() {

                    }
                };
            }

            @Override
            public void selectionChanged() {

            }

            @Override
            public Mat4x4 getLookAt(Mat4x4 storage) {
                // Gives the manipulator the panel camera's look-at and lets it switch camera
                // control on and off.
                return getCameraSelector().getLookAt(storage);
            }

            @Override
            public void setCameraActive(boolean active) {
                getCameraSelector().setActive(active);
            }

            @Override
            public void onActionCancel() {

            }

            @Override
            public void beforeChange() {

            }

            @Override
            public void afterChange() {

            }

            @Override
            public void setTooltip(String tooltip) {

            }
        });
        // Starts at the model origin, and the rotation handles are switched off, so the shape
        // cannot be rotated with them.
        manipulator.setPivot(ManipulationPivot.ModelOrigin);
        manipulator.setState(ObjectManipulator.PickID.rotateX, false);
        manipulator.setState(ObjectManipulator.PickID.rotateY, false);
        manipulator.setState(ObjectManipulator.PickID.rotateZ, false);

        // With a model, the physics world waits until the instance is loaded so its axis-aligned
        // bounds are known, and the world of an earlier init goes meanwhile, so that no shape is
        // built in it before the model's values are there; without one, a unit box standing on
        // the ground (1 x 1 x 1, base at y = 0) drives the grid and the camera bounds.
        if (instance != null) {
            destroyPhysicWorld();
            instance.onLoad(i -> createPhysicWorld(Volumes.asBox(i.getVolume(VolumeOptions.axisAligned(VolumeType.BOX)))));
        } else {
            Box boundingBox = new Box(new Vec3(-0.5f, 0.0f, -0.5f), new Vec3(0.5f, 1.0f, 0.5f));
            createPhysicWorld(boundingBox);
            // Camera bounds are fixed to the unit box, whatever volume type is asked for.
            getCameraSelector().setBoundable(i -> {
                VolumeOptions.withDefaultType(i, VolumeType.BOX);
                return boundingBox;
            });
        }
    }

    public final void setJointListener(SelectJointListener jointListener) {
        selectedJointRenderer.setListener(jointListener);
    }

    /**
     * Always starts from a fresh world. It adds a static ground plane through the origin with
     * normal +Y and mass 0. That body is held only by the world and goes when the world is
     * destroyed.
     */
    private void createPhysicWorld(Box boundingBox) {
        destroyPhysicWorld();

        physic = new PhysicWorld();

        Plane ground = new Plane();
        ground.setNormal(Vec3.AXIS_Y);
        ground.setD(0.0f);
        RigidBody rigidBody = physic.createRigidBody(physic.createPlaneCollisionShape(ground), new Transform(), 0.0f);
        physic.addCollisionObject(rigidBody);

        // Grid
        gridAxis.update(boundingBox);
        gridBox.set(gridAxis.getVolume());
        // Example: the unit box with min y 0 and max y 1 gives a gridBox top at y = 1; bounds from
        // y -2 to 3 give a top at 5.
        gridBox.getMax().y = boundingBox.getMax().y - boundingBox.getMin().y;
    }

    /**
     * Shots and the attached body are removed first because each removal goes through physic.
     * Setting physic to null makes shoot, shootAll and update skip the world until a new one is
     * made.
     */
    private void destroyPhysicWorld() {
        removeShoots(false);

        if (rigidBody != null) {
            physic.destroyCollisionObject(rigidBody);
            rigidBody = null;
        }

        if (physic != null) {
            physic.destroy();
            physic = null;
        }
    }

    /**
     * Removes every shot even when the same body is passed again, and in that case returns without
     * other changes. Otherwise it swaps the body in the world, rebinds the manipulator and drops
     * the debug cache. It needs a physics world whenever a body is removed or added.
     */
    public final void attachRigidBody(RigidBody rigidBody) {
        removeShoots(false);

        if (this.rigidBody == rigidBody)
            return;

        if (this.rigidBody != null) {
            physic.destroyCollisionObject(this.rigidBody);
            this.rigidBody = null;
        }

        if (rigidBody != null) {
            this.rigidBody = rigidBody;
            physic.addCollisionObject(rigidBody);
        }

        registerForManipulator();
        destroyCache();
    }

    public void setEditCallback(EditCallback editCallback) {
        // Rebinding is needed because the manipulator gets the body only while a callback is also
        // set.
        this.editCallback = editCallback;
        registerForManipulator();
    }

    /**
     * Attaches exactly one object when both the callback and the body are set, and detaches
     * otherwise, so clearing either one ends manipulation.
     */
    private void registerForManipulator() {
        RigidBody object = null;
        if (editCallback != null && rigidBody != null)
            object = rigidBody;

        if (object != null) {
            Array<RigidBody> arr = new Array<>();
            arr.add(object);
            manipulator.attachObjects(arr);
        } else
            manipulator.detachObjects();
    }

    public void setHighlightCompoundChild(int index) {
        // Passed straight to the debug renderer, which marks that compound child when drawing.
        physicDebugRenderer.setHighlightCompoundChild(index);
    }

    final Model getCollisionModel(CollisionShape collisionShape) {
        // Returns the debug renderer's cached model for the shape.
        return physicDebugRenderer.getCache(collisionShape);
    }

    /**
     * The world is torn down before the debug renderer, then the base panel last.
     */
    @Override
    public void destroy(IGLApi gl) {
        withLight.destroy(gl);
        gridAxis.destroy(gl);
        destroyPhysicWorld();
        if (physicDebugRenderer != null)
            physicDebugRenderer.destroy(gl);
        super.destroy(gl);
    }

    final void destroyCache() {
        // The renderer's destroy takes a GL API, so it is queued to run on the GL thread instead
        // of being called here.
        tool.runInGLThread(physicDebugRenderer::destroy);
    }

    private final Picker picker = new Picker(new Pickable() {
        @Override
        public boolean pickEvent(IGLApi api, PickingEvent event, Area viewport) {
            // Without an edit callback no pick is claimed, so manipulator handles do nothing while
            // the panel is in shooting mode.
            return editCallback == null ? false : manipulator.pickEvent(api, event, viewport);
        }
        @Override
        public void processPicked(IGLApi api, PickingEvent event, Area viewport, Object tag, Set<Object> pickedObjects) {
            if (manipulator.pickEvent(api, event, viewport))
                if (manipulator.processPicked(api, event, viewport, pickedObjects))
                    return;
        }

        @Override
        public void pickMissed(IGLApi api, PickingEvent event, Area viewport) {
            if (manipulator.isEventRegistered())
                if (manipulator.pickMissed(api, event, viewport))
                    return;
        }

        @Override
        public void renderObjects(IGLApi api, SceneView view, Picker picker) {
            // Sets the modelview to the camera look-at so the handles are drawn for picking where
            // they are drawn on screen.
            api.getGL().getGLc().getModelview().set(getCameraSelector().getLookAt(view.getModelview().getMatrix()));
            Renderer renderer = Renderer.get();
            renderer.start(api);
            manipulator.render(renderer, CollisionPreviewPanel.this.picker);
            renderer.end();
        }
    });

    /**
     * Shots that have come to rest are cleared before a new one is added, so only moving or new
     * shots stay in the world. Nothing is shot while a model loads, before its world is made.
     */
    private void shoot(int mouseX, int mouseY) {
        // While a model loads its world does not exist yet, so the click is ignored.
        if (physic == null)
            return;
        removeShoots(true);

        Line ray = new Line();
        // The shot starts at the ray origin under the mouse and moves along the ray.
        getSceneView().getView().getRayFromMouse(ray, mouseX, mouseY);

        Shoot shoot = new Shoot(shootMass, shootSpeed, shootType, shootSize, ray);
        shoots.add(shoot);
    }

    /**
     * Lays a square grid of shots over the grid area, each dropped straight down from twice the
     * grid's height.
     */
    private void shootAll() {
        if (physic == null)
            return;
        removeShoots(true);

        Vec3 size = gridBox.getSize(new Vec3());
        // Example: a gridBox 10 wide and 10 deep with size 1 gives nbrX = nbrZ = 10 / 2 / 1 = 5,
        // so 25 shots.
        int nbrX = MathFunc.max((int)  ( size.x / 2f / shootSize ), 0);
        int nbrZ = MathFunc.max((int)  ( size.z / 2f / shootSize ), 0);

        Vec3 dir = new Vec3(0f, -1f, 0f);
        // Starts one step before the first row. With 5 rows of size 1, z starts at -2.5 - 0.5 =
        // -3, and each row adds 1, giving -2, -1, 0, 1, 2.
        Vec3 pos = new Vec3(0f, size.y * 2f, -shootSize * nbrZ / 2f - shootSize / 2f);
        for (int m = 0; m < nbrZ; m++) {
            // Each row resets x one step left of the first column, so x also runs -2 to 2, centred
            // on the origin.
            pos.x = -shootSize * nbrX / 2f - shootSize / 2f;
            pos.z += shootSize;
            for (int z = 0; z < nbrX; z++) {
                pos.x += shootSize;
                Line ray = new Line();
                ray.setDirection(pos, dir);
                Shoot shoot = new Shoot(shootMass, shootSpeed, shootType, shootSize, ray);
                shoots.add(shoot);
            }
        }
    }

    private void removeShoots(boolean onlyDisabled) {
        // Walks backwards so removing index i does not shift entries still to be visited.
        for (int i = shoots.size() - 1; i >= 0; i--) {
            Shoot shoot = shoots.get(i);
            // With onlyDisabled true only bodies that have come to rest go; with false every shot
            // goes.
            if (!onlyDisabled || !shoot.rigidBody.isActive()) {
                shoot.destroy();
                shoots.remove(i);
            }
        }
    }

    @Override
    public void update(UI ui, long delta) {
        super.update(ui, delta);

        // The world is stepped by the frame delta, and shots move only here.
        if (physic != null)
            physic.update(delta);

        // A click of key 80 cycles the pivot from VolumeOrigin to VolumeCenter to ModelOrigin and
        // back to VolumeOrigin.
        if (tool.getInput().isKeyClicked(80) > 0) {
            switch (manipulator.getPivot()) {
                case VolumeOrigin:
                    manipulator.setPivot(ManipulationPivot.VolumeCenter);
                    break;
                case VolumeCenter:
                    manipulator.setPivot(ManipulationPivot.ModelOrigin);
                    break;
                case ModelOrigin:
                    manipulator.setPivot(ManipulationPivot.VolumeOrigin);
                    break;
            }
        }
    }

    @Override
    public void render(IGLApi gl, SceneView view) {
        // The grid is drawn before the model; the rest waits for the injected tool.
        gridAxis.render(gl, view);

        super.render(gl, view);
        if (tool == null)
            return;

        if (selectedJointRenderer.isActive())
            selectedJointRenderer.render(gl);

        Renderer renderer = Renderer.get();
        renderer.start(gl);

        if (!shoots.isEmpty()) {
            // The light follows the camera and is updated for this view before the shots are drawn
            // lit.
            withLight.setLightRelToCamera(true);
            withLight.update(view, getCameraSelector().getCamera(), lights);
            RenderState renderState = new RenderState();
            renderer.setRenderState(renderState);
            for (Shoot shoot : shoots)
                physicDebugRenderer.drawCollisionObjectDebug(renderer, shoot.rigidBody, renderState, false, 1f, lights, false);
            // Restores the default state so later draws don't inherit the shots' state.
            renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
        }

        manipulator.render(renderer, null);

        // The edited body is drawn last with alpha blending, back faces culled and no depth
        // writes, so the model shows through its grey.
        if (rigidBody != null) {
            RenderState renderState = new RenderState();
            renderState.depthWrite = false;
            renderState.blending = TextureID.AlphaMode.AlphaBlend;
            renderState.cull = RenderState.Cull.BACK;
            renderState.color.set(grey);
            renderer.setRenderState(renderState);
            physicDebugRenderer.drawCollisionObjectDebug(renderer, rigidBody, renderState, false, 1f, null, true);
            renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
        }

        renderer.end();
    }

    @Override
    public void processInput(SceneView view, IInput input) {
        super.processInput(view, input);
        manipulator.processInput(view, input);
    }

    /**
     * Only reports, changing nothing: true while a callback is set and the manipulator has an
     * event in progress.
     */
    public final boolean cancelAction() {
        if (editCallback != null)
            if (manipulator.isEventRegistered())
                return true;
        return false;
    }

    /**
     * A fired test body that lives in the current physics world.
     */
    class Shoot {

        private RigidBody rigidBody;

        /**
         * Only box and sphere shapes are built, and any other type throws. The body is added to
         * the world with the given mass and some friction and damping, so it slows and settles.
         */
        Shoot(float mass, float shootSpeed, CollisionShape.Type type, float size, Line ray) {
            CollisionShape shape;
            switch (type) {
                case box: shape = physic.createBoxCollisionShape(new Vec3(size, size, size)); break;
                case sphere: shape = physic.createSphereCollisionShape(size); break;
                default: throw new IllegalArgumentException();
            }

            Transform transform = new Transform();
            transform.setPosition(ray.getOrigin());
            rigidBody = physic.createRigidBody(shape, transform, mass);
            physic.addCollisionObject(rigidBody);

            Vec3 velocity = new Vec3();
            velocity.set(ray.getDirection());
            // Scales the ray direction to the speed; a downward ray (0, -1, 0) at speed 15 gives a
            // velocity of (0, -15, 0).
            velocity.magnitude(shootSpeed);
            rigidBody.setLinearVelocity(velocity);
            rigidBody.setFriction(0.8f);
            rigidBody.setLinearDamping(0.1f);
            rigidBody.setAngularDamping(0.5f);
        }

        private void destroy() {
            // Removes the body from the world only; the caller also takes the shot out of the
            // list.
            physic.destroyCollisionObject(rigidBody);
        }
    }

    /**
     * Supplies the edited collision shape and applies the manipulator's transforms to it.
     */
    interface EditCallback {

        CollisionShape getCollisionShape();

        Transform getTransform(Transform storage);

        /**
         * Receives a transform change from the manipulator to apply to the edited shape.
         */
        void transform(Transform transform);
    }

    @Override
    protected boolean onMouseMoved(UI ui, MouseEvent event) {
        boolean b = super.onMouseMoved(ui, event);
        // A joint hover pick claims the event; otherwise the base panel's result stands.
        if (selectedJointRenderer.isActive() && selectedJointRenderer.pickPreSelect(event.getPoint()))
            return true;
        return b;
    }

    @Override
    protected boolean onMouseClicked(UI ui, MouseEvent event) {
        boolean b = super.onMouseClicked(ui, event);
        // A joint pick wins and returns before any shot is fired.
        if (selectedJointRenderer.isActive() && selectedJointRenderer.pickSelect(event.getPoint()))
            return true;

        if (editCallback == null) {
            // Without an edit callback, button 1 fires one shot from the cursor and button 2 fires
            // the full grid.
            switch (event.getButton()) {
                case 1:
                    shoot(event.getX(), event.getY());
                    break;
                case 2:
                    shootAll();
                    break;
            }
        }

        return b;
    }
}
