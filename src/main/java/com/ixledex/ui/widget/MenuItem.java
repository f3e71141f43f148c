/*
 * One row of a MenuPopup: a widget spanning two grid columns, with the wrapped item in column 0
 * and a Button in column 1, whose style marks whether a submenu follows. Each update mirrors the
 * item's enabled and visible state. Actions and keys are forwarded to the item. Selecting the row
 * opens the item's submenu when it is a Menu, and closes any open submenu otherwise.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;

final class MenuItem extends Widget {
	private final MenuPopup parentPopup;
	private final boolean isMenu;

	final Widget item;
	final Button button;

	MenuItem(MenuPopup menuPopup, Widget widget) {
		this.parentPopup = menuPopup;

		Constraint constraint = getConstraint();
		constraint.gridX = 0;
		constraint.gridY = menuPopup.getNextGridY();
		constraint.weightX = 1;
		constraint.gridWidth = 2;
		constraint.fillWidth = true;
		constraint.fillHeight = true;

		item = widget;

		constraint = item.getConstraint();
		constraint.gridX = 0;
		constraint.gridY = menuPopup.getNextGridY();
		constraint.weightX = 1;
		constraint.anchor = Anchor.Left;

		// A Menu item anchors its popup to this row's top-right corner, so the submenu opens
		// beside the row.
		if (isMenu = (item instanceof Menu)) {
			Menu menu = (Menu)item;
			menu.menuPopup.setLocationRefWidget(this);
			menu.menuPopup.setLocationRefAnchor(Anchor.TopRight);
		}

		button = new Button();
		button.setStyle("menuNoSubmenu-default");
		constraint = button.getConstraint();
		constraint.gridX = 1;
		constraint.gridY = menuPopup.getNextGridY();
		constraint.anchor = Anchor.Center;

		setInsets(0, 0, 0, 0);
	}

	/**
	 * True only for a Menu item with a submenu; such rows open when selected instead of firing on
	 * click.
	 */
	public final boolean pendingNotifyEvents() {
		return isMenu && ((Menu)item).hasSubmenu();
	}

	@Override
	protected final boolean hasKeyEventFocus() {
		// Keys reach the selected row only while its submenu is closed.
		return parentPopup.getSelectedItem() == this && !(isMenu && ((Menu)item).menuContainer.isVisible());
	}

	@Override
	protected final boolean onActionPerformed(UI ui, ActionEvent e) {
		boolean consumed = super.onActionPerformed(ui, e);

		if (!consumed) {
			consumed |= item.fireAction(ui, e, e.getCommand());
		}

		return consumed;
	}

	@Override
	protected final boolean onKeyPressed(UI ui, KeyEvent e) {
		boolean consumed = super.onKeyPressed(ui, e);

		if (!consumed && hasKeyEventFocus()) {
			consumed |= item.fireKeyEvent(ui, e);

			// Keys the item leaves unused fall through to the popup's own key handling.
			if (!consumed) {
				consumed |= parentPopup.processKeyPressed(ui, e);
			}
		}

		return consumed;
	}

	@Override
	protected final boolean onKeyReleased(UI ui, KeyEvent e) {
		boolean consumed = super.onKeyReleased(ui, e);

		if (!consumed && hasKeyEventFocus()) {
			consumed |= item.fireKeyEvent(ui, e);
		}

		return consumed;
	}

	@Override
	protected final boolean onMouseClicked(UI ui, MouseEvent e) {
		boolean consumed = super.onMouseClicked(ui, e);

		// Clicks that end a drag are ignored. Clicks landing on the item itself are left to the
		// item.
		if (parentPopup.isAfterDrag()) {
			return consumed;
		}

		if (!consumed && !pendingNotifyEvents() && e.getButton() == 1
				&& e.getClickCount() == 1 && !item.isOver(e.getX(), e.getY())) {
			consumed |= fireAction(ui, e, "MOUSE_CLICK");
		}

		return consumed;
	}

	@Override
	protected final void onMouseEntered(UI ui, MouseEvent e) {
		super.onMouseEntered(ui, e);
		onSelect(false);
	}

	protected final void onSelect(boolean keyboardFocus) {
		parentPopup.setSelectedItem(this);

		// A null submenu closes whatever was open, so moving onto a plain item collapses the open
		// branch.
		Menu subMenu = (pendingNotifyEvents() ? (Menu)item : null);
		Menu parentMenu = Menu.getParentMenu(item);

		if (parentMenu != null) {
			Menu.setSubMenu(parentMenu, subMenu);
		} else {
			// A top-level popup has no parent menu, so its own container hosts the submenu.
			Panel parentPanel = parentPopup.menuContainer;
			if (parentPanel != null) {
				Menu.setSubMenu(parentPanel, subMenu);
			}
		}

		if (isMenu && keyboardFocus) {
			((Menu)item).menuPopup.requestFocus();
		}
	}

	@Override
	public final void update(UI ui, long dt) {
		boolean isItemVisible = item.isVisible();
		// Skips the work when the row is hidden through its ancestors and its visibility already
		// matches the item.
		if (!isVisibleHerited() && isVisible() == isItemVisible) {
			return;
		}

		boolean isItemEnabled = item.isEnabled();
		setEnabled(isItemEnabled);
		button.setEnabled(isItemEnabled);
		setVisible(isItemVisible);

		String buttonStyle = (pendingNotifyEvents() ? "menuSubmenu-default" : "menuNoSubmenu-default");
		button.setStyle(buttonStyle);
		button.setVisible(isItemVisible && !"menuNoSubmenu-default".equals(buttonStyle));

		boolean hasFocus = (parentPopup.getSelectedItem() == this);
		setStyle(hasFocus ? "menuBack-default" : "menuBackOff-default");

		super.update(ui, dt);
	}
}
