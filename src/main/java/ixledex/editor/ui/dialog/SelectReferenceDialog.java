/*
 * Dialog content that lists strings as check boxes and reports the checked ones to a callback.
 * init fills the panel and keeps the callback; the HUD then calls onChoose, where OK collects the
 * checked texts and Cancel reports onCancel. The select-all and select-none labels tick or clear
 * every box.
 */
package ixledex.editor.ui.dialog;

import ixledex.editor.WorldEditorTxt;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.i18n.LangString;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.HashSet;
import java.util.Set;

@WidgetXml("/ixledex/editor/ui/selectreference-dialog.ui.xml")
public class SelectReferenceDialog extends Hud.MessageBoxContent {
    @BindToName("selectreference-all")
    private com.ixledex.ui.widget.Label all;

    @BindToName("selectreference-none")
    private com.ixledex.ui.widget.Label none;

    @BindToName("selectreference-label")
    private com.ixledex.ui.widget.Label label;

    @BindToName("selectreference-panel")
    private Panel panel;

    private IAnswer<Set<String>> callback;

    public void init(LangString message, Set<String> fragments, IAnswer<Set<String>> callback) {
	this.callback = callback;

	label.setTextObject(message);

	// Clearing first stops boxes from a previous init from piling up when the dialog is reused.
	panel.removeAll();
	int i = 0;
	for(String item : fragments) {
	    CheckBox checkbox = new CheckBox(new Label());
	    checkbox.setText(item);

	    // Boxes get gridY 0, -1, -2 and so on, in the set's iteration order.
	    checkbox.getConstraint().gridY = -i;

	    panel.add(checkbox);

	    i++;
	}
	
    }

    @Override
    public MessageBox.MessageType getMessageType() {
	return MessageBox.MessageType.OkCancel;
    }

    @Override
    public boolean onChoose(MessageBox.MessageType type, MessageBox.MessageResult result) {
	// Yes applies the checked items and No cancels; any other result throws.
	switch(result) {
	    case Yes: return apply(true);
	    case No: return apply(false);
	    default: throw new IllegalStateException();
	}
    }

    private boolean apply(boolean answer) {
	if(answer) {
	    Set<String> set = new HashSet<>();
	    // Each child is cast to CheckBox, which holds as long as only init adds widgets to the
	    // panel. Because the texts come from a Set, the result has no duplicates; an empty set
	    // means nothing was checked.
	    for(int i=0;i<panel.getNumWidgets();i++) {
		CheckBox checkbox = (CheckBox) panel.getWidget(i);
		if(checkbox.isSelected()) {
		    set.add(checkbox.getText());
		}
	    }
	    callback.onValid(set);
	}
	else {
	    callback.onCancel();
	}

	// Returning true in both cases reports the choice as handled.
	return true;
    }

    @Override
    public void init(MessageBox messageBox) {
    }

    @BindAutoInit
    public final void widgetAutoInit() {
	bindTo(this);

	all.setTextObject(WorldEditorTxt.selectAll);
	none.setTextObject(WorldEditorTxt.unselectAll);

	// Both actions go over the panel's current boxes, so they work on whatever the last init put
	// there.
	all.addActionListener(a -> {
	    for(int i=0;i<panel.getNumWidgets();i++) {
		CheckBox item = (CheckBox) panel.getWidget(i);
		item.setSelected(true);
	    }
	});
	none.addActionListener(a -> {
	    for(int i=0;i<panel.getNumWidgets();i++) {
		CheckBox item = (CheckBox) panel.getWidget(i);
		item.setSelected(false);
	    }
	});
    }
}
