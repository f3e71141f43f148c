/*
 * Shows a filtered list of items as a paged grid of widgets, either many per page in gallery view
 * or one per page in single view, with one selected item driven by mouse, keys and the prev/next
 * labels. setItems and setItemFilter refilter into items and set the current widgets aside for
 * reuse. buildGrid then sizes the cell array, and a reselection through invalidateGrid makes
 * setPage redraw the cells via syncGrid. Widgets come from the ItemPreviewFactory given to init,
 * are kept in gridWidgets by item index, and are handed to the factory's destroyWidget when they
 * leave the current page or are replaced. Selection and view changes go to an optional listener.
 */
package ixledex.tool.plugin.ui.gallery;

import ixledex.tool.plugin.i18n.TTxt;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.log.Check;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Button;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@WidgetXml("/ixledex/tool/plugin/ui/gallery/browser-item-preview.xml")
public final class BrowserItemPreview<ItemWidget extends Widget, Item> extends Panel implements KeyListener, IDestroyable {
    /**
     * allItems is the list as given; items is the subset passing itemFilter, and every index, page
     * and selection in this class refers to items.
     */
    private List<Item> allItems = new Array<>(), items = new Array<>();
    private Predicate<Item> itemFilter = item -> true;

    /**
     * A page of -1 means no page is shown yet, so the next setPage call cannot return early;
     * selectedIndex is an index into items.
     */
    private int page = -1, selectedIndex = 0;
    private BrowserViewMode viewMode = BrowserViewMode.GALLERY;

    @BindToName("browseritempreview-galleryPanel")
    private Panel gridPanel;
    /**
     * Cells are indexed [x][y], so the outer length is the grid width; this array's shape is the
     * size that buildGrid compares against.
     */
    private Panel[][] gridPanels = new Panel[0][0];
    /**
     * gridWidgets has one slot per filtered item, indexed by item index, with only the current
     * page's slots filled; prevGridWidgets holds widgets set aside by prepareDestroy until they
     * are reused or destroyed. Object[] is used because a generic array cannot be created.
     */
    private Object[] gridWidgets = new Object[0], prevGridWidgets = new Object[0];

    @BindToName("browseritempreview-nextLabel")
    private Label nextLabel;
    @BindToName("browseritempreview-nextLabelTip")
    private Label nextLabelTip;
    @BindToName("browseritempreview-prevLabel")
    private Label prevLabel;
    @BindToName("browseritempreview-prevLabelTip")
    private Label prevLabelTip;

    private BrowserItemPreviewListener<Item> listener;
    private ItemPreviewFactory<ItemWidget, Item> factory;

    @BindToName("browseritempreview-toolbar")
    private Panel toolbar;

    @BindToName("browseritempreview-standardViewTip")
    private Label standardViewLabelTip;
    @BindToName("browseritempreview-standardViewB")
    private Button standardViewB;
    @BindToName("browseritempreview-galleryViewTip")
    private Label galleryViewLabelTip;
    @BindToName("browseritempreview-galleryViewB")
    private Button galleryViewB;

    public BrowserItemPreviewListener<Item> getListener() {
		return listener;
	}

	public void setListener(BrowserItemPreviewListener<Item> listener) {
		this.listener = listener;
	}

	public List<Item> getAllItems() {
		return allItems;
	}

	public List<Item> getItems() {
		return items;
	}

	public Predicate<Item> getItemFilter() {
		return itemFilter;
	}

	public int getPage() {
		return page;
	}

	/**
	 * The factory must be set before items are given, since grid sizing, widget loading and
	 * destruction all call it.
	 */
	public void init(ItemPreviewFactory<ItemWidget, Item> factory) {
        this.factory = factory;
        setViewMode(BrowserViewMode.GALLERY);
    }

    public void setItems(List<Item> allItems) {
        setItems(allItems, viewMode);
    }

