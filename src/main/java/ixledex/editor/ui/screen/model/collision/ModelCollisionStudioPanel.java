/*
 * Lets the user build collision shapes for a game object's model in a preview: one primitive,
 * hull, mesh or convex decomposition, or a compound of primitives that are bound to joints when
 * the model has a skeleton. init copies the incoming shape assets into a working CollisionEdit and
 * loads a preview instance of the model. Widget events then call the sync methods, which use
 * syncMode to move values between three places: defaults fitted from the model, the widgets, and
 * the current ShapeEdit. After each change the edit rebuilds its shape and transform, and
 * decomposition parts are computed later by a queued task. Escape either hands the built or
 * original assets back through the context callback or leaves editing. The scratch math objects
 * and the selection fields are shared by all of these paths.
 */
package ixledex.editor.ui.screen.model.collision;

import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.gameobject.CollisionShapeAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.dialog.Dialogs;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.plugin.ui.component.ComponentConfiguration;
import ixledex.tool.plugin.ui.screen.ScreenManager;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.ui.animeditor.GraphPanel;
import ixledex.tool.ui.modeleditor.SelectJointListener;
import ixledex.tool.util.SkeletonUtil;

import com.ixledex.IxleDex;
import com.ixledex.animation.Animation;
import com.ixledex.gamekit.util.PhysicUtil;
import com.ixledex.io.Stream;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.math.Color4;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.asset.OnLoadListener;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.RenderMode;
import com.ixledex.model.util.Utils;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.obj.ObjWriter;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.ConvexDecomposition;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.physics.RigidBody;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.threading.Task;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.Slider;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

import java.io.File;
import java.util.Objects;

/**
 * Model collision studio
 */
@Injectable
@WidgetXml("/ixledex/editor/ui/screen/model/collision/modelcollisionstudio-panel.ui.xml")
public class ModelCollisionStudioPanel extends Panel implements SelectJointListener, IDestroyable {

    /**
     * Filled with the model's skeletal animations once it loads, and hidden unless the loaded
     * model has a skeleton. Picking an entry plays that animation on the preview model after
     * loading finishes.
     */
    @BindToName("modelcolstudio-anims")
    private ComboBox<Animation> anims;
    @BindToName("modelcolstudio-applycol")
    private Label applycol;
    @BindToName("modelcolstudio-bcenter")
    private Vec3Field bcenter;
    @BindToName("modelcolstudio-bcenterlabel")
    private Label bcenterlabel;
    @BindToName("modelcolstudio-bdepth")
    private TextField bdepth;
    @BindToName("modelcolstudio-bdepthlabel")
    private Label bdepthlabel;
    @BindToName("modelcolstudio-bheight")
    private TextField bheight;
    @BindToName("modelcolstudio-bheightlabel")
    private Label bheightlabel;
    @BindToName("modelcolstudio-boxpanel")
    private Panel boxpanel;
    @BindToName("modelcolstudio-bwidth")
    private TextField bwidth;
    @BindToName("modelcolstudio-bwidthlabel")
    private Label bwidthlabel;
    @BindToName("modelcolstudio-ccenter")
    private Vec3Field ccenter;
    @BindToName("modelcolstudio-ccenterlabel")
    private Label ccenterlabel;
    @BindToName("modelcolstudio-cheight")
    private TextField cheight;
    @BindToName("modelcolstudio-cheightlabel")
    private Label cheightlabel;
    @Inject
    private ComponentConfiguration componentConfiguration;
    @BindToName("modelcolstudio-compound")
    private CheckBox compound;
    /**
     * State of the current session: game object, incoming assets, result callback and the
     * CollisionEdit that holds the working shapes. init replaces it, and it is package-visible so
     * related classes can read it.
     */
    CollisionContext context;
    @BindToName("modelcolstudio-convexdecompositionpanel")
    private Panel convexdecompositionpanel;
    /**
     * Chooses which decomposition parameter set is edited. syncMode and syncVolumePanelState test
     * only for HACD by name, so any other value is treated as VHACD.
     */
    @BindToName("modelcolstudio-convexdecompselect")
    private ComboBox<ModelCollisionStudioPanel.ConvexDecompositionType> convexdecompselect;
    @BindToName("modelcolstudio-convexdecompselectlabel")
    private Label convexdecompselectlabel;
    @BindToName("modelcolstudio-cradius")
    private TextField cradius;
    @BindToName("modelcolstudio-cradiuslabel")
    private Label cradiuslabel;
    @BindToName("modelcolstudio-crotate")
    private Label crotate;
    @BindToName("modelcolstudio-cylinderpanel")
    private Panel cylinderpanel;
    @BindToName("modelcolstudio-decimator")
    private Slider decimator;
    @BindToName("modelcolstudio-decimatorlabel")
    private Label decimatorlabel;
    @BindToName("modelcolstudio-dynamic")
    private CheckBox dynamic;
    @BindToName("modelcolstudio-editvolume")
    private CheckBox editvolume;
    @BindToName("modelcolstudio-exportcol")
    private Label exportcol;
    @BindToName("modelcolstudio-fromgameobject")
    private RadioButton fromgameobject;
    @BindToName("modelcolstudio-fromimported")
    private RadioButton fromimported;
    @BindToName("modelcolstudio-gameobjectlabel")
    private Label gameobjectlabel;
    /**
     * Both decomposition panels are given a listener in init that writes their edits straight back
     * into the current shape through syncValuesFromUi.
     */
    @BindToName("modelcolstudio-hacdconvexdecompositionpanel")
    private HacdPanel hacdconvexdecompositionpanel;
    /**
     * Set to false at the start of every init and updated only in the model's onLoad handler, so
     * joint-based compound editing stays off until the model has loaded.
     */
    private boolean hasSkeleton;
    @BindToName("modelcolstudio-hints")
    private Label hints;
    @BindToName("modelcolstudio-hresult")
    private Label hresult;
    @BindToName("modelcolstudio-importcol")
    private Label importcol;
    @BindToName("modelcolstudio-importcollabel")
    private Label importcollabel;
    @BindToName("modelcolstudio-jointorient")
    private CheckBox jointorient;
    @BindToName("modelcolstudio-mass")
    private TextField mass;
    @BindToName("modelcolstudio-masslabel")
    private Label masslabel;
    @BindToName("modelcolstudio-meshpanel")
    private Panel meshpanel;
    @Inject
    private ModelCollisionStudio modelCollisionStudio;
    /**
     * Joint under the pointer as reported by the preview. It is stored and returned here but does
     * not choose shapes.
     */
    private String preSelectedJoint;
    @BindToName("modelcolstudio-preview")
    CollisionPreviewPanel preview;
    @BindToName("modelcolstudio-restore")
    private Label restore;
    /**
     * Exists only while edit mode is on for a capsule or cylinder. The rotate button does nothing
     * while it is null.
     */
    private Rotator rotator;
    @BindToName("modelcolstudio-scenter")
    private Vec3Field scenter;
    @BindToName("modelcolstudio-scenterlabel")
    private Label scenterlabel;
    @Inject
    private ScreenManager screenManager;
    /**
     * Joint whose shape is edited in compound skeleton mode. Null means no joint is picked, and
     * syncShapeTypeFromUi then hides the type combo behind a prompt.
     */
    private String selectedJoint;
    /**
     * The working shape that the value widgets show and write into. Null makes syncMode set the
     * type combo to None. setCurrentShapeEdit, syncShapeTypeFromUi and destroy change it.
     */
    private ShapeEdit selectedShape;
    @BindToName("modelcolstudio-selectjoint")
    private Label selectjoint;
    @BindToName("modelcolstudio-shapeadd")
    private Menu shapeadd;
    @BindToName("modelcolstudio-shapelabel")
    private Label shapelabel;
    @BindToName("modelcolstudio-shaperemove")
    private Menu shaperemove;
    @BindToName("modelcolstudio-shapes")
    private ComboBox<ShapeEdit> shapes;
    @BindToName("modelcolstudio-spherepanel")
    private Panel spherepanel;
    @BindToName("modelcolstudio-sradius")
    private TextField sradius;
    @BindToName("modelcolstudio-sradiuslabel")
    private Label sradiuslabel;
    private ModelCollisionStudio studio;
    @BindToName("modelcolstudio-syncbv")
    private CheckBox syncbv;
    @BindToName("modelcolstudio-tabs")
    private TabPanel tabs;
    @Inject
    private PluginTool tool;
    @BindToName("modelcolstudio-type")
    private ComboBox<ShapeTypes> type;
    @BindToName("modelcolstudio-typelabel")
    private Label typelabel;
    @BindToName("modelcolstudio-vhacdconvexdecompositionpanel")
    private VhacdPanel vhacdconvexdecompositionpanel;
    @Inject
    private WorldEditorModule worldEditorModule;
    /**
     * Pose of the preview instance right after onLoad moved it to the origin. resetInstancePos
     * restores it before a body is attached or editing starts, and destroy sets it back to
     * identity.
     */
    private final Transform defaultPos = new Transform();
    /**
     * Scratch math objects reused by syncMode and the edit callback so a drag frame allocates
     * nothing. Each holds a value only within one call, so readers copy it out before the next
     * use.
     */
    private final Mat4x4 m1 = new Mat4x4();
    private final Mat4x4 mJoint = new Mat4x4();
    private final Vec3 v1 = new Vec3();
    private final Vec3 v2 = new Vec3();
    private final Transform t1 = new Transform();
    /**
     * Scratch primitives that receive the live collision shape's dimensions during scaling. The
     * live shape is read into them and never written through them.
     */
    private final Box box_ = Box.empty();
    private final Sphere sphere_ = Sphere.empty();
    private final Cylinder cylinder_ = Cylinder.empty();
    private final Capsule capsule_ = Capsule.empty();

