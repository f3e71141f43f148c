/*
 * Shows a name read from an IRenamer and offers a popup to edit it. The edit label opens the
 * popup, and each change in the popup field checks the name again. Apply renames through the
 * IRenamer, closes the popup and reloads the shown name. A renamer must be set before initName
 * runs or the popup is used, since both call it directly.
 */
package ixledex.tool.ui.widget;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/widget/name-widget.ui.xml")
public class NameWidget extends Panel{
	public static interface IRenamer {
		public String getName();
		public String getNamePrepender();
		public boolean isValid(String name);
		public void rename(String name);
	}
	@BindToName("renamer-nameedit")
	private Label nameEdit;
	@BindToName("renamer-nametext")
	private TextField nameText;
	@BindToName("renamer-namelabel")
	private Label nameLabel;
	@BindToName("renamerpopup")
	private Widget renamePopup;
	@BindToName("renamerpopup-name")
	private TextField popupname;
	@BindToName("renamerpopup-namelabel")
	private Label popupnamelabel;
	@BindToName("renamerpopup-apply")
	private Label popupapply;
	@BindToName("renamerpopup-error")
	private Label popuperror;
	private IRenamer renamer;
	
	@BindAutoInit
	public final void widgetAutoInit(){
		bindTo(this);
		nameLabel.setTextObject(TTxt.name);
		popupnamelabel.setTextObject(TTxt.rename);
		popupapply.setTextObject(TTxt.apply);
		renamePopup.setLocationRefWidget(this);
		nameEdit.addActionListener(a->{
			// The popup takes this widget's on-screen width.
			renamePopup.forceSize(getWidthOnScreen(), 0);
			renamePopup.setVisible(true);
		});
		popupname.addChangeListener(c->{
			update();
		});
		popupapply.addActionListener(a->{
			apply();
		});
	}
	
	public final void setRenamer(IRenamer r){
		// The name is loaded only when replacing an earlier renamer with another; the first
		// renamer needs an explicit initName call.
		boolean init = renamer!=null && r!=null;
		renamer = r;
		if(init) initName();
	}
	
	public final void initName(){
		String name = renamer.getName();
		String prepender = renamer.getNamePrepender();
		// The display field shows the prepender plus the name. The popup field holds the prepender
		// separately and only the bare name as its text. A null name disables editing.
		String prepended = prepender!=null? prepender+name: name;
		nameText.setText(prepended);
		popupname.setPrepender(prepender);
		popupname.setText(name);
		nameEdit.setEnabled(name!=null);
	}
	
	private void update(){
		String name = popupname.getFullText();
		// An empty, null or rejected name shows the nameInUse text and disables apply.
		boolean pass = name!=null && name.length()>0 && renamer.isValid(name);
		if(!pass){
			popuperror.setText(TTxt.nameInUse.get());
		}else{
			popuperror.setText(null);
		}
		popupapply.setEnabled(pass);
	}
	
	private void apply(){
		// Validates again first, so the rename happens only when the current text passes. Either
		// way the popup closes and the name is reloaded from the renamer.
		update();
		if(popupapply.isEnabled()){
			renamer.rename(popupname.getFullText());
		}
		renamePopup.setVisible(false);
		initName();
	}
}
