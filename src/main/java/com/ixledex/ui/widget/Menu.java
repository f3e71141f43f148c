/*
 * A Label that owns a MenuPopup of items, wrapped in menuContainer, which shows as a dropdown for
 * a root menu and beside the parent popup for a submenu. A menu is root when no MenuPopup is found
 * three parents up. Submenus open and close by placing their container in the slot after the
 * parent's popup, one submenu container at a time.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.ui.UI;

import java.util.function.Predicate;

public class Menu extends Label {
	protected static final Menu getParentMenu(Widget widget) {
		MenuPopup parentMenuPopup = getParentMenuPopup(widget);
		if (parentMenuPopup != null) {
			return parentMenuPopup.menu;
		}
		return null;
	}

	protected static final MenuPopup getParentMenuPopup(Widget widget) {
		try {
			// A null parent or a non-popup ancestor is swallowed and read as no enclosing popup.
			return (MenuPopup)widget.getParent().getParent().getParent();
		} catch (Throwable e) {
			return null;
		}
	}

	protected static final void setSubMenu(Menu parentMenu, Menu subMenu) {
		setSubMenu(parentMenu.menuContainer, subMenu);
	}

	protected static final void setSubMenu(Panel parentPanel, Menu subMenu) {
		// A submenu whose popup has no widgets counts as none, so the call only closes what is
		// open.
		if (subMenu != null && subMenu.menuPopup.menuPanel.getNumWidgets() == 0) {
			subMenu = null;
		}

		if (subMenu != null) {
			// The submenu's own open child and selection are cleared so that it opens fresh.
			setSubMenu(subMenu, null);
			subMenu.menuPopup.setSelectedItem(null);

			// Slot 0 holds the container's own popup. Slot 1 is replaced only when a different
			// submenu is shown.
			if (parentPanel.getWidget(1) != subMenu.menuContainer) {
				for (int i = 1; i < parentPanel.getNumWidgets(); ++i) {
					parentPanel.remove(i);
				}

				parentPanel.add(subMenu.menuContainer);
			}

			subMenu.menuContainer.setVisible(true);
		} else {
			for (int i = 1; i < parentPanel.getNumWidgets(); ++i) {
				Widget widget = parentPanel.getWidget(i);
				if (widget != null) {
					widget.setVisible(false);
					parentPanel.remove(widget);
				}
			}
		}
	}

	protected final MenuPopup menuPopup;
	protected final Panel menuContainer;

	public Menu() {
		this("");
	}

	public Menu(Object textObject) {
		super(textObject);

		setStyle("menuText-default");

		menuPopup = new MenuPopup(this);
		menuPopup.setLocationRefWidget(this);

		menuContainer = new Panel();
		// The popup lives in menuContainer rather than under this label, which is why find and
		// traverse visit the container explicitly.
		menuContainer.add(menuPopup);
		menuContainer.setAutoPack(true);
		menuContainer.setVisible(false);
		menuContainer.setInsets(0, 0, 0, 0);
	}

	public final boolean add(Widget child) {
		return menuPopup.add(child);
	}

	public final void addSeparator() {
		menuPopup.addSeparator();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <W extends Widget> W find(Predicate<Widget> predicate) {
		{
			final Widget result = super.find(predicate);
			if (result != null) {
				return (W)result;
			}
		}

		return menuContainer.find(predicate);
	}

	@SuppressWarnings("unchecked")
	public <T extends Widget> T getItem(int index) {
		return (T)menuPopup.getItem(index);
	}

	public int getNumItems() {
		return menuPopup.getNumItems();
	}

	protected final Menu getParentMenu() {
		MenuPopup parentMenuPopup = getParentMenuPopup(this);
		if (parentMenuPopup != null) {
			return parentMenuPopup.menu;
		}
		return null;
	}

	protected final boolean hasSubmenu() {
		return menuPopup.hasSubmenu();
	}

	protected void hideMenuPopup() {
		menuContainer.setVisible(false);
	}

	protected final boolean isRoot() {
		return null == getParentMenuPopup(this);
	}

	@Override
	protected boolean onActionPerformed(UI ui, ActionEvent e) {
		boolean consumed = super.onActionPerformed(ui, e);

		if (!consumed) {
			consumed |= showMenuPopup();

			if (!hasSubmenu()) {
				Menu rootMenu = this;
				// After a leaf is chosen, the walk climbs to the outermost menu and hides its
				// popup, closing the whole cascade; a menu bar's root menu hides its own popup.
				while (rootMenu.getParentMenu() != null) {
					rootMenu = rootMenu.getParentMenu();
				}
				MenuPopup rootMenuPopup = getParentMenuPopup(rootMenu);
				if (rootMenuPopup != null) {
					rootMenuPopup.hidePopup();
				} else {
					rootMenu.hideMenuPopup();
				}
			}
		}

		return consumed;
	}

	@Override
	protected void onParentChanged() {
		super.onParentChanged();

		final boolean isRoot = isRoot();

		// Only a root registers the container as its popup and drops below itself; a submenu
		// anchors to the right side of its reference widget.
		super.setPopup(isRoot ? menuContainer : null);

		menuPopup.setLocation(0, 0);

		if (isRoot) {
			menuPopup.setLocationAnchor(Anchor.TopLeft);
			menuPopup.setLocationRefAnchor(Anchor.BotLeft);
		} else {
			menuPopup.setLocationAnchor(Anchor.TopLeft);
			menuPopup.setLocationRefAnchor(Anchor.TopRight);
		}

		menuPopup.lastViewportWidth = -1;
	}

	public final boolean remove(Widget widget) {
		return menuPopup.remove(widget);
	}

	protected boolean showMenuPopup() {
		// Only a root opens its container here, and only when its popup has a submenu. The result
		// tells onActionPerformed whether the event was consumed.
		final boolean isRoot = (getParentMenuPopup(this) == null);

		if (isRoot) {
			menuContainer.setVisible(hasSubmenu());
			menuPopup.setSelectedItem(null);
			menuPopup.requestFocus();
		}

		return isRoot;
	}

	@Override
	public WidgetTraversal.Status traverse(WidgetTraversal widgetTraversal) {
		WidgetTraversal.Status status = super.traverse(widgetTraversal);

		if (status == WidgetTraversal.Status.DEEP_TRAVERSAL) {
			menuContainer.traverse(widgetTraversal);
		}

		return status;
	}

}
