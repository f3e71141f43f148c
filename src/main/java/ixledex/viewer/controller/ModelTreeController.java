/*
 * Connects the viewer's model tree widget to editing actions and to the property panels. bindToUi
 * registers this controller as the tree listener and wires the popup's copy, cut, paste, new and
 * delete menus. The new and delete handlers branch on the type of the selected node's content, ask
 * the HUD for a name, a choice or a confirmation, change the model, and then rebuild only the
 * affected tree branch through the ModelTree update methods. Tree selection changes are forwarded
 * to ViewerController, and a node action opens the matching panel or a shader editor.
 * initFromModel rebuilds the whole tree and runs again whenever the language changes.
 */
package ixledex.viewer.controller;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.action.impl.shader.UnloadShadersAction;
import ixledex.tool.plugin.event.OnLangChangedEvent;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.service.log.PluginLogger;
import ixledex.tool.plugin.ui.Dialog;
import ixledex.viewer.ClipboardManager;
import ixledex.viewer.ViewerModule;
import ixledex.viewer.ViewerTxt;
import ixledex.viewer.action.ui.OpenShaderEditorAction;
import ixledex.viewer.ui.ModelTree;
import ixledex.viewer.ui.ModelTreePopup;
import ixledex.viewer.ui.ViewerUi;

import com.ixledex.material.IMaterial;
import com.ixledex.material.MaterialShader;
import com.ixledex.material.MaterialStandard;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.MaterialLibrary;
import com.ixledex.model.util.Utils;
import com.ixledex.texture.Texture;
import com.ixledex.ui.widget.TreeListener;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import ixledex.tool.api.IAnswer;

import java.util.HashSet;

/**
 * Handles interactions with the model tree
 */
class ModelTreeController implements TreeListener<Object> {
	private final PluginTool tool;
	private final ViewerModule viewerModule;
	private final ViewerUi viewerUi;
	final ViewerController viewerController;
	private final ClipboardManager clipboardManager;
	private final ModelTree modelTree;


	public ModelTreeController (PluginTool tool, ViewerModule viewerModule, ViewerUi viewerUi,
		ViewerController viewerController, ClipboardManager clipboardManager, ModelTree modelTree) {
		this.tool = tool;
		this.viewerModule = viewerModule;
		this.viewerUi = viewerUi;
		this.viewerController = viewerController;
		this.clipboardManager = clipboardManager;
		this.modelTree = modelTree;
	}


	public void bindToUi () {
		getTree().addTreeListener(this);

		// The popup is cast to ModelTreePopup, so the tree must carry that popup type. The
		// clipboard menus receive only the first selected node, which is null when nothing is
		// selected.
		final ModelTreePopup modelTreePopup = (ModelTreePopup)getTree().getMenuPopup();

		// --- Popup Actions  ---

		modelTreePopup.getCopyMenu().addActionListener(e -> clipboardManager.copy(getSelectedNode()));
		modelTreePopup.getCutMenu().addActionListener(e -> clipboardManager.cut(getSelectedNode()));
		modelTreePopup.getPasteMenu().addActionListener(e -> clipboardManager.paste(getSelectedNode()));

		modelTreePopup.getNewMenu().addActionListener(e -> {
			final Model parentModel = viewerModule.getModel();
			final Tree<Object> selectedNode = getSelectedNode();
			// Does nothing if nothing is selected, because getSelectedNode returns null for an empty
			// selection.
			if (selectedNode == null)
				return;
			final Object selectedArtifact = selectedNode.get();
			if (selectedArtifact instanceof Model) {
				// The HUD answer is compared by reference (==) with these exact String instances
				// passed in the options array, so the callback must hand back one of those same
				// objects.
				final String newModel = TTxt.model.get();
				final String newMesh = ViewerTxt.mesh.get();
				tool.getHud().askChoose(choice -> {
					Model selectedModel = (Model)selectedArtifact;
					if (choice == newModel) {
						newModel(selectedModel);
					} else if (choice == newMesh) {
						newMesh(selectedModel);
					}
				}, ViewerTxt.newModelMeshTitle, ViewerTxt.newModelMesh, new String[] {newModel, newMesh}, newModel);

			} else if (selectedArtifact instanceof Mesh) {
				newMesh((Mesh)selectedArtifact);

			} else if (selectedArtifact instanceof String) {
				// A String node is a group label: only the materials and shaders groups create
				// something, and any other label silently does nothing.
				if (modelTree.isMaterials(selectedNode))
					newMaterial(parentModel);
				else if (modelTree.isShaders(selectedNode))
					newShader(parentModel);
			} else
				tool.getHud().showDialog(Dialog.notSupported);
		});

		modelTreePopup.getDeleteMenu().addActionListener(e -> {
			final Model parentModel = viewerModule.getModel();
			// The selection is captured when the menu is clicked, before the confirmation, so the
			// loop deletes what was selected at that moment even if the selection changes while
			// the dialog is open.
			Array<Tree<Object>> nodes = getTree().getSelection();
			tool.getHud().ask(yes -> {
				for (Tree<Object> selectedNode: nodes) {
					final Object selected = selectedNode.get();
					if (selected instanceof Model) {
						final Model model = (Model) selected;
						// The root model cannot be removed; it is skipped with a message and the
						// remaining selected nodes are still processed.
						if (parentModel.equals(model)) {
							tool.getHud().show(ViewerTxt.rootModelCantBeDeleted);
							continue;
						}
						// Utils.removeModel returns null when removal fails, and then the tree
						// node is kept. Otherwise the returned model is destroyed inside
						// runInGLThread, which supplies the GL api that destroy needs, and only
						// then is the node dropped from the tree.
						final Model parent = Utils.removeModel(parentModel, model);
						if (parent != null) {
							tool.runInGLThread(api -> parent.destroy(api));
							removeNode(selectedNode);
						} else {
							tool.getHud().show(ViewerTxt.cantRemovex.get(model));
						}
					} else if (selected instanceof Mesh) {
						final Mesh mesh = (Mesh) selected;
						final Mesh parent = Utils.removeMesh(parentModel, mesh);
						if (parent != null) {
							tool.runInGLThread(api -> parent.destroy(api));
							removeNode(selectedNode);
						} else {
							tool.getHud().show(ViewerTxt.cantRemovex.get(mesh));
						}
					} else if (selected instanceof MaterialStandard) {
						final MaterialStandard mat = (MaterialStandard) selected;
						// unreferenceAssets runs only after removal succeeded, so a material that
						// stays in the model keeps its asset references.
						if (Utils.removeMaterial(parentModel, mat)) {
							mat.unreferenceAssets();
							removeNode(selectedNode);
						} else {
							tool.getHud().show(ViewerTxt.cantRemovex.get(mat));
						}
					} else if (selected instanceof MaterialShader) {
						final MaterialShader shader = (MaterialShader) selected;
						// Shader nodes are not removed here; UnloadShadersAction does the work,
						// and on success the tree is rebuilt through viewerController.syncShaders.
						// Other content, such as textures or group labels, is ignored by the loop.
						final UnloadShadersAction action = new UnloadShadersAction(parentModel, shader, new IAnswer<Boolean>() {
							@Override
							public void onValid(Boolean result) {
								viewerController.syncShaders();
							}
						});
						action.run(tool.getCurrentModule());
					}
				}
			}, TTxt.deleteSelectedItemsQ);
		});
	}


