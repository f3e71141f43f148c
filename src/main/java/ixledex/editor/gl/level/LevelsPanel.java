/*
 * Panel bound from a UI XML layout that shows the project's levels in a combo box, the open
 * level's name, and a tree of that level's contents. widgetAutoInit wires the bound widgets and
 * takes the tree's popup as a LevelPopup; init must follow it, because init initialises that popup
 * before filling the widgets and registering for language, asset and project events. Project
 * events refresh either the level list or the open level, and game object events refresh parts of
 * the tree. Tree selections are turned into visible game objects and handed to the editor's level
 * selection.
 */
package ixledex.editor.gl.level;

import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.assetrepo.retarget.RetargetInfo;
import ixledex.editor.Notifier;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.popup.LevelsPopup;
import ixledex.editor.ui.screen.editor.Editor;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.i18n.LangListener;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.inject.Injectable;
import ixledex.tool.ui.widget.NameWidget;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.model.ModelInstance;
import com.ixledex.shader.Shader;
import com.ixledex.spline.Spline;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TreeListener;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.HashSet;

@Injectable
@WidgetXml("/ixledex/editor/gl/level/levels-panel.ui.xml")
public class LevelsPanel extends Panel implements LangListener, TreeListener<Object>, Notifier.IAssetListener, Notifier.IProjectListener
{
	@Inject
	private PluginTool tool;
	@Inject
	private Editor editor;
	@Inject
	private WorldEditorModule worldEditorModule;
	@BindToName("level-menu")
	private LevelsPopup levelsPopup;

	@BindToName("level-levels")
	private ComboBox<LevelAsset> levels;

	@BindToName("level-name")
	private NameWidget levelname;
	/**
	 * Not bound by name; widgetAutoInit takes it from the tree's menu popup, so it is null until
	 * then.
	 */
	private LevelPopup levelPopup;
	@BindToName("level-gameobjectsp")
	private ScrollPane treesp;
	@BindToName("level-gameobjects")
	LevelTree tree;




	public void init()
	{
		levelsPopup.init(worldEditorModule);
		levelPopup.init(worldEditorModule, this);
		updateLevels();
		updateLevel();
		tool.getLang().addLangListener(this);
		worldEditorModule.getNotifier().addAssetListener(this);
		worldEditorModule.getNotifier().addProjectListener(this);
	}


	@Override
	public void onGameObjectUpdate(GameObjectAsset gameObjectAsset, IAssetListener.SyncEvent syncEvent)
	{
		// Game object bank objects never appear in this tree, so their events are ignored.
		if(worldEditorModule.getActions().isGameObjectBank(gameObjectAsset))
		{
			return;
		}
		switch(syncEvent)
		{
			// Adding or removing changes the parent's children, so the parent node is refreshed; a
			// null parent makes the tree rebuild all game objects.
			case add:
			case remove:
				tree.updateGameObject(gameObjectAsset.getParent());
				break;
			case refresh:
				tree.updateGameObject(gameObjectAsset);
				break;
			// A move may place the object under another parent, so the whole game-object part is
			// rebuilt.
			case move:
				tree.updateGameObjects();
				break;
			default:
		}
	}


	@Override
	public void onProjectStateChanged(Notifier.ProjectState state)
	{
		switch(state)
		{
			case Levels:
				updateLevels();
				break;
			case Level:
				updateLevel();
				break;
			default:
		}
	}

	
	private void updateLevels()
	{
		// Without a project, the combo gets null elements and the whole panel is disabled.
		boolean hasProject = worldEditorModule.getProject() != null;
		LevelAsset[] levelAssets = hasProject ? worldEditorModule.getLevels() : null;
		levels.setElements(levelAssets);
		setEnabled(hasProject);
	}


	private void updateLevel()
	{
		// With no open level, the tree is initialised with a null level and the name field is
		// disabled. This also runs on language changes to refresh the shown texts.
		Level level = worldEditorModule.getLevel();
		LevelAsset levelAsset = level != null ? level.get() : null;
		boolean open = levelAsset != null;

		//levelname
		levelname.initName();
		levelname.setEnabled(open);

		//levels
		levels.setSelectedElement(levelAsset);

		//tree
		tree.init(worldEditorModule, levelAsset, null);
		// Attaching the pane lets later selectGameObject calls scroll the selected node into view.
		tree.attachScrollPane(treesp);
	}


	public final void selectGameObject(GameObjectAsset gameObjectAsset)
	{
		tree.selectGameObject(gameObjectAsset);
	}


	public final void selectGameObjects(Array<GameObjectAsset> gameObjectAssets)
	{
		tree.selectGameObjects(gameObjectAssets);
	}


	@Override
	public void onLangChanged()
	{
		updateLevel();
	}