    /**
     * Filtering comes first, so a mode change afterwards sizes the grid for the new items.
     */
    public void setItems(List<Item> allItems, BrowserViewMode viewMode) {
    	setItemsAndApplyFilter(allItems);
        setViewMode(viewMode);
    }

	public void setItemFilter(Predicate<Item> itemFilter) {
		// A null filter is replaced by one accepting every item, and the current allItems is
		// refiltered at once.
		this.itemFilter = itemFilter != null ? itemFilter : item -> true;
		setItemsAndApplyFilter(allItems);
	}

	private void setItemsAndApplyFilter(List<Item> allItems) {
		this.allItems = allItems;
		items = allItems.stream().filter(itemFilter).collect(Collectors.toList());
        // Runs after items is refiltered, so the fresh slot array fits the new list; the old
        // widgets stay available for reuse by item instance.
        prepareDestroy(null);
        // The view buttons appear only when there is more than one unfiltered item.
        toolbar.setVisible(allItems.size() > 1);
        // Called with the current mode, setViewMode_ returns false, so buildGrid always runs; when
        // the grid keeps its size buildGrid does not reselect, so invalidateGrid redraws the page
        // for the new items.
        if(!setViewMode_(viewMode) && !buildGrid()) {
        	invalidateGrid();
        }
        // Destroys the set-aside widgets that no cell reused.
        doDestroy(null);
	}

    @BindAutoInit
    public void widgetAutoInit() {
        bindTo(this);

        prevLabel.setText("<");
        nextLabel.setText(">");
        // Clicking past either end does nothing visible because setPage clamps the page.
        prevLabel.addActionListener(e -> setPage(page-1));
        nextLabel.addActionListener(e -> setPage(page+1));

        standardViewLabelTip.setTextObject(TTxt.standardViewTip);
        galleryViewLabelTip.setTextObject(TTxt.galleryViewTip);

        standardViewB.addActionListener(e -> setViewMode(BrowserViewMode.SINGLE));
        galleryViewB.addActionListener(e -> setViewMode(BrowserViewMode.GALLERY));
        setAccurateMouseOver(false);
        addKeyListener(this);
    }

    /**
     * Passes null to setGridWidget for every index outside the current page, which destroys any
     * widget held there; e.g. with 6 cells on page 2 only indices 12 to 17 keep theirs.
     */
    private void unloadNotCurrentItemWidget() {
        int minItemIndex = page * getGridNumElements();
        int maxItemIndex = minItemIndex + getGridNumElements();
    	for(int itemIndex = 0; itemIndex < items.size(); ++itemIndex) {
    		if(itemIndex < minItemIndex || itemIndex >= maxItemIndex) {
    			setGridWidget(itemIndex, null);
    		}
    	}
    }

