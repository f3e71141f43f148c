/*
 * Edits a ModelInstance field whose editor value records its source. The source is either a
 * ModelInRepo from the repository or a GameObjectAsset whose model is copied. The field value is
 * one ModelInstance that is re-instantiated in place from the chosen source rather than replaced.
 * The widget shows the source in a read-only text field, a "..." button that asks the screen
 * controller to pick a repository model, and a "+" button that opens an InstanceEditPanel popup
 * preset with the current source. Both buttons go through setFromModel or setFromGameObject, then
 * update refreshes the text.
 */
package ixledex.editor.gl.level.component;

import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.component.model.InstanceEdit;
import ixledex.editor.gl.level.component.model.InstanceEditPanel;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.Dialog;

import com.ixledex.font.Anchor;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

final class ModelInstanceField implements IFieldEditor {

	private final FieldEditContext<ModelInstance> field;

	/**
	 * These fields are filled by the tool's inject call in the constructor and stay null until
	 * then.
	 */
	@Inject
	private WorldEditorModule worldEditorModule;
	@Inject
	private ScreenController screenController; 
	@Inject
	PluginTool tool;
	
	private TextField textField;
	
	public ModelInstanceField(FieldEditContext<ModelInstance> field) {
		this.field = field;
		// Injection must happen here, before createWidget uses screenController, tool and
		// worldEditorModule.
		field.getWorldEditorModule().getTool().inject(this);
	}
	
	@Override
	public final void initField() {
		// Assumes a non-null field value. An editor value of any other type leaves the value
		// unchanged.
		ModelInstance val = field.getFieldValue();
		Object editVal = field.getEditorFieldValue();
		if (editVal instanceof ModelInRepo) {
			ModelInRepo modelInRepo = (ModelInRepo)editVal;
			val.instanciate(modelInRepo.getAsyncModel());
		} else if (editVal instanceof GameObjectAsset) {
			GameObjectAsset gameObject = (GameObjectAsset)editVal;
			val.instanciate(gameObject.getGameObjectModel());
		}
	}

	/**
	 * triggerSetValue only decides whether beforeChange and afterChange wrap the update; the
	 * instance, editor value and onFieldSet are updated either way.
	 */
	final void setFromModel(ModelInRepo modelInRepo, boolean triggerSetValue) {
		ModelInstance modelInstance = field.getFieldValue();
		if (modelInstance == null) {
			throw new IllegalStateException("The field of should be final and assigned with default value 'new ModelInstance()'");
		}
		ModelInRepo cur = worldEditorModule.getModelInRepo(modelInstance.getFromModel());
		// Identity comparison, so picking the model the instance already comes from does nothing.
		if (cur != modelInRepo) {
			if (triggerSetValue) {
				field.beforeChange();
			}
			modelInstance.instanciate(modelInRepo.getAsyncModel());
			field.setEditorFieldValue(modelInRepo);
			field.onFieldSet();
			if (triggerSetValue) {
				field.afterChange();
			}
		}
	}