	/**
	 * The suggested name is the lowercased model label followed by the current child count, so a
	 * parent with 2 children suggests the label plus 2. The new model shares the parent's assets.
	 */
	private void newModel (final Model parentModel) {
		tool.getHud().askInput(value -> {
			Model model = new Model(parentModel.assets);
			model.name = value;
			parentModel.addChild(model);
			updateModels();
		}, null, TTxt.name, TTxt.model.get().toLowerCase() + parentModel.getNumChilds(), null);
	}


	/**
	 * The mesh is added at the parent's current LOD level, and the suggested suffix is the number
	 * of meshes already at that level.
	 */
	private void newMesh (final Model parentModel) {
		tool.getHud().askInput(value -> {
			Mesh mesh = new Mesh();
			mesh.name = value;
			parentModel.addMesh(parentModel.getLodLevel(), mesh);
			updateModels();
		}, null, TTxt.name, ViewerTxt.mesh.get().toLowerCase() + parentModel.getMeshes(parentModel.getLodLevel()).size(), null);
	}


	/**
	 * Creates a child mesh under an existing mesh; the suggested suffix is that mesh's current
	 * child count.
	 */
	private void newMesh (final Mesh parentMesh) {
		tool.getHud().askInput(value -> {
			Mesh mesh = new Mesh();
			mesh.name = value;
			parentMesh.addChild(mesh);
			updateModels();
		}, null, TTxt.name, ViewerTxt.mesh.get().toLowerCase() + parentMesh.getNumChilds(), null);
	}


	/**
	 * The suggested suffix is the size of the Utils.listMaterials result plus one, so with 3
	 * listed materials the label is followed by 4.
	 */
	private void newMaterial (final Model parentModel) {
		tool.getHud().askInput(value -> {
			parentModel.addMaterial(new MaterialStandard(value));
			updateMaterials();
		}, null, ViewerTxt.materialName, TTxt.material.get().toLowerCase() + (Utils.listMaterials(parentModel, true).size() + 1), null);
	}


	private void newShader (final Model parentModel) {
		final MaterialLibrary materialLibrary = parentModel.assets.materials;
		// num is read before the dialog opens, so the suggested name uses the library size at that
		// moment. The useShader callback is a no-op; the tree is refreshed right after the call.
		int num = materialLibrary.size();
		tool.getHud().askInput(value -> {
			materialLibrary.useShader(parentModel.assets, value, shader -> {});
			updateShaders();
		}, null, ViewerTxt.shaderName, TTxt.shader.get().toLowerCase() + num, null);
	}