    /**
     * Works out the grid size for the view mode and, only when it differs from the current size,
     * replaces the cell array and reselects, which redraws the page; returns whether that
     * happened. With no filtered items the size is 0 by 0.
     */
    private boolean buildGrid() {
        getSelectedItem();
        int gridWidth=0, gridHeight=0;

        if(!items.isEmpty()) {
            switch(viewMode) {
                case SINGLE: {
                    gridWidth = gridHeight = 1;
                    // Single view requires select mode to be off.
                    Check.checkState(!isSelectMode());
                    galleryViewB.setEnabled(true);
                    standardViewB.setEnabled(false);
                    break;
                }
                case GALLERY: {
                    // The grid follows the panel's aspect ratio, and stays square while the panel
                    // has no height yet.
                    float ratio = 1F;
                    if(getHeightOnScreen() > 0) {
                        ratio = (getWidthOnScreen()/(float)getHeightOnScreen());
                    }
                    // factory.numItemHeight gives the most rows; columns are rows times the ratio,
                    // with at least one of each.
                    gridHeight = MathFunc.max(1, factory.numItemHeight());
                    gridWidth = MathFunc.max(1, (int)(gridHeight*ratio));
                    // shrink the grid as long as a smaller one still holds all items
                    while(gridWidth*gridHeight > items.size()) {
                        // E.g. ratio 1.5, 4 rows and 5 items: 6x4 shrinks to 4x3 (12 cells), then
                        // 3x2 (6 cells); 1x1 would hold fewer than 5, so the grid stays 3 wide and
                        // 2 tall.
                        int tempGridHeight = gridHeight-1;
                        int tempGridWidth = MathFunc.max(1, (int)(tempGridHeight*ratio));
                        if(tempGridWidth*tempGridHeight < items.size()) {
                            break;
                        }
                        gridWidth = tempGridWidth;
                        gridHeight = tempGridHeight;
                    }
                    // The button for the active mode is disabled.
                    galleryViewB.setEnabled(false);
                    standardViewB.setEnabled(true);
                    break;
                }
            }
        }
        // Width and height are compared, not the cell count, so a 3x2 grid turning into 2x3 also
        // rebuilds.
        boolean refreshGridWidgets = gridWidth != getGridWidth() || gridHeight != getGridHeight();
        if(refreshGridWidgets) {
        	gridPanel.removeAll();
            gridPanels = new Panel[gridWidth][gridHeight];
        	invalidateGrid();
        }
        return refreshGridWidgets;
    }

    /**
     * Sets page to -1 so setPage cannot skip the redraw, then reselects whatever items now holds
     * at selectedIndex; a null there, from an index past the end, falls back to the first item.
     */
    private void invalidateGrid() {
    	page = -1;
    	select(getSelectedItem());
    }

    /**
     * Rebuilds the visible cells for the current page, showing one of two messages when nothing is
     * shown (empty input versus everything filtered out). Otherwise it fills one panel per cell
     * through getOrLoadItemWidget, and it always drops widgets belonging to other pages.
     */
    private void syncGrid() {
    	gridPanel.removeAll();

        if(allItems.isEmpty()) {
        	Label emptyLabel = new Label();
        	emptyLabel.getConstraint().setAnchor(Anchor.Center).setWeight(1F, 1F);
        	emptyLabel.setTextObject(TTxt.emptyDir);
        	gridPanel.add(emptyLabel);
        } else if(items.isEmpty()) {
        	Label emptyLabel = new Label();
        	emptyLabel.getConstraint().setAnchor(Anchor.Center).setWeight(1F, 1F);
        	emptyLabel.setTextObject(TTxt.noMatch);
        	gridPanel.add(emptyLabel);
        } else {
        	int gridWidth = getGridWidth();
            int gridHeight = getGridHeight();
        	for(int y = 0; y < gridHeight; ++y) {
	            for(int x = 0; x < gridWidth; ++x) {
	            	// This local shadows the field, so the container is reached through
	            	// this.gridPanel.
	            	Panel gridPanel = new Panel();
	            	gridPanel.setInsets(0, 0, 0, 0);
	                gridPanel.setAccurateMouseOver(false);
	                gridPanel.setLayout(new GridLayout());
	                Constraint gridPanelConstraint = gridPanel.getConstraint();
	                gridPanelConstraint.setGrid(x, -y);
	                gridPanelConstraint.setFill(true, true);
	                gridPanelConstraint.setWeight(1F, 1F);
	                this.gridPanel.add(gridPanel);
	                gridPanels[x][y] = gridPanel;
	                // Cells past the last item stay empty, because getItem returns null for them.
	                getOrLoadItemWidget(x, y, false);
	            }
        	}
        }
        unloadNotCurrentItemWidget();
    }