	final void setFromGameObject(GameObjectAsset g, boolean triggerSetValue) {
		ModelInstance modelInsta = field.getFieldValue();
		ModelInstance gameObjectInsta = g.getGameObjectModel();
		
		// Identity comparison, so picking the same game object again does nothing.
		if (gameObjectInsta != modelInsta.getFromInstance()) {
			if (triggerSetValue) {
				field.beforeChange();
			}
			modelInsta.instanciate(gameObjectInsta);
			field.setEditorFieldValue(g);
			field.onFieldSet();
			if (triggerSetValue) {
				field.afterChange();
			}
		}
	}
	
	
	@Override
	public Widget createWidget() {
		textField = new TextField();
		textField.setEditable(false);
		// Stays empty until the onExternalSet call at the end of this method fills it.
		textField.setText(null);
		Constraint textFieldPos = textField.getConstraint();
		textFieldPos.fillWidth = true;
		textFieldPos.fillHeight = true;
		textFieldPos.weightX = 1.0f;
		
		Label select = new Label();
		select.setStyle("labelWithButton-default");
		select.setText("...");
		Constraint selectPos = select.getConstraint();
		selectPos.gridX = 1;
		selectPos.fillWidth = true;
		selectPos.fillHeight = true;
		select.addActionListener((e) ->{
			screenController.requestSelectModel(new IAnswer<ModelInRepo>() {
				@Override
				public void onValid(ModelInRepo answer) {
					setFromModel(answer, true);
					update();
				}
	
				@Override
				public void onCancel() {
					// Cancelling leaves the field unchanged and shows Dialog.abord.
					tool.getHud().showDialog(Dialog.abord);
				}
			});
		});

		Label add = new Label();
		add.setStyle("labelWithButton-default");
		add.setText("+");
		Constraint addPos = add.getConstraint();
		addPos.gridX = 2;
		addPos.fillWidth = true;
		addPos.fillHeight = true;
		
		final Panel panel = new Panel();
		panel.setInsets(0, 0, 0, 0);
		panel.setLayout(new GridLayout());
		panel.add(textField);
		panel.add(select);
		panel.add(add);

		// Created once per widget and attached as the panel's popup. It stays hidden until "+" is
		// clicked.
		final InstanceEditPanel editInstancePanel = InstanceEditPanel.create(worldEditorModule, field.getGameObject(), new IAnswer<InstanceEdit>() {

			@Override
			public void onValid(InstanceEdit answer) {
				// A modelInRepo answer wins when both are set, and an answer with neither changes
				// nothing.
				if (answer.modelInRepo != null) {
					setFromModel(answer.modelInRepo, true);
					update();
				} else if (answer.duplicate != null) {
					setFromGameObject(answer.duplicate, true);
					update();
				}
			}
			
		});
		editInstancePanel.setStyle("panelWithBorder-default");
		editInstancePanel.setInsets(0, 0, 0, 0);
		editInstancePanel.setLocationAnchor(Anchor.TopLeft);
		editInstancePanel.setLocationRefWidget(panel);
		editInstancePanel.setLocationRefAnchor(Anchor.BotLeft);
		editInstancePanel.setVisible(false);
		panel.setPopup(editInstancePanel);
		
		add.addActionListener((e) -> {
			InstanceEdit edit = new InstanceEdit();
			
			ModelInstance val = field.getFieldValue();
			// Presets the popup with the current source: either the repository model, or the game
			// object in the edit level whose model instance this value copies.
			if (val.isCreatedFromModel()) {
				edit.modelInRepo = worldEditorModule.getModelInRepo(val.getFromModel());
			} else {
				edit.duplicate = worldEditorModule.getEditLevel().get().getGameObjectFromModelInstance(val.getFromInstance());
			}
			 
			// popup
			InstanceEditPanel popup = (InstanceEditPanel) panel.getPopup();
			popup.set(edit);
			
			// The popup's width follows the panel's viewport, and the height argument is 0.
			int width = panel.getViewportInternal().width;
			popup.forceSize(width, 0);
			popup.setVisible(true);
		});
		
		onExternalSet();
		
		return panel;
	}

	@Override
	public void onExternalSet() {
		update();
	}
	
	final void update() {
		// Cleared first so that a null editor value, or one of another type, shows empty text.
		// Example: a game object with ID "door" shows as "GameObject:door".
		textField.setText(null);
		Object editVal = field.getEditorFieldValue();
		if (editVal instanceof ModelInRepo) {
			ModelInRepo modelInRepo = (ModelInRepo)editVal;
			textField.setText(modelInRepo.getID());
		} else if (editVal instanceof GameObjectAsset) {
			GameObjectAsset gameObject = (GameObjectAsset)editVal;
			textField.setText("GameObject:"+gameObject.getID());
		}
	}

	@Override
	public void destroy(IGLApi api) {
		
	}
}