    /**
     * Computes convex decomposition parts from the model's raw mesh, using the VHACD parameters
     * when the current shape has them and the HACD set otherwise. With no loaded model mesh the
     * parts become null. It then rebuilds the edit's shape and refreshes the widgets.
     * rebuildConvexDecompositionShape queues it after each decomposition parameter change.
     */
    private final Task<Boolean> convexDecompositionTask = new Task<>(task -> {
        Model model = getModelInstance().getInternalModelIfLoaded();
        GeometryData mesh = getRawCollisionMesh(model);
        final ConvexDecomposition concave;
        ShapeEdit shapeEdit = getCurrentShapeEdit();
        if (mesh != null) {
            ConvexDecomposition.VHACD vhacd = (ConvexDecomposition.VHACD) shapeEdit.shape.getParam(CollisionShapeAsset.Param.vhacd);
            ConvexDecomposition.HACD hacd = (ConvexDecomposition.HACD) shapeEdit.shape.getParam(CollisionShapeAsset.Param.hacd);
            if (vhacd != null) {
                concave = PhysicWorld.convexDecomposition(mesh, vhacd);
            } else {
                concave = PhysicWorld.convexDecomposition(mesh, hacd);
            }
        } else {
            concave = null;
        }
        // Storing the result replaces any earlier parts, so a null result leaves the shape with
        // none.
        shapeEdit.setConvexDecomposition(concave);
        context.edit.syncShape();
        syncUiFromValues();
        return true;
    });

    public CollisionContext getContext() {
        return context;
    }

    /**
     * Starts an editing session. If the context has no edit yet, one is built from clones of the
     * incoming assets, so changes do not touch the originals until the callback returns built
     * ones. State from the previous session is then cleared, a preview instance is made from the
     * game object's model, and the listeners are wired. An all-null context, as sent by
     * onExitScreen, leaves the panel empty with no model.
     */
    final void init(CollisionContext context) {
        this.context = context;
        if (context.edit == null) {
            Array<ShapeEdit> shapeArray = new Array<>();
            if (context.collisionShapeAsset != null) {
                for (CollisionShapeAsset asset : context.collisionShapeAsset) {
                    shapeArray.add(new ShapeEdit(asset.clone()));
                }
            }
            context.edit = new CollisionEdit(shapeArray);
        }
        // Back-link that gives the edit access to this panel, for example for joint selection and
        // the model instance.
        context.edit.studio = this;
        // Clears the cached meshes, the selection, the joint state and the animation list left
        // from an earlier session before the new model is attached.
        destroy();
        ModelInstance modelInstance = null;
        hasSkeleton = false;
        anims.setVisible(false);
        gameobjectlabel.setTextObject(context.gameObject);
        if (context.gameObject != null) {
            ModelInstance gmodel = context.gameObject.getGameObjectModel();
            if (gmodel != null) {
                AsyncModel asyncModel = gmodel.getFromModel();
                // An instance made from another instance keeps its source model on that parent, so
                // the source is looked up there.
                if (asyncModel == null && gmodel.isCreatedFromInstance()) {
                    asyncModel = gmodel.getFromInstance().getFromModel();
                }
                if (asyncModel != null) {
                    RenderOptions renderOptions = new RenderOptions();
                    renderOptions.setLights(worldEditorModule.getSettings().getLights());
                    modelInstance = new ModelInstance();
                    modelInstance.instanciate(asyncModel, true, true, true);
                    // The preview instance gets its own render options with the editor's lighting.
                    // syncShapeTypeFromUi later switches their render mode between solid and
                    // transparent with bones.
                    modelInstance.renderOptions = renderOptions;
                }
            }
        }
        preview.init(tool, modelInstance);
        preview.resetView();
        // The widgets are filled before the model has loaded. Anything that needs the model, such
        // as the skeleton check and the attached rigid body, is done again in the onLoad handler
        // below.
        syncUiFromEdit();
        if (modelInstance != null) {
            // Runs when the model data is available. It records whether there is a skeleton,
            // places the model bottom-center on the origin for the configured up axis, remembers
            // that pose as defaultPos and, for skinned models, loads compatible motions.
            modelInstance.onLoad(modelInstance1 -> {
                Model model = modelInstance1.getInternalModelIfLoaded();
                hasSkeleton = model.skeleton != null;
                anims.setVisible(hasSkeleton);
                Utils.moveToOrigin(modelInstance1.getModel(), Utils.BoxPosition.BottomCenter, componentConfiguration.isZUp());
                modelInstance1.getTransform(defaultPos);
                if (hasSkeleton) {
                    // From here the preview model works on its own copy of the skeleton.
                    model.skeleton = model.skeleton.duplicate();
                    AsyncModel asyncModel1 = modelInstance1.getFromModel();
                    ModelInRepo mr = worldEditorModule.getModelInRepo(asyncModel1);
                    worldEditorModule.getActions().loadCompatibleMotions(mr, model, new ModelCollisionStudioPanelClosure(this, model));
                }
                // With the skeleton known, the shape-type logic can choose between joint picking
                // and direct shapes and attach the rigid body.
                syncShapeTypeFromUi();
            });
        }
        // Any edit in either decomposition parameter panel writes the values back into the current
        // shape.
        ChangeListener changeListener = e -> syncValuesFromUi();
        hacdconvexdecompositionpanel.init(worldEditorModule, changeListener);
        vhacdconvexdecompositionpanel.init(worldEditorModule, changeListener);
    }


    /**
     * A blank context empties the panel and releases the preview model before the module destroys
     * this panel.
     */
    public void onExitScreen() {
        init(new CollisionContext(null, null, null, null));
        worldEditorModule.destroy(this);
    }

    final void updateAnims(Model model) {
        anims.setElements(GraphPanel.getSkelAnimations(model, false));
    }

    final boolean hasSkeleton() {
        return hasSkeleton;
    }

    @Override
    public void update(UI screen, long deltaMilli) {
        super.update(screen, deltaMilli);
        // Called every frame. When the edit reports a change, the widgets are refreshed from the
        // shape values. The preview then highlights the current shape's compound child, or nothing
        // when the index is -1.
        if (context.edit.update()) {
            syncUiFromValues();
        }
        ShapeEdit shapeEdit = getCurrentShapeEdit();
        int compoundChild = shapeEdit != null ? shapeEdit.getCompoundChild() : -1;
        preview.setHighlightCompoundChild(compoundChild);
    }

    final ModelInstance getModelInstance() {
        return preview.getModelInstance();
    }

    final PhysicWorld getPhysic() {
        return preview.getPhysic();
    }

    // region SYNC

