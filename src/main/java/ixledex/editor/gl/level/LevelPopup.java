/*
 * Builds the context menu for the level tree anew each time it opens, based on the tree's current
 * selection. Several selected game objects hand off to a popup for multiple objects, one game
 * object hands off to a single-object popup, and the game-objects category node gets an add entry.
 * init must run before the menu is shown, because it injects the tool and module fields and
 * supplies the panel whose tree is read. The add entry reads the selection again when clicked, not
 * when the menu opened.
 */
package ixledex.editor.gl.level;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.editor.gl.level.popup.GameObjectPopup;
import ixledex.editor.gl.level.popup.GameObjectsPopup;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.Dialog;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

public class LevelPopup extends MenuPopup
{
	@Inject
	private PluginTool tool;
	@Inject
	private WorldEditorModule worldEditorModule;
	private final GameObjectPopup gameObjectPopup;
	private LevelsPanel levelsPanel;
	private final GameObjectsPopup gameObjectsPopup;
	private final Menu add;


	/**
	 * Injects the annotated fields, keeps the panel whose tree selection drives the menu, and
	 * prepares the single-object popup with no asset; showPopup and the add listener both read
	 * levelsPanel, so this call comes first.
	 */
	final void init(WorldEditorModule worldEditorModule, LevelsPanel levelsPanel)
	{
		worldEditorModule.getTool().inject(this);
		this.levelsPanel = levelsPanel;
		this.gameObjectPopup.init(worldEditorModule, null);
	}


	@Override
	public boolean showPopup(UI ui, Point point)
	{
		// Drops entries from the previous opening, so a category node's add entry never lingers
		// after the selection changes.
		removeAll();
		Array<Tree<Object>> nodes = levelsPanel.tree.getSelection();
		int nodec = nodes.size();

		// With several nodes selected, only game object nodes count: three selected nodes of which
		// two are game objects open the multi-object popup with those two, while one or none
		// returns false.
		if(nodec > 1)
		{
			Array<GameObjectAsset> gameObjectAssets = new Array<>();
			for(Tree<Object> node : nodes)
			{
				Object obj = node.get();
				if(obj instanceof GameObjectAsset)
				{
					gameObjectAssets.add((GameObjectAsset)obj);
				}
			}

			int gameObjectAssetsc = gameObjectAssets.size();
			if(gameObjectAssetsc > 1)
			{
				gameObjectsPopup.init(worldEditorModule, worldEditorModule.getLevel(), gameObjectAssets);
				gameObjectsPopup.showPopup(ui, point);
				// The delegate is shown and registered with the UI, and execution still falls
				// through to this menu's own super.showPopup below.
				ui.setPopup(gameObjectsPopup);
			}
			else
			{
				return false;
			}
		}
		else if(nodec == 1)
		{
			Tree<Object> node = nodes.get(0);
			Object obj = node.get();
			// A single node that is neither a game object nor the game-objects category leaves the
			// menu empty but still goes on to super.showPopup.
			if(obj instanceof GameObjectAsset)
			{
				GameObjectAsset gameObjectAsset = (GameObjectAsset)obj;
				gameObjectPopup.init(worldEditorModule, gameObjectAsset);
				gameObjectPopup.showPopup(ui, point);
				ui.setPopup(gameObjectPopup);
			}
			else if(obj instanceof WorldEditorTxt)
			{
				WorldEditorTxt txt = (WorldEditorTxt)obj;
				if(txt == WorldEditorTxt.gameObjects)
				{
					add(add);
				}
			}
		}
		else
		{
			// An empty selection shows nothing.
			return false;
		}
		return super.showPopup(ui, point);
	}


	public LevelPopup()
	{
		gameObjectPopup = new GameObjectPopup();
		gameObjectsPopup = new GameObjectsPopup();
		add = new Menu();
		add.setTextObject(TTxt.add);
		// For each selected game-objects category node, adds a game object to the level returned
		// by autoCreateLevel; each selected node that is not a WorldEditorTxt shows the
		// not-supported dialog, so two such nodes show it twice.
		add.addActionListener(e -> {
			for(Tree<Object> node : levelsPanel.tree.getSelection())
			{
				Object obj = node.get();
				if(obj instanceof WorldEditorTxt)
				{
					WorldEditorTxt txt = (WorldEditorTxt)obj;
					if(txt == WorldEditorTxt.gameObjects)
					{
						worldEditorModule.getActions().addGameObject(worldEditorModule.autoCreateLevel(), null, null);
					}
				}
				else
				{
					tool.getHud().showDialog(Dialog.notSupported);
				}
			}
		});
	}
}
