/*
 * Shows the asset repository as a tree in the editor and keeps it in step with repository,
 * language and project changes. widgetAutoInit binds the widgets, creates the hover tooltip and
 * takes both popups from the tree and the panel. init then builds the tree from AssetsNodes,
 * initialises those popups and registers the listeners, so it must run after widgetAutoInit. Asset
 * callbacks refresh one category subtree through updateNode, which falls back to a full rebuild.
 * Node actions open previews, inspectors or studios, and selection changes go either to the
 * inspector or to the editor's game-object selection.
 */
package ixledex.editor.ui.screen.asset;

import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.asset.IAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.Notifier;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.ScreenController;
import ixledex.editor.ui.screen.asset.browser.PreviewItemTooltip;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.Shader;
import com.ixledex.spline.Spline;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TreeDataProvider;
import com.ixledex.ui.widget.TreeListener;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

@Injectable
@WidgetXml("/ixledex/editor/ui/screen/asset/assets-panel.ui.xml")
public class AssetsPanel extends Panel
	implements LangListener, TreeListener<Object>, TreeDataProvider<Object>, Notifier.IAssetListener, Notifier.IProjectListener, IDestroyable {

	/**
	 * Node values are repository assets, AssetNode wrappers or Strings; getDisplayText and
	 * onNodeAction both rely on this mix.
	 */
	@BindToName("assets-tree")
	TreeWidget<Object> tree;

	@Inject
	private WorldEditorModule worldEditorModule;

	@Inject
	private PluginTool tool;

	@Inject
	private Editor editor;

	@Inject
	private ScreenController screenController;

	/**
	 * Created in init, so getNodes returns null before init has run.
	 */
	private AssetsNodes nodes;

	private AssetsPopup assetsPopup;
	private AssetRepoPopup assetRepoPopup;

	/**
	 * One tooltip shared by every node image; onNodeMouseEvent re-initialises it on each hover and
	 * destroy releases it.
	 */
	private PreviewItemTooltip floating;

	public AssetsNodes getNodes () {
		return nodes;
	}

	public final void init () {
		nodes = new AssetsNodes(worldEditorModule);
		this.tree.set(nodes.get());
		// Sets the starting expansion: entry 0 open, entry 1 closed.
		this.tree.setExpanded(0, true);
		this.tree.setExpanded(1, false);

		assetsPopup.init(this);
		assetRepoPopup.init(worldEditorModule);

		// Full rebuild once the popups are ready, so the tree matches the repository before any
		// listener fires.
		updateAssets();

		tool.getLang().addLangListener(this);

		// listen to the editor notifier
		worldEditorModule.getNotifier().addAssetListener(this);
		worldEditorModule.getNotifier().addProjectListener(this);
	}

	@Override
	public void destroy (IGLApi gl) {
		floating.destroy(gl);
	}

	@Override
	public final String getDisplayText (Object element) {
		// Strings are shown as they are; any other value shows its toString with the folder part
		// removed.
		if (element instanceof String) {
			return (String) element;
		} else {
			return ignoreFolder(element.toString());
		}
	}

	/**
	 * Keeps the text after the last slash, e.g. "textures/wood/oak.png" gives lastSlash 13, then
	 * 14, so "oak.png"; a path with no slash comes back unchanged and a trailing slash gives an
	 * empty string.
	 */
	private String ignoreFolder (String path) {
		int lastSlash = path.lastIndexOf("/");
		if (lastSlash >= 0) {
			lastSlash++;
			path = path.substring(lastSlash);
		}
		return path;
	}

	/**
	 * These update callbacks ignore their arguments and event kind and rebuild the whole category
	 * subtree, passing it to updateNode.
	 */
	@Override
	public void onModelUpdate (ModelInRepo model, ModelInRepo texture, IAssetListener.SyncEvent event) {
		updateNode(nodes.updateModels());
	}

	@Override
	public void onMotionUpdate (MotionInRepo model, MotionInRepo texture, IAssetListener.SyncEvent event) {
		updateNode(nodes.updateMotions());
	}

	@Override
	public void onAnimGraphUpdate (AssetNode<AnimGraph> animGraph, AssetNode<AnimGraph> t1, IAssetListener.SyncEvent event) {
		updateNode(nodes.updateAnimGraphs());
	}

	@Override
	public void onMaterialGraphUpdate (MaterialGraphInRepo model, MaterialGraphInRepo t1, IAssetListener.SyncEvent event) {
		updateNode(nodes.updateMaterialGraphs());
	}

	@Override
	public void onMaterialUpdate (MaterialInRepo material, MaterialInRepo t1, IAssetListener.SyncEvent event) {
		updateNode(nodes.updateMaterials());
	}

	@Override
	public void onRetargetInfoUpdate (AssetNode<RetargetInfo> retargetInfo, AssetNode<RetargetInfo> t1, IAssetListener.SyncEvent event) {
		updateNode(nodes.updateRetargetInfos());
	}

	@Override
	public void onTextureUpdate (TextureInRepo texture, TextureInRepo texture1, IAssetListener.SyncEvent event) {
		updateNode(nodes.updateTextures());
	}

	@Override
	public void onShaderUpdate (AssetNode<Shader> shader, AssetNode<Shader> t1, IAssetListener.SyncEvent event) {
		updateNode(nodes.updateShaders());
	}

	@Override
	public void onSplineUpdate (AssetNode<Spline> tt, AssetNode<Spline> t1, IAssetListener.SyncEvent event) {
		updateNode(nodes.updateSplines());
	}

	@Override
	public void onGameObjectUpdate (GameObjectAsset model, IAssetListener.SyncEvent event) {
		if (worldEditorModule.getActions().isGameObjectLevel(model)) {
			// skip editor level updates
			return;
		}
		// Only add, remove and move change the tree; other event kinds leave it untouched.
		switch(event) {
		case add :
		case remove :
		case move :
			updateNode(nodes.updateGameObjects());
			break;
		default :
		}
	}

	@Override
	public void onProjectStateChanged (Notifier.ProjectState state) {
		// if project states change
		switch (state) {
		case Assets :
			updateAssets();
			break;
		default :
			break;
		}
	}

	/**
	 * nodes.update() rebuilds every category and tree.update redraws from the result.
	 */
	private void updateAssets () {
		tree.update(nodes.update());
	}

	/**
	 * Update a single node, or the whole tree if the node could not be updated
	 * @param node node to update
	 */
	private void updateNode (Tree<Object> node) {
		// The nodes.updateX methods may return null, which means there is no subtree to refresh.
		if (node == null) {
			// did nothing
			return;
		}
		// If the tree cannot apply the single subtree, the whole tree is rebuilt so the view does
		// not stay stale.
		if (!tree.update(node)) {
			// single update did nothing
			updateAssets();
			return;
		}
	}

	/**
	 * Select the given model in the tree
	 * @param model model to select
	 */
	public void selectModel (ModelInRepo model) {
		// getNode returns null for an asset that is not in the tree, and select then does nothing.
		select(nodes.getNode(model));
	}

	/**
	 * Select the given motion in the tree
	 * @param motion motion to select
	 */
	public void selectMotion (MotionInRepo motion) {
		select(nodes.getNode(motion));
	}

	/**
	 * Select the given texture in the tree
	 * @param texture texture to select
	 */
	public void selectTexture (TextureInRepo texture) {
		select(nodes.getNode(texture));
	}

	/**
	 * Select the given spline in the tree
	 * @param spline spline to select
	 */
	public void selectSpline (Spline spline) {
		select(nodes.getNode(spline));
	}

	public void selectRetargetInfo (RetargetInfo retargetInfo) {
		select(nodes.getNode(retargetInfo));
	}

	public void selectAnimGraph (AnimGraph animGraph) {
		select(nodes.getNode(animGraph));
	}

	/**
	 * Select the given material graph in the tree
	 * @param materialGraph material graph to select
	 */
	public void selectMaterialGraph (MaterialGraphInRepo materialGraph) {
		select(nodes.getNode(materialGraph));
	}

	public void selectMaterial (MaterialInRepo material) {
		select(nodes.getNode(material));
	}

	public void selectGameObject (GameObjectAsset model) {
		select(nodes.getNode(model));
	}

	/**
	 * Collects the nodes of the assets found in the tree, skips missing ones and selects them all
	 * in one call; an empty array passes an empty selection.
	 */
	public final void selectGameObjects (Array<GameObjectAsset> models) {
		Array<Tree<Object>> selection = new Array<>();
		for (GameObjectAsset model : models) {
			Tree<Object> node = nodes.getNode(model);
			if (node != null) {
				selection.add(node);
			}
		}
		tree.select(selection, true);
	}

	/**
	 * Shared by the single-asset select methods; a null node is ignored instead of clearing the
	 * selection.
	 */
	private void select (Tree<Object> node) {
		if (node == null) {
			// did nothing
			return;
		}
		this.tree.select(node, true);
	}

	@Override
	public void onLangChanged () {
		updateAssets();
	}

	@BindAutoInit
	public final void widgetAutoInit () {
		// automatically called after all widgets have been bound

		// set delegate to this to really bind everything
		bindTo(this);

		// Must be created here, because destroy and onNodeMouseEvent use it without a null check.
		floating = new PreviewItemTooltip();

		// set individual asset explorer and asset repo popup for different selections.
		assetsPopup = (AssetsPopup) tree.getMenuPopup();
		// Both casts need the UI XML to declare popups of these types; any other type throws
		// ClassCastException.
		assetRepoPopup = (AssetRepoPopup) getMenuPopup();

		// set listener for different tree interactions
		tree.addTreeListener(this);
		// The tree then asks this panel for display text and thumbnail styles.
		tree.setTreeDataProvider(this);
	}

	@Override
	public String getThumbnailStyle (Tree<Object> node, boolean background, boolean selected) {
		// No custom thumbnail style for any node.
		return null;
	}

	@Override
	public boolean onNodeAction (Tree<Object> node, Widget image) {
		// Dispatches on the node's value: models and motions open a preview, textures and
		// materials the inspector, material graphs their studio. AssetNode wrappers are unwrapped,
		// giving the spline inspector for splines or the anim graph studio for anim graphs.
		// Anything else returns false as unhandled.
		Object object = node.get();
		boolean handled = true;
		if (object instanceof ModelInRepo) {
			ModelInRepo model = (ModelInRepo) object;
			screenController.requestPreviewAsset(model);
		} else if (object instanceof MotionInRepo) {
			MotionInRepo motion = (MotionInRepo) object;
			screenController.requestPreviewAsset(motion);
		} else if (object instanceof TextureInRepo) {
			TextureInRepo texture = (TextureInRepo) object;
			screenController.inspectTexture(texture, true);
		} else if (object instanceof MaterialInRepo) {
			MaterialInRepo material = (MaterialInRepo) object;
			screenController.inspectMaterial(material, true);
		} else if (object instanceof MaterialGraphInRepo) {
			MaterialGraphInRepo materialGraph = (MaterialGraphInRepo) object;
			screenController.requestMaterialGraphStudio(materialGraph);
		} else  if (object instanceof AssetNode) {
			@SuppressWarnings({"rawtypes", "unchecked"})
			AssetNode assetNode = (AssetNode) object;
			// Only the unwrapped value is tested; requestAnimGraphStudio still receives the
			// wrapper, not the AnimGraph.
			object = assetNode.value;
			if (object instanceof Spline) {
				Spline curve = (Spline) object;
				screenController.inspectSpline(curve, true, true);
			} else if (object instanceof AnimGraph) {
				screenController.requestAnimGraphStudio(assetNode);
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public boolean onNodeMouseEvent (MouseEvent ev, Tree<Object> node, Widget image) {
		// 504: mouse entered
		if (ev.getID() == 504) {
			// The shared tooltip is attached to the hovered image and reset to its asset;
			// non-IAsset values give it null.
			image.setTooltip(floating);
			Object o = node.get();
			floating.init(worldEditorModule, o instanceof IAsset ? (IAsset) o : null);
		}
		// Returns false for every mouse event, including the hover case.
		return false;
	}

	@Override
	public void onSelectionChanged () {
		// The first category holding exactly one item wins, in the order models, motions,
		// materials, textures, splines. E.g. two models plus one texture skip the models (size 2)
		// and inspect the texture.
		AssetSelection selection = getSelection();
		if (selection.models.size() == 1) {
			ModelInRepo model = selection.models.get(0);
			screenController.inspectModel(model, true);
		} else if (selection.motions.size() == 1) {
			MotionInRepo motion = selection.motions.get(0);
			screenController.inspectMotion(motion, true);
		} else if (selection.materials.size() == 1) {
			MaterialInRepo material = selection.materials.get(0);
			screenController.inspectMaterial(material, true);
		} else if (selection.textures.size() == 1) {
			TextureInRepo texture = selection.textures.get(0);
			screenController.inspectTexture(texture, true);
		} else if (selection.splines.size() == 1) {
			Spline spline = selection.splines.get(0);
			screenController.inspectSpline(spline, false, true);
		} else {
			// Reached for mixed or multiple selections as well; gameObjects may be empty here.
			editor.getEditSelection().selectGameObjects(selection.gameObjects);

			// An empty gameObjects list also arises when the selection holds only kinds that
			// getSelection does not collect.
			if (selection.gameObjects.isEmpty()) {
				// cleared asset selection, so clear edit selection too
				editor.setLevel(null, false);
			}
		}
	}

	/**
	 * Sorts the selected node values into per-kind lists. AssetNode wrappers are kept only when
	 * they hold a Spline; other wrapped values, material graphs and other value kinds are not
	 * collected.
	 */
	private AssetSelection getSelection () {
		AssetSelection as = new AssetSelection();
		for (Tree<Object> treeNode : tree.getSelection()) {
			Object object = treeNode.get();
			if (object instanceof ModelInRepo) {
				as.models.add((ModelInRepo) object);
			} else if (object instanceof MotionInRepo) {
				as.motions.add((MotionInRepo) object);
			} else if (object instanceof TextureInRepo) {
				as.textures.add((TextureInRepo) object);
			} else if (object instanceof MaterialInRepo) {
				as.materials.add((MaterialInRepo) object);
			} else if (object instanceof AssetNode) {
				@SuppressWarnings("unchecked")
				AssetNode<Object> assetNode = (AssetNode<Object>) object;
				object = assetNode.value;
				if (object instanceof Spline) {
					Spline spline = (Spline) object;
					as.splines.add(spline);
				}
			} else if (object instanceof GameObjectAsset) {
				as.gameObjects.add((GameObjectAsset) object);
			}
		}
		return as;
	}
}