    private void syncShapeTypeFromUi() {
        // Applies the type combo to the edit. It resets the model pose, chooses the render mode
        // and joint picking, then creates, replaces or deletes the current shape and pulls
        // defaults for new shapes. Finally it leaves edit mode, rebuilds the rigid body and
        // attaches it to the preview. It does nothing until the preview has a physics world.
        PhysicWorld physicWorld = getPhysic();
        ModelInstance modelInstance = getModelInstance();
        if (physicWorld == null) {
            return;
        }
        boolean compound = context.edit.isCompound();

        // set model instance to an initial position before attaching rigid body
        resetInstancePos();

        // The body is fetched before the shape list changes. initRigidBody further down updates it
        // from the final list, and its shape then decides whether the preview shows it.
        RigidBody rigidBody = context.edit.createRigidBody();

        // UI updates
        ShapeTypes shape = type.getSelectedElement();
        syncVolumePanelState();
        boolean syncValuesFromUi = false;
        boolean syncUiFromValues = false;

        // Only a single, non-mesh, non-empty shape may be dynamic. For example, a single Mesh
        // disables the checkbox, and syncMassPanel then unchecks it and stores a mass of 0.
        dynamic.setEnabled(!compound && shape != ShapeTypes.Mesh && shape != ShapeTypes.None);
        syncMassPanel();

        int renderMode;
        // In compound mode on a skinned model, shapes belong to joints. The model is drawn
        // transparent with bones, and joint picks in the preview come back to this panel.
        if (compound && hasSkeleton()) {
            preview.setJointListener(this);
            renderMode = RenderMode.Transparent.mode | RenderOptions.Bone;
            // With no joint picked there is nothing to bind a shape to. The preview body is
            // removed, the type combo is replaced by a red prompt, and the method returns before
            // any shape changes.
            if (getSelected() == null) {
                preview.attachRigidBody(null);
                // select a joint before choose a shape

                // UI updates
                typelabel.setVisible(false);
                type.setVisible(false);
                selectjoint.setVisible(true);
                selectjoint.setColor(Color4.RED);
                return;
            }
        } else {
            renderMode = RenderMode.Solid.mode;
            preview.setJointListener(null);
        }
        if (modelInstance != null) {
            modelInstance.renderOptions.setRenderMode(renderMode);
        }

        ShapeEdit shapeEdit = getCurrentShapeEdit();

        // update shapes
        if (shape == ShapeTypes.None) {
            // delete current shape
            context.edit.removeShape(shapeEdit);
            syncShapes();
            shapeEdit = null;
            setCurrentShapeEdit(shapeEdit);

        } else {
            // create shape or change shape
            final CollisionShapeAsset.Type type;
            // Maps the UI type to the asset type. None is handled above, so reaching it here is a
            // state error.
            switch (shape) {
                case None -> throw new IllegalStateException();
                case Box -> {
                    type = CollisionShapeAsset.Type.box;
                }
                case Sphere -> {
                    type = CollisionShapeAsset.Type.sphere;
                }
                case Cylinder -> {
                    type = CollisionShapeAsset.Type.cylinder;
                }
                case Capsule -> {
                    type = CollisionShapeAsset.Type.capsule;
                }
                case ConvexHull -> {
                    type = CollisionShapeAsset.Type.convexHull;
                }
                case ConvexDecomposition -> {
                    type = CollisionShapeAsset.Type.convexDecomposition;
                }
                case Mesh -> {
                    type = CollisionShapeAsset.Type.mesh;
                    // A mesh shape cannot be dynamic, so the checkbox is also cleared here.
                    dynamic.setSelected(false);
                }
                default -> throw new IllegalStateException();
            }
            // If the type is unchanged, the shape keeps its values and only the widgets are
            // refreshed. Otherwise a new shape bound to the picked joint (null outside joint mode)
            // replaces the current one and is filled from defaults.
            if (shapeEdit != null && shapeEdit.shape.getType() == type) {
                syncUiFromValues = true;
            } else {
                shapeEdit = new ShapeEdit(type, getSelected());
                context.edit.removeShape(getCurrentShapeEdit());
                context.edit.addShape(shapeEdit);
                selectedShape = shapeEdit;
                syncShapes();
                syncValuesFromUi = true;
                syncUiFromValues = true;
            }
        }

        // sync values
        if (syncValuesFromUi) {
            // Defaults come from the model, so when the model is still loading, syncMode defers
            // this step until onLoad.
            syncValuesFromDefault();
        }

        // sync Ui
        if (syncUiFromValues) {
            syncUiFromValues();
        }

        // Every type change leaves edit mode and removes the manipulators. Sync-with-model is
        // cleared only for single shapes and stays set in compound mode.
        exitEditMode();
        if (!compound) {
            exitSyncBvMode();
        }

        // update shapes
        context.edit.initRigidBody();

        // When the edit produced no collision shape, the preview shows no body at all.
        if (rigidBody.getCollisionShape() != null) {
            preview.attachRigidBody(rigidBody);
        } else {
            preview.attachRigidBody(null);
        }

    }

    private void syncUiFromEdit() {
        // Rebuilds every widget from the working edit after init. It clears the joint and shape
        // selection, mirrors the compound flag, lists the shapes, selects the first shape if there
        // is one, and checks dynamic when the stored mass is non-zero.
        unselect();
        exitSyncBvMode();
        compound.setSelected(context.edit.isCompound());
        syncShapes();
        // The checkbox was just set from the edit, so the compound flags already match. This call
        // only refills the type list and shows or hides the shape combo.
        syncCompoundFromUi();
        if (context.edit.getNumShapes() > 0) {
            setCurrentShapeEdit(context.edit.getShape(0));
        } else {
            syncUiFromSelected();
        }
        if (dynamic.isEnabled()) {
            // Applied only when dynamic is allowed. Otherwise syncMassPanel unchecks it and forces
            // the mass to 0.
            dynamic.setSelected(context.edit.getMass() != 0);
        }
        syncMassPanel();
    }

    private void syncCompoundFromUi() {

        // Refills the type list for the compound state. When the checkbox disagrees with the edit,
        // it also switches the edit and reselects the first shape. Compound offers only
        // primitives. Without a preview model, hulls and meshes are offered but convex
        // decomposition is not.
        boolean compound = this.compound.isSelected();
        if (compound) {
            type.setElements(new ShapeTypes[]{ShapeTypes.None, ShapeTypes.Box, ShapeTypes.Sphere, ShapeTypes.Cylinder, ShapeTypes.Capsule});
        } else {
            if (getModelInstance() != null) {
                type.setElements(ShapeTypes.values());
            } else {
                type.setElements(new ShapeTypes[]{ShapeTypes.None, ShapeTypes.Box, ShapeTypes.Sphere, ShapeTypes.Cylinder, ShapeTypes.Capsule, ShapeTypes.ConvexHull, ShapeTypes.Mesh});
            }
        }

        // The shape list appears only for compound shapes without a skeleton. With a skeleton,
        // shapes are chosen by picking joints in the preview.
        boolean valueShapes = compound && !hasSkeleton();
        shapes.setVisible(valueShapes);
        shapelabel.setVisible(valueShapes);

        if (context.edit.isCompound() != compound) {
            // When setCompound returns true, the shape list widget and then the shape type are
            // refreshed as well.
            boolean syncShapeTypeFromUi = context.edit.setCompound(compound);
            if (syncShapeTypeFromUi) {
                syncShapes();
            }
            if (context.edit.getNumShapes() > 0) {
                setCurrentShapeEdit(context.edit.getShape(0));
            } else {
                unselect();
            }
            if (syncShapeTypeFromUi) {
                syncShapeTypeFromUi();
            }
        }

    }

    private void syncShapes() {
        // Fills the shape combo with a leading null entry followed by every shape in the edit,
        // then reselects the current shape. For example, two shapes give three entries, and
        // choosing the null entry clears the selection through the shapes listener.
        Array<ShapeEdit> shapeArray = new Array<>(context.edit.getNumShapes() + 1);
        shapeArray.add(null);
        context.edit.getShapes(shapeArray);
        shapes.setElements(shapeArray);
        ShapeEdit shapeEdit = getCurrentShapeEdit();
        shapes.setSelectedElement(shapeEdit);
    }

    private void syncUiFromSelected() {
        // Points the shape combo and the type combo at the current shape's type, or at None when
        // there is no shape. It then leaves edit mode and fills the value widgets.
        ShapeEdit shapeEdit = getCurrentShapeEdit();
        shapes.setSelectedElement(shapeEdit);
        if (shapeEdit != null) {
            switch (shapeEdit.shape.getType()) {
                case box -> {
                    type.setSelectedElement(ShapeTypes.Box);
                }
                case sphere -> {
                    type.setSelectedElement(ShapeTypes.Sphere);
                }
                case cylinder -> {
                    type.setSelectedElement(ShapeTypes.Cylinder);
                }
                case capsule -> {
                    type.setSelectedElement(ShapeTypes.Capsule);
                }
                case convexHull -> {
                    type.setSelectedElement(ShapeTypes.ConvexHull);
                }
                case mesh -> {
                    type.setSelectedElement(ShapeTypes.Mesh);
                }
                case convexDecomposition -> {
                    type.setSelectedElement(ShapeTypes.ConvexDecomposition);
                }
            }
        } else {
            type.setSelectedElement(ShapeTypes.None);
        }
        exitEditMode();
        syncUiFromValues();
    }

