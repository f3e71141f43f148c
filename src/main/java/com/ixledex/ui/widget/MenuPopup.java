/*
 * Keeps an ordered list of MenuItem rows in step with a grid panel that is the scroll pane's
 * contents. add builds a row and puts the row, the item's widget and the row's button into the
 * grid, while remove and removeAll undo both sides. The selected row, the drag flag that mouse
 * events set and isAfterDrag reads, and the key handling that walks the list make up the
 * interaction state. showPopup and hidePopup open and close the popup, and each update then caps
 * its height to the viewport and places it again, at its shown point or beside its menu's row.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.math.Point;
import com.ixledex.ui.EventState;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.PopupLayout;
import com.ixledex.util.Array;

/**
 * A scrollable column of menu items: each added widget gets a row (a MenuItem) that highlights
 * while selected and shows an arrow when the widget is a menu with items of its own.
 * <p>
 * A menu popup either belongs to a Menu, which shows it below or beside itself, or stands alone
 * as the context menu of a widget (Widget.setMenuPopup), shown by showPopup. A standalone popup
 * keeps the submenus it opens in its own menuContainer; a menu's popup opens them in the
 * container of its menu.
 */
public class MenuPopup extends ScrollPane {

	private static final int KEY_LEFT = 37;
	private static final int KEY_UP = 38;
	private static final int KEY_RIGHT = 39;
	private static final int KEY_DOWN = 40;

	/** The menu this popup belongs to, or null for a standalone popup. */
	final Menu menu;
	/** The grid of rows, the contents of this scroll pane. */
	final Panel menuPanel;
	/**
	 * Holds the open submenu of a standalone popup in slot 1 (slot 0 holds an empty widget); null
	 * for a menu's popup, whose submenus open in the menu's container.
	 */
	final Panel menuContainer;
	/** The viewport width the size limit was computed for; -1 computes it again. */
	int lastViewportWidth = -1;

	/**
	 * Kept in the order added, which is the grid's order from the top down; keyboard selection
	 * walks this list, not the grid.
	 */
	private final Array<MenuItem> items = new Array<MenuItem>();
	/**
	 * Either one of items or null; remove and removeAll clear it when its row goes.
	 */
	private MenuItem selectedItem;
	/**
	 * Starts at 0 and falls by one for each item and each separator; removing an item does not
	 * raise it, so later rows still go below.
	 */
	private int nextGridY;
	private boolean adjustLocationAndAnchor = true;
	/**
	 * Cleared on each press and by showPopup, and set by a move with a button held.
	 */
	private boolean afterDrag;
	/** The point showPopup put the popup at, or null when the popup is placed otherwise. */
	private Point shownAt;
	/** The place of a submenu's row and the size of its items when it was last placed. */
	private final Viewport placedFor = new Viewport();

	public MenuPopup() {
		this(null);
	}

	MenuPopup(Menu menu) {
		this.menu = menu;

		setStyle("menuPopup-default");
		setFocusable(true);
		setAutoPack(true);
		setHorizontalScrollEnabled(false);

		menuPanel = new Panel();
		menuPanel.setLayout(new GridLayout());
		menuPanel.setInsets(0, 0, 0, 0);
		final Constraint c = menuPanel.getConstraint();
		c.fillWidth = true;
		c.fillHeight = true;
		// The first items show first when the popup scrolls.
		menuPanel.setLocationAnchor(Anchor.TopLeft);
		menuPanel.setLocationRefAnchor(Anchor.TopLeft);
		setContents(menuPanel);

		if (menu == null) {
			// A standalone popup is hidden until showPopup.
			setVisible(false);
			menuContainer = new Panel();
			menuContainer.setInsets(0, 0, 0, 0);
			// Fills slot 0, so the submenu takes slot 1 and isOver can skip this placeholder.
			menuContainer.add(new Widget());
			// Goes through addNoNotify because the overridden add would wrap the container in a
			// menu row; onChildChanged then asks for the relayout that addNoNotify leaves out.
			addNoNotify(menuContainer);
			onChildChanged();
		} else {
			menuContainer = null;
		}
	}

	/**
	 * Adds the widget as the last item, in a new row.
	 */
	@Override
	public boolean add(Widget widget) {
		if (widget == null) {
			return false;
		}
		// Each item puts three children into the grid: the row, the widget and the row's button;
		// remove takes out the same three.
		final MenuItem row = new MenuItem(this, widget);
		--nextGridY;
		items.add(row);
		menuPanel.add(row);
		menuPanel.add(widget);
		menuPanel.add(row.button);
		// Forces update to apply the height limit again, since -1 never equals a viewport width.
		lastViewportWidth = -1;
		return true;
	}

	/**
	 * Adds a line between the items added before and after.
	 */
	public final void addSeparator() {
		final Widget separator = new Widget();
		separator.setStyle("menuSeparator-default");
		separator.setAutoPackHeight(true);
		final Constraint c = separator.getConstraint();
		c.gridX = 0;
		// Takes the current row and moves nextGridY on, the same way add does, so the separator
		// sits between the items around it.
		c.gridY = nextGridY--;
		c.gridWidth = 2;
		c.fillWidth = true;
		menuPanel.add(separator);
	}

