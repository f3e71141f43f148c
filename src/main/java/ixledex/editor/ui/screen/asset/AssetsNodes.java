/*
 * Builds the asset browser tree, with one category node per asset kind under the root, each filled
 * from the module's repository lists. update rebuilds everything when a project is open. The
 * per-category update methods refresh a single branch in place, so a caller can react to one
 * change without a full rebuild. Each category node is found again by its localized label, and the
 * isX methods identify a branch by comparing node identity with that lookup. Methods that change
 * the tree are synchronized on this builder.
 */
package ixledex.editor.ui.screen.asset;

import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.gameobject.LevelAsset;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.util.TreeBuilder;

import com.ixledex.util.Array;
import com.ixledex.util.Tree;

class AssetsNodes extends TreeBuilder {
    private final WorldEditorModule worldEditorModule;

    public AssetsNodes(WorldEditorModule worldEditorModule) {
        this.worldEditorModule=worldEditorModule;
    }

    @Override
    public synchronized Tree<Object> update() {
        // The root is emptied first, so with no project open the tree comes back with no
        // categories.
        tree.removeChilds();
        if (worldEditorModule.getProject()!= null) {
            // Each category must be registered before its fill below, since the fill looks the
            // node up by label and does nothing when it is null.
            registerTree(tree, WorldEditorTxt.nodeModels.get(), false, true, false);
            registerTree(tree, WorldEditorTxt.nodeMotions.get(), false, true, false);
            registerTree(tree, WorldEditorTxt.nodeMotionsRetargetInfo.get(), false, true, false);
            registerTree(tree, WorldEditorTxt.nodeAnimGraphs.get(), false, true, false);
            registerTree(tree, WorldEditorTxt.nodeMaterials.get(), false, true, false);
            registerTree(tree, WorldEditorTxt.nodeMaterialGraphs.get(), false, true, false);
            registerTree(tree, WorldEditorTxt.nodeTextures.get(), false, true, false);
            registerTree(tree, WorldEditorTxt.nodeSplines.get(), false, true, false);
            registerTree(tree, WorldEditorTxt.nodeGameObjects.get(), false, true, false);

            // These calls re-enter synchronized methods on the same object, which Java monitors
            // allow while the lock is already held.
            updateModels();
            updateMotions();
            updateRetargetInfos();
            updateAnimGraphs();
            updateMaterials();
            updateMaterialGraphs();
            updateTextures();
            updateSplines();
            updateGameObjects();
        }
        return tree;
    }


    synchronized Tree<Object> updateGameObjects() {
        Tree<Object> tree = getGameObjects();
        if (tree != null) {
            // Game objects are rebuilt by clearing the branch and registering children directly,
            // not through buildTree as the other categories are.
            tree.removeChilds();

            // A detached scratch tree receives the bank's hierarchy, and only its top-level
            // children are then registered into the branch.
            Tree gameObjectsTree = new Tree<>(null);
            LevelAsset.getGameObjectTree(worldEditorModule.getGameObjectsBank(), gameObjectsTree, null);
            for (Tree gameObject : (Array<Tree>) gameObjectsTree.getChilds()) {
                // Each top-level game object is registered twice, first with the leading flag
                // false and then with it true.
                registerTree(tree, gameObject, false, false, false);
                registerTree(tree, gameObject, true, false, false);
            }
        }
        return tree;
    }

    Tree<Object> getGameObjects() {
        // Returns null when no node carries this label, which the update methods treat as nothing
        // to fill.
        return getNode(lastNodeDir(WorldEditorTxt.nodeGameObjects.get()));
    }


    public final boolean isGameObjects(Tree<Object> tree) {
        // Identity check, so a branch matches only if it is the node currently found under the
        // game objects label.
        return tree == getGameObjects();
    }

    synchronized Tree<Object> updateModels() {
        Tree<Object> tree = getModels();
        if (tree != null) {
            buildTree(tree, worldEditorModule.getModelsInRepo(), false);
        }
        return tree;
    }

    Tree<Object> getModels() {
        return getNode(lastNodeDir(WorldEditorTxt.nodeModels.get()));
    }

    public final boolean isModels(Tree<Object> tree) {
        return tree == getModels();
    }