    /**
     * Fills one cell with its item's widget: the one already in gridWidgets, else one set aside
     * for the same item instance, else a new one from the factory. forceCreate skips both lookups
     * so refreshItem gets a fresh widget, and setGridWidget destroys the old one.
     */
    private void getOrLoadItemWidget(int x, int y, boolean forceCreate) {
        Panel gridPanel = gridPanels[x][y];
        gridPanel.removeAll();
    	final int itemIndex = toItemIndex(x, y);
        Item item = getItem(itemIndex);
    	ItemWidget newGridWidget = null;
    	if(!forceCreate) {
    		newGridWidget = getGridWidget(itemIndex);
    	}
    	boolean isSelected = false;
    	if(!forceCreate && newGridWidget == null && item != null) {
	    	// reuse a widget kept from before the last reset instead of creating a new one
	    	for(int j = 0; j < prevGridWidgets.length; ++j) {
				@SuppressWarnings("unchecked") ItemWidget prevGridWidget = (ItemWidget)prevGridWidgets[j];
				if(prevGridWidget == null)
					continue;
				if(factory.toItem(prevGridWidget) == item) {
	                newGridWidget = prevGridWidget;
	                // Clearing the slot keeps doDestroy from destroying the reused widget.
	                prevGridWidgets[j] = null;
	                break;
				}
	    	}
    	}
        if(newGridWidget == null && item != null) {
            try {
            	newGridWidget = factory.createWidget(item);
            } catch(Exception e) {
                Log.printStack(e);
            }
        }

        if(newGridWidget != null) {
            final ItemWidget finalNewGridWidget = newGridWidget;
            newGridWidget.getConstraint().setFill(true, true).setWeight(1F, 1F);
            gridPanel.add(newGridWidget);

            // A second full-size panel in the same cell carries the mouse listeners for this item
            // widget.
            Panel newGridPanel = new Panel();
            newGridPanel.setAccurateMouseOver(false);
            newGridPanel.getConstraint().setFill(true, true).setWeight(1F, 1F);
            registerGridPanelEvents(newGridPanel, finalNewGridWidget);
            gridPanel.add(newGridPanel);

            try {
            	factory.setSelected(newGridWidget, selectedIndex == itemIndex | isSelected);
            } catch(Exception e) {
                Log.printStack(e);
            }
        }
        // setGridWidget ignores indices past the filtered list.
        setGridWidget(itemIndex, newGridWidget);
    }

    /**
     * A press selects the widget's item, focuses the widget if it is focusable and returns false;
     * only a double click of button 1 runs fireAction and returns true.
     */
    private void registerGridPanelEvents(Panel gridPanel, final ItemWidget finalNewGridWidget) {
        gridPanel.addMouseListener(new MouseListener() {
            @Override
            public boolean mousePressed(MouseEvent e) {
                select(factory.toItem(finalNewGridWidget));
                if(finalNewGridWidget.isFocusable()) {
                    factory.getUI().setFocus(finalNewGridWidget);
                }
                return false;
            }

            @Override
            public boolean mouseClicked(MouseEvent e) {
                if(e.getButton() == 1 && e.getClickCount() >= 2) {
                    fireAction(finalNewGridWidget);
                    return true;
                }
                return false;
            }
        });
    }

    public int getGridWidth() {
        return gridPanels.length;
    }

    public int getGridHeight() {
        return gridPanels.length > 0 ? gridPanels[0].length : 0;
    }

    public int getGridNumElements() {
        return getGridWidth()*getGridHeight();
    }

    private void setHasNextPage(boolean enabled) {
        nextLabel.setEnabled(enabled);
    }

    private void setHasPreviousPage(boolean enabled) {
        prevLabel.setEnabled(enabled);
    }

