/*
 * Shows a level's contents as a tree, with the node structure built by a LevelNodes instance and
 * pushed into the widget through update. The panel embeds it and mirrors outside selections
 * through selectGameObject and selectGameObjects, which scroll only once a scroll pane is
 * attached. The static select reuses it as a picker inside an OK/Cancel message box. init fills
 * the nodes for a level, and the update methods refresh either one game object or the whole
 * game-object part.
 */
package ixledex.editor.gl.level;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TreeListener;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.function.Predicate;

public class LevelTree extends TreeWidget<Object>
{
	private final LevelNodes nodes;
	private ScrollPane scrollPane;


	/**
	 * Shows a picker preselecting selectedGameObject. The one-element array is a mutable slot
	 * shared by the selection listener and the dialog callback, and it starts at the preselected
	 * object, so OK with no change returns it. Yes calls onValid, and any other answer calls
	 * onCancel. Selecting a non-game-object node stores null, so OK then passes null to onValid.
	 */
	public static void select(final WorldEditorModule worldEditorModule,
		LevelAsset levelAsset, GameObjectAsset selectedGameObject,
		Predicate<GameObjectAsset> filter, final IAnswer<GameObjectAsset> answer)
	{
		GameObjectAsset[] result = new GameObjectAsset[]{selectedGameObject};
		final LevelTree tree = new LevelTree();
		tree.setSingleSelection(true);
		tree.init(worldEditorModule, levelAsset, filter);
		tree.select(tree.findNode(selectedGameObject), true);
		MessageBox.show(worldEditorModule.getTool(), tree, MessageBox.MessageType.OkCancel, (m, a) -> {
			switch(a)
			{
				case Yes:
					GameObjectAsset gameObjectAsset = result[0];
					answer.onValid(gameObjectAsset);
					break;
				default:
					answer.onCancel();
			}
			return true;
		}, null).setValid(true);

		tree.addTreeListener(new TreeListener<Object>()
		{
			@Override
			public void onSelectionChanged()
			{
				Array<Tree<Object>> nodes = tree.getSelection();
				GameObjectAsset gameObjectAsset = null;
				if(!nodes.isEmpty())
				{
					Tree<Object> node = nodes.get(0);
					Object obj = node.get();
					if(obj instanceof GameObjectAsset)
					{
						gameObjectAsset = (GameObjectAsset)obj;
					}
				}
				result[0] = gameObjectAsset;
			}
		});
	}


	/**
	 * The widget's root comes from the empty LevelNodes before any level is known; init fills it
	 * later.
	 */
	public LevelTree()
	{
		super();
		this.nodes = new LevelNodes();
		setRootVisible(true);
		set(nodes.get());
	}


	/**
	 * The filter may be null, as the panel passes. Row 0 ends up expanded and row 1 collapsed
	 * after the nodes are rebuilt.
	 */
	public final void init(WorldEditorModule worldEditorModule, LevelAsset levelAsset, Predicate<GameObjectAsset> filter)
	{
		nodes.init(levelAsset, filter);
		update(nodes.update());
		setExpanded(0, true);
		setExpanded(0, true);
		setExpanded(1, false);
	}


	void attachScrollPane(ScrollPane scrollPane)
	{
		this.scrollPane = scrollPane;
	}


	public LevelAsset getLevelAsset()
	{
		return nodes.getLevelAsset();
	}


	/**
	 * An asset with no node in the tree is ignored. Scrolling happens only after attachScrollPane.
	 */
	public final void selectGameObject(GameObjectAsset gameObjectAsset)
	{
		Tree<Object> node = nodes.getNode(gameObjectAsset);
		if(node != null)
		{
			select(node, true);
			if(scrollPane != null)
			{
				scrollPane.ensureVisible(findNode(root, node));
			}
		}
	}


	/**
	 * Unknown assets are skipped. Exactly one match is selected and scrolled into view, several
	 * are selected without scrolling, and no match leaves the current selection untouched.
	 */
	public final void selectGameObjects(Array<GameObjectAsset> gameObjectAssets)
	{
		Array<Tree<Object>> selection = new Array<>();
		for(GameObjectAsset gameObjectAsset : gameObjectAssets)
		{
			Tree<Object> node = nodes.getNode(gameObjectAsset);
			if(node != null)
			{
				selection.add(node);
			}
		}
		if(selection.size() == 1)
		{
			Tree<Object> node = selection.get(0);
			select(node, true);
			if(scrollPane != null)
			{
				scrollPane.ensureVisible(findNode(root, node));
			}
		}
		else if(!selection.isEmpty())
		{
			select(selection, true);
		}
	}


	/**
	 * Updates the game object part in the tree.
	 */
	final void updateGameObjects()
	{
		update(nodes.updateGameObjects());
	}

	
	/**
	 * Updates the given game object or all game objects.
	 */
	final void updateGameObject(GameObjectAsset gameObjectAsset)
	{
		// Falls back to rebuilding the whole game-object part when no object is given or when
		// update reports false for the single node.
		if(gameObjectAsset == null || !update(nodes.updateGameObject(gameObjectAsset)))
		{
			updateGameObjects();
		}
	}
}