    synchronized Tree<Object> updateMotions() {
        Tree<Object> tree = getMotions();
        if (tree != null) {
            buildTree(tree, worldEditorModule.getMotionsInRepo(true, true), false);
        }
        return tree;
    }

    Tree<Object> getMotions() {
        return getNode(lastNodeDir(WorldEditorTxt.nodeMotions.get()));
    }

    public final boolean isMotions(Tree<Object> tree) {
        return tree == getMotions();
    }

    synchronized Tree<Object> updateTextures() {
        Tree<Object> tree = getTextures();
        if (tree != null) {
            buildTree(tree, worldEditorModule.getTexturesInRepo(), false);
        }
        return tree;
    }

    Tree<Object> getTextures() {
        return getNode(lastNodeDir(WorldEditorTxt.nodeTextures.get()));
    }

    public final boolean isTextures(Tree<Object> tree) {
        return tree == getTextures();
    }

    synchronized Tree<Object> updateSplines() {
        Tree<Object> tree = getSplines();
        if (tree != null) {
            buildTree(tree, worldEditorModule.getSplines(), false);
        }
        return tree;
    }

    private Tree<Object> getSplines() {
        return getNode(lastNodeDir(WorldEditorTxt.nodeSplines.get()));
    }

    public final boolean isSplines(Tree<Object> tree) {
        return tree == getSplines();
    }

    synchronized Tree<Object> updateRetargetInfos() {
        Tree<Object> tree = getRetargetInfos();
        if (tree != null) {
            buildTree(tree, worldEditorModule.getRetargetInfos(), false);
        }
        return tree;
    }

    private Tree<Object> getRetargetInfos() {
        return getNode(lastNodeDir(WorldEditorTxt.nodeMotionsRetargetInfo.get()));
    }

    public final boolean isRetargetInfos(Tree<Object> tree) {
        return tree == getRetargetInfos();
    }

    synchronized Tree<Object> updateAnimGraphs() {
        Tree<Object> tree = getAnimGraphs();
        if (tree != null) {
            buildTree(tree, worldEditorModule.getAnimGraphs(), false);
        }
        return tree;
    }

    Tree<Object> getAnimGraphs() {
        return getNode(lastNodeDir(WorldEditorTxt.nodeAnimGraphs.get()));
    }

    public final boolean isAnimGraphs(Tree<Object> tree) {
        return tree == getAnimGraphs();
    }

    synchronized Tree<Object> updateMaterialGraphs() {
        Tree<Object> tree = getMaterialGraphs();
        if (tree != null) {
            buildTree(tree, worldEditorModule.getMaterialGraphs(), false);
        }
        return tree;
    }

    Tree<Object> getMaterialGraphs() {
        return getNode(lastNodeDir(WorldEditorTxt.nodeMaterialGraphs.get()));
    }

    public final boolean isMaterialGraphs(Tree<Object> tree) {
        return tree == getMaterialGraphs();
    }

    synchronized Tree<Object> updateMaterials() {
        Tree<Object> tree = getMaterials();
        if (tree != null) {
            buildTree(tree, worldEditorModule.getMaterialsInRepo(), false);
        }
        return tree;
    }

    Tree<Object> getMaterials() {
        return getNode(lastNodeDir(WorldEditorTxt.nodeMaterials.get()));
    }

    public final boolean isMaterials(Tree<Object> tree) {
        return tree == getMaterials();
    }

    /**
     * Not called from update, which registers no shaders category either. The lookup below yields
     * a node only if one with that label exists.
     */
    synchronized Tree<Object> updateShaders() {
        Tree<Object> tree = getShaders();
        if (tree != null) {
            buildTree(tree, worldEditorModule.getShaders(), false);
        }
        return tree;
    }

    private Tree<Object> getShaders() {
        return getNode(lastNodeDir(WorldEditorTxt.nodeShaders.get()));
    }

    @Override
    protected boolean valueIsSearch(Object value, Object element) {
        if (value==element)
            return true;
        if (value instanceof String) {
            if (value.equals(element))
                return true;
        }
        else if (value instanceof AssetNode) {
            if (((AssetNode)value).value == element)
                return true;
        }
        return false;
    }

}
