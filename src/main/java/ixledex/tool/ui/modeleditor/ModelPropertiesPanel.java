/*
 * Shows and edits a model's level-of-detail distance, bounding-volume drawing and face-culling
 * flags in a panel laid out from an XML resource. widgetAutoInit sets up labels and change
 * listeners on the annotated widget fields, and init attaches a model and fills the widgets from
 * it. Each listener returns early unless the widget reports isValueAdjusting, so filling the
 * widgets from init is not written back into the model. The propagate checkbox is read at change
 * time and passed along with every bounding-volume and culling change.
 */
package ixledex.tool.ui.modeleditor;

import ixledex.tool.plugin.action.impl.model.SetDrawBoundingVolumeAction;
import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.model.Model;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/modeleditor/model-properties.ui.xml")
public class ModelPropertiesPanel extends Panel {

	@BindToName("modelproperties-bv")
	private CheckBox bv;
	
	@BindToName("modelproperties-cullback")
	private CheckBox cullback;
	
	@BindToName("modelproperties-cullfront")
	private CheckBox cullfront;
	
	@BindToName("modelproperties-lod")
	private TextField lod;

	@BindToName("modelproperties-lodlabel")
	private Label lodlabel;
	
	@BindToName("modelproperties-propagate")
	private CheckBox propagate;

	private Model model;

	private ModelEditor modelEditor;
	
	
	
	public void init(ModelEditor modelEditor, Model model) {
		this.modelEditor = modelEditor;
		this.model = model;
		// A null model leaves the panel empty: the text is cleared and the checkboxes are unticked
		// and disabled.
		boolean enabled = model != null;
		if(enabled) {
			lod.setText(Float.toString(model.getLodDistance()));	
			bv.setSelected(model.isDrawBoundingVolume());
			cullback.setSelected(model.isCullBackFace());
			cullfront.setSelected(model.isCullFrontFace());
		} else {
			lod.setText(null);
			bv.setSelected(false);
			cullback.setSelected(false);
			cullfront.setSelected(false);
		}
		bv.setEnabled(enabled);
		cullback.setEnabled(enabled);
		cullfront.setEnabled(enabled);
	}
	
	@BindAutoInit
	public final void widgetAutoInit() {

		// Called first, since every later line here uses the annotated widget fields.
		bindTo(this);

		lodlabel.setTextObject(TTxt.lodDistance);
		bv.setTextObject(TTxt.showModelBV);
		cullback.setTextObject(TTxt.cullBack);
		cullfront.setTextObject(TTxt.cullFront);
		propagate.setTextObject(TTxt.propagateToChilds);
		
		lod.addChangeListener((ChangeEvent e) -> {
			// The lod listener also stops when no model is attached, so typing into an empty panel
			// changes nothing.
			if(!lod.isValueAdjusting() || model == null)
				return;
			// The current distance is passed as the fallback for text that does not read as a
			// float.
			model.setLodDistance(lod.getTextAsFloatOrSet(model.getLodDistance()));
		});
		
		bv.addChangeListener((ChangeEvent e) -> {
			if(!bv.isValueAdjusting())
				return;
			// The bounding-volume change goes through an action run on the tool's current module,
			// while the culling flags below are set directly on the model.
			new SetDrawBoundingVolumeAction(model, bv.isSelected(), propagate.isSelected()).run(modelEditor.getTool().getCurrentModule());
		});
		
		cullback.addChangeListener((ChangeEvent e) -> {
			if(!cullback.isValueAdjusting())
				return;
			model.setCullBackFace(cullback.isSelected(), propagate.isSelected());
		});
		
		cullfront.addChangeListener((ChangeEvent e) -> {
			if(!cullfront.isValueAdjusting())
				return;
			model.setCullFrontFace(cullfront.isSelected(), propagate.isSelected());
		});
	}
}
