/*
 * Edits a field that references another game object. The stored editor value is a GameObjectAsset,
 * which is resolved against this field's game object with getGameObjectInstance; the live field
 * then receives the resolved asset's GameObject, or null.
 */
package ixledex.editor.gl.level.component;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.gl.level.gameobject.GameObjectWidget;

import com.ixledex.gamekit.GameObject;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

final class GameObjectField implements IFieldEditor {

	private final FieldEditContext<GameObject> field;

	private GameObjectWidget widget;

	public GameObjectField (FieldEditContext<GameObject> field) {
		this.field = field;
	}

	/**
	 * Runs only when a value is stored; if the stored asset resolves to nothing, null is written
	 * to the live field.
	 */
	public void initField () {
		if (field.hasEditorFieldValue()) {
			GameObjectAsset asset = getComponentAssetField();
			GameObject value = get(asset);
			field.setFieldValue(value);
		}
	}

	private GameObjectAsset getComponentAssetField () {
		GameObjectAsset editValue = field.getEditorFieldValue();
		return field.getGameObject().getGameObjectInstance(editValue);
	}

	private GameObject get (GameObjectAsset value) {
		return value != null ? value.get() : null;
	}

	/**
	 * Compares the resolved GameObject by reference with the live value, and returns early when
	 * they are the same object.
	 */
	private void set (GameObjectAsset value) {
		if (get(value) == field.getFieldValue()) {
			return;
		}

		field.beforeChange();
		field.setEditorFieldValue(value);
		initField();
		field.afterChange();
	}

	public Widget createWidget() {
		widget = new GameObjectWidget();
		widget.init(field.getWorldEditorModule(), field.getWorldEditorModule().getEditLevel(), true);
		widget.addChangeListener(event -> {
			if (widget.isValueAdjusting()) {
				set(widget.get());
			}
		});
		onExternalSet();
		return widget;
	}

	public void onExternalSet () {
		// The widget shows the resolved instance asset, not the raw stored one.
		widget.set(getComponentAssetField());
	}

	@Override
	public void destroy (IGLApi gl) {
	}
}
