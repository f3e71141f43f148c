/*
 * Shows one widget at a time from a set of tabs, where each added widget gets a clickable Tab
 * label placed in a left or a right TabGroup (grid column 0 or 1). The panel keeps a flat `tabs`
 * list in insertion order and `selectedIndex` into it. Each group keeps its own tab list, a
 * horizontally scrolled tab bar and a content area showing one tab of that group. Selecting goes
 * from a tab click or key press through setTabSelected to the group's updateSelection, then
 * updateTabVisibility and updateTabStyles, then a delayed ensureVisible notification and a change
 * event. A group adds its scroller and content area to the panel when it gets its first tab and
 * removes them when its last tab leaves.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.log.Check;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.util.Array;

import java.util.function.Predicate;

import collada.TabPanelMouseListener;

public class TabPanel extends Panel {
    public enum TabSide {LEFT, RIGHT}

    /**
     * Title label for one tab; it owns the link to its content widget and to the group it
     * currently sits in, which is null while it is in no group.
     */
    public static final class Tab extends Label {
        final Widget content;
        private final TabPanel owner;
        private TabGroup group;

        Tab(TabPanel owner, String name, Widget content) {
            super(name);

            this.owner = owner;
            this.content = content;

            setAutoPackWidth(true);
            // Tab labels take no extra width but stretch vertically, while the content takes
            // weight in both directions.
            getConstraint().setFill(true, true).setWeight(0f, 1f);
            content.getConstraint().setWeight(1f, 1f);
        }

        @Override
        protected final boolean onActionPerformed(UI ui, ActionEvent event) {
            // A click selects this tab only when the base label did not handle it, and the event
            // is reported as consumed either way.
            if (!super.onActionPerformed(ui, event)) {
                TabPanel.selectTab(owner, this);
            }
            return true;
        }
    }

    /**
     * One side of the panel: its own tab bar, content area and tab list. `selectedTab` is the tab
     * this side is showing, which can differ from the panel's selected tab when that tab lives in
     * the other group.
     */
    public static final class TabGroup {
        private final TabPanel owner;
        private final Panel tabBar;
        final ScrollPane scroller;
        final Panel contentArea;
        final Array<Tab> tabs = new Array<>();
        private final Widget mouseCatcher;
        boolean attached;
        public Tab selectedTab;

        /**
         * `side` becomes the grid column for both the tab bar scroller (row 0) and the content
         * area (row -1).
         */
        TabGroup(final TabPanel owner, int side) {
            this.owner = owner;

            scroller = new ScrollPane();

            tabBar = new Panel();
            tabBar.setStyle("tabPaneTabs-default");
            tabBar.setLayout(new LinearLayout(Orientation.horizontal));
            tabBar.getConstraint().fillHeight = true;

            scroller.setContents(tabBar);
            scroller.setVerticalScrollEnabled(false);
            scroller.hideHorizontalScroll();

            Constraint c = scroller.getConstraint();
            c.fillWidth = true;
            c.fillHeight = true;
            c.weightX = 1f;
            c.gridX = side;
            c.gridY = 0;

            contentArea = new Panel();
            contentArea.setStyle(owner.contentsStyle);
            contentArea.setLayout(new GridLayout());

            c = contentArea.getConstraint();
            c.fillWidth = true;
            c.fillHeight = true;
            c.weightX = 1f;
            c.weightY = 1f;
            c.gridX = side;
            c.gridY = -1;

            mouseCatcher = new Widget();
            // The catcher is added over the shown content, and its listener gets both this group
            // and the panel.
            mouseCatcher.addMouseListener(new TabPanelMouseListener(this, owner));

            c = mouseCatcher.getConstraint();
            c.fillWidth = true;
            c.fillHeight = true;
        }

        /**
         * Picks what this side shows: the panel's selected tab if it belongs here, otherwise the
         * tab at `seamlessIndex` clamped into this group's list. For example, with three tabs here
         * and an index of 5, the last tab (index 2) is shown. An empty group shows nothing.
         */
        final void updateSelection(int seamlessIndex) {
            Tab selected = owner.getSelectedTab();
            if ((selected != null) && (selected.group != this)) {
                selected = null;
            }
            if ((selected == null) && (!tabs.isEmpty())) {
                selected = tabs.get(MathFunc.clamp(seamlessIndex, 0, tabs.size() - 1));
            }
            // Clearing first keeps at most one tab content plus the mouse catcher in the area.
            contentArea.removeAll();
            if (selected != null) {
                contentArea.add(selected.content);
                contentArea.add(mouseCatcher);
            }
            selectedTab = selected;

            // Tab contents in both groups get their visibility recomputed, because moving or
            // removing a tab can change what either side shows.
            owner.updateTabVisibility();
        }

        final void addTab(Tab tab) {
            // Adding a tab to its own group does nothing, so moveTabToSide to the current side has
            // no effect.
            if (tab.group == this) {
                return;
            }
            if (!attached) {
                attached = true;
                owner.addToPanel(scroller);
                owner.addToPanel(contentArea);
            }
            // A tab sits in one group at a time; moving it first takes it out of the other side,
            // which may also detach that side.
            if (tab.group != null) {
                tab.group.removeTab(tab);
            }
            tab.group = this;
            tabs.add(tab);
            tabBar.add(tab);
            // The first tab of a group is always shown, and a tab that is the panel's selected tab
            // is shown when it arrives, for example after moveTabToSide.
            if ((tabs.size() == 1) || (owner.getSelectedTab() == tab)) {
                updateSelection(tabs.size() - 1);
            }
        }

        final void removeTab(Tab tab) {
            // The tab must belong to this group.
            Check.checkState(tab.group == this);
            tab.group = null;
            int index = tabs.indexOf(tab);
            tabs.remove(index);
            tabBar.remove(tab);
            // Only when the removed tab was being shown does the side pick a replacement, the tab
            // just before it (clamped to the first).
            if (contentArea.remove(tab.content)) {
                updateSelection(index - 1);
            }
            if (tabs.isEmpty()) {
                if (attached) {
                    attached = false;
                    owner.removeFromPanel(scroller);
                    owner.removeFromPanel(contentArea);
                }
            }
        }
    }

    /**
     * Insertion-order list of all tabs across both groups; public indexes and `selectedIndex`
     * refer to this list, not to group order.
     */
    private final Array<Tab> tabs = new Array<>();
    private int selectedIndex = -1;
    private String tabStyle = "tabPaneTitle-default";
    private String selectedTabStyle = "tabPaneTitleSelected-default";
    private String contentsStyle = "tabPaneContents-default";
    /**
     * Index 0 is the LEFT side and index 1 the RIGHT side, in line with addTab and moveTabToSide.
     */
    private final TabGroup[] tabGroups = {new TabGroup(this, 0), new TabGroup(this, 1)};

    public TabPanel() {
        setLayout(new GridLayout());
    }

    /**
     * Finds a tab by identity of its content widget, returning -1 when no tab holds it.
     */
    private int indexOfWidget(Widget w) {
        for (int i = 0, in = tabs.size(); i < in; i++) {
            if (tabs.get(i).content == w) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for an out-of-range selection, including -1 before any tab exists.
     */
    private Tab getSelectedTab() {
        int index = getTabSelectedIndex();
        if ((index < 0) || (index >= tabs.size())) {
            return null;
        }
        return getTabAt(index);
    }

    private Tab getTabAt(int index) {
        return tabs.get(index);
    }

    private final void selectTab(Tab cell) {
        setTabSelected(tabs.indexOf(cell));
    }

    public static void selectTab(TabPanel panel, Tab tab) {
        panel.selectTab(tab);
    }

    private void updateTabStyles() {
        for (int i = 0, in = tabs.size(); i < in; i++) {
            tabs.get(i).setStyle((i == selectedIndex) ? selectedTabStyle : tabStyle);
        }
    }

    /**
     * Content is visible only while it is actually placed in its group's content area; the styles
     * are then refreshed so the selected title gets the selected style.
     */
    final void updateTabVisibility() {
        for (int i = 0, in = tabs.size(); i < in; i++) {
            Tab tab = tabs.get(i);
            boolean visible = (tab.group != null) && tab.group.contentArea.contains(tab.content);
            tab.content.setVisible(visible);
        }
        updateTabStyles();
    }

    @Override
    public boolean add(Widget widget) {
        // Every plain add() becomes a tab with a null title on the left side.
        return addTab(widget, null);
    }

    @Override
    public final boolean addChangeListener(ChangeListener listener) {
        return super.addChangeListener(listener);
    }

    public final boolean addTab(Widget content, String title) {
        return addTab(content, title, TabSide.LEFT);
    }

    public final boolean addTab(Widget content, String title, TabSide side) {
        TabGroup group = (side == TabSide.RIGHT) ? tabGroups[1] : tabGroups[0];
        Tab tab = new Tab(this, title, content);
        // The group is updated before the tab joins the flat list, so getSelectedTab inside
        // group.addTab still sees the old list.
        group.addTab(tab);
        tabs.add(tab);
        updateTabStyles();
        // The first tab added starts with index -1, which setTabSelected clamps to 0; for example,
        // with one tab, clamp(-1, 0, 0) gives 0.
        if (selectedIndex < 0) {
            setTabSelected(-1);
        }
        return true;
    }

    @Override
    public <W extends com.ixledex.ui.widget.Widget> W find(Predicate<Widget> predicate) {
        // The selected tab's content is placed in its group's content area, a child of this panel,
        // so the base search covers it; the other tabs' contents are searched directly below.
        W belowW = super.find(predicate);
        if (belowW != null) {
            return belowW;
        }

        for (int i = 0; i < tabs.size(); ++i) {
            if (i == selectedIndex) {
                continue;
            }

            W tabW = tabs.get(i).content.find(predicate);
            if (tabW != null) {
                return tabW;
            }
        }

        return null;
    }

    public final int getNumTabs() {
        return tabs.size();
    }

    public final <T extends Widget> T getTab(int index) {
        return (T) getTabAt(index).content;
    }

    /**
     * @return the selected tab's content, or null when no tab is selected (the panel holds none)
     */
    public final <T extends Widget> T getTabSelected() {
        if (getSelectedTab() == null) {
            return null;
        }
        return getTab(selectedIndex);
    }

    public int getTabSelectedIndex() {
        return selectedIndex;
    }

    public final String getTabTitle(int index) {
        return getTabAt(index).getText();
    }

    public final Label getTabTitleLabel(int index) {
        return getTabAt(index);
    }

    public final boolean isTabEnabled(int index) {
        return getTabAt(index).isEnabled();
    }

    public boolean isTabsVisible() {
        // Only the left scroller is read; setTabsVisible sets both sides alike.
        return tabGroups[0].scroller.isVisible();
    }

    public void moveTabToSide(int index, TabSide side) {
        TabGroup group = (side == TabSide.RIGHT) ? tabGroups[1] : tabGroups[0];
        group.addTab(tabs.get(index));
    }

    public void moveTabToSide(Widget tab, TabSide side) {
        moveTabToSide(indexOfWidget(tab), side);
    }

    @Override
    protected void notifyEvent(UI ui, NotifyEvent type) {
        super.notifyEvent(ui, type);
        switch (type) {
            case ensureVisible:
                Tab tab = getSelectedTab();
                if (tab != null) {
                    tab.group.scroller.ensureVisible(tab);
                }
                break;

            default:
        }
    }

    @Override
    protected boolean onKeyPressed(UI ui, KeyEvent event) {
        boolean consumed = super.onKeyPressed(ui, event);
        // Key code 9 with Control held cycles tabs, and Shift reverses the direction; a single tab
        // gives nothing to cycle.
        if ((tabs.size() > 1) &&
                (event.getKeyCode() == 9) && (event.isControlDown())) {
            // Cycling follows group order (all left tabs, then all right ones), not insertion
            // order.
            Array<Tab> tempTabs = new Array<>();
            for (TabGroup tabGroup : tabGroups) {
                tempTabs.addAll(tabGroup.tabs);
            }
            int change = event.isShiftDown() ? -1 : 1;
            int in = tempTabs.size();
            Tab selected = getSelectedTab();
            // Adding `in` keeps the sum non-negative before the modulo, so it wraps both ways.
            // With three tabs, +1 from position 2 gives (2+1+3)%3 = 0, and -1 from position 0
            // gives (0-1+3)%3 = 2.
            selected = tempTabs.get((tempTabs.indexOf(selected) + change + in) % in);
            selectTab(selected);
            consumed = true;
        }
        return consumed;
    }

    @Override
    public boolean remove(Widget widget) {
        return removeTab(widget);
    }

    @Override
    public final boolean removeChangeListener(ChangeListener listener) {
        return super.removeChangeListener(listener);
    }

    public final Widget removeTab(int index) {
        Tab tab = tabs.remove(index);

        if (tab == null) {
            return null;
        }

        // Detaching from the group also lets that side show a neighbour if the removed tab was
        // showing there.
        tab.group.removeTab(tab);

        int selected = selectedIndex;
        // The selection shifts down when the removed tab was at or before it. If it was index 0
        // and tabs remain, `selectedIndex` is first set to -1 so that setTabSelected(-1), clamped
        // to 0, differs from it and still refreshes the groups and fires a change. Removing tab 0
        // while tab 2 is selected gives index 1, the same tab.
        if (selected >= index) {
            selected--;
            if ((selected < 0) && !tabs.isEmpty()) {
                selectedIndex = -1;
            }
            setTabSelected(selected);
        }

        return tab.content;
    }

    public boolean removeTab(Widget content) {
        // Returns true only when a tab holding exactly this content was removed.
        return removeTab(indexOfWidget(content)) == content;
    }

    public void setStyles(String title, String selectedTitle, String contents) {
        // A null argument keeps the current style for that role.
        if ((title != null) || (selectedTitle != null)) {
            tabStyle = (title == null) ? tabStyle : title;
            selectedTabStyle = (selectedTitle == null) ? selectedTabStyle : selectedTitle;
            updateTabStyles();
        }
        if (contents != null) {
            contentsStyle = contents;
            for (TabGroup group : tabGroups) {
                group.contentArea.setStyle(contentsStyle);
            }
        }
    }

    public final void setTabEnabled(int index, boolean enabled) {
        getTabAt(index).setEnabled(enabled);

        // Disabling the selected tab reruns selection on the same index, which moves it to the
        // first enabled tab if there is one.
        if (!enabled && (selectedIndex == index)) {
            setTabSelected(index);
        }
    }

    public final void setTabSelected(int seamlessIndex) {
        final int numTabs = getNumTabs();

        // The index is forced into range, and a disabled target is swapped for the first enabled
        // tab.
        seamlessIndex = MathFunc.clamp(seamlessIndex, 0, numTabs - 1);
        if (seamlessIndex >= 0) {
            if (!tabs.get(seamlessIndex).isEnabled()) {
                for (int i = 0; i < numTabs; i++) {
                    if (tabs.get(i).isEnabled()) {
                        seamlessIndex = i;
                        break;
                    }
                }
            }
        }

        // Nothing happens, not even a change event, when the resulting index equals the current
        // one.
        if (selectedIndex != seamlessIndex) {
            selectedIndex = seamlessIndex;

            Tab selected = getSelectedTab();
            if (selected != null) {
                // Only the selected tab's group is updated here; it shows the selected tab, so the
                // -1 fallback is not used.
                selected.group.updateSelection(-1);
            }

            delayNotifyEvent(NotifyEvent.ensureVisible);

            fireChange();
        }
    }

    public final void setTabTitle(int index, Object title) {
        Tab tab = getTabAt(index);
        // Only an exact String uses setText; any other object, String subclasses included, goes
        // through setTextObject. The title must be non-null, since getClass is called on it.
        if (title.getClass() == String.class) {
            tab.setText((String) title);
        } else {
            tab.setTextObject(title);
        }
    }

    public void setTabsVisible(boolean visible) {
        for (TabGroup tabGroup : tabGroups) {
            tabGroup.scroller.setVisible(visible);
        }
    }

    @Override
    public WidgetTraversal.Status traverse(WidgetTraversal cb) {
        WidgetTraversal.Status status = super.traverse(cb);

        // On a deep traversal, non-selected tab contents are visited as well, and an END from any
        // of them stops the whole traversal.
        if (status == WidgetTraversal.Status.DEEP_TRAVERSAL) {
            for (int i = 0; i < tabs.size(); ++i) {
                Tab tab = (i != selectedIndex) ? tabs.get(i) : null;
                if (tab != null && tab.content.traverse(cb) == WidgetTraversal.Status.END) {
                    return WidgetTraversal.Status.END;
                }
            }
        }

        return status;
    }

    // Adds a widget to the panel itself, bypassing the tab handling of add().
    private boolean addToPanel(Widget widget) {
        return super.add(widget);
    }

    // Removes a widget from the panel itself, bypassing the tab handling of remove().
    private boolean removeFromPanel(Widget widget) {
        return super.remove(widget);
    }
}