	/**
	 * Removes the item that shows the widget; a widget that is no item is removed from the pane
	 * itself.
	 *
	 * @return false when the popup does not hold the widget.
	 */
	@Override
	public boolean remove(Widget widget) {
		for (int i = 0; i < items.size(); ++i) {
			final MenuItem row = items.get(i);
			if (row.item == widget) {
				items.remove(i);
				if (selectedItem == row) {
					selectedItem = null;
				}
				menuPanel.remove(row);
				menuPanel.remove(widget);
				menuPanel.remove(row.button);
				return true;
			}
		}
		// Not an item, for example the menuContainer, which is a direct child of the pane.
		return super.remove(widget);
	}

	/**
	 * Removes every item and separator.
	 */
	@Override
	public void removeAll() {
		items.clear();
		selectedItem = null;
		nextGridY = 0;
		// Only the grid is emptied, so a standalone popup keeps its menuContainer; with nextGridY
		// back at 0, new rows start again at the top.
		menuPanel.removeAll();
	}

	/**
	 * The row the next item goes in; rows run downward, 0, -1, -2 and so on.
	 */
	final int getNextGridY() {
		return nextGridY;
	}

	/**
	 * @return the widget of the item at the index.
	 */
	public final Widget getItem(int index) {
		return items.get(index).item;
	}

	public final int getNumItems() {
		return items.size();
	}

	/**
	 * True when the popup has items, i.e. a menu owning it has something to open.
	 */
	final boolean hasSubmenu() {
		return !items.isEmpty();
	}

	final MenuItem getSelectedItem() {
		return selectedItem;
	}

	final void setSelectedItem(MenuItem item) {
		this.selectedItem = item;
	}

	/**
	 * True when the pointer was dragged since the last press, so the release ending the drag is
	 * not a click on an item.
	 */
	final boolean isAfterDrag() {
		return afterDrag;
	}

	/**
	 * When set (the default), showPopup puts the popup at the given point and picks the corner
	 * that keeps it on screen; when cleared, the location, anchors and reference set on the popup
	 * are kept.
	 */
	public final void setAdjustLocationAndAnchor(boolean adjustLocationAndAnchor) {
		this.adjustLocationAndAnchor = adjustLocationAndAnchor;
	}

	/**
	 * Opens the popup at the point, in UI coordinates, with no item selected. The widget owning
	 * the popup hands it to the UI on its next update; other callers pass it to UI.setPopup.
	 *
	 * @return false, leaving the popup closed, when it has no items.
	 */
	public boolean showPopup(UI ui, Point where) {
		if (items.isEmpty()) {
			return false;
		}
		// Without a point, or with adjusting off, the popup keeps its placement and shownAt stays
		// null, so update does not move it.
		if (adjustLocationAndAnchor && where != null) {
			setLocationRefWidget(null);
			setLocationRef(null);
			setLocationRefAnchor(Anchor.BotLeft);
			ui.getPopupLayout().popAtPoint(this, where.x, where.y, Anchor.TopLeft, null);
		}
		// Kept as a copy so that later changes to the caller's point do not move the popup; each
		// update places it there again as its size changes.
		shownAt = adjustLocationAndAnchor && where != null ? new Point(where.x, where.y) : null;
		// A reopened popup starts with no selection, no open submenu, a fresh height limit and no
		// drag left over from the last time it was shown.
		setSelectedItem(null);
		closeSubmenu();
		lastViewportWidth = -1;
		afterDrag = false;
		setVisible(true);
		return true;
	}

	/**
	 * Closes the popup with its submenus; a menu's popup closes through its menu.
	 */
	public void hidePopup() {
		setSelectedItem(null);
		closeSubmenu();
		// A menu's popup is shown and hidden by its menu, so its visibility is left to
		// hideMenuPopup.
		if (menu != null) {
			menu.hideMenuPopup();
		} else {
			setVisible(false);
		}
	}

	private final void closeSubmenu() {
		if (menuContainer != null) {
			// Only a standalone popup holds its submenu here; a menu's popup has no container and
			// nothing to close at this point.
			Menu.setSubMenu(menuContainer, null);
		}
	}

	/**
	 * Moves the items into a new menu, which then shows them as its submenu.
	 */
	public final Menu toMenu() {
		final Menu result = new Menu();
		while (!items.isEmpty()) {
			final Widget item = items.get(0).item;
			// remove takes the item's three grid children out before the widget moves, and the
			// removeAll below then clears the separators left in the grid.
			remove(item);
			result.add(item);
		}
		removeAll();
		return result;
	}

