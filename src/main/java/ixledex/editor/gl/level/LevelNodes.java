/*
 * Builds the editor's tree of a level's game objects under a root labelled with the game-objects
 * text. init stores the level asset and filter and rebuilds; update refills the whole tree, and
 * updateGameObject refreshes only one node's children. The methods that rebuild the tree are
 * synchronized on the builder.
 */
package ixledex.editor.gl.level;

import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.util.TreeBuilder;

import com.ixledex.util.Tree;

import java.util.function.Predicate;

class LevelNodes extends TreeBuilder {

    private Predicate<GameObjectAsset> filter;
    private LevelAsset levelAsset;

    public LevelNodes() {
        super(WorldEditorTxt.gameObjects);
    }

    public final void init(LevelAsset levelAsset, Predicate<GameObjectAsset> filter) {
        this.levelAsset = levelAsset;
        this.filter = filter;
        update();
    }

    @Override
    public synchronized Tree<Object> update() {
        tree.removeChilds();
        if (levelAsset != null) {
            updateGameObjects();
        }
        return tree;
    }

    public final LevelAsset getLevelAsset() {
        return levelAsset;
    }

    public final synchronized Tree<Object> updateGameObjects() {
        final Tree<Object> textures = getGameObjects();
        if (textures != null) {
            textures.removeChilds();
            if (levelAsset != null) {
                levelAsset.getGameObjectTree(textures, filter);
            }
        }
        return textures;
    }

    public synchronized Tree<Object> updateGameObject(GameObjectAsset g) {
        final Tree<Object> t = getNode(g);
        // The node's old children are replaced by the children of a freshly built filtered
        // subtree; when that subtree is null the node is left empty.
        final Tree<GameObjectAsset> subtree = LevelAsset.getSubGameObjectTree(g, filter);
        t.removeChilds();
        if (subtree != null) {
            for (final Tree<GameObjectAsset> child : subtree.getChilds()) {
                // The subtree holds GameObjectAsset nodes, so it is cast through the raw type to
                // fit the Object tree.
                t.addChild((Tree<Object>) (Tree) child);
            }
        }
        return t;
    }

    private Tree<Object> getGameObjects() {
        return tree;
    }

    public final boolean isGameObjects(Tree<Object> tree) {
        return tree == getGameObjects();
    }

    @Override
    protected boolean valueIsSearch(final Object value, final Object search) {
        // Matches by identity, or by equality for strings, e.g. the same asset instance or an
        // equal label.
        if (value == search) {
            return true;
        }
        else if (value instanceof String) {
            return value.equals(search);
        }
        return false;
    }
}
