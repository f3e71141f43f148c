/*
 * Lays out one field as a grid row: a label in column 0 and the editor's widget in column 1 at the
 * same gridY, with the widget taking the extra width. The label gets a tooltip when the field has
 * a description, and syncStyle switches it to an italic font with a revert popup when the stored
 * value is overridden.
 */
package ixledex.editor.gl.level.component;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Widget;

final class FieldPanel {

	public final FieldEditContext<?> fieldEdit;

	public final Label label;
	public final Widget widget;

	private MenuPopup revertPopupCache;

	public FieldPanel(FieldEditContext<?> fieldEdit, int gridY) {
		this.fieldEdit = fieldEdit;

		FieldEdit f = fieldEdit.getFieldInfo();
		label = new Label();
		label.setText(f.displayName);
		Constraint constraint = label.getConstraint();
		constraint.gridY = gridY;
		constraint.anchor = Anchor.Left;

		// The tooltip is skipped for a null or empty description.
		if (f.displayDescription != null && f.displayDescription.length() > 0) {
			Label tooltip = new Label();
			tooltip.setText(f.displayDescription);
			tooltip.setStyle("labelWithBorder-default");
			label.setTooltip(tooltip);
		}

		widget = fieldEdit.getEditor().createWidget();
		Constraint constraint1 = widget.getConstraint();
		constraint1.gridX = 1;
		constraint1.gridY = gridY;
		constraint1.fillWidth = true;
		constraint1.fillHeight = true;
		constraint1.weightX = 1;
	}

	/**
	 * initField copies the stored editor value into the live object first, so the widget refresh
	 * and style that follow reflect it.
	 */
	public void onExternalSet() {
		fieldEdit.getEditor().initField();
		fieldEdit.getEditor().onExternalSet();

		syncStyle();
	}

	public void syncStyle() {
		// The label's original popup is captured once, because syncStyle may clear it, and it is
		// needed again when the field stops being default.
		if (revertPopupCache == null) {
			revertPopupCache = label.getMenuPopup();
		}
		// A field also counts as default when the game object extends nothing, so it gets no
		// revert option.
		boolean isDefault = fieldEdit.isEditorFieldValueDefault() || fieldEdit.getGameObject().getExtend() == null;
		label.setFontName(isDefault ? "default" : "defaultI");
		label.setMenuPopup(isDefault ? null : revertPopupCache);
	}

	public String getFieldName () {
		return fieldEdit.getFieldInfo().getFieldName();
	}
}