    /**
     * Shows the requested page, clamped to the valid ones, and pulls the selection onto it; asking
     * for the page already shown does nothing.
     */
    private synchronized void setPage(int newPageIndex) {
        int numItems = items.size();
        int numItemsPerPage = getGridNumElements();
        // This is the last page index, not a count: 25 items at 6 per page give 24/6 = 4, so pages
        // 0 to 4.
        int numPages = MathFunc.max(0, numItems-1)/MathFunc.max(1, numItemsPerPage);
        int newPage = MathFunc.clamp(newPageIndex, 0, numPages);
        if(page == newPage) {
            return;
        }
        this.page = newPage;

        int firstItemInPageIndex = page * getGridNumElements();
        int prevSelectedIndex = selectedIndex;
        // Keeps the selection between the page's first and last item: in that example, moving to
        // page 4 clamps any selection to 24, the only item there.
        selectedIndex = MathFunc.clamp(selectedIndex, firstItemInPageIndex, MathFunc.min(firstItemInPageIndex+numItemsPerPage-1, numItems-1));

        syncGrid();
        syncPrevNextButtons(numItems, numItemsPerPage, firstItemInPageIndex);
        if(prevSelectedIndex != selectedIndex) {
        	// Fires only when paging moved the selection.
        	fireItemSelected();
        }
    }

    /**
     * Recreates the widget of each visible cell holding this exact instance, compared with ==.
     */
    public synchronized void refreshItem(Item item) {
    	int gridWidth = getGridWidth();
        int gridHeight = getGridHeight();
    	for(int y = 0; y < gridHeight; ++y) {
            for(int x = 0; x < gridWidth; ++x) {
                final int itemIndex = toItemIndex(x, y);
                Item widgetItem = getItem(itemIndex);
                if(widgetItem == item) {
                	getOrLoadItemWidget(x, y, true);
                }
            }
    	}
    }

    /**
     * Each tooltip previews a neighbour item, the one just before this page or the one just after
     * it (item 6 from page 0 with 6 cells), and hides when there is no text.
     */
    private void syncPrevNextButtons(int numItems, int numItemsPerPage, int firstItemInPageIndex) {
        boolean hasPreviousPage = page != 0;
        // (page+1)*numItemsPerPage is the first index of the next page; e.g. 25 items, 6 per page,
        // page 3 gives 24 < 25, so page 4 exists.
        boolean hasNextPage = (page+1) * numItemsPerPage < numItems;
        setHasPreviousPage(this.page != 0);
        setHasNextPage(hasNextPage);
        Object prevText = !hasPreviousPage ? null : factory.toTooltipText(items.get(firstItemInPageIndex-1));
        prevLabelTip.setTextObject(prevText);
        prevLabelTip.setVisible(prevText != null);
        Object nextText = !hasNextPage ? null : factory.toTooltipText(items.get(firstItemInPageIndex + numItemsPerPage));
        nextLabelTip.setTextObject(nextText);
        nextLabelTip.setVisible(nextText != null);
    }

    /**
     * Tells the factory which loaded widget matches selectedIndex and clears the selected state on
     * the others.
     */
    private void refreshSelectionState() {
        int gridWidth = getGridWidth();
        int gridHeight = getGridHeight();
        for(int y = 0; y < gridHeight; ++y) {
            for(int x = 0; x < gridWidth; ++x) {
            	ItemWidget gridWidget = getGridWidget(x, y);
                if(gridWidget != null) {
                    factory.setSelected(gridWidget, selectedIndex == toItemIndex(x, y));
                }
            }
        }
    }

	/**
	 * Returns the loaded widgets, which syncGrid limits to the current page.
	 */
	public List<ItemWidget> getGridWidgets() {
		List<ItemWidget> validGridWidgets = new Array<>();
		for(Object gridWidget : gridWidgets) {
			if(gridWidget != null) {
				@SuppressWarnings("unchecked") ItemWidget validGridWidget = (ItemWidget)gridWidget;
				validGridWidgets.add(validGridWidget);
			}
		}
		return validGridWidgets;
	}

	/**
	 * gridWidgets is indexed by item index, so the selected widget is read directly; null when it
	 * is not loaded.
	 */
	public ItemWidget getSelectedGridWidget() {
		if(selectedIndex < 0 || selectedIndex >= gridWidgets.length) {
    		return null;
    	}
    	@SuppressWarnings("unchecked") ItemWidget gridWidget = (ItemWidget)gridWidgets[selectedIndex];
    	return gridWidget;
	}

