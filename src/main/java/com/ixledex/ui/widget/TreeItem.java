/*
 * A tree-node widget made of a horizontal `visual` panel holding an expand `Button` and a `Label`,
 * placed in this grid panel at cell (0,0); subclasses add more widgets below it. Selection and
 * expansion are two flags, and any change to either restyles the icon and the row through
 * `updateStyles`. Both the button's action and `onAction` toggle expansion, and only when the node
 * has children. Before each layout, `resolveLayout` forces every child widget into column 0 and
 * anchors it top left.
 */
package com.ixledex.ui.widget;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.util.Tree;

import collada.TreeItemKeyListener;

/**
 * One node of a tree view: a row (the visual) with an expand icon and the node's text, above
 * whatever a subclass adds below it, usually the rows of the children.
 * <p>
 * The text is the string form of this item, read again on each update, so a subclass changes
 * what is shown by overriding toString. The item listens to the mouse on its row: a double click
 * or Enter acts on the node (onAction), a click on the icon expands or collapses it, and a right
 * click opens the item's context popup.
 *
 * @param <T> the element type of the tree
 */
public class TreeItem<T> extends Panel implements MouseListener {

	/**
	 * May be null: `isExpandable` then returns false and the shown text is empty.
	 */
	protected final Tree<T> tree;
	/** The row showing this node, without its children. */
	protected final Panel visual;
	private final Button thumbnail;
	private final Label label;
	private boolean selected;
	private boolean expanded;

	public TreeItem(Tree<T> tree) {
		this.tree = tree;

		setLayout(new GridLayout());
		setInsets(0, 0, 0, 0);
		// Rows stay at the top left of the space they get, at the indent of their level.
		getConstraint().setAnchor(Anchor.TopLeft).setWeight(1f, 1f);

		// The row takes the pointer, so the context popup that a right click on it asks for is the
		// item's.
		visual = new Panel() {
			@Override
			protected boolean dispatchShowPopup(UI ui, MouseEvent event) {
				return TreeItem.this.dispatchShowPopup(ui, event);
			}
		};
		visual.setLayout(new LinearLayout(Orientation.horizontal));
		visual.setInsets(0, 0, 0, 0);
		visual.getConstraint().setGrid(0, 0);

		thumbnail = new Button();
		thumbnail.setAutoPack(true);
		// On a leaf the button does nothing, because only a node with children toggles.
		thumbnail.addActionListener(event -> {
			if (isExpandable()) {
				setExpanded(!isExpanded());
			}
		});
		visual.add(thumbnail);

		// The label gets the item itself as its text object, so the item's `toString` gives the
		// shown text.
		label = new Label(this);
		label.getConstraint().setFill(true, true);
		visual.add(label);

		visual.addMouseListener(this);
		visual.addKeyListener(new TreeItemKeyListener(this));
		add(visual);

		// This runs last because it styles both `thumbnail` and `visual`, which must already
		// exist.
		updateStyles();
	}

	/**
	 * Every part of the item keeps to the left of its column.
	 */
	@Override
	protected void resolveLayout() {
		for (int i = 0, n = getNumWidgets(); i < n; ++i) {
			final Widget w = getWidget(i);
			if (w != null) {
				final Constraint c = w.getConstraint();
				// Anchor and column are overwritten before every layout, so any values a subclass
				// gives its children are ignored.
				c.anchor = Anchor.TopLeft;
				c.gridX = 0;
			}
		}
		super.resolveLayout();
	}

	/**
	 * @return the height of this node's own row, without its children.
	 */
	public final int getItemHeight() {
		return visual.getHeightOnScreen();
	}

	public final boolean isSelected() {
		return selected;
	}

	protected void setSelected(boolean selected) {
		// The styles are reapplied only when the state actually changes.
		if (this.selected != selected) {
			this.selected = selected;
			updateStyles();
		}
	}

	public final boolean isExpanded() {
		return expanded;
	}

	protected void setExpanded(boolean expanded) {
		if (this.expanded != expanded) {
			this.expanded = expanded;
			updateStyles();
		}
	}

	/**
	 * True when the node has children to show.
	 */
	public final boolean isExpandable() {
		return tree != null && tree.getNumChilds() > 0;
	}

	/**
	 * Acts on the node, e.g. after a double click: expands or collapses it when it has children.
	 *
	 * @return true when the action was handled
	 */
	public boolean onAction() {
		if (isExpandable()) {
			setExpanded(!isExpanded());
			return true;
		}
		return false;
	}

	/**
	 * The style of the icon before the text: a leaf, or an expanded or collapsed node.
	 */
	protected String getThumbnailStyle() {
		if (!isExpandable()) {
			return "treeLeaf-default";
		}
		return isExpanded() ? "treeExpanded-default" : "treeCollapsed-default";
	}

	/**
	 * Applies the styles that follow the state of the node: the icon and the selection highlight.
	 */
	protected void updateStyles() {
		thumbnail.setStyle(getThumbnailStyle());
		visual.setStyle(selected ? "treeItemSelected-default" : "treeItem-default");
	}

	@Override
	public boolean mouseClicked(MouseEvent event) {
		// Only a double click with button 1 acts. Its result comes from `onAction`, so a double
		// click on a leaf is not consumed.
		if (event.getButton() == 1 && event.getClickCount() == 2) {
			return onAction();
		}
		return false;
	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseExited(MouseEvent event) {
	}

	@Override
	public boolean mousePressed(MouseEvent event) {
		return false;
	}

	@Override
	public boolean mouseReleased(MouseEvent event) {
		return false;
	}

	/**
	 * The text shown for the node: the string form of its element.
	 */
	@Override
	public String toString() {
		// A node whose element is null shows the text "null".
		return tree != null ? String.valueOf(tree.get()) : "";
	}
}
