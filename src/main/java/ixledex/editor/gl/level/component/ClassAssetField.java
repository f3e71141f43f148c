/*
 * Edits a ClassAsset field as a class name typed into a text field. Next to it is a reload button,
 * and a clickable hint that asks to open the script classpath screen appears when no script
 * classpath is configured. The editor value is the class name string, and initField wraps it in a
 * new ClassAsset. The @Inject members are filled by the inject call in the constructor, so
 * createWidget can use screenController and tool.
 */
package ixledex.editor.gl.level.component;

import ixledex.assetrepo.gameobject.ClassAsset;
import ixledex.editor.Settings;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;

import com.ixledex.font.Anchor;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;

import java.util.Objects;

final class ClassAssetField implements IFieldEditor {

	private final FieldEditContext<ClassAsset> field;

	@Inject
	private WorldEditorModule worldEditorModule;

	@Inject
	private ScreenController screenController;

	@Inject
	private PluginTool tool;

	private TextField textField;

	public ClassAssetField(final FieldEditContext<ClassAsset> field) {
		this.field = field;
		// Injection must happen here; the listeners built in createWidget dereference the injected
		// screenController and tool.
		field.getWorldEditorModule().getTool().inject(this);
	}

	@Override
	public void initField() {
		// update from edit field
		final String editorFieldValue = (String) field.getEditorFieldValue();
		if (editorFieldValue != null)
			field.setFieldValue(new ClassAsset(editorFieldValue));
	}

	private void set(final ClassAsset className) {
		// Objects.equals treats a null name and a null field value as equal, so clearing an
		// already empty field fires no change.
		if (!Objects.equals(className, (ClassAsset) field.getFieldValue())) {
			field.beforeChange();
			field.setEditorFieldValue(className != null ? className.name : null);
			initField();
			field.afterChange();
		}
	}

	@Override
	public Widget createWidget() {

		final Label scriptClasspathSet;
		// The hint exists only when no script classpath was set at the moment the widget was
		// built. Otherwise it stays null, and showSetScriptClasspath does nothing with it.
		if (this.field.getWorldEditorModule().getSettings().getScriptClasspath() == null) {
			scriptClasspathSet = new Label();
			scriptClasspathSet.setStyle("labelWithButton-default");
			scriptClasspathSet.setText(WorldEditorTxt.scriptClasspathSet.get());
			scriptClasspathSet.addActionListener(event -> screenController.requestOpenScriptClasspath());
			final Constraint l = scriptClasspathSet.getConstraint();
			// Places the hint on its own grid row, spanning the columns of the text field and the
			// reload button.
			l.gridY = -1;
			l.gridWidth = 2;
			l.fillWidth = true;
			l.anchor = Anchor.Left;
		} else
			scriptClasspathSet = null;

		textField = new TextField();
		textField.addChangeListener(event -> {
			// Only user edits are applied. After each one the hint is refreshed, so it hides once
			// a classpath has been configured in the meantime.
			if (textField.isValueAdjusting()) {
				final String className = textField.getText();
				set(className != null ? new ClassAsset(className) : null);
				// refresh the script classpath hint
				showSetScriptClasspath(scriptClasspathSet);
			}
		});
		final Constraint constraint = textField.getConstraint();
		constraint.fillWidth = true;
		constraint.fillHeight = true;
		constraint.weightX = 1f;

		final Button reloadRequest = new Button();
		// Clears the style and uses 24 by 24 sprites as the normal and hover backgrounds.
		reloadRequest.setStyle(null);
		reloadRequest.setInsets(0, 0, 0, 0);
		reloadRequest.setBackground(tool.getPluginUiResources()
				.createSprite("/ixledex/editor/gl/level/component/reload.png", 24, 24));
		reloadRequest.setBackgroundOver(tool.getPluginUiResources()
				.createSprite("/ixledex/editor/gl/level/component/reload-over.png", 24, 24));
		reloadRequest.setAutoPack(true);
		reloadRequest.addActionListener(event -> {
			// Reload re-applies the current field through onFieldSet without changing the name,
			// then refreshes the hint.
			field.onFieldSet();
			// refresh the script classpath hint
			showSetScriptClasspath(scriptClasspathSet);
		});
		final Constraint reloadConstraint = reloadRequest.getConstraint();
		reloadConstraint.gridX = 1;
		reloadConstraint.anchor = Anchor.Center;

		final Panel panel = new Panel();
		panel.setInsets(0, 0, 0, 0);
		panel.setLayout(new GridLayout());
		panel.add(textField);
		panel.add(reloadRequest);
		if (scriptClasspathSet != null)
			panel.add(scriptClasspathSet);
		onExternalSet();
		return panel;
	}

	@Override
	public void onExternalSet() {
		final String className;
		// Prefers the editor value and falls back to the name of the current ClassAsset, or null
		// if there is none.
		if (field.hasEditorFieldValue()) {
			className = (String) field.getEditorFieldValue();
		} else {
			final ClassAsset fieldValue = field.getFieldValue();
			className = fieldValue != null ? fieldValue.name : null;
		}
		// set to widget
		textField.setText(className);
	}

	/**
	 * Shows the hint only while the settings still have no script classpath.
	 */
	private void showSetScriptClasspath(final Label scriptClasspathSet) {
		final Settings settings = this.field.getWorldEditorModule().getSettings();
		if (scriptClasspathSet != null)
			scriptClasspathSet.setVisible(settings.getScriptClasspath() == null);
	}

	@Override
	public void destroy(final IGLApi gl) {
	}

}