    private ItemWidget getGridWidget(int x, int y) {
    	return getGridWidget(toItemIndex(x, y));
    }

    private ItemWidget getGridWidget(int itemIndex) {
    	if(itemIndex < 0 || itemIndex >= gridWidgets.length) {
    		return null;
    	}
    	@SuppressWarnings("unchecked") ItemWidget gridWidget = (ItemWidget)gridWidgets[itemIndex];
    	return gridWidget;
    }

    /**
     * Replacing a slot destroys the widget it held unless that same widget is stored again;
     * out-of-range indices are ignored.
     */
    private void setGridWidget(int itemIndex, ItemWidget newGridWidget) {
        if(itemIndex < 0 || itemIndex >= gridWidgets.length) {
            return;
        }
    	@SuppressWarnings("unchecked") ItemWidget prevGridWidget = (ItemWidget)gridWidgets[itemIndex];
    	gridWidgets[itemIndex] = newGridWidget;
    	if(prevGridWidget != newGridWidget && prevGridWidget != null) {
    		factory.destroyWidget(prevGridWidget, null);
    	}
    }

    /**
     * indexOf gives -1 for an item not in items, which the clamp below turns into the first item.
     */
    private void select(Item item) {
        select(items.indexOf(item));
    }

    /**
     * Clamps the index to the items, moves to the page holding it and fires once if it changed;
     * e.g. index 13 with 6 cells is on page 2.
     */
    private void select(int newSelectedIndex) {
        int validSelectedIndex = MathFunc.clamp(newSelectedIndex, 0, items.size()-1);
        int prevSelectedIndex = selectedIndex;
        this.selectedIndex = validSelectedIndex;
        int itemIndex = selectedIndex;
        int pageOfSelectedIndex = itemIndex/MathFunc.max(1, getGridNumElements());
        setPage(pageOfSelectedIndex);
        if(prevSelectedIndex != selectedIndex) {
        	fireItemSelected();
        }
    }

    public Item getSelectedItem() {
        return getItem(selectedIndex);
    }

    /**
     * Any index outside items, negative or too large, gives null.
     */
    public Item getItem(int itemIndex) {
        try {
            return items.get(itemIndex);
        } catch(IndexOutOfBoundsException e) {
        	return null;
        }
    }

    /**
     * Maps a cell to an item index: with a 3x2 grid on page 2, cell (1,1) is 2*6 + 1 + 1*3 = 16.
     */
    private int toItemIndex(int x, int y) {
        return page*getGridNumElements() + toGridIndex(x, y);
    }

    private int toGridIndex(int x, int y) {
        return x + (y * getGridWidth());
    }

    public boolean isStandardView() {
        return viewMode == BrowserViewMode.SINGLE;
    }

    public boolean isGalleryView() {
        return viewMode == BrowserViewMode.GALLERY;
    }

    /**
     * Select mode is held only as the standard-view button being hidden.
     */
    private boolean isSelectMode() {
    	return !standardViewB.isVisible();
    }

    /**
     * Gallery is set while the button is still visible, since buildGrid's single-view branch
     * requires select mode to be off.
     */
    public void setSelectMode(boolean selectMode) {
    	if(selectMode) {
    		setViewMode(BrowserViewMode.GALLERY);
    	}
    	standardViewB.setVisible(!selectMode);
    }

    public void setViewMode(BrowserViewMode viewMode) {
        if(this.viewMode != viewMode) {
        	setViewMode_(viewMode);
        }
    }

    /**
     * Switches mode, resizes the grid and notifies the listener; returns true only if the grid
     * size changed and the page was redrawn.
     */
    public boolean setViewMode_(BrowserViewMode newViewMode) {
        if(this.viewMode != newViewMode) {
            this.viewMode = newViewMode;
            boolean refreshed = buildGrid();
            fireViewModeChanged(newViewMode);
            return refreshed;
        }
        return false;
    }

