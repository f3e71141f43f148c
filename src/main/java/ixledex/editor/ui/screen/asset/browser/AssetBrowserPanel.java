/*
 * Panel bound to an XML layout that shows the asset browser's type checkboxes, folder tree and
 * preview grid. It also serves as the tree's listener, single-column model and renderer data
 * provider. AssetBrowser pushes lists in through setAssets and tree changes through initFolders
 * and syncFolders. User input flows back out: a checkbox change calls syncFilter, which rebuilds
 * the browser's type filter, and a tree selection passes the folder path to setFilterPath. init
 * must run first, because it sets the browser and builds the AssetsFolder that the tree methods
 * read.
 */
package ixledex.editor.ui.screen.asset.browser;

import ixledex.assetrepo.asset.IAsset;
import ixledex.editor.WorldEditorTxt;
import ixledex.tool.plugin.i18n.TTxt;
import ixledex.tool.plugin.ui.gallery.BrowserItemPreview;
import ixledex.tool.plugin.ui.gallery.ItemPreviewFactory;
import ixledex.tool.plugin.ui.widget.PanelExtensible;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.util.TreeBuilder;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TreeDataProvider;
import com.ixledex.ui.widget.TreeListener;
import com.ixledex.ui.widget.TreeTable;
import com.ixledex.ui.widget.TreeTableModel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

