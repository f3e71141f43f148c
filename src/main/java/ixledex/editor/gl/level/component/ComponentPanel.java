/*
 * Panel for one component on a game object, with a row per editable field. Its fields are the
 * component's serializable fields plus, for a script component, those of the loaded script class.
 * Each row gets a revert-to-default menu unless it is a bank field. A change to the script class
 * reloads the script and rebuilds the sandboxed rows. Edits are bracketed by beforeChange, which
 * records on this panel's change tracker, and afterChange, which notifies the game object editor.
 */
package ixledex.editor.gl.level.component;

import ixledex.assetrepo.gameobject.ClassAsset;
import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.ScriptComponentSandbox;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.versioning.history.ChangeTracker;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.util.Array;

/**
 * A panel which shows a component with all its fields.
 */
public final class ComponentPanel extends FieldContainer implements ChangeEventListener {

    @Inject
    private Editor editor;

    private final String name;
    private final GameObjectAsset gameObject;
    private final ComponentAsset component;
    private final Class<? extends IComponent> componentClass;

    /**
     * Each panel gets its own tracker from the module; onChangeReset clears it.
     */
    private final ChangeTracker changeTracker;

    public ComponentPanel(WorldEditorModule worldEditorModule, GameObjectAsset gameObject, ComponentAsset component) {
        super(worldEditorModule);
        this.gameObject = gameObject;
        this.component = component;
        this.componentClass = component.getComponentClass();
        this.changeTracker = worldEditorModule.newChangeTracker();
        // The name is captured once at construction, so toString does not follow later changes to
        // the asset.
        this.name = component.toString();
        initFields();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    Array<FieldEdit> getFields() {
        Array<FieldEdit> fields = new Array<>();
        // Add fields of component..
        fields.addAll(getFields(componentClass, false));
        // ... and the ones of the attached script, if present
        if (componentClass == ScriptComponentSandbox.class) {
            // The sandbox class can be null before a script is loaded; then only the component's
            // own fields are listed.
            ScriptComponentSandbox scriptComponent = (ScriptComponentSandbox) gameObject.getComponent(component);
            Class<?> sandbox = scriptComponent.getSandboxClass();
            if (sandbox != null) {
                fields.addAll(getFields(sandbox, true));
            }
        }
        return fields;
    }

    @Override
    void initField(FieldEdit fieldEdit) {
        // A raw type, because fields of any value type pass through this one path.
        FieldEditContext fieldContext = FieldFactory.create(this, worldEditorModule, gameObject, component, fieldEdit);
        FieldPanel fieldPanel = registerField(fieldContext);

        if (!fieldContext.isBank()) {
            // Add revert to default menu item
            Menu revertToDefaultItem = new Menu();
            revertToDefaultItem.setTextObject(WorldEditorTxt.revertToDefault);
            revertToDefaultItem.addActionListener(actionEvent -> {
                // The change is bracketed even when revertToDefault reports nothing reverted. The
                // widget is refreshed only when a value actually changed.
                beforeChange();
                if (gameObject.revertToDefault(component, fieldEdit.getFieldName())) {
                    fieldPanel.onExternalSet();
                }
                afterChange();
            });

            MenuPopup menuPopup = new MenuPopup();
            menuPopup.add(revertToDefaultItem);

            fieldPanel.label.setMenuPopup(menuPopup);
        }

        // Applied once now and again after every set of this field.
        fieldPanel.syncStyle();

        // If sandbox field changes, update all sandboxed fields
        fieldContext.addFieldSetListener(changed -> {
            // Only a non-sandboxed field of type ClassAsset triggers a reload, such as the script
            // class selector. The component is then cast to ScriptComponentSandbox.
            if (!fieldEdit.sandboxed && fieldEdit.getFieldType() == ClassAsset.class) {
                ScriptComponentSandbox scriptComponent = (ScriptComponentSandbox) gameObject.getComponent(component);
                ScriptComponent oldScript = scriptComponent.getScript();
                // Reload the script and its fields
                ComponentFactory.initComponent(worldEditorModule, gameObject, component, null);
                // Rebuild the sandboxed field panels if the script changed
                if (oldScript != scriptComponent.getScript()) {
                    updateOnSandboxChange();
                }
            }
            fieldPanel.syncStyle();
        });
    }

    /**
     * Re-applies the stored values of only the collision shape editors on this panel to their live
     * fields.
     */
    public void syncCollision() {
        for (FieldPanel fieldPanel : fieldPanels) {
            IFieldEditor fieldEditor = fieldPanel.fieldEdit.getEditor();
            if (fieldEditor instanceof CollisionShapeField) {
                ((CollisionShapeField) fieldEditor).initField();
            }
        }
    }

    public final ComponentAsset getComponent() {
        return component;
    }

    public final void onChangeReset() {
        changeTracker.reset();
    }

    @Override
    public final void afterChange() {
        // Forwards to the game object editor rather than to the tracker.
        editor.getGameObjectEditor().afterChange();
    }

    @Override
    public final void beforeChange() {
        // Called before a value is mutated, so the tracker records each edit ahead of time.
        changeTracker.onChange();
    }
}