    /**
     * The factory may take the action itself by returning true; otherwise select mode selects the
     * item, and the other modes toggle between gallery and single view.
     */
    private void fireAction(ItemWidget itemWidget) {
    	if(factory.onAction(itemWidget)) {
    		return;
    	}
    	if(isSelectMode()) {
            select(factory.toItem(itemWidget));
    	} else if(isGalleryView()) {
            setViewMode(BrowserViewMode.SINGLE);
        } else {
            setViewMode(BrowserViewMode.GALLERY);
        }

    }

    /**
     * Listener failures are logged so they cannot interrupt the view change.
     */
    private void fireViewModeChanged(BrowserViewMode viewMode) {
        if(listener != null) {
            try {
                listener.onViewChanged(viewMode);
            } catch(Exception e) {
                Log.printStack(e);
            }
        }
    }

    private void fireItemSelected() {
    	// The selection highlight is refreshed even when there is no listener.
    	refreshSelectionState();
        if(listener != null) {
        	try {
	            Item item = getSelectedItem();
	            listener.onItemSelected(item);
        	} catch(Exception e) {
                Log.printStack(e);
            }
        }
    }

    @Override
    protected void notifyEvent(UI ui, NotifyEvent event) {
        super.notifyEvent(ui, event);
        // The gallery's shape depends on the panel's aspect ratio, so a resize may change it;
        // buildGrid redraws only when the size actually changes.
        if(isGalleryView() && event == NotifyEvent.resized) {
            buildGrid();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // With Ctrl or Alt held the switch sees 0, which matches no case, so the key is left
        // unhandled; the library's key codes are compared against the AWT key constants.
        switch(e.isControlDown() | e.isAltDown() ? 0 : e.getKeyCode()) {
            case java.awt.event.KeyEvent.VK_ENTER:
                fireAction(getSelectedGridWidget());
                return true;
            case java.awt.event.KeyEvent.VK_LEFT:
                select(selectedIndex-1);
                return true;
            case java.awt.event.KeyEvent.VK_RIGHT:
                select(selectedIndex+1);
                return true;
            case java.awt.event.KeyEvent.VK_UP:
                // Up and down move by one row, crossing pages at the edges; e.g. with 3 columns,
                // selection 7 goes down to 10, and select clamps at both ends of the list.
                select(selectedIndex-getGridWidth());
                return true;
            case java.awt.event.KeyEvent.VK_DOWN:
                select(selectedIndex+getGridWidth());
                return true;
            case java.awt.event.KeyEvent.VK_PAGE_UP:
                setPage(page-1);
                return true;
            case java.awt.event.KeyEvent.VK_PAGE_DOWN:
                setPage(page+1);
                return true;
        }
        return false;
    }

	/**
	 * Sets every widget aside, then destroys them all with the given GL handle.
	 */
	@Override
	public void destroy(IGLApi gl) {
		prepareDestroy(gl);
		doDestroy(gl);
	}

	/**
	 * Destroys any widgets still set aside, then sets the current ones aside and starts an empty
	 * slot array sized to the filtered items.
	 */
	private void prepareDestroy(IGLApi gl) {
		doDestroy(gl);
		prevGridWidgets = gridWidgets;
		gridPanel.removeAll();
    	gridWidgets = new Object[items.size()];
	}

	/**
	 * Destroys each widget still waiting in prevGridWidgets and empties the array.
	 */
	private void doDestroy(IGLApi gl) {
		for(int i = 0; i < prevGridWidgets.length; ++i) {
			@SuppressWarnings("unchecked") ItemWidget widget = (ItemWidget)prevGridWidgets[i];
			if(widget == null)
				continue;
			factory.destroyWidget(widget, gl);
			prevGridWidgets[i] = null;
		}
		prevGridWidgets = new Object[0];
	}

}
