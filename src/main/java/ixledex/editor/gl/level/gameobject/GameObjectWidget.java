/*
 * Panel that selects a game object of a level through a combo box, with an optional "..." label
 * that opens the level tree picker. init must run first: it injects the tool and module, stores
 * the level and tree mode, and fills the list. Selections from the combo box or the picker go
 * through onSet, which updates the combo and fires a change event with isValueAdjusting true. set
 * fires the same event without raising that flag.
 */
package ixledex.editor.gl.level.gameobject;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.gl.level.Level;
import ixledex.editor.gl.level.LevelTree;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.inject.Inject;
import ixledex.tool.plugin.ui.Dialog;

import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.util.function.Predicate;

/**
 * Widget to select a game object
 */
public class GameObjectWidget extends Panel {

    private final ComboBox<GameObjectAsset> list;
    private final Label select;
    private Level level;
    private Predicate<GameObjectAsset> filter;
    private boolean tree;
    /**
     * True only while a user selection from the combo box or the tree picker is being announced,
     * so listeners can tell it apart from a call to set.
     */
    private boolean valueAdjusting;

    @Inject
    private PluginTool tool;
    @Inject
    private WorldEditorModule worldEditorModule;

    public GameObjectWidget() {
        setInsets(0, 0, 0, 0);
        setLayout(new GridLayout());

        list = new ComboBox<>();

        list.addChangeListener(changeEvent -> {
            // Only events the combo box reports as value adjusting are forwarded to onSet.
            if (list.isValueAdjusting()) {
                valueAdjusting = true;
                onSet(get());
                valueAdjusting = false;
            }
        });
        Constraint constraint = list.getConstraint();
        constraint.gridX = 0;
        constraint.weightX = 1;
        constraint.fillWidth = true;

        select = new Label( "...");
        select.setStyle("labelWithButton-default");
        select.addActionListener(actionEvent -> {
            // The picker needs the level tree, so it is offered only in tree mode, where the label
            // is visible.
            if (!tree) throw new IllegalStateException();
            LevelTree.select(worldEditorModule, level.get(), get(), filter, new IAnswer<GameObjectAsset>() {
                @Override
                public void onValid(GameObjectAsset gameObjectAsset) {
                    valueAdjusting = true;
                    onSet(gameObjectAsset);
                    valueAdjusting = false;
                }

                @Override
                public void onCancel() {
                    tool.getHud().showDialog(Dialog.abord);
                }
            });
        });
        constraint = select.getConstraint();
        constraint.gridX = 1;
        constraint.fillWidth = true;
        constraint.fillHeight = true;

        add(list);
        add(select);
    }

    public final void init(WorldEditorModule module, Level level, boolean tree) {
        module.getTool().inject(this);
        this.level = level;
        this.tree = tree;
        select.setVisible(tree);
        this.initList();
    }

    public final void setFilter(Predicate<GameObjectAsset> filter) {
        this.filter = filter;
        // Before init the module is not injected, so the filter is only stored and takes effect
        // when init builds the list.
        if (worldEditorModule != null) {
            GameObjectAsset go = get();
            // A current selection that the new filter rejects is cleared before the list is
            // rebuilt.
            if (filter != null && go != null && !filter.test(go)) {
                onSet(null);
                fireChange();
            }
            initList();
        }
    }

    private void initList() {
        GameObjectAsset go = get();
        Array<GameObjectAsset> list = new Array<>();
        // Tree mode flattens the filtered game object tree into the list; otherwise the level's
        // filtered game objects are listed directly. The local names shadow the fields, hence
        // this.list below.
        if (tree) {
            Tree<GameObjectAsset> tree = new Tree<>(null);
            level.get().getGameObjectTree(tree, filter);
            list.addElements(Trees.listValues(tree));
        } else {
            list.addAll(level.get().getGameObjects(filter));
        }
        this.list.setElements(list);
        // The previous selection is reapplied after the elements are replaced.
        this.list.setSelectedElement(go);
    }

    public GameObjectAsset get() {
        return this.list.getSelectedElement();
    }

    public final void set(GameObjectAsset gameObject) {
        // Compared by identity, so setting the object that is already selected fires no change.
        if (get() != gameObject) onSet(gameObject);
    }

    private void onSet(GameObjectAsset model) {
        list.setSelectedElement(model);
        fireChange();
    }

    @Override
    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    @Override
    public boolean removeChangeListener(ChangeListener listener) {
        return super.removeChangeListener(listener);
    }

    public boolean isValueAdjusting() {
        return valueAdjusting;
    }
}