	/**
	 * Replaces the whole tree content, expands down to the models group, and from then on expands
	 * the tree to show selected nodes.
	 */
	public void initFromModel () {
		getTree().set(modelTree.update());
		getTree().expandTo(modelTree.getModels());
		getTree().setExpandToSelection(true);
	}


	/**
	 * Rebuilds only the models branch; the other update methods do the same for their own branch.
	 */
	public void updateModels () {
		getTree().update(modelTree.updateModels());
	}


	public void updateMaterials () {
		getTree().update(modelTree.updateMaterials());
	}


	public void updateTextures () {
		getTree().update(modelTree.updateTextures());
	}


	public void updateShaders () {
		getTree().update(modelTree.updateShaders());
	}


	/**
	 * The node is removed from the ModelTree's root, and the node returned by that call is handed
	 * to the widget for redrawing.
	 */
	public void removeNode (Tree<Object> node) {
		getTree().update(modelTree.get().removeNode(node));
	}


	@Override
	public void onSelectionChanged () {
		// Passes the node contents, not the tree nodes, so the viewer controller works with
		// models, meshes and materials directly.
		viewerController.selectFromUi(getTree().getSelectionElements());
	}


	/**
	 * @return First selected node or null, if nothing is selected.
	 */
	public Tree<Object> getSelectedNode () {
		Array<Tree<Object>> nodes = getTree().getSelection();
		return nodes.isEmpty() ? null : nodes.get(0);
	}


	public int getNumSelectedNodes () {
		return getTree().getNumSelected();
	}


	/**
	 * Maps domain objects back to their tree nodes before selecting them, which is the reverse of
	 * onSelectionChanged.
	 */
	public void select (Array<Object> items) {
		final Array<Tree<Object>> nodes = getTree().findNodes(items);
		getTree().select(nodes, true);
	}


	@EventListener (OnLangChangedEvent.class)
	public void onLangChanged () {
		// Tree labels are translated text, so the whole tree is rebuilt rather than a single
		// branch.
		initFromModel();
	}


	@Override
	public boolean onNodeAction (Tree<Object> node, Widget treeWidget) {
		// Returns true only when a handler ran without throwing. Unknown content returns false,
		// and exceptions are logged and also give false.
		boolean consumed = false;
		try {
			final Object instance = node.get();
			if (instance instanceof Model) {
				final Model model = (Model) instance;
				viewerController.showModelPanel(model);

			} else if (instance instanceof Mesh) {
				final Mesh mesh = (Mesh) instance;
				viewerController.showMeshPanel(mesh);

			} else if (instance instanceof IMaterial) {
				final IMaterial mat = (IMaterial) instance;
				viewerController.showMaterialPanel(mat);

			} else if (instance instanceof Texture) {
				final Texture texture = (Texture) instance;
				viewerController.showTexturePanel(texture);

			} else if (instance instanceof MaterialShader) {
				final Model model = viewerModule.getModel();
				final MaterialShader shader = (MaterialShader)instance;

				// Searches the root model and all its children. With several matching materials
				// the user picks one, with exactly one it is used directly, and with none the
				// editor opens with a null material.
				final HashSet<IMaterial> materials = listMaterialsFromShader(model, shader, true);
				if (materials.size() > 1) {
					tool.getHud().askChoose(selected -> {
						IMaterial mat = (IMaterial)selected;
						new OpenShaderEditorAction(shader, mat, false).run(viewerModule);
					}, ViewerTxt.selectAMesh, ViewerTxt.selectMeshQ, materials.toArray(), materials.iterator().next());
				} else {
					IMaterial material = (materials.isEmpty()) ? null : materials.iterator().next();
					new OpenShaderEditorAction(shader, material, false).run(viewerModule);
				}
			} else
				return consumed;

			consumed = true;

		} catch (Exception ex) {
			tool.getLogger().logException(PluginLogger.LogMessage.Error, ex);
		}
		return consumed;
	}


	/**
	 * Lists all materials that use the given shader.
	 *
	 * @param recursive True to process all child models.
	 */
	private static HashSet<IMaterial> listMaterialsFromShader (final Model model, MaterialShader selectedShader, boolean recursive) {
		// A HashSet is used, so a material reached more than once during the walk is counted once,
		// which keeps the size check in onNodeAction correct.
		final HashSet<IMaterial> list = new HashSet<>();
		listMaterialsFromShader(model, list, selectedShader, recursive);
		return list;
	}

	private static void listMaterialsFromShader (final Model model, HashSet<IMaterial> list, MaterialShader selectedShader, boolean recursive) {
		for (int m = 0; m < model.getNumMaterials(); m++) {
			IMaterial mat = model.getMaterial(m);
			// Shaders are compared by identity, and the surface is taken with a null argument.
			if (mat.getSurface(null).getShader() == selectedShader)
				list.add(mat);
		}

		if (recursive) {
			for (Model child: model.getChilds())
				listMaterialsFromShader(child, list, selectedShader, true);
		}
	}


	/**
	 * The widget is fetched from ViewerUi on every call instead of being cached.
	 */
	private TreeWidget<Object> getTree () {
		return viewerUi.getTree();
	}

}