	/**
	 * Keys the selected item did not take: up and down select the previous or next item, right
	 * opens the selected item's submenu and left goes back to the parent popup. Enter reaches the
	 * selected item's widget directly.
	 */
	final boolean processKeyPressed(UI ui, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KEY_UP:
			selectNext(-1);
			return true;
		case KEY_DOWN:
			selectNext(1);
			return true;
		case KEY_RIGHT: {
			final MenuItem selected = selectedItem;
			// Only a Menu that holds items opens; for anything else the key is left unconsumed.
			if (selected != null && selected.item instanceof Menu && ((Menu) selected.item).hasSubmenu()) {
				selected.onSelect(true);
				return true;
			}
			return false;
		}
		case KEY_LEFT: {
			// A standalone popup, or a menu with no parent popup, leaves the key unconsumed.
			final MenuPopup parent = menu != null ? Menu.getParentMenuPopup(menu) : null;
			if (parent != null) {
				parent.requestFocus();
				return true;
			}
			return false;
		}
		default:
			return false;
		}
	}

	/**
	 * Selects the next visible and enabled item in the direction, wrapping around.
	 */
	private final void selectNext(int direction) {
		final int n = items.size();
		if (n == 0) {
			return;
		}
		// Starting outside the list makes the first step land on an end: for n = 3, down starts at
		// -1 and lands on 0, and up starts at 3 and lands on 2.
		int index = selectedItem != null ? items.indexOf(selectedItem) : (direction > 0 ? -1 : n);
		for (int k = 0; k < n; ++k) {
			// Adding n keeps the sum non-negative when direction is -1, so % never yields a
			// negative index; from index 2 of 3, down wraps to 0. Each item is tried at most once,
			// and when none is visible and enabled the selection stays as it was.
			index = (index + direction + n) % n;
			final MenuItem row = items.get(index);
			if (row.item.isVisible() && row.item.isEnabled()) {
				row.onSelect(false);
				ensureVisible(row);
				return;
			}
		}
	}

	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent event) {
		// The scroll pane's own handling gets the key first; menu navigation sees only the keys it
		// leaves.
		boolean consumed = super.onKeyPressed(ui, event);
		if (!consumed) {
			consumed = processKeyPressed(ui, event);
		}
		return consumed;
	}

	/**
	 * The popup itself takes the focus, so the keys reach its items.
	 */
	@Override
	protected Widget focusableTraversalDown(boolean forward) {
		if (isFocusable() && isRenderingAndEnabled()) {
			return this;
		}
		return super.focusableTraversalDown(forward);
	}

	/**
	 * A standalone popup also covers the submenus it opened, so a click on them does not close it.
	 */
	@Override
	public boolean isOver(int mx, int my) {
		if (super.isOver(mx, my)) {
			return true;
		}
		if (menuContainer != null) {
			// Starts at 1 to skip the placeholder in slot 0.
			for (int i = 1; i < menuContainer.getNumWidgets(); ++i) {
				final Widget submenu = menuContainer.getWidget(i);
				if (submenu != null && submenu.isVisible() && submenu.isOver(mx, my)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public EventState dispatchMousePressed(UI ui, MouseEvent event) {
		afterDrag = false;
		return super.dispatchMousePressed(ui, event);
	}

	@Override
	public EventState dispatchMouseMoved(UI ui, MouseEvent event, EventState state) {
		// A move with a button held is a drag.
		if (event.getButton() != 0 && isVisible()) {
			afterDrag = true;
		}
		return super.dispatchMouseMoved(ui, event, state);
	}

	/**
	 * Keeps the popup no taller than the UI, computed again when the UI width changes or the
	 * popup was moved or filled. Once its size is known, the popup is kept on screen: a standalone
	 * popup takes the corner at its point that fits, a submenu opens on the side of its row that
	 * fits.
	 */
	@Override
	public void update(UI ui, long delta) {
		if (!isVisibleHerited()) {
			return;
		}
		final Viewport vp = ui.getCurrentViewport();
		if (lastViewportWidth != vp.width) {
			lastViewportWidth = vp.width;
			setMaxSize(-1, vp.height);
		}
		if (shownAt != null) {
			// Placed again on each update, so a popup whose size changed still takes the corner
			// that keeps it on screen.
			ui.getPopupLayout().popAtPoint(this, shownAt.x, shownAt.y, Anchor.TopLeft, null);
		} else if (menu != null && !menu.isRoot()) {
			// Placed again when its size or its row moved; the size limit that the last placing
			// set is lifted first, so that the popup's whole width is weighed.
			final Widget row = resolveLocationRef();
			final int width = getContents().getWidthOnScreen(), height = getContents().getHeightOnScreen();
			final int x = row.getLocationXOnScreen(), y = row.getLocationYOnScreen();
			// placedFor only records these four numbers; placing runs only when one of them
			// changed, so a popup that is still is not placed again on every update.
			if (placedFor.x != x || placedFor.y != y || placedFor.width != width || placedFor.height != height) {
				placedFor.set(x, y, width, height);
				setMaxSize(0, vp.height);
				ui.getPopupLayout().popAroundReference(this, PopupLayout.Strategy.ON_SIDE);
			}
		}
		// Runs last, so the scroll pane updates with the limit and placement just set.
		super.update(ui, delta);
	}
}
