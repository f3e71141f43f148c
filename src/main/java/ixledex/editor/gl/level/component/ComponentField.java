/*
 * Edits a field that refers to a component on another game object. The stored editor value is a
 * GameObjectAsset. The live value is that object's component of the field's class, resolved
 * through the owning game object's instance lookup. The picker widget offers only game objects
 * that carry such a component.
 */
package ixledex.editor.gl.level.component;

import ixledex.assetrepo.gameobject.ComponentAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.gl.level.gameobject.GameObjectWidget;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

final class ComponentField implements IFieldEditor {

    private final FieldEditContext<IComponent> field;

    private GameObjectWidget widget;

    public ComponentField(FieldEditContext<IComponent> field) {
        this.field = field;
    }

    @Override
    public void initField() {
        // Without an editor value the live reference stays as it is. With one, the asset is
        // resolved to a component, which may be null.
        if (field.hasEditorFieldValue()) {
            GameObjectAsset gameObject = getComponentAssetField();
            IComponent component = get(gameObject);
            field.setFieldValue(component);
        }
    }

    private GameObjectAsset getComponentAssetField() {
        GameObjectAsset componentAsset = ((GameObjectAsset) field.getEditorFieldValue());
        // The stored asset is mapped to the matching instance on the owning game object before any
        // component is looked up.
        componentAsset = field.getGameObject().getGameObjectInstance(componentAsset);
        return componentAsset;
    }

    private IComponent get(GameObjectAsset gameObject) {
        if (gameObject != null) {
            ComponentAsset componentAsset = gameObject.getComponent(field.getFieldClass());
            IComponent component = gameObject.getComponentOrScript(componentAsset);
            return component;
        }
        return null;
    }

    private void set(GameObjectAsset componentAsset) {
        IComponent newValue = get(componentAsset);
        IComponent currentValue = field.getFieldValue();
        // Identity is compared on the resolved components, not on the assets, so picking another
        // object with the same component does nothing.
        if (newValue != currentValue) {
            field.beforeChange();
            field.setEditorFieldValue(componentAsset);
            // The new live value comes from the editor value just stored, by re-running the
            // resolution in initField.
            initField();
            field.afterChange();
        }
    }

    @Override
    public Widget createWidget() {
        widget = new GameObjectWidget();
        // Game objects without a component of the field's class are hidden from the picker.
        widget.setFilter(gameObjectInstance -> gameObjectInstance.getComponent(field.getFieldClass()) != null);
        widget.init(field.getWorldEditorModule(), field.getWorldEditorModule().getEditLevel(), false);
        widget.addChangeListener(event -> {
            set(widget.get());
        });
        onExternalSet();
        return widget;
    }

    @Override
    public void onExternalSet() {
        widget.set(getComponentAssetField());
    }

    @Override
    public void destroy(IGLApi gl) {
    }
}
