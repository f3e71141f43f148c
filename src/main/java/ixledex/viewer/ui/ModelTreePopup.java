/*
 * Context menu for the model tree. Collaborators are injected, and the five menus are bound by
 * name from the XML layout; widgetAutoInit labels those menus. showPopup chooses which items to
 * show from the number of selected nodes and the type of the single selected node's value. It
 * returns false to suppress the popup entirely.
 */
package ixledex.viewer.ui;

import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.ViewerTxt;
import ixledex.viewer.controller.ViewerController;

import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Point;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.texture.Texture;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Tree;

/**
 * Context popup menu for the model tree
 */
@Injectable
@WidgetXml("/ixledex/viewer/ui/modeltreepopup.xml")
public class ModelTreePopup extends MenuPopup {

	//---------------------------------------------------------------------------------=  REFERENCES  =-

	@Inject private ViewerModule viewerModule;

	@Inject private ViewerController viewerController;

	/**
	 * Used only to check whether a selected String node is the textures category.
	 */
	@Inject private ModelTree modelTree;


	public ViewerModule getViewerModule() {
		return viewerModule;
	}

	public ViewerController getViewerController() {
		return viewerController;
	}

	public ModelTree getModelTree() {
		return modelTree;
	}

	//--------------------------------------------------------------------------------=  CREATEWIDGET  =-

	@BindToName("modeltreepopup-copy") private Menu copyMenu;
	@BindToName("modeltreepopup-cut") private Menu cutMenu;
	@BindToName("modeltreepopup-paste") private Menu pasteMenu;
	@BindToName("modeltreepopup-new") private Menu newMenu;
	@BindToName("modeltreepopup-delete") private Menu deleteMenu;

	public Menu getCopyMenu() {
		return copyMenu;
	}

	public Menu getCutMenu() {
		return cutMenu;
	}

	public Menu getPasteMenu() {
		return pasteMenu;
	}

	public Menu getNewMenu() {
		return newMenu;
	}

	public Menu getDeleteMenu() {
		return deleteMenu;
	}

	//----------------------------------------------------------------------------------=  WIDGETINIT  =-

	@BindAutoInit
	public final void widgetAutoInit() {
		// bindTo fills the name-bound menu fields, so it must come before the setTextObject calls
		// that use them.
		bindTo(this);
		copyMenu.setTextObject(ViewerTxt.copy);
		cutMenu.setTextObject(ViewerTxt.cut);
		pasteMenu.setTextObject(ViewerTxt.paste);
		newMenu.setTextObject(TTxt.new_);
		deleteMenu.setTextObject(TTxt.delete);
	}

	@Override
	public boolean showPopup(UI ui, Point point) {
		// With nothing selected no popup appears; with several selected only Delete stays visible.
		int selectedCount = viewerController.getNumSelectedNodes();
		Tree<Object> selected = viewerController.getSelectedNode();
		if (selectedCount == 0) {
			return false;
		}

		boolean multipleSelections = selectedCount > 1;

		newMenu.setVisible(!multipleSelections);
		deleteMenu.setVisible(true);
		copyMenu.setVisible(!multipleSelections);
		cutMenu.setVisible(!multipleSelections);
		pasteMenu.setVisible(!multipleSelections);

		if (!multipleSelections) {
			// A null node gives a null value, so every instanceof test is false and all items
			// except Delete are hidden below.
			Object obj = selected != null ? selected.get() : null;
			boolean selectedAsModel = obj instanceof Model;
			boolean selectedAsMesh = obj instanceof Mesh;
			boolean selectedAsTexture = obj instanceof Texture;
			boolean selectedAsMaterial = obj instanceof MaterialStandard;
			boolean selectedAsShader = obj instanceof MaterialShader;
			boolean selectedAsString = obj instanceof String;

			// Because && binds tighter than ||, any texture value suppresses the popup, but a
			// String only suppresses it when it is the textures category node.
			if (selectedAsTexture || selectedAsString && modelTree.isTextures(selected)) {
				return false;
			}

			// A shader selection is refused when the current model has no shader collection; this
			// assumes a model is loaded.
			if (selectedAsShader && viewerModule.getModel().assets.shaders == null) {
				return false;
			}

			// Resulting item sets: a model or mesh shows New, Delete, Cut and Paste; a category
			// String shows only New; a material shows everything but New; a shader shows Delete,
			// Copy and Paste.
			newMenu.setVisible(selectedAsString || selectedAsModel || selectedAsMesh);
			// The texture test is always false here, because texture selections already returned
			// above.
			deleteMenu.setVisible(!selectedAsTexture && !selectedAsString);
			copyMenu.setVisible(selectedAsMaterial || selectedAsShader);
			cutMenu.setVisible(!selectedAsString && !selectedAsShader);
			pasteMenu.setVisible(!selectedAsString);
		}

		// The base class makes the final decision about showing the popup at the given point.
		return super.showPopup(ui, point);
	}


}