@WidgetXml("/ixledex/editor/ui/screen/asset/browser/asset-browser.ui.xml")
public class AssetBrowserPanel extends Panel implements TreeListener<Object>,
        TreeTableModel<Object>, TreeDataProvider<Object>, IDestroyable
{
    @BindToName("assetbrowser-modelfilter")
    private CheckBox modelfilter;
    /**
     * This one box covers both motion assets and motion retargets.
     */
    @BindToName("assetbrowser-motionfilter")
    private CheckBox motionfilter;
    @BindToName("assetbrowser-animgraphfilter")
    private CheckBox animgraphfilter;
    @BindToName("assetbrowser-matgraphfilter")
    private CheckBox matgraphfilter;
    @BindToName("assetbrowser-texturefilter")
    private CheckBox texturefilter;
    @BindToName("assetbrowser-materialfilter")
    private CheckBox materialfilter;
    @BindToName("assetbrowser-gameobjectfilter")
    private CheckBox gameobjectfilter;

    @BindToName("assetbrowser-grid")
    private BrowserItemPreview<PreviewItemPanel<IAsset>, IAsset> grid;
    @BindToName("assetbrowser-tree")
    private TreeTable<Object> tree;
    @BindToName("assetbrowser-split")
    private PanelExtensible split;
    @BindToName("assetbrowser-treeTP")
    private PanelToogle treeTP;
    @BindToName("assetbrowser-filtersTP")
    private PanelToogle filtersTP;

    /**
     * Set by init. getSelectedPath guards against it being null; the other methods expect it to be
     * set.
     */
    private AssetBrowser browser;
    private AssetsFolder nodes;
    /**
     * Folder prefix of the current filter. setAssets stores it, and the grid factory reads it when
     * it creates item widgets.
     */
    private String relTo = null;

    public AssetsFolder getNodes()
    {
        return nodes;
    }

    public AssetBrowser getBrowser()
    {
        return browser;
    }

    public String getRelTo()
    {
        return relTo;
    }

    /**
     * Creates the folder builder for this browser, initialises the split and toggle panels with
     * the tool, then installs the newly built tree with this panel as its model.
     */
    final void init(final AssetBrowser browser)
    {
        this.browser = browser;
        nodes = new AssetsFolder(browser);
        split.init(browser.getModule().getTool());
        treeTP.init(browser.getModule().getTool());
        filtersTP.init(browser.getModule().getTool());
        tree.set(nodes.update(), this);
    }

    public void setAssets(final Array<IAsset> array, final String relTo)
    {
        // relTo is assigned before setItems because createWidget reads it for each item widget.
        this.relTo = relTo;
        grid.setItems(array);
    }

    /**
     * Redraws only the grid item that matches the asset; assets not currently shown are ignored.
     */
    public void refresh(final IAsset asset)
    {
        final IAsset found = findAssetInGrid(asset);
        if (found != null)
        {
            grid.refreshItem(found);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private IAsset findAssetInGrid(final IAsset asset)
    {
        for (final IAsset i : grid.getItems())
        {
            // Matches by identity or by equal ID, so a new instance of an asset already in the
            // grid still finds its existing entry.
            if (i == asset || i.getID().equals(asset.getID()))
            {
                return i;
            }
        }
        return null;
    }

    IAsset getSelectedAsset()
    {
        return grid.getSelectedItem();
    }

    boolean isGalleryView()
    {
        return grid.isGalleryView();
    }

    final void setSelectMode(final boolean select)
    {
        // Select mode hides the filter panel; syncFilter also ignores checkbox changes while a
        // callback is set.
        filtersTP.setVisible(!select);
        grid.setSelectMode(select);
    }

    /**
     * Rebuilds the folders from the browser's asset list, then pushes them to the widget.
     * syncFolders alone re-pushes the existing nodes after single additions.
     */
    public final void initFolders()
    {
        nodes.updateFolders();
        syncFolders();
    }

    public final void syncFolders()
    {
        tree.set(nodes.get(), this);
    }

    public void clearFilters()
    {
        // Unchecks all seven type boxes. Used when a list filter replaces the checkbox filter.
        modelfilter.setSelected(false);
        motionfilter.setSelected(false);
        animgraphfilter.setSelected(false);
        matgraphfilter.setSelected(false);
        texturefilter.setSelected(false);
        materialfilter.setSelected(false);
        gameobjectfilter.setSelected(false);
    }

    public void setFilters(final String path, final boolean model,
                           final boolean motionAsset,
                           final boolean motionRetarget, final boolean animGraph,
                           final boolean materialGraph, final boolean material,
                           final boolean texture, final boolean gameObject)
    {
        // Selects the tree node for the path, or the root folder node when the path resolves to no
        // node.
        Tree<Object> object = nodes.getFolders();
        object = TreeBuilder.getNodeDir(object, path);
        getTree().setSelectedNode(object != null ? object : nodes.getFolders());

        modelfilter.setSelected(model);
        // The motion box is checked only when both motion kinds are requested, since it stands for
        // both.
        motionfilter.setSelected(motionAsset && motionRetarget);
        animgraphfilter.setSelected(animGraph);
        matgraphfilter.setSelected(materialGraph);
        texturefilter.setSelected(texture);
        materialfilter.setSelected(material);
        gameobjectfilter.setSelected(gameObject);
    }

    @Override
    public void onSelectionChanged()
    {
        // A tree selection narrows only the folder prefix of the browser's current filter. A
        // cleared selection gives null, which removes the prefix.
        final String path = getSelectedPath();
        browser.setFilterPath(path);
    }

    private String getSelectedPath()
    {
        final Tree<Object> object = tree.getSelectedNode();
        // Null when init has not run or nothing is selected; otherwise the path from the node up
        // to the root folder node.
        if (browser == null || object == null)
        {
            return null;
        }
        return TreeBuilder.getPathToRoot(object, nodes.getFolders());
    }

    private void syncFilter()
    {
        // Skipped in select mode so a caller-supplied filter stays in place. Otherwise the filter
        // is rebuilt from the state of all seven boxes plus the selected folder.
        if (browser.hasCallback())
        {
            return;
        }
        browser.setFilter(getSelectedPath(),
                          modelfilter.isSelected(),
                          motionfilter.isSelected(),
                          motionfilter.isSelected(),
                          animgraphfilter.isSelected(),
                          matgraphfilter.isSelected(),
                          materialfilter.isSelected(),
                          texturefilter.isSelected(),
                          gameobjectfilter.isSelected());
    }

    @Override
    public String getDisplayText(final Object data)
    {
        // Tree nodes display their value's toString.
        return data.toString();
    }

    @Override
    public void destroy(final IGLApi api)
    {
        grid.destroy(api);
    }

    @Override
    public Object getTooltip(final int row, final int column, final Object data)
    {
        return null;
    }

    @Override
    public String getThumbnailStyle(final Tree<Object> node, final boolean selected,
                                    final boolean exited)
    {
        // Uses the open-folder style only when the node is both selected and reported as exited;
        // every other case gets the closed style.
        if (selected && exited)
        {
            return "treeFolderOpen-default";
        }
        return "treeFolderClose-default";
    }

    @Override
    public Object getElement(final int row, final int column, final Object data)
    {
        // The tree has a single column: column 0 shows the value's text, and any other column
        // gives null.
        switch (column)
        {
            case 0:
                return data.toString();
        }
        return null;
    }

    @Override
    public Object getTitle(final int column)
    {
        switch (column)
        {
            case 0:
                return "placeholder";
        }
        // Any column index other than 0 is rejected.
        throw new IllegalArgumentException();
    }

    @Override
    public void setElement(final int row, final int column, final String value)
    {
        // No cell is editable, since isElementEditable returns false, so a write throws.
        throw new IllegalStateException();
    }

    @Override
    public int getNumColumns()
    {
        return 1;
    }

    @Override
    public boolean isElementEditable(final int row, final int column)
    {
        return false;
    }

    public PanelExtensible getSplit()
    {
        return split;
    }

    public BrowserItemPreview<PreviewItemPanel<IAsset>, IAsset> getGrid()
    {
        return grid;
    }

    public TreeTable<Object> getTree()
    {
        return tree;
    }

    public PanelToogle getTreeTP()
    {
        return treeTP;
    }

    public PanelToogle getFiltersTP()
    {
        return filtersTP;
    }

    public CheckBox getModelfilter()
    {
        return modelfilter;
    }

    public CheckBox getMotionfilter()
    {
        return motionfilter;
    }

    public CheckBox getAnimgraphfilter()
    {
        return animgraphfilter;
    }

    public CheckBox getMatgraphfilter()
    {
        return matgraphfilter;
    }

    public CheckBox getTexturefilter()
    {
        return texturefilter;
    }

    public CheckBox getMaterialfilter()
    {
        return materialfilter;
    }

    public CheckBox getGameobjectfilter()
    {
        return gameobjectfilter;
    }

    /**
     * Runs after the named widgets are bound. It binds this panel, sets localized titles and
     * labels, registers the panel as tree listener and renderer data provider, attaches the
     * checkbox listeners and installs the grid's widget factory.
     */
    @BindAutoInit
    public final void widgetAutoInit()
    {
        bindTo(this);
        treeTP.setTitle(WorldEditorTxt.assets);
        filtersTP.setTitle(WorldEditorTxt.filters);
        modelfilter.setTextObject(TTxt.model);
        motionfilter.setTextObject(TTxt.motion);
        animgraphfilter.setTextObject(TTxt.animGraph);
        matgraphfilter.setTextObject(TTxt.materialGraph);
        texturefilter.setTextObject(TTxt.texture);
        materialfilter.setTextObject(TTxt.material);
        gameobjectfilter.setTextObject(WorldEditorTxt.gameObject);
        tree.addTreeListener(this);
        tree.setRendererDataProvider(this);
        // Each listener calls syncFilter only when its box reports isValueAdjusting. syncFilter
        // then reads all seven boxes, not just the one that changed.
        modelfilter.addChangeListener(event ->
        {
            if (modelfilter.isValueAdjusting())
            {
                syncFilter();
            }
        });
        motionfilter.addChangeListener(event ->
        {
            if (motionfilter.isValueAdjusting())
            {
                syncFilter();
            }
        });
        animgraphfilter.addChangeListener(event ->
        {
            if (animgraphfilter.isValueAdjusting())
            {
                syncFilter();
            }
        });
        matgraphfilter.addChangeListener(event ->
        {
            if (matgraphfilter.isValueAdjusting())
            {
                syncFilter();
            }
        });
        texturefilter.addChangeListener(event ->
        {
            if (texturefilter.isValueAdjusting())
            {
                syncFilter();
            }
        });
        materialfilter.addChangeListener(event ->
        {
            if (materialfilter.isValueAdjusting())
            {
                syncFilter();
            }
        });
        gameobjectfilter.addChangeListener(event ->
        {
            if (gameobjectfilter.isValueAdjusting())
            {
                syncFilter();
            }
        });
        // Grid factory that maps assets to preview panels and back.
        grid.init(new ItemPreviewFactory<PreviewItemPanel<IAsset>, IAsset>()
        {
            @Override
            public PreviewItemPanel<IAsset> createWidget(final IAsset item)
            {
                // Each widget gets the current relTo prefix, and the last flag is true only when
                // no select callback is set.
                return PreviewItemPanel.create(
                        browser.getModule(), item,
                        grid.isGalleryView(),
                        relTo, !browser.hasCallback());
            }

            @Override
            public void destroyWidget(final PreviewItemPanel<IAsset> widget,
                                      final IGLApi api)
            {
                // With a GL api the widget is destroyed directly; without one, its destruction is
                // handed to the module.
                if (api != null)
                {
                    widget.destroy(api);
                }
                else
                {
                    widget.worldEditorModule.destroy(widget);
                }
            }

            @Override
            public IAsset toItem(final PreviewItemPanel<IAsset> widget)
            {
                return widget.getAsset();
            }

            @Override
            public void setSelected(final PreviewItemPanel<IAsset> widget,
                                    final boolean selected)
            {
                widget.setSelected(selected);
            }

            @Override
            public Object toTooltipText(final IAsset item)
            {
                // The tooltip shows the asset ID.
                return item.getID();
            }

            @Override
            public UI getUI()
            {
                return browser.getModule().getTool().getUI();
            }

            @Override
            public int numItemHeight()
            {
                return 3;
            }
        });
    }
}
