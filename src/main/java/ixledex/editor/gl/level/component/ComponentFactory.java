/*
 * Static helpers that add, initialize and remove components on a GameObjectAsset. Field editors
 * are built off-screen through FieldFactory. Initialization runs in two passes: script components
 * first get their class name and sandbox, then every stored field value is pushed into the runtime
 * object. Removal and destruction release ModelComponent model instances asynchronously.
 */
package ixledex.editor.gl.level.component;

import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.Sandbox;
import ixledex.assetrepo.gameobject.ScriptComponentSandbox;
import ixledex.editor.WorldEditorModule;

import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.model.ModelInstance;

public class ComponentFactory {

    private ComponentFactory() {
    }

    /**
     * Adds a new component to the game object
     *
     * @param gameObject the game object to add the component to
     * @param componentClass the component type to add
     */
    public static ComponentAsset addComponent(WorldEditorModule worldEditorModule, GameObjectAsset gameObject, Class<? extends IComponent> componentClass) {
        // The asset is keyed by the component's fully qualified class name. Render options are
        // applied by the overload below.
        ComponentAsset componentAsset = new ComponentAsset(componentClass.getName());
        addComponent(worldEditorModule, gameObject, componentAsset);
        return componentAsset;
    }

    /**
     * Adds a prepared component to the game object
     *
     * @param componentAsset component asset to add
     */
    public static void addComponent(WorldEditorModule worldEditorModule, GameObjectAsset gameObjectAsset, ComponentAsset componentAsset) {
        // The runtime component is looked up only after the asset is added. A ModelComponent then
        // receives the editor's render options.
        gameObjectAsset.addComponent(componentAsset);
        IComponent component = gameObjectAsset.getComponent(componentAsset);
        if (component instanceof ModelComponent) {
            ((ModelComponent) component).modelInstance.renderOptions = worldEditorModule.getSettings().getRenderOptions();
        }
    }

    /**
     * Script classes are loaded for every component before any fields are set, so getFieldEdit
     * later sees the script class and its sandboxed fields.
     */
    public static void initComponents(WorldEditorModule worldEditorModule, GameObjectAsset gameObjectAsset, Sandbox sandbox) {
        // First init sandbox and script class for all components
        for (ComponentAsset componentAsset : gameObjectAsset.getComponents()) {
            initComponentScript(worldEditorModule, gameObjectAsset, componentAsset, sandbox);
        }

        // Then init fields
        for (ComponentAsset componentAsset : gameObjectAsset.getComponents()) {
            initComponentFields(worldEditorModule, gameObjectAsset, componentAsset);
        }
    }

    public static void initComponent(WorldEditorModule worldEditorModule, GameObjectAsset gameObjectAsset, ComponentAsset componentAsset, Sandbox sandbox) {
        initComponentScript(worldEditorModule, gameObjectAsset, componentAsset, sandbox);
        initComponentFields(worldEditorModule, gameObjectAsset, componentAsset);
    }

    private static void initComponentScript(WorldEditorModule worldEditorModule, GameObjectAsset gameObjectAsset, ComponentAsset componentAsset, Sandbox sandbox) {
        // Only the exact ScriptComponentSandbox class is handled here. Subclasses are not.
        if (componentAsset.getComponentClass() == ScriptComponentSandbox.class) {
            ScriptComponentSandbox component = (ScriptComponentSandbox) gameObjectAsset.getComponent(componentAsset);
            // The "className" field editor must exist before the script can load. If it is missing
            // or its creation fails, no sandbox is attached and loadScript is skipped.
            IFieldEditor fieldEditor = getFieldEditor(worldEditorModule, gameObjectAsset, componentAsset, "className");
            if (fieldEditor != null) {
                fieldEditor.initField();
                // A null sandbox means a fresh project sandbox for this component, as
                // ComponentPanel requests when the script class changes.
                component.setSandbox(gameObjectAsset, sandbox == null ? worldEditorModule.getProject().newSandbox() : sandbox, worldEditorModule.getProject());
                component.loadScript();
            }
        }
    }

    private static void initComponentFields(WorldEditorModule worldEditorModule, GameObjectAsset gameObjectAsset, ComponentAsset componentAsset) {
        // Load runtime object
        IComponent component = gameObjectAsset.getComponent(componentAsset);

        if (component instanceof ModelComponent) {
            ModelComponent modelComponent = (ModelComponent) component;
            modelComponent.modelInstance.renderOptions = worldEditorModule.getSettings().getRenderOptions();
        }

        // Each stored field name without a matching editable field is skipped silently.
        for (String fieldName : componentAsset.fieldNames()) {
            IFieldEditor fieldEditor = getFieldEditor(worldEditorModule, gameObjectAsset, componentAsset, fieldName);
            if (fieldEditor != null) {
                fieldEditor.initField();
            }
        }
    }