    private void syncVolumePanelState() {

        // Shows only the volume widgets for the selected type: everything is hidden first, then
        // the matching panel is shown and enabled. For a single shape synced with the model, the
        // value panel, restore and edit toggle are disabled. While editing, sync is disabled, so
        // outside compound mode the two modes exclude each other.
        hideVolumePanel();

        boolean compound = context.edit.isCompound();

        // enable pane only for compound and joints
        boolean syncEnable = compound && hasSkeleton();

        // Syncing and taking the mesh from the game object both need a preview model.
        boolean modelAsset = getModelInstance() != null;
        // In joint mode the sync toggle fits volumes to the skeleton; otherwise it fits them to
        // the whole model.
        syncbv.setTextObject(syncEnable ? WorldEditorTxt.syncBvWithSkeleton : WorldEditorTxt.syncBvWithModel);
        if (syncEnable) {
            syncbv.setVisible(modelAsset);
        }
        ShapeTypes shape = type.getSelectedElement();
        boolean syncBv = context.edit.isSyncWithModel();

        boolean editVolume = editvolume.isSelected();
        jointorient.setVisible(editVolume && syncEnable);
        switch (shape) {
            case Box: {
                boxpanel.setEnabled(compound || !syncBv); // visible but disabled
                boxpanel.setVisible(true);
                bwidth.setEditable(editVolume);
                bheight.setEditable(editVolume);
                bdepth.setEditable(editVolume);
                bcenter.setEditable(editVolume);
                restore.setEnabled(compound || !syncBv);
                restore.setVisible(true);
                editvolume.setVisible(true);
                syncbv.setVisible(modelAsset);
                editvolume.setEnabled(compound || !syncBv);
                syncbv.setEnabled(compound || !editVolume);
                break;
            }
            case Sphere: {
                spherepanel.setEnabled(compound || !syncBv); // visible but disabled
                spherepanel.setVisible(true);
                sradius.setEditable(editVolume);
                scenter.setEditable(editVolume);
                restore.setEnabled(compound || !syncBv);
                restore.setVisible(true);
                editvolume.setVisible(true);
                syncbv.setVisible(modelAsset);
                editvolume.setEnabled(compound || !syncBv);
                syncbv.setEnabled(compound || !editVolume);
                break;
            }
            case Capsule:
            case Cylinder: {
                cylinderpanel.setEnabled(compound || !syncBv);
                cylinderpanel.setVisible(true);
                cradius.setEditable(editVolume);
                cheight.setEditable(editVolume);
                ccenter.setEditable(editVolume);
                crotate.setVisible(editVolume);
                restore.setEnabled(compound || !syncBv);
                restore.setVisible(true);
                editvolume.setVisible(true);
                syncbv.setVisible(modelAsset);
                editvolume.setEnabled(compound || !syncBv);
                syncbv.setEnabled(compound || !editVolume);
                break;
            }
            case Mesh:
            case ConvexHull: {
                fromgameobject.setEnabled(modelAsset);
                // Without a model, only an imported mesh can be the source, so the radio selection
                // is forced to it.
                if (!modelAsset) {
                    fromimported.setSelected(true);
                }
                meshpanel.setVisible(true);
                // The game-object source shows export and the decimation slider. The imported
                // source shows the import button and the file name instead.
                boolean fromModel = fromgameobject.isSelected();
                exportcol.setVisible(fromModel);
                decimatorlabel.setVisible(fromModel);
                decimator.setVisible(fromModel);
                importcol.setVisible(!fromModel);
                importcollabel.setVisible(!fromModel);
                break;
            }
            case ConvexDecomposition: {
                convexdecompositionpanel.setVisible(true);
                switch (convexdecompselect.getSelectedElement()) {
                    case HACD: {
                        hacdconvexdecompositionpanel.setVisible(true);
                        hints.setVisible(editVolume);
                        break;
                    }
                    default: {
                        vhacdconvexdecompositionpanel.setVisible(true);
                        hints.setVisible(editVolume);
                        break;
                    }
                }
                break;
            }
        }
        // Hints follow edit mode for every type, including those that set them inside their own
        // case.
        hints.setVisible(editVolume);

    }

    private void hideVolumePanel() {

        // Returns the volume area to its neutral state: all type panels, toggles and hints hidden,
        // the type combo shown and the joint prompt hidden.
        boxpanel.setVisible(false);
        spherepanel.setVisible(false);
        cylinderpanel.setVisible(false);
        meshpanel.setVisible(false);
        convexdecompositionpanel.setVisible(false);
        hacdconvexdecompositionpanel.setVisible(false);
        vhacdconvexdecompositionpanel.setVisible(false);
        editvolume.setVisible(false);
        syncbv.setVisible(false);
        restore.setVisible(false);
        selectjoint.setVisible(false);
        typelabel.setVisible(true);
        type.setVisible(true);
        hints.setVisible(false);
        jointorient.setVisible(false);
    }

    private void syncMassPanel() {
        // Keeps mass consistent with the dynamic checkbox. When the box is disabled or unchecked,
        // the stored mass becomes 0. When it is checked, the stored mass is shown.
        if (!dynamic.isEnabled()) {
            dynamic.setSelected(false);
        }
        boolean enabled = dynamic.isSelected();
        float mass;
        if (enabled) {
            mass = context.edit.getMass();
        } else {
            mass = 0;
            context.edit.setMass(mass);
        }
        // The field is rewritten only when its parsed value differs from the mass. For example,
        // text "1.0" for a mass of 1 is left exactly as typed.
        if (this.mass.getTextAsFloatOrSet(mass) != mass) {
            this.mass.setText(Float.toString(mass));
        }
        this.mass.setEnabled(enabled);
        masslabel.setEnabled(enabled);
        // Tab 1 is the mass tab, as titled in widgetAutoInit.
        tabs.getTab(1).setEnabled(dynamic.isEnabled());
    }

    private void syncEditMode() {
        // Applies the edit-volume toggle. It refreshes the panel state, installs the preview
        // manipulation callback only while editing, and creates a rotator for capsules and
        // cylinders, the types that show a rotate button.
        boolean editVolume = editvolume.isSelected();

        // Initialize UI
        syncVolumePanelState();

        preview.setEditCallback(editVolume ? new EditCallbackImpl() : null);

        rotator = null;
        if (editVolume) {
            ShapeTypes shape = type.getSelectedElement();
            switch (shape) {
                case Capsule, Cylinder: {
                    rotator = new Rotator();
                    break;
                }
            }
        }

    }

    private void exitEditMode() {
        // Unchecks the toggle and reapplies the state, which also removes the preview's edit
        // callback and the rotator.
        editvolume.setSelected(false);
        syncEditMode();
    }

    private void syncSyncBvMode() {
        // Stores the sync-with-model flag in the edit. When it is turned on for a single shape,
        // the shape is refitted to the model and the new values are shown. In compound mode only
        // the flag and panel state change.
        boolean syncbv = this.syncbv.isSelected();

        context.edit.setSyncWithModel(syncbv);

        syncVolumePanelState();

        if (syncbv && !context.edit.isCompound()) {
            syncValuesFromDefault();
            syncUiFromValues();
        }
    }

    private void exitSyncBvMode() {
        // Only unchecks the box; the edit's own flag is not set here.
        syncbv.setSelected(false);
    }

    private void syncValuesFromDefault() {
        // Refits the current shape to the model or mesh source and rebuilds it.
        syncMode(SyncMode.valuesFromDefault);
    }

    private void syncValuesFromUi() {
        // Writes the widget values into the current shape and rebuilds it.
        syncMode(SyncMode.valuesFromUi);
    }

    private void syncUiFromValues() {
        // Copies the current shape's values into the widgets and leaves the edit unchanged.
        syncMode(SyncMode.uiFromValues);
    }

