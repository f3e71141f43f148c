/*
 * Panel loaded from a widget layout resource that pairs a text field with a clear label. After
 * named children are bound in widgetAutoInit, the label is shown only while the field holds text,
 * and acting on it sets the field's text to null.
 */
package ixledex.tool.plugin.ui.widget;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/plugin/ui/widget/clearable-field.ui.json")
@SuppressWarnings("DesignForExtension")
public class ClearableField extends Panel
{

	/* Attributes */

	@BindToName("clearablefield-clear")
	private Label clear;

	@BindToName("clearablefield-clearTip")
	private Label clearTip;

	@BindToName("clearablefield-field")
	private TextField field;

	/* Constructor */

	public ClearableField()
	{

	}

	/* Access */

	public TextField getField() { return this.field; }

	public Label getClear() { return this.clear; }

	public Label getClearTip() { return this.clearTip; }

	@BindAutoInit
	public final void widgetAutoInit()
	{
		// Binding comes first because both listeners below dereference field and clear.
		this.bindTo(this);

		// field

		this.field.addChangeListener(event -> this.clear.setVisible(!this.field.getText().isEmpty()));

		// clear

		this.clear.addActionListener(event -> this.field.setText(null));
	}

}
