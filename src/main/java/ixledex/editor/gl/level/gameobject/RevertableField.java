/*
 * Puts a field name label in column 0 and a value widget in column 1, and lets the user revert the
 * value to its default from a popup menu on the label. The CustomField subclass supplies the value
 * logic; this panel only styles the label and wraps value changes between beforeChange and
 * afterChange. The popup and the "defaultI" font appear only while the value differs from its
 * default.
 */
package ixledex.editor.gl.level.gameobject;

import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

/**
 * Helper wrapper of a widget to be able to revert the widget changed to its default value.
 */
final class RevertableField extends Panel {

	static abstract class CustomField {
		final ChangeEventListener change;
		CustomField(ChangeEventListener change) {
			this.change = change;
		}
		public abstract void syncValue();
		public abstract LangString getFieldName();
		public abstract boolean isEditing();
		public abstract boolean isDefault();
		public abstract void revertToDefault();
	}

	private final CustomField field;
	private final Widget widget;
	private final Label label;
	private MenuPopup popup;
	final ChangeListener changeListener;

	/**
	 * @param field the edited field
	 * @param widget populated and bound to the data. The label of the field is automatically put left of the widget.
	 */
	public RevertableField(CustomField field, Widget widget) {
		this.field = field;
		this.widget = widget;

		// Only built here, not added to the widget; it syncs the value inside the
		// beforeChange/afterChange pair while the field is editing, and restyles the label on
		// every event.
		changeListener = event -> {
			if (this.field.isEditing()) {
				this.field.change.beforeChange();
				this.field.syncValue();
				this.field.change.afterChange();
			}
			syncStyle();
		};

		Label label = new Label();
		label.setTextObject(this.field.getFieldName());
		label.getConstraint().anchor = Anchor.Left;

		Menu menu = new Menu();
		menu.setTextObject(WorldEditorTxt.revertToDefault);
		menu.addActionListener(event -> revertToDefault());

		MenuPopup popup = new MenuPopup();
		popup.add(menu);
		label.setMenuPopup(popup);

		widget.getConstraint().gridX = 1;

		setInsets(0, 0, 0, 0);
		setLayout(new GridLayout());
		Constraint constraint = this.getConstraint();
		constraint.fillWidth = true;
		constraint.weightX = 1;
		add(label);
		add(widget);

		// Must be assigned before syncStyle, which reads the label field.
		this.label = label;
		syncStyle();
	}

	private void syncStyle() {
		// Caches the popup on the first call, while the label still holds it, because the label's
		// popup is cleared whenever the value is default and has to be restored later.
		if(popup == null)
			popup = label.getMenuPopup();
		boolean isDefault = field.isDefault();
		label.setFontName(isDefault ? "default" : "defaultI");
		label.setMenuPopup(isDefault ? null : popup);
	}

	public void revertToDefault() {
		// An already-default value is left untouched and fires no change notifications, but the
		// style is still synced.
		if (!field.isDefault()) {
			field.change.beforeChange();
			field.revertToDefault();
			field.change.afterChange();
		}
		syncStyle();
	}
}
