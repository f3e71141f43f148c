/*
 * Builds the folder tree shown by the browser: a single "/" node under the builder's tree holds
 * folders registered from the assets in the browser's set. Folders are added either all at once or
 * one asset at a time. The methods that change the tree are synchronized on this builder.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.asset.IAsset;
import ixledex.tool.util.TreeBuilder;

import com.ixledex.util.Tree;

class AssetsFolder extends TreeBuilder
{
    private static final String NODE_ASSETS = "/";

    private final AssetBrowser browser;

    public AssetsFolder(final AssetBrowser browser)
    {
        this.browser = browser;
    }

    @Override
    public synchronized Tree<Object> update()
    {
        // Clears everything, recreates the "/" root, then fills it; getFolders finds that root by
        // its "/" value.
        tree.removeChilds();

        final Tree<Object> root = new Tree<>(NODE_ASSETS);
        tree.addChild(root);

        updateFolders();
        return tree;
    }

    synchronized Tree<Object> addFolder(final IAsset asset)
    {
        final Tree<Object> tree = getFolders();
        // Returns null when update has not created the root yet.
        if (tree != null)
        {
            return registerTree(tree, asset, false, false, true);
        }
        return null;
    }

    synchronized Tree<Object> updateFolders()
    {
        final Tree<Object> tree = getFolders();
        if (tree != null)
        {
            tree.removeChilds();
            for (final IAsset asset : browser.getAssetList())
            {
                registerTree(tree, asset, false, false, true);
            }
        }
        return tree;
    }

    Tree<Object> getFolders()
    {
        return getNode(NODE_ASSETS);
    }

    public final boolean isFolders(final Tree<Object> tree)
    {
        return tree == getFolders();
    }

    @Override
    protected boolean valueIsSearch(final Object a, final Object b)
    {
        // Node values match by identity, or by equality when they are strings; other values match
        // only by identity.
        if (a == b)
        {
            return true;
        }
        if (a instanceof String)
        {
            return a.equals(b);
        }
        return false;
    }

}
