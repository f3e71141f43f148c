/*
 * Shows a label above a list of asset IDs next to a preview. Each change to the list selection
 * refreshes the preview, and a list index maps back to the asset array given to init.
 */
package ixledex.editor.ui.dialog;

import ixledex.assetrepo.asset.IAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.asset.browser.PreviewItemTooltip;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;

class AssetListPanel extends Panel {
    private final List<String> list;
    private final Label label;
    private PreviewItemTooltip preview;

    private IAsset[] assets;
    private WorldEditorModule tool;

    public AssetListPanel() {
	label = new Label();
	// The label spans two columns, so the list and the preview sit side by side beneath it.
	label.getConstraint().gridWidth = 2;
	list = new List<>();
	list.getConstraint().gridY = -1;
	list.getConstraint().anchor = Anchor.Center;

	// The preview is assigned just below; this is safe because the listener only runs on later
	// selection changes, and it needs init to have set tool.
	list.addChangeListener(event -> {
	    preview.init(tool, getSelectedAsset());
	    preview.setVisible(true);
	});

	preview = new PreviewItemTooltip();
	Constraint previewConstraint = preview.getConstraint();
	previewConstraint.gridX = 1;
	previewConstraint.gridY = -1;
	previewConstraint.fillWidth = true;
	previewConstraint.fillHeight = true;


	setLayout(new GridLayout());
	setInsets(0,0,0,0);
	add(label);
	add(list);
	add(preview);
    }

    public final void init(WorldEditorModule tool, Object name, IAsset[] assets) {
	this.tool = tool;
	this.assets = assets;
	this.label.setTextObject(name);
	// Passing null clears any preview left from an earlier init.
	this.preview.init(tool, null);

	// IDs are added in array order so that the list's selected index is also an index into assets.
	Array<String> ids = new Array<>();
	for(IAsset asset : assets) {
	    ids.add(asset.getID());
	}
	this.list.setElements(ids);
    }

    public IAsset getSelectedAsset(){
	int index = list.getSelectedIndex();
	// A negative index means nothing is selected, so the result is null.
	return (index >= 0)? assets[index] : null;
    }
}