    /**
     * The return type is an unchecked generic. A caller expecting a particular editor class gets a
     * ClassCastException if FieldFactory builds a different one.
     */
    private static <T extends IFieldEditor> T getFieldEditor(WorldEditorModule worldEditorModule, GameObjectAsset gameObjectAsset, ComponentAsset componentAsset, String fieldName) {
        FieldEdit fieldEdit = getFieldEdit(gameObjectAsset, componentAsset, fieldName);
        if (fieldEdit == null) {
            return null;
        }

        T fieldEditor;
        try {
            fieldEditor = FieldFactory.create(worldEditorModule, gameObjectAsset, componentAsset, fieldEdit);
        } catch (Throwable t1) {
            worldEditorModule.getTool().getHud().showError(t1);
            return null;
        }

        return fieldEditor;
    }

    private static FieldEdit getFieldEdit(GameObjectAsset gameObjectAsset, ComponentAsset componentAsset, String fieldName) {
        // For script components this resolves to the loaded script's class, so script fields are
        // found by name as well.
        Class<?> componentOrScript = gameObjectAsset.getComponentOrScript(componentAsset).getClass();

        for (FieldEdit fieldEdit : FieldContainer.getFields(componentOrScript, false)) {
            if (fieldName.equals(fieldEdit.getFieldName())) {
                return fieldEdit;
            }
        }

        return null;
    }

    /**
     * Removes a component from game object
     */
    public static void removeComponent(GameObjectAsset gameObjectAsset, ComponentAsset componentAsset) {
        // The asset is detached first, and then its runtime component's GL resources are released.
        IComponent component = gameObjectAsset.removeComponent(componentAsset);
        // Dispose gl resources
        destroyComponent(component);
    }

    /**
     * Destroys a game object and its components
     */
    public static void destroyComponents(GameObject gameObject) {
        // The components are still read back from the game object after destroyNow, so their
        // models are disposed as well.
        gameObject.destroyNow();
        for (IComponent component : gameObject.getComponents()) {
            destroyComponent(component);
        }
    }

    /**
     * Disposes opengl resources.
     */
    private static void destroyComponent(IComponent destroyed) {
        if (destroyed instanceof ModelComponent) {
            ModelComponent modelComponent = (ModelComponent) destroyed;
            // Dispose model
            ModelInstance model = modelComponent.modelInstance;
            if (model != null) {
                // Components without a model instance need no disposal.
                model.destroyAsync();
            }
        }
    }

    /**
     * Adds a ModelComponent. If modelInRepo is present, the model is set.
     */
    public static void createModelComponent(WorldEditorModule worldEditorModule, GameObjectAsset gameObjectAsset, ModelInRepo modelInRepo) {
        ComponentAsset componentAsset = ComponentFactory.addComponent(worldEditorModule, gameObjectAsset, ModelComponent.class);
        if (modelInRepo != null) {
            // The editor from getModelInstanceField is used directly; setFromModel is called with
            // false.
            ModelInstanceField field = getModelInstanceField(worldEditorModule, gameObjectAsset, componentAsset);
            field.setFromModel(modelInRepo, false);
        }
        // No refresh here: the only caller fills a new game object before Actions sends its add
        // event, and the level tree has no node for it until then.
    }

    /**
     * Adds a ModelComponent. If sourceGameObject is present, a model reference is set.
     */
    public static void createModelComponent(WorldEditorModule worldEditorModule, GameObjectAsset gameObjectAsset, GameObjectAsset sourceGameObject) {
        ComponentAsset componentAsset = ComponentFactory.addComponent(worldEditorModule, gameObjectAsset, ModelComponent.class);
        if (sourceGameObject != null) {
            ModelInstanceField field = getModelInstanceField(worldEditorModule, gameObjectAsset, componentAsset);
            field.setFromGameObject(sourceGameObject, false);
        }
        // Unlike the overload above, the game object is refreshed immediately after its model
        // reference is set.
        worldEditorModule.getNotifier().syncGameObject(gameObjectAsset, IAssetListener.SyncEvent.refresh);
    }

    private static ModelInstanceField getModelInstanceField(WorldEditorModule worldEditorModule, GameObjectAsset gameObjectAsset, ComponentAsset componentAsset) {
        return getFieldEditor(worldEditorModule, gameObjectAsset, componentAsset, "modelInstance");
    }
}
