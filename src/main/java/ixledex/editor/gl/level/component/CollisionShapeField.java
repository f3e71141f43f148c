/*
 * Edits a CollisionShape field. The editor value is an array of CollisionShapeAsset descriptions,
 * changed in the model collision studio screen that the "edit" label opens, and the field value is
 * a physics shape built from them by createCollisionShape. The text field is read-only and shows
 * the shape type, "compound", or nothing. A valid result from the studio goes through set and then
 * update, while cancelling shows an abort dialog. Injected members are filled in the constructor.
 */
package ixledex.editor.gl.level.component;

import ixledex.assetrepo.gameobject.CollisionShapeAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.model.collision.ShapeEdit;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.Dialog;

import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.physics.CollisionShape;
import com.ixledex.physics.PhysicWorld;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

final class CollisionShapeField implements IFieldEditor {

	private final FieldEditContext<CollisionShape> field;

	@Inject
	private WorldEditorModule worldEditorModule;

	@Inject
	PluginTool tool;

	@Inject
	private ScreenController screenController;

	private TextField textField;

	public CollisionShapeField(final FieldEditContext<CollisionShape> field) {
		this.field = field;
		field.getWorldEditorModule().getTool().inject(this);
	}

	@Override
	public void initField() {
		// update from edit field
		final CollisionShapeAsset[] editorFieldValue = (CollisionShapeAsset[]) field.getEditorFieldValue();
		if (editorFieldValue != null)
			field.setFieldValue(createCollisionShape(editorFieldValue));
	}

	final void set(final CollisionShapeAsset[] collisionShapes) {
		// Compares arrays by reference, so any new array returned by the studio counts as a change
		// even with equal contents. onChangeReset is called before beforeChange.
		if ((CollisionShapeAsset[]) field.getEditorFieldValue() != collisionShapes) {
			field.onChangeReset();
			field.beforeChange();
			field.setEditorFieldValue(collisionShapes);
			initField();
			field.afterChange();
		}
	}

	/**
	 * Returns null when the edit level has no physics world, or when no description yields a
	 * shape. Each description is cloned before it is synced and scaled, so the editor value's own
	 * assets stay unchanged.
	 */
	private CollisionShape createCollisionShape(final CollisionShapeAsset[] collisionShapes) {
		final PhysicWorld physicWorld = worldEditorModule.getEditLevel().getPhysicWorld();
		if (physicWorld != null) {

			final GameObjectAsset gameObjectAsset = field.getGameObject();
			final ModelInstance gameObjectModel = gameObjectAsset.getGameObjectModel();
			final Model gameObjectModelBase;
			if (gameObjectModel != null) {
				gameObjectModelBase = gameObjectModel.getInternalModelIfLoaded();
			} else {
				gameObjectModelBase = null;
			}

			final CollisionShape collisionShape;
			final Transform worldTransform = new Transform();
			gameObjectAsset.getWorldTransform(worldTransform);

			// world scale, null when no scaling is needed
			Vec3 scale = new Vec3();
			worldTransform.getScale(scale);
			if (scale.isUnitVector())
				scale = null;

			CollisionShape initShape = null;
			for (final CollisionShapeAsset shapeFor : collisionShapes) {
				final CollisionShapeAsset shapeTo = shapeFor.clone();
				// Syncing to the model happens only when the game object's model is already
				// loaded.
				if (shapeTo.isSync() && gameObjectModelBase != null)
					shapeTo.sync(gameObjectModelBase);
				if (scale != null)
					shapeTo.scale(scale);
				final CollisionShape btShape = ShapeEdit.createCollisionShape(shapeTo, physicWorld);
				if (btShape != null) {
					final Transform tTo = new Transform();
					ShapeEdit.getTransform(tTo, shapeTo, gameObjectModelBase);
					// single shape or compound
					if (collisionShapes.length == 1) {
						btShape.setTransform(tTo);
						initShape = btShape;
					} else {
						if (initShape == null)
							initShape = physicWorld.createCompoundShape();
						initShape.addChildShape(tTo, btShape);
					}
				}
			}
			collisionShape = initShape;
			return collisionShape;
		} else {
			return null;
		}
	}

	@Override
	public Widget createWidget() {

		textField = new TextField();
		textField.setEditable(false);
		textField.setText(null);
		final Constraint constraint = textField.getConstraint();
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.weightX = 1f;

		final Label edit = new Label();
		edit.setStyle("labelWithButton-default");
		edit.setTextObject(WorldEditorTxt.edit);
		final Constraint requestConstraint = edit.getConstraint();
		requestConstraint.gridX = 1;
		requestConstraint.fillWidth = true;
		requestConstraint.fillHeight = true;
		edit.addActionListener(event -> {
			// The studio receives the game object and its current descriptions, which may be null.
			final CollisionShapeAsset[] collisionShapes = (CollisionShapeAsset[]) field.getEditorFieldValue();
			screenController.requestModelCollisionStudio(field.getGameObject(), collisionShapes, new IAnswer<CollisionShapeAsset[]>() {

				@Override
				public void onValid(final CollisionShapeAsset[] result) {
					set(result);
					update();
				}

				@Override
				public void onCancel() {
					tool.getHud().showDialog(Dialog.abord);
				}
			});
		});

		final Panel panel = new Panel();
		panel.setInsets(0, 0, 0, 0);
		panel.setLayout(new GridLayout());
		panel.add(textField);
		panel.add(edit);
		onExternalSet();
		return panel;
	}

	@Override
	public void onExternalSet() {
		update();
	}

	final void update() {
		final CollisionShapeAsset[] collisionShapeAssets = (CollisionShapeAsset[]) field.getEditorFieldValue();
		if (collisionShapeAssets != null) {
			// set to widget
			textField.setText(getCollisionShapeType(collisionShapeAssets));
		} else {
			// set to widget
			textField.setText(null);
		}
	}

	private String getCollisionShapeType(final CollisionShapeAsset[] collisionShapeAssets) {
		if (collisionShapeAssets == null)
			return null;
		// Zero descriptions give null, one gives its type's enum name, and more give "compound".
		switch (collisionShapeAssets.length) {
			case 0:
				return null;
			case 1:
				return collisionShapeAssets[0].getType().name();
			default:
				return "compound";
		}
	}

	@Override
	public void destroy(final IGLApi gl) {
	}

}