	@BindAutoInit
	public final void widgetAutoInit()
	{
		bindTo(this);

		this.levelPopup = (LevelPopup)tree.getMenuPopup();

		tree.addTreeListener(this);

		//level.levels
		levels.addChangeListener(e -> {
			// Reacts only while the combo reports its value as adjusting, and then makes the
			// chosen level the module's current level.
			if(levels.isValueAdjusting())
			{
				LevelAsset levelAsset = levels.getSelectedElement();
				worldEditorModule.setLevel(levelAsset);
			}
		});

		//level.name
		levelname.setRenamer(new NameWidget.IRenamer()
		{
			@Override
			public boolean isValid(String name)
			{
				// The comparison is exact and case-sensitive against every level, including the
				// open one: with levels A and B, the name B is rejected and b is accepted.
				LevelAsset[] levelAssets = worldEditorModule.getLevels();
				for(LevelAsset levelAsset : levelAssets)
				{
					if(levelAsset.getName().equals(name))
					{
						return false;
					}
				}
				return true;
			}


			@Override
			public void rename(String newName)
			{
				// Renames the level currently chosen in the combo box.
				worldEditorModule.getActions().setLevelName(levels.getSelectedElement(), newName);
			}


			@Override
			public String getName()
			{
				Level level = worldEditorModule.getLevel();
				return level != null ? level.get().getName() : null;
			}


			@Override
			public String getNamePrepender()
			{
				return null;
			}
		});
	}


	@Override
	public boolean onNodeAction(Tree<Object> object, Widget nodeWidget)
	{
		// Only model instance nodes count as handled; they open the editor's right panels.
		boolean result = false;
		if(object.get() instanceof ModelInstance)
		{
			editor.showRightPanels(true);
			result = true;
		}
		return result;
	}


	@Override
	public void onSelectionChanged()
	{
		// Forwards the visible game objects behind the selection, then calls editor.setLevel with
		// null and false.
		Array<GameObjectAsset> gameObjectAssets = getGameObjectSelection();
		editor.getLevelSelection().selectGameObjects(gameObjectAssets);
		editor.setLevel(null, false);
	}


	/**
	 * A HashSet removes duplicates: an object selected directly and also reached through a
	 * selected model is listed once. The result follows the set's iteration order, not the
	 * selection order. A selected model node adds every visible game object of the tree's level
	 * that depends on that model.
	 */
	private Array<GameObjectAsset> getGameObjectSelection()
	{
		HashSet<GameObjectAsset> gameObjectAssets = new HashSet<>();
		LevelAsset levelAsset = tree.getLevelAsset();

		for(Tree<Object> selectedNode : tree.getSelection())
		{
			Object selectedObject = selectedNode.get();
			if(selectedObject instanceof GameObjectAsset)
			{
				GameObjectAsset selectedGameObjectAsset = (GameObjectAsset)selectedObject;
				if(selectedGameObjectAsset.get().isVisible())
				{
					gameObjectAssets.add(selectedGameObjectAsset);
				}
			}
			else if(selectedObject instanceof ModelInRepo)
			{
				ModelInRepo modelInRepo = (ModelInRepo)selectedObject;
				for(GameObjectAsset relatedGameObjectAsset : levelAsset.getModelDependencies(modelInRepo))
				{
					if(relatedGameObjectAsset.get().isVisible())
					{
						gameObjectAssets.add(relatedGameObjectAsset);
					}
				}
			}
		}

		Array<GameObjectAsset> result = new Array<>();
		result.addAll(gameObjectAssets);
		return result;
	}


	/**
	 * The remaining asset callbacks are left empty; only game object and project events change
	 * this panel.
	 */
	@Override
	public void onMotionUpdate(MotionInRepo motionInRepo,
		MotionInRepo motionInRepo0, IAssetListener.SyncEvent syncEvent)
	{

	}


	@Override
	public void onModelUpdate(ModelInRepo modelInRepo,
		ModelInRepo modelInRepo0, IAssetListener.SyncEvent syncEvent)
	{

	}


	@Override
	public void onMaterialUpdate(MaterialInRepo materialInRepo,
		MaterialInRepo materialInRepo0, IAssetListener.SyncEvent syncEvent)
	{

	}


	@Override
	public void onMaterialGraphUpdate(MaterialGraphInRepo materialGraphInRepo,
		MaterialGraphInRepo materialGraphInRepo0, IAssetListener.SyncEvent syncEvent)
	{

	}


	@Override
	public void onSplineUpdate(AssetNode<Spline> spline,
		AssetNode<Spline> spline0, IAssetListener.SyncEvent syncEvent)
	{

	}


	@Override
	public void onAnimGraphUpdate(AssetNode<AnimGraph> animGraph,
		AssetNode<AnimGraph> animGraph0, IAssetListener.SyncEvent syncEvent)
	{

	}


	@Override
	public void onShaderUpdate(AssetNode<Shader> shader, AssetNode<Shader> shader0, IAssetListener.SyncEvent syncEvent)
	{

	}


	@Override
	public void onRetargetInfoUpdate(AssetNode<RetargetInfo> retargetInfo, AssetNode<RetargetInfo> retargetInfo0, IAssetListener.SyncEvent syncEvent)
	{

	}


	@Override
	public void onTextureUpdate(TextureInRepo textureInRepo, TextureInRepo textureInRepo0, IAssetListener.SyncEvent syncEvent)
	{

	}
}