    private void syncMode(final SyncMode mode) {
        // Single entry point for moving values between model defaults, widgets and the current
        // shape. With no current shape, only the type combo is reset to None. Modes that change
        // the shape set syncShape or syncTransform, and the edit then rebuilds and is marked
        // changed. uiFromValues touches only widgets.
        final ShapeEdit currentShapeEdit = getCurrentShapeEdit();
        if (currentShapeEdit == null) {
            type.setSelectedElement(ShapeTypes.None);
            return;
        }
        // Pulling default values needs the loaded model, so that path waits for onLoad while the
        // model loads (a loaded instance tells its listeners only on its next update, after the UI
        // has read the values). UI reads and writes run immediately with whatever instance
        // exists, which may be null.
        OnLoadListener<ModelInstance> onLoadListener = modelInstance -> {
            // Kept in a local copy because the decomposition branch may switch to
            // valuesFromDefault when the chosen library has no parameters yet.
            SyncMode currentMode = mode;
            boolean syncShape = false;
            boolean syncTransform = false;
            Model model = null;
            if (modelInstance != null) {
                // The model is read only for defaults and for widget edits of hulls or meshes.
                // Every other path leaves it null.
                if (currentMode == SyncMode.valuesFromDefault || (currentMode == SyncMode.valuesFromUi && (currentShapeEdit.shape.getType() == CollisionShapeAsset.Type.mesh || currentShapeEdit.shape.getType() == CollisionShapeAsset.Type.convexHull))) {
                    model = modelInstance.getInternalModelIfLoaded();
                }
            }
            if (currentMode == SyncMode.valuesFromDefault) {
                // Defaults start from an unrotated shape, which drops any turn made with the
                // rotate button.
                currentShapeEdit.shape.rotationReset();
            }
            switch (currentShapeEdit.shape.getType()) {
                case box: {
                    switch (currentMode) {
                        case valuesFromDefault: {
                            syncShape = true;
                            syncTransform = true;
                            // sync fits the primitive to the model, which is null when there is no
                            // preview instance.
                            currentShapeEdit.shape.sync(model);
                            break;
                        }
                        case valuesFromUi: {
                            syncShape = true;
                            syncTransform = true;
                            Vec3 pos = new Vec3();
                            pos.set(bcenter.getVector());
                            Vec3 newSize = new Vec3();
                            // The second argument is the fallback given to the field. Box sizes
                            // start from a fresh zero vector, so they pass 0, while radius and
                            // height pass 1.
                            newSize.x = bwidth.getTextAsFloatOrSet(newSize.x);
                            newSize.y = bheight.getTextAsFloatOrSet(newSize.y);
                            newSize.z = bdepth.getTextAsFloatOrSet(newSize.z);

                            currentShapeEdit.shape.setParam(CollisionShapeAsset.Param.size, newSize);
                            // The position is copied into the shape's own vector; the vector
                            // itself is not replaced.
                            currentShapeEdit.shape.getPosition().set(pos);
                            break;
                        }
                        case uiFromValues: {
                            Vec3 size = (Vec3) currentShapeEdit.shape.getParam(CollisionShapeAsset.Param.size);
                            // v1 is scratch; its value is copied into the field's own vector
                            // before the call returns.
                            Vec3 pos = v1.set(currentShapeEdit.shape.getPosition());

                            bwidth.setText(Float.toString(size.x));
                            bheight.setText(Float.toString(size.y));
                            bdepth.setText(Float.toString(size.z));
                            bcenter.getVector().set(pos);
                            // Tells the field that its vector was changed directly, so it shows
                            // the new value.
                            bcenter.onExternalSet();
                            break;
                        }
                    }
                    break;
                }
                case sphere: {
                    switch (currentMode) {
                        case valuesFromDefault: {
                            syncShape = true;
                            syncTransform = true;
                            currentShapeEdit.shape.sync(model);
                            break;
                        }
                        case valuesFromUi: {
                            syncShape = true;
                            syncTransform = true;
                            Vec3 pos = new Vec3();
                            pos.set(scenter.getVector());

                            float radius = sradius.getTextAsFloatOrSet(1f);

                            currentShapeEdit.shape.setParam(CollisionShapeAsset.Param.radius, radius);
                            currentShapeEdit.shape.getPosition().set(pos);
                            break;
                        }
                        case uiFromValues: {
                            // radius and height are read back as Float, the type that valuesFromUi
                            // and the edit callback store.
                            float radius = (Float) currentShapeEdit.shape.getParam(CollisionShapeAsset.Param.radius);
                            Vec3 pos = v1.set(currentShapeEdit.shape.getPosition());

                            sradius.setText(Float.toString(radius));
                            scenter.getVector().set(pos);
                            scenter.onExternalSet();
                            break;
                        }
                    }
                    break;
                }
                case capsule:
                case cylinder: {
                    switch (currentMode) {
                        case valuesFromDefault: {
                            syncShape = true;
                            syncTransform = true;
                            currentShapeEdit.shape.sync(model);
                            break;
                        }
                        case valuesFromUi: {
                            syncShape = true;
                            syncTransform = true;
                            Vec3 pos = new Vec3();
                            pos.set(ccenter.getVector());

                            float radius = cradius.getTextAsFloatOrSet(1);
                            float height = cheight.getTextAsFloatOrSet(1);

                            currentShapeEdit.shape.setParam(CollisionShapeAsset.Param.radius, radius);
                            currentShapeEdit.shape.setParam(CollisionShapeAsset.Param.height, height);
                            currentShapeEdit.shape.getPosition().set(pos);
                            break;
                        }
                        case uiFromValues: {
                            float radius = (Float) currentShapeEdit.shape.getParam(CollisionShapeAsset.Param.radius);
                            float height = (Float) currentShapeEdit.shape.getParam(CollisionShapeAsset.Param.height);
                            Vec3 pos = v1.set(currentShapeEdit.shape.getPosition());

                            cradius.setText(Float.toString(radius));
                            cheight.setText(Float.toString(height));
                            ccenter.getVector().set(pos);
                            ccenter.onExternalSet();
                            break;
                        }
                    }
                    break;
                }
                case convexHull: {
                    switch (currentMode) {
                        case valuesFromDefault: {
                            syncShape = true;
                            syncTransform = true;
                            // The hull is recomputed from the game object's or the imported mesh.
                            // There is no valuesFromUi case, so widget edits leave a hull
                            // unchanged.
                            Vec3Array points = getCollisionHull(model);
                            currentShapeEdit.shape.setParam(CollisionShapeAsset.Param.points, points);
                            currentShapeEdit.shape.getPosition().set(new Vec3());
                            break;
                        }
                        case uiFromValues: {
                            Vec3Array points = (Vec3Array) currentShapeEdit.shape.getParam(CollisionShapeAsset.Param.points);
                            if (points != null) {
                                int numPoints = points.length;
                                hresult.setText(WorldEditorTxt.resultPointx.get(numPoints));
                            } else {
                                // The text is cleared when there are no hull points, for example
                                // when no mesh source is available.
                                hresult.setText(null);
                            }
                            break;
                        }
                    }
                    break;
                }
                case mesh: {
                    switch (currentMode) {
                        case valuesFromDefault: {
                            syncShape = true;
                            syncTransform = true;
                            // The mesh may be reduced by the decimation slider; see
                            // getCollisionMesh.
                            GeometryData mesh = getCollisionMesh(model);
                            currentShapeEdit.shape.setParam(CollisionShapeAsset.Param.geometry, mesh);
                            currentShapeEdit.shape.getPosition().set(new Vec3());
                            break;
                        }
                        case uiFromValues: {
                            GeometryData mesh = (GeometryData) currentShapeEdit.shape.getParam(CollisionShapeAsset.Param.geometry);
                            if (mesh != null) {
                                int numVertices = mesh.getVertices().getNumVertices();
                                hresult.setText(WorldEditorTxt.resultPointx.get(numVertices));
                            } else {
                                hresult.setText(null);
                            }
                            break;
                        }
                    }
                    break;
                }
                case convexDecomposition: {
                    switch (convexdecompselect.getSelectedElement()) {
                        case HACD: {
                            // On switching library, if the shape has no HACD parameters, the VHACD
                            // set is dropped and the HACD panel's defaults are used. This keeps
                            // only one set on the shape, and the task picks VHACD whenever one is
                            // present.
                            if (currentShapeEdit.shape.getParam(CollisionShapeAsset.Param.hacd) == null) {
                                currentShapeEdit.shape.setParam(CollisionShapeAsset.Param.vhacd, null);
                                currentMode = SyncMode.valuesFromDefault;
                            }
                            switch (currentMode) {
                                case valuesFromDefault: {
                                    syncShape = true;
                                    syncTransform = true;
                                    ConvexDecomposition.HACD hacd = hacdconvexdecompositionpanel.valuesFromDefault();
                                    currentShapeEdit.shape.setParam(CollisionShapeAsset.Param.hacd, hacd);
                                    // Old parts are dropped after every parameter change; the
                                    // rebuild below queues their recomputation.
                                    currentShapeEdit.setConvexDecomposition(null);
                                    currentShapeEdit.shape.getPosition().set(new Vec3());
                                    break;
                                }
                                case valuesFromUi: {
                                    syncShape = true;
                                    syncTransform = true;
                                    ConvexDecomposition.HACD hacd = (ConvexDecomposition.HACD) currentShapeEdit.shape.getParam(CollisionShapeAsset.Param.hacd);
                                    hacdconvexdecompositionpanel.valuesFromUi(hacd);
                                    currentShapeEdit.shape.setParam(CollisionShapeAsset.Param.hacd, hacd);
                                    currentShapeEdit.setConvexDecomposition(null);
                                    break;
                                }
                                case uiFromValues: {
                                    ConvexDecomposition.HACD hacd = (ConvexDecomposition.HACD) currentShapeEdit.shape.getParam(CollisionShapeAsset.Param.hacd);
                                    ConvexDecomposition convexDecomposition = currentShapeEdit.getConvexDecomposition();
                                    hacdconvexdecompositionpanel.uiFromValues(hacd, convexDecomposition);
                                    break;
                                }
                            }
                            break;
                        }
                        default: {
                            // Mirror of the HACD branch: with no VHACD parameters, any HACD set is
                            // dropped and VHACD defaults are taken.
                            if (currentShapeEdit.shape.getParam(CollisionShapeAsset.Param.vhacd) == null) {
                                currentShapeEdit.shape.setParam(CollisionShapeAsset.Param.hacd, null);
                                currentMode = SyncMode.valuesFromDefault;
                            }
                            switch (currentMode) {
                                case valuesFromDefault: {
                                    syncShape = true;
                                    syncTransform = true;
                                    ConvexDecomposition.VHACD vhacd = vhacdconvexdecompositionpanel.valuesFromDefault();
                                    currentShapeEdit.shape.setParam(CollisionShapeAsset.Param.vhacd, vhacd);
                                    currentShapeEdit.setConvexDecomposition(null);
                                    currentShapeEdit.shape.getPosition().set(new Vec3());
                                    break;
                                }
                                case valuesFromUi: {
                                    syncShape = true;
                                    syncTransform = true;
                                    ConvexDecomposition.VHACD vhacd = (ConvexDecomposition.VHACD) currentShapeEdit.shape.getParam(CollisionShapeAsset.Param.vhacd);
                                    vhacdconvexdecompositionpanel.valuesFromUi(vhacd);
                                    currentShapeEdit.shape.setParam(CollisionShapeAsset.Param.vhacd, vhacd);
                                    currentShapeEdit.setConvexDecomposition(null);
                                    break;
                                }
                                case uiFromValues: {
                                    ConvexDecomposition.VHACD vhacd = (ConvexDecomposition.VHACD) currentShapeEdit.shape.getParam(CollisionShapeAsset.Param.vhacd);
                                    ConvexDecomposition convexDecomposition = currentShapeEdit.getConvexDecomposition();
                                    vhacdconvexdecompositionpanel.uiFromValues(vhacd, convexDecomposition);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            // The shape is rebuilt before the transform is applied. Decomposition shapes
            // additionally queue the task that computes their parts.
            if (syncShape || syncTransform) {
                if (syncShape) {
                    context.edit.syncShape();
                    CollisionShapeAsset.Type type = currentShapeEdit.shape.getType();
                    if (type == CollisionShapeAsset.Type.convexDecomposition) {
                        rebuildConvexDecompositionShape();
                    }
                }
                if (syncTransform) {
                    context.edit.syncTransform();
                }
                context.edit.onChanged();
            }
        };
        ModelInstance modelInstance = getModelInstance();
        // Only default pulls wait for loading. Every other mode runs at once with whatever
        // instance exists.
        if (modelInstance != null && mode == SyncMode.valuesFromDefault && !modelInstance.isLoaded()) {
            modelInstance.onLoad(onLoadListener);
        } else {
            onLoadListener.onLoad(modelInstance);
        }
    }

    private void rebuildConvexDecompositionShape() {
        // The task is only queued here. Its result arrives later and refreshes the widgets itself.
        tool.getActions().queueAction(convexDecompositionTask);
    }

    private GeometryData getCollisionMesh(Model model) {
        // Returns the selected source mesh reduced by the slider. A percent of 1 keeps the mesh;
        // otherwise the face count is scaled and raised to at least one triangle. For example,
        // 1000 faces at 0.25 target 250, and 3 faces at 0.1 give 0, which is raised to 1.
        GeometryData mesh = getSelectedGeometryData(model);
        if (mesh != null) {
            float percent = decimator.getPercent();
            if (percent != 1) {
                int targetTrianglesCount = (int) ((float) mesh.getFaceData().getNumFaces() * percent);
                targetTrianglesCount = MathFunc.max(targetTrianglesCount, 1);
                mesh = PhysicWorld.meshDecimator(mesh, targetTrianglesCount);
            }
        }
        return mesh;
    }


    private Vec3Array getCollisionHull(Model model) {
        GeometryData mesh = getSelectedGeometryData(model);
        if (mesh != null) {
            // The flag is true when the slider is below one half; for example, 0.4 gives true and
            // 0.5 gives false.
            Vec3Array convexMesh = PhysicWorld.optimizeConvexHull(mesh.getVertices().positions, decimator.getPercent() < 0.5);
            return convexMesh;
        }
        // Returns null when there is no source mesh, for example before any file has been
        // imported.
        return null;
    }

    private GeometryData getSelectedGeometryData(Model model) {
        // The game-object source uses the cached conversion of the model. The imported source uses
        // the last imported file, which is null until one has been read.
        return fromgameobject.isSelected() ? getRawCollisionMesh(model) : collisionMeshOpened;
    }

    /**
     * The model converted to geometry. It is built once per session on first use and cleared by
     * destroy.
     */
    private GeometryData collisionMesh;

    private GeometryData getRawCollisionMesh(Model model) {
        if (collisionMesh == null && model != null) {
            // Uses the last LOD level; for example, a model with three levels converts level 2.
            collisionMesh = PhysicUtil.modelToGeometry(model, model.getNumLodLevels() - 1);
        }
        return collisionMesh;
    }

    /**
     * Geometry from the last imported file. The import task sets it, and the selected-mesh lookup
     * reads it.
     */
    private GeometryData collisionMeshOpened;

    private void importCollisionMesh() {
        // Asks for a file, then reads it on the tool's action queue with its own asset manager and
        // converts LOD 0 to geometry. The shape is not rebuilt here; the apply button pulls
        // defaults again to use the new mesh.
        tool.getHud().openFile(new IAnswer<File>() {
            @Override
            public void onValid(final File file) {
                tool.getActions().queueAction(new Task<>(task -> {
                    ModelReaderSettings settings = new ModelReaderSettings();
                    settings.stream = new Stream(file.getPath());
                    AssetManager assets = Utils.simpleAssets();
                    Model model = IxleDex.get().read(assets, settings);
                    collisionMeshOpened = PhysicUtil.modelToGeometry(model, 0);
                    if (importcollabel != null) {
                        importcollabel.setText(settings.stream.getName());
                    }
                    return true;
                }));
            }
        }, WorldEditorTxt.openColMesh);
    }

    private void exportCollisionMesh() {
        // Builds a model from the rigid body's current collision shape. A null model means there
        // is nothing to export, and a message says so.
        Model model = preview.getCollisionModel(context.edit.getRigidBodyCollisionShape());
        if (model == null) {
            tool.getHud().show(WorldEditorTxt.collisionShapeNotAvailable);
            return;
        }

        tool.getHud().saveFileDialog(new IAnswer<File>() {
            @Override
            public void onValid(final File file) {
                // Written as OBJ on the action queue. Any exception is reported as a message, and
                // the task still returns true.
                tool.getActions().queueAction(new Task<>(task -> {
                    try {
                        ModelWriterSettings writerSettings = new ModelWriterSettings();
                        writerSettings.stream = new Stream(file.getPath());
                        new ObjWriter().write(model, writerSettings);
                        tool.getHud().show(WorldEditorTxt.collisionShapeExported);
                    } catch (Exception e) {
                        tool.getHud().show(WorldEditorTxt.collisionShapeExportError);
                    }
                    return true;
                }));
            }
        }, WorldEditorTxt.saveColMesh, "obj");
    }

    public final boolean onEscape() {
        // Handles escape in order: cancel a preview action, then leave edit mode, then, if there
        // are unsaved changes, ask before leaving. The answer chooses between built and original
        // assets, and the screen closes either way. With no changes the originals go back, and
        // false lets the caller handle the key.
        if (preview.cancelAction()) {
            return true;
        }
        if (editvolume.isSelected()) {
            exitEditMode();
            return true;
        }
        if (context.edit.isChanged()) {
            tool.getHud().askDialog(Dialogs.exitCollisionEditor, new IAnswer<Boolean>() {
                @Override
                public void onValid(Boolean exit) {
                    fireCallback(exit);
                    screenManager.exitScreen(modelCollisionStudio);
                }
            });
            return true;
        }
        fireCallback(false);
        return false;
    }

    private void fireCallback(boolean change) {
        // When change is true, the callback receives assets built from the edit. Otherwise it
        // receives the original assets, or onCancel when there were none.
        if (context.callback != null) {
            if (change) {
                context.callback.onValid(context.edit.buildCollisionShapeAsset());
            } else {
                if (context.collisionShapeAsset != null) {
                    context.callback.onValid(context.collisionShapeAsset);
                } else {
                    context.callback.onCancel();
                }
            }
        }
    }

    // endregion

    // region SELECT

    @Override
    public boolean preSelect(String jointName) {
        // Only records the hovered joint. Returning true accepts every pre-selection.
        preSelectedJoint = jointName;
        return true;
    }

    @Override
    public String getPreSelected() {
        return preSelectedJoint;
    }

    @Override
    public boolean select(String jointName) {
        // Picking a different joint loads its shape, or none, into the widgets; picking the same
        // joint again does nothing. Returns false only for a null name.
        if (jointName != null && !Objects.equals(selectedJoint, jointName)) {
            selectedJoint = jointName;
            setCurrentShapeEdit(context.edit.getShapeWithJoints(jointName));
        }
        return jointName != null;
    }

    @Override
    public String getSelected() {
        return selectedJoint;
    }

    @Override
    public boolean isAssigned(String jointName) {
        // A joint counts as assigned when the edit holds a shape bound to it.
        return context.edit.getShapeWithJoints(jointName) != null;
    }

    final ShapeEdit getCurrentShapeEdit() {
        return selectedShape;
    }

    private void setCurrentShapeEdit(ShapeEdit shapeEdit) {
        // The widgets are refreshed even when the shape is unchanged, so passing the current shape
        // resyncs the UI.
        if (selectedShape != shapeEdit) {
            selectedShape = shapeEdit;
        }
        syncUiFromSelected();
    }

    private void unselect() {
        selectedJoint = null;
        preSelectedJoint = null;
        setCurrentShapeEdit(null);
    }

    // endregion

    final boolean editing() {
        // Edit mode is read from the checkbox state itself.
        return editvolume.isSelected();
    }

    final void resetInstancePos() {
        // Puts the preview model back in its post-load pose, so shapes are attached and
        // manipulated relative to it.
        ModelInstance modelInstance = getModelInstance();
        if (modelInstance != null) {
            modelInstance.setTransform(defaultPos);
        }
    }

    @Override
    public void destroy(IGLApi api) {
        // Releases the preview's GL resources, then clears the panel's session state.
        preview.destroy(api);
        destroy();
    }

    private void destroy() {
        // Clears per-session state: cached meshes, selection, rotator, stored pose and animation
        // list. The preview is reset only under the condition below, and the import label is
        // blanked.
        collisionMesh = null;
        collisionMeshOpened = null;
        selectedJoint = null;
        preSelectedJoint = null;
        selectedShape = null;
        rotator = null;
        defaultPos.setIdentity();
        anims.setElements((Animation[]) null);

        // Not while another module is current or being opened: the world editor's UI reload for a
        // module opened over it drops this panel (and the preview takes the current module as the
        // world editor), and a module being built on the worker is not asked for from here.
        if (modelCollisionStudio != null && tool.isInitialized() && tool.getCurrentModule() == worldEditorModule) {
            preview.init(tool, null);
        }

        if (importcollabel != null) {
            importcollabel.setText(null);
        }

    }

    @BindAutoInit
    public final void widgetAutoInit() {

        bindTo(this);

        preview.setShowLoading(true);
        preview.setFocusable(true);
        compound.setTextObject(WorldEditorTxt.useCompound);
        selectjoint.setTextObject(WorldEditorTxt.selectAJoint);
        shapelabel.setTextObject(WorldEditorTxt.shape);
        typelabel.setTextObject(TTxt.type);
        convexdecompselectlabel.setTextObject(WorldEditorTxt.library);
        bwidthlabel.setTextObject(WorldEditorTxt.width);
        bheightlabel.setTextObject(WorldEditorTxt.height);
        bdepthlabel.setTextObject(WorldEditorTxt.depth);
        bcenterlabel.setTextObject(WorldEditorTxt.center);
        sradiuslabel.setTextObject(WorldEditorTxt.radius);
        scenterlabel.setTextObject(WorldEditorTxt.center);
        cradiuslabel.setTextObject(WorldEditorTxt.radius);
        cheightlabel.setTextObject(WorldEditorTxt.height);
        ccenterlabel.setTextObject(WorldEditorTxt.center);
        crotate.setTextObject(WorldEditorTxt.rotate);
        fromgameobject.setTextObject(WorldEditorTxt.colFromGameobject);
        editvolume.setTextObject(WorldEditorTxt.editValues);
        fromimported.setTextObject(WorldEditorTxt.colFromImported);
        applycol.setTextObject(TTxt.apply);
        importcol.setTextObject(TTxt.import_);
        exportcol.setTextObject(WorldEditorTxt.exportColMesh);
        restore.setTextObject(WorldEditorTxt.restore);
        hints.setTextObject(WorldEditorTxt.hintManipBox);
        tabs.setTabTitle(0, TTxt.volume);
        tabs.setTabTitle(1, TTxt.mass);
        dynamic.setTextObject(WorldEditorTxt.dynamic);
        masslabel.setTextObject(TTxt.mass);
        jointorient.setTextObject(WorldEditorTxt.jointOrient);
        decimatorlabel.setTextObject(WorldEditorTxt.meshDecimator);
        shapeadd.setTextObject(TTxt.add);
        shaperemove.setTextObject(TTxt.delete);

        RadioGroup group = new RadioGroup();
        group.add(fromgameobject);
        group.add(fromimported);
        group.setSelected(fromgameobject);

        // Each center field needs its own vector before syncMode reads from it or writes into it.
        bcenter.setVector(new Vec3());
        scenter.setVector(new Vec3());
        ccenter.setVector(new Vec3());

        convexdecompselect.setElements(ConvexDecompositionType.values());

        type.setElements(ShapeTypes.values());
        // A value of 1 means no decimation, so meshes are used whole until the slider is moved.
        decimator.setPercent(1);

        anims.addChangeListener(e -> {
            Animation motion = anims.getSelectedElement();
            if (motion == null) {
                return;
            }
            // Deferred until the model loads, so a motion chosen during loading still applies.
            getModelInstance().onLoad(m -> {
                m.getInternalModelIfLoaded().getAnimationContext().setAnimation(motion);
            });
        });

        compound.addChangeListener(e -> {
            if (compound.isValueAdjusting()) {
                syncCompoundFromUi();
            }
        });
        shapes.addChangeListener(e -> {
            if (shapes.isValueAdjusting()) {
                setCurrentShapeEdit(shapes.getSelectedElement());
            }
        });
        // Add only clears the selection. The new shape is created when a type is then picked in
        // the combo.
        shapeadd.addActionListener(e -> {
            setCurrentShapeEdit(null);
        });
        shaperemove.addActionListener(e -> {
            // Removes the current shape, rebuilds the body from the remaining shapes, refreshes
            // the list and clears the selection.
            ShapeEdit shapeEdit = getCurrentShapeEdit();
            if (shapeEdit != null) {
                context.edit.removeShape(shapeEdit);
                context.edit.initRigidBody();
                syncShapes();
                setCurrentShapeEdit(null);
            }
        });
        type.addChangeListener(e -> {
            if (this.type.isValueAdjusting()) {
                syncShapeTypeFromUi();
            }
        });
        convexdecompselect.addChangeListener(e -> {
            if (convexdecompselect.isValueAdjusting()) {
                syncShapeTypeFromUi();
            }
        });
        applycol.addActionListener(e -> {
            // Apply refits the shape from the current mesh source, shows the values and reattaches
            // the rebuilt body.
            syncValuesFromDefault();
            syncUiFromValues();
            syncShapeTypeFromUi();
        });
        bwidth.addChangeListener(e -> {
            if (bwidth.isValueAdjusting()) {
                syncValuesFromUi();
            }
        });
        bheight.addChangeListener(e -> {
            if (bheight.isValueAdjusting()) {
                syncValuesFromUi();
            }
        });
        bdepth.addChangeListener(e -> {
            if (bdepth.isValueAdjusting()) {
                syncValuesFromUi();
            }
        });
        bcenter.addChangeListener(e -> {
            if (bcenter.isValueAdjusting()) {
                syncValuesFromUi();
            }
        });
        sradius.addChangeListener(e -> {
            if (sradius.isValueAdjusting()) {
                syncValuesFromUi();
            }
        });
        scenter.addChangeListener(e -> {
            if (scenter.isValueAdjusting()) {
                syncValuesFromUi();
            }
        });
        cradius.addChangeListener(e -> {
            if (cradius.isValueAdjusting()) {
                syncValuesFromUi();
            }
        });
        cheight.addChangeListener(e -> {
            if (cheight.isValueAdjusting()) {
                syncValuesFromUi();
            }
        });
        ccenter.addChangeListener(e -> {
            if (ccenter.isValueAdjusting()) {
                syncValuesFromUi();
            }
        });
        editvolume.addChangeListener(e -> {
            if (editvolume.isValueAdjusting()) {
                if (editvolume.isSelected()) {
                    // Turning edit mode on first restores the model pose, so manipulation starts
                    // from the known pose.
                    resetInstancePos();
                }
                syncEditMode();
            }
        });
        syncbv.addChangeListener(e -> {
            syncSyncBvMode();
        });
        crotate.addActionListener(e -> {
            if (rotator != null) {
                rotator.rotate();
            }
        });
        restore.addActionListener(e -> {
            syncValuesFromDefault();
            syncUiFromValues();
        });
        exportcol.addActionListener(e -> {
            exportCollisionMesh();
        });
        importcol.addActionListener(e -> {
            importCollisionMesh();
        });
        dynamic.addChangeListener(e -> {
            syncMassPanel();
        });
        mass.addChangeListener(e -> {
            if (mass.isValueAdjusting()) {
                // The stored mass is the fallback when the field's text does not parse.
                float newMass = mass.getTextAsFloatOrSet(context.edit.getMass());
                context.edit.setMass(newMass);
            }
        });
        jointorient.addChangeListener(e -> {
            if (jointorient.isValueAdjusting()) {
                // Sets whether the current shape follows its joint's orientation, then reapplies
                // the transform and marks the edit changed.
                ShapeEdit shapeEdit = getCurrentShapeEdit();
                shapeEdit.shape.setOrientJoint(jointorient.isSelected());
                context.edit.syncTransform();
                context.edit.onChanged();
            }
        });

    }

    // region INNER CLASS

    class EditCallbackImpl implements CollisionPreviewPanel.EditCallback {

        /**
         * Manipulation callback installed while edit mode is on. The preview reads the selected
         * shape and its transform, and reports drags back through transform. Scale becomes new
         * dimensions and moves become positions in the shape's own space.
         */
        @Override
        public CollisionShape getCollisionShape() {
            return context.edit.getSelectedCollisionShape();
        }

        @Override
        public Transform getTransform(Transform out) {
            return context.edit.getSelectedTransform(out, true);
        }

        @Override
        public void transform(Transform newValue) {
            // Scale is applied to the live shape's dimensions as last rebuilt. Each reported scale
            // is therefore relative to that shape, not to the first frame of a drag.
            ShapeEdit shapeEdit = getCurrentShapeEdit();
            CollisionShape collisionShape = getCollisionShape();
            if (newValue.hasScale()) {
                switch (collisionShape.getType()) {
                    case box: {
                        // The box size is written into the shape's own size vector: the live size
                        // is read, then multiplied per axis. For example, 2×1×4 scaled by 1.5, 1,
                        // 0.5 becomes 3×1×2.
                        Vec3 scale = v1;
                        newValue.getScale(scale);
                        Box box = box_;
                        getCollisionShape().getBox(box); // original collision shape should not be modified
                        Vec3 newSize = (Vec3) shapeEdit.shape.getParam(CollisionShapeAsset.Param.size);
                        box.getSize(newSize);
                        newSize.multiply(scale);
                        context.edit.syncShape();
                        context.edit.onChanged();
                        bwidth.setText(Float.toString(newSize.x));
                        bheight.setText(Float.toString(newSize.y));
                        bdepth.setText(Float.toString(newSize.z));
                        break;
                    }
                    case sphere: {
                        Vec3 scale = v1;
                        newValue.getScale(scale);
                        Sphere sphere = sphere_;
                        getCollisionShape().getSphere(sphere);
                        float radius = sphere.getRadius();
                        // A sphere uses the mean scale. For example, radius 2 scaled by 1, 2, 3
                        // gives 2 × 2 = 4.
                        radius *= (scale.x + scale.y + scale.z) / 3.0f;
                        shapeEdit.shape.setParam(CollisionShapeAsset.Param.radius, radius);
                        context.edit.syncShape();
                        context.edit.onChanged();
                        sradius.setText(Float.toString(radius));
                        break;
                    }
                    case cylinder: {
                        Vec3 scale = v1;
                        newValue.getScale(scale);
                        Cylinder cylinder = cylinder_;
                        getCollisionShape().getCylinder(cylinder);
                        float height = cylinder.getHeight();
                        float radius = cylinder.getRadius();
                        // Cylinder height follows Y and radius follows the mean of X and Z. For
                        // example, radius 1 and height 4 with scale 2, 0.5, 2 give radius 2 and
                        // height 2.
                        height *= scale.y;
                        radius *= (scale.x + scale.z) / 2.0f;
                        shapeEdit.shape.setParam(CollisionShapeAsset.Param.radius, radius);
                        shapeEdit.shape.setParam(CollisionShapeAsset.Param.height, height);
                        context.edit.syncShape();
                        context.edit.onChanged();
                        cradius.setText(Float.toString(radius));
                        cheight.setText(Float.toString(height));
                        break;
                    }
                    case capsule: {
                        Vec3 scale = v1;
                        newValue.getScale(scale);
                        Capsule capsule = capsule_;
                        getCollisionShape().getCapsule(capsule);
                        float radius = capsule.getRadius();
                        radius *= (scale.x + scale.z) / 2.0f;
                        float height = capsule.getHeight();
                        height *= scale.y;
                        // Capsule height also loses twice the scaled radius times the Y shrink,
                        // and is clamped at 0. For example, radius 1, height 4 and scale 1, 0.5, 1
                        // give radius 1 and height 4×0.5 − 2×1×0.5 = 1.
                        height -= 2 * radius * (1 - scale.y);
                        height = MathFunc.max(height, 0);
                        shapeEdit.shape.setParam(CollisionShapeAsset.Param.radius, radius);
                        shapeEdit.shape.setParam(CollisionShapeAsset.Param.height, height);
                        context.edit.syncShape();
                        context.edit.onChanged();
                        cradius.setText(Float.toString(radius));
                        cheight.setText(Float.toString(height));
                        break;
                    }
                }
            }
            if (newValue.hasPosition()) {
                // The drag offset is added to the stored position. For a joint-bound shape, the
                // sum is passed through the inverse joint skin matrix, so the stored position
                // stays relative to that joint.
                Vec3 lePos = v1;
                Transform transform = t1;
                context.edit.getSelectedTransform(transform, false);
                transform.getPosition(lePos);
                Vec3 newPoss = v2;
                newValue.getPosition(newPoss);
                lePos.add(newPoss);
                String jointName = shapeEdit.shape.getJoint();
                if (jointName != null) {
                    Mat4x4 mJoint = ModelCollisionStudioPanel.this.mJoint;
                    SkeletonUtil.getJointSkinMatrix(mJoint, getModelInstance().getInternalModelIfLoaded(), jointName);
                    Mat4x4 m1 = ModelCollisionStudioPanel.this.m1;
                    m1.inverse(mJoint);
                    m1.multiply(lePos, lePos);
                }
                shapeEdit.shape.getPosition().set(lePos);
                context.edit.syncTransform();
                context.edit.onChanged();
                // Only the center field of the edited shape's type is updated.
                switch (collisionShape.getType()) {
                    case box: {
                        bcenter.getVector().set(lePos);
                        bcenter.onExternalSet();
                        break;
                    }
                    case sphere: {
                        scenter.getVector().set(lePos);
                        scenter.onExternalSet();
                        break;
                    }
                    case capsule:
                    case cylinder: {
                        ccenter.getVector().set(lePos);
                        ccenter.onExternalSet();
                        break;
                    }
                }
            }
        }

    }

    /**
     * Turns the current capsule or cylinder with the shape's own rotate, then reapplies the
     * transform and marks the edit changed. It is created only in edit mode for those two types.
     */
    class Rotator {

        void rotate() {
            getCurrentShapeEdit().shape.rotate();
            context.edit.syncTransform();
            context.edit.onChanged();
        }

    }

    /**
     * Values for convexdecompselect. Only HACD is tested by name, and every other value takes the
     * VHACD path.
     */
    enum ConvexDecompositionType {HACD, VHACD}

    /**
     * Direction of a syncMode call: defaults into the shape, widgets into the shape, or shape into
     * the widgets.
     */
    enum SyncMode {valuesFromDefault, valuesFromUi, uiFromValues}

    // endregion

}
