/*
 * Drives the asset picker screen. It keeps a concurrent set of the repository's assets, edits that
 * set as notifier events arrive, and shows it in an AssetBrowserPanel, filtered and sorted by ID.
 * Listener callbacks do not touch the grid; they only raise atomic flags. update then consumes
 * those flags in a fixed order: reload the asset set, rebuild or resync the folder tree, then
 * recompute the filtered list. A PreviewAssetFilter holds the active type rules plus a folder
 * prefix that can be changed. While a select callback is installed, choosing or escaping reports
 * one outcome and clears the callback.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.IAssetListener;
import ixledex.assetrepo.MaterialGraphInRepo;
import ixledex.assetrepo.MaterialInRepo;
import ixledex.assetrepo.ModelInRepo;
import ixledex.assetrepo.MotionInRepo;
import ixledex.assetrepo.TextureInRepo;
import ixledex.assetrepo.asset.AssetNode;
import ixledex.assetrepo.asset.IAsset;
import ixledex.assetrepo.gameobject.GameObjectAsset;
import ixledex.editor.Notifier;
import ixledex.editor.WorldEditorModule;
import ixledex.editor.ui.screen.asset.AssetType;
import ixledex.tool.api.IAnswer;
import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.event.LoadUiEvent;
import ixledex.tool.plugin.inject.EventListener;
import ixledex.tool.plugin.inject.PostConstruct;
import ixledex.tool.plugin.ui.UiReader;
import ixledex.tool.plugin.ui.screen.IScreen;
import ixledex.tool.plugin.ui.screen.ScreenManager;
import ixledex.tool.plugin.ui.screen.ScreenState;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.opengl.IGLApi;
import com.ixledex.util.Array;
import com.ixledex.util.Sets;

import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * asset select window
 */
public class AssetBrowser implements IScreen, Notifier.IAssetListener,
        Notifier.IProjectListener, Comparator<IAsset>
{
    /**
     * Dirty flags that listeners and setters raise and update clears with getAndSet, so several
     * events between two update calls lead to one rebuild. syncAssets asks for a full reload from
     * the module, syncTreeBuild for a rebuilt folder tree, syncTree for pushing the existing tree
     * to the widget, and syncAssetsFiltered for a fresh grid list.
     */
    private final AtomicBoolean syncAssets = new AtomicBoolean();
    private final AtomicBoolean syncTree = new AtomicBoolean();
    private final AtomicBoolean syncTreeBuild = new AtomicBoolean();
    private final AtomicBoolean syncAssetsFiltered = new AtomicBoolean();

    /**
     * Holds every known asset. initAssetsSync swaps in a new set instead of clearing this one, and
     * syncAsset edits it per event.
     */
    private Set<IAsset> assetList = Sets.concurrent();

    private final PluginTool tool;
    private final WorldEditorModule module;
    private final ScreenManager screenManager;
    /**
     * Created in reloadUi. update, syncAsset and the filter setters dereference it, so they rely
     * on the UI having been loaded first.
     */
    private AssetBrowserPanel contents;

    private PreviewAssetFilter assetFilter;
    /**
     * Non-null only while the screen is picking an asset for a caller; it decides between select
     * mode and plain browsing.
     */
    private IAnswer<IAsset> callback;

    public AssetBrowser(final PluginTool tool,
                        final WorldEditorModule module,
                        final ScreenManager screenManager)
    {
        this.tool = tool;
        this.module = module;
        this.screenManager = screenManager;
    }

    @Override
    public PluginTool getTool()
    {
        return tool;
    }

    public WorldEditorModule getModule()
    {
        return module;
    }

    @Override
    public AssetBrowserPanel getContents()
    {
        return contents;
    }

    public Set<IAsset> getAssetList()
    {
        return assetList;
    }

    @PostConstruct
    private void postConstruct()
    {
        // Subscribes to asset edits and project state changes, which arrive through the listener
        // methods below.
        module.getNotifier().addAssetListener(this);
        module.getNotifier().addProjectListener(this);
    }

    @EventListener(LoadUiEvent.class)
    public void reloadUi()
    {
        // Replaces any previously loaded panel, destroying the old one through the module, then
        // binds the new panel to this browser. The flag makes the next update fill the fresh grid
        // with the current filtered list.
        if (contents != null)
            module.destroy(contents);
        contents = UiReader.uiRead(module, AssetBrowserPanel.class, false);
        contents.init(this);
        syncAssetsFiltered.set(true);
    }

    @Override
    public void destroy(final IGLApi api)
    {
        contents.destroy(api);
    }

    @Override
    public void onStateChanged(final ScreenState state)
    {
    }

    @Override
    public void update(final IGLApi api)
    {
        // Order matters here. A full reload raises syncTreeBuild and syncAssetsFiltered, and the
        // later checks consume both in this same call. A tree rebuild clears syncTree because
        // initFolders already pushes the tree to the widget.
        if (syncAssets.getAndSet(false))
        {
            initAssetsSync();
        }
        if (syncTreeBuild.getAndSet(false))
        {
            syncTree.set(false);
            contents.initFolders();
        }
        if (syncTree.getAndSet(false))
        {
            contents.syncFolders();
        }
        if (syncAssetsFiltered.getAndSet(false))
        {
            syncAssetsFiltered();
        }
    }

    @Override
    public boolean onEscape()
    {
        // Escape with a pending pick reports a cancel to the caller; with no pick pending, nothing
        // is reported.
        if (hasCallback())
        {
            fireCallback(null);
        }
        return false;
    }

    /**
     * Reports exactly one outcome: onValid for a chosen asset, onCancel for null. Calling it with
     * no callback installed throws, so onEscape checks hasCallback first, and assetAction requires
     * a callback to be set. The callback is then cleared, which also takes the panel out of select
     * mode.
     */
    private void fireCallback(final IAsset asset)
    {
        if (callback == null)
        {
            throw new IllegalStateException();
        }
        if (asset != null)
        {
            callback.onValid(asset);
        }
        else
        {
            callback.onCancel();
        }
        setSelectCallback(null);
    }

    @Override
    public void onModelUpdate(final ModelInRepo repo, final ModelInRepo previous,
                              final IAssetListener.SyncEvent event)
    {
        // Each typed repository event funnels into syncAsset; the previous value is only used for
        // moves.
        syncAsset(repo, previous, event);
    }

    @Override
    public void onMotionUpdate(final MotionInRepo repo, final MotionInRepo previous,
                               final IAssetListener.SyncEvent event)
    {
        syncAsset(repo, previous, event);
    }

    @Override
    public void onAnimGraphUpdate(final AssetNode<AnimGraph> repo,
                                  final AssetNode<AnimGraph> previous,
                                  final IAssetListener.SyncEvent event)
    {
        syncAsset(repo, previous, event);
    }

    @Override
    public void onMaterialGraphUpdate(final MaterialGraphInRepo repo,
                                      final MaterialGraphInRepo previous,
                                      final IAssetListener.SyncEvent event)
    {
        syncAsset(repo, previous, event);
    }

    @Override
    public void onMaterialUpdate(final MaterialInRepo repo, final MaterialInRepo previous,
                                 final IAssetListener.SyncEvent event)
    {
        syncAsset(repo, previous, event);
    }

    @Override
    public void onTextureUpdate(final TextureInRepo repo, final TextureInRepo previous,
                                final IAssetListener.SyncEvent event)
    {
        syncAsset(repo, previous, event);
    }

    @Override
    public void onGameObjectUpdate(final GameObjectAsset asset,
                                   final IAssetListener.SyncEvent event)
    {
        // Game objects carry no previous value, so the same asset is passed twice; on a move it is
        // removed and then added again.
        syncAsset(asset, asset, event);
    }

    @Override
    public void onProjectStateChanged(final Notifier.ProjectState state)
    {
        // Only the Assets state triggers a reload, and only by raising a flag, so the repository
        // scan runs in the next update.
        switch (state)
        {
            case Assets:
                initAssets();
                break;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void syncAsset(final IAsset asset, final IAsset previous, final IAssetListener.SyncEvent event)
    {
        // changed marks the asset set as edited and folderChanged marks a new folder node. Each
        // becomes a flag at the end instead of doing the work here.
        boolean changed = false;
        boolean folderChanged = false;
        switch (event)
        {
            case add:
                // A duplicate add leaves changed false, so the grid is not rebuilt. A non-null
                // result from addFolder marks the folder tree for a push.
                if (assetList.add(asset))
                {
                    changed = true;
                }
                if (contents.getNodes().addFolder(asset) != null)
                {
                    folderChanged = true;
                }
                break;
            case remove:
                if (assetList.remove(asset))
                {
                    changed = true;
                }
                // If no remaining asset's relative dir contains the removed asset's dir, the whole
                // tree is rebuilt. Example: removing the only asset in "props/rocks" while others
                // stay in "props/trees" finds no match and sets syncTreeBuild. The test is a
                // substring check, so an asset left in "props/rocks/big" would count as a match.
                if (!containsFolder(asset))
                {
                    syncTreeBuild.set(true);
                }
                break;
            case move:
                // A move removes the old value and adds the new one; the old folder is then
                // checked for leftovers just as in remove.
                if (assetList.remove(previous))
                {
                    changed = true;
                }
                if (assetList.add(asset))
                {
                    changed = true;
                }
                if (contents.getNodes().addFolder(asset) != null)
                {
                    folderChanged = true;
                }
                if (!containsFolder(previous))
                {
                    syncTreeBuild.set(true);
                }
                break;
            case refresh:
                // A refresh changes neither the set nor the tree; the panel redraws the matching
                // grid item in place.
                contents.refresh(asset);
                break;
        }
        if (folderChanged)
        {
            syncTree.set(true);
        }
        if (changed)
        {
            syncAssetsFiltered.set(true);
        }
    }

    private void initAssets()
    {
        syncAssets.set(true);
    }

    private void initAssetsSync()
    {
        // Gathers every kind of asset the module exposes into a new set and assigns the field only
        // after the set is filled.
        final Set<IAsset> set = Sets.concurrent();
        set.addAll(module.getModelsInRepo());
        set.addAll(module.getMotionsInRepo(true, true));
        set.addAll(module.getAnimGraphs());
        set.addAll(module.getMaterialsInRepo());
        set.addAll(module.getMaterialGraphs());
        set.addAll(module.getTexturesInRepo());
        set.addAll(module.getGameObjectsBank());
        assetList = set;
        // A full reload always rebuilds both the folder tree and the grid list.
        syncTreeBuild.set(true);
        syncAssetsFiltered.set(true);
    }

    @Override
    public int compare(final IAsset a, final IAsset b)
    {
        // Orders the grid by ID, ignoring case, so "Rock" sorts before "rock2". syncAssetsFiltered
        // passes this comparator to sort.
        return a.getID().compareToIgnoreCase(b.getID());
    }

    /**
     * Returns true when any asset's relative dir contains the given dir as a substring; it scans
     * the whole set on every call.
     */
    private boolean containsFolder(final IAsset asset)
    {
        final String relDir = asset.getRelDir();
        for (final IAsset i : assetList)
        {
            if (i.getRelDir().contains(relDir))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Filter for a caller-supplied list. It clears the tree selection and every type checkbox,
     * then accepts only assets contained in the list. The dir starts as null and can later be
     * narrowed by setFilterPath when a folder is selected.
     */
    public final void setFilter(final Array<? extends IAsset> assets)
    {
        contents.getTree().setSelectedNode(null);
        contents.clearFilters();
        setFilter(new PreviewAssetFilter(null)
        {
            @Override
            public boolean accept(final IAsset asset)
            {
                if (!assets.contains(asset))
                {
                    return false;
                }
                if (dir == null)
                {
                    return true;
                }
                return asset.getID().startsWith(dir);
            }
        });
    }

    /**
     * Checkbox-driven filter. It first makes the panel's checkboxes and tree selection match the
     * arguments, then accepts assets by type and folder prefix.
     */
    public final void setFilter(final String path, final boolean model,
                                final boolean motionAsset, final boolean motionRetarget,
                                final boolean animGraph, final boolean materialGraph,
                                final boolean material, final boolean texture,
                                final boolean gameObject)
    {
        contents.setFilters(path, model, motionAsset, motionRetarget, animGraph,
                            materialGraph, material, texture, gameObject);
        setFilter(new PreviewAssetFilter(path)
        {
            @Override
            public boolean accept(final IAsset asset)
            {
                // Each type is rejected when its flag is off, and otherwise falls through to the
                // prefix check. Plain GameObject and NotAnAsset are always rejected; the
                // gameObject flag only gates GameObjectBank.
                switch (AssetType.getType(module, asset))
                {
                    case Model:
                        if (!model)
                        {
                            return false;
                        }
                        break;
                    case MotionAsset:
                        if (!motionAsset)
                        {
                            return false;
                        }
                        break;
                    case MotionRetarget:
                        if (!motionRetarget)
                        {
                            return false;
                        }
                        break;
                    case AnimGraph:
                        if (!animGraph)
                        {
                            return false;
                        }
                        break;
                    case Material:
                        if (!material)
                        {
                            return false;
                        }
                        break;
                    case MaterialGraph:
                        if (!materialGraph)
                        {
                            return false;
                        }
                        break;
                    case Texture:
                        if (!texture)
                        {
                            return false;
                        }
                        break;
                    case GameObject:
                        return false;
                    case GameObjectBank:
                        if (!gameObject)
                        {
                            return false;
                        }
                        break;
                    case NotAnAsset:
                        return false;
                }
                // A null dir means no folder restriction. Otherwise the ID must begin with dir, so
                // dir "chars/" keeps "chars/hero" and drops "props/rock".
                if (dir == null)
                {
                    return true;
                }
                return asset.getID().startsWith(dir);
            }
        });
    }

    /**
     * Folder selection changes only the prefix of the current filter and keeps its type rules.
     * With no filter set yet, the selection is ignored.
     */
    final void setFilterPath(final String path)
    {
        final PreviewAssetFilter filter = this.assetFilter;
        if (filter == null)
        {
            return;
        }
        filter.dir = path;
        syncAssetsFiltered.set(true);
    }

    private void setFilter(final PreviewAssetFilter filter)
    {
        this.assetFilter = filter;
        syncAssetsFiltered.set(true);
    }

    /**
     * Builds the grid list from every asset the filter accepts (or all assets when no filter is
     * set), sorted by ID. The filter's dir is passed on as the panel's relTo, which the grid
     * factory gives to each new item widget.
     */
    private synchronized void syncAssetsFiltered()
    {
        final Array<IAsset> array = new Array<>();
        if (assetFilter != null)
        {
            for (final IAsset i : assetList)
            {
                if (assetFilter.accept(i))
                {
                    array.add(i);
                }
            }
        }
        else
        {
            array.addAll(assetList);
        }
        array.sort(this);
        contents.setAssets(array, assetFilter != null ? assetFilter.dir : null);
    }

    public final IAsset getSelectedAsset()
    {
        return contents.getSelectedAsset();
    }

    final boolean isGalleryView()
    {
        return contents.isGalleryView();
    }

    /**
     * Installing a callback puts the panel in select mode; passing null takes it out.
     */
    public final void setSelectCallback(final IAnswer<IAsset> callback)
    {
        this.callback = callback;
        contents.setSelectMode(callback != null);
    }

    final boolean hasCallback()
    {
        return callback != null;
    }

    /**
     * Completes a pick: reports the asset to the callback, which must be set, then leaves this
     * screen through the screen manager.
     */
    final void assetAction(final IAsset asset)
    {
        fireCallback(asset);
        screenManager.exitScreen(this);
    }

    /**
     * Filter strategy. dir is package-visible and mutable so setFilterPath can retarget an
     * existing filter.
     */
    abstract static class PreviewAssetFilter
    {
        String dir;

        PreviewAssetFilter(final String dir)
        {
            this.dir = dir;
        }

        protected abstract boolean accept(IAsset asset);
    }
}
