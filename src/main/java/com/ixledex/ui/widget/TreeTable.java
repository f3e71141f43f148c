/*
 * A tree widget that shows model cells beside each node. `set` stores the model and records every
 * element's depth in a depth-first walk, then passes the tree to `TreeWidget`. Column 0 is
 * rendered by the tree through a `TreeDataProvider` installed in the constructor. Columns 1 and up
 * are drawn in `renderGL` by a recursive walk over the shown items, each in a slot of `inner.width
 * / numColumns` clipped to that slot. `update` walks the same items and gives each row its tooltip
 * from column 0 of the model.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.IFont;
import com.ixledex.font.TextAlign;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A tree view with columns: each node shows the cells of its row from a TreeTableModel. The first
 * column is the indented tree itself; the other columns share the width to its right equally.
 * One node at a time is selected.
 *
 * @param <T> the element type of the tree
 */
public class TreeTable<T> extends TreeWidget<T> {

	private TreeTableModel<T> model;
	private TreeDataProvider<T> rendererDataProvider;
	/** The depth of each element of the tree shown, the root having depth 0. */
	private final Map<T, Integer> depths = new IdentityHashMap<T, Integer>();
	/**
	 * A single `Area` is reused as the clip for every cell drawn.
	 */
	private final Area clip = new Area();

	public TreeTable() {
		setSingleSelection(true);
		fontName = Theme.DEFAULT_FONT;
		// Column 0 shows the model's cell, or what the renderer data provider gives.
		setTreeDataProvider(new TreeDataProvider<T>() {
			@Override
			public String getDisplayText(T element) {
				final TreeDataProvider<T> renderer = rendererDataProvider;
				if (renderer != null) {
					return renderer.getDisplayText(element);
				}
				return cellText(element, 0);
			}

			@Override
			public String getThumbnailStyle(Tree<T> node, boolean expandable, boolean expanded) {
				final TreeDataProvider<T> renderer = rendererDataProvider;
				// Without a renderer the style is null, which the data-provider contract treats as
				// the default icon.
				return renderer != null ? renderer.getThumbnailStyle(node, expandable, expanded) : null;
			}
		});
	}

	/**
	 * Shows the tree with the columns of the model; a null tree shows nothing.
	 */
	public final void set(Tree<T> tree, TreeTableModel<T> model) {
		this.model = model;
		// Depths from an earlier tree are dropped before the new one is walked.
		depths.clear();
		if (tree == null) {
			// A null tree clears the rows, the root and the last selection, then tells the
			// listeners the selection changed.
			removeAll();
			root = null;
			lastSelected = null;
			fireSelectionChanged();
			return;
		}
		// Depths are filled in before the tree is passed on, so text requested while it is set
		// finds them.
		collectDepths(tree, 0);
		set(tree);
	}

	private final void collectDepths(Tree<T> node, int depth) {
		depths.put(node.get(), depth);
		for (int i = 0, n = node.getNumChilds(); i < n; ++i) {
			collectDepths(node.getChild(i), depth + 1);
		}
	}

	/**
	 * Sets what gives the text and the icon of the first column; null takes the text from the
	 * model.
	 */
	public final void setRendererDataProvider(TreeDataProvider<T> rendererDataProvider) {
		this.rendererDataProvider = rendererDataProvider;
	}

	/**
	 * @return the selected node, or null when none is.
	 */
	public final Tree<T> getSelectedNode() {
		if (root == null) {
			return null;
		}
		final Array<Tree<T>> selection = getSelection();
		// With single selection on, the first selected node is the only one.
		return selection.isEmpty() ? null : selection.get(0);
	}

	/**
	 * Selects the node and expands its ancestors so it shows; null selects none.
	 */
	public final void setSelectedNode(Tree<T> node) {
		if (root == null) {
			return;
		}
		if (node == null) {
			unselectAll();
		} else {
			select(node, true);
			// Ancestors are expanded after selecting, so the selected node ends up on a shown row.
			expandTo(node);
		}
	}

	private final int depthOf(T element) {
		final Integer depth = depths.get(element);
		// An element not seen by `collectDepths` is treated as depth 0.
		return depth != null ? depth : 0;
	}

	private final String cellText(T element, int column) {
		final TreeTableModel<T> model = this.model;
		// Example: with no model, column 0 shows `String.valueOf(element)`; with a three-column
		// model, column 5 gives null, i.e. nothing.
		if (model == null || column >= model.getNumColumns()) {
			return column == 0 ? String.valueOf(element) : null;
		}
		// The model is asked with the element's depth as the row argument, together with the
		// element itself.
		final Object cell = model.getElement(depthOf(element), column, element);
		return cell != null ? cell.toString() : null;
	}

	/**
	 * Gives the row of each shown node the tooltip of its first cell, once.
	 */
	@Override
	public void update(UI ui, long dt) {
		if (!isVisibleHerited()) {
			return;
		}
		super.update(ui, dt);
		final TreeTableModel<T> model = this.model;
		if (model != null && root != null) {
			setTooltips(root, model);
		}
	}

	private final void setTooltips(TreeWidgetItem<T> item, TreeTableModel<T> model) {
		// A hidden item is skipped along with its entire subtree.
		if (!item.isVisibleHerited()) {
			return;
		}
		// A row that already has a tooltip is left alone. A row for which the model returns null
		// is asked again on every update.
		if (item.visual.getTooltip() == null) {
			final T element = item.tree.get();
			final Object tooltip = model.getTooltip(depthOf(element), 0, element);
			if (tooltip instanceof Widget) {
				item.visual.setTooltip((Widget) tooltip);
			} else if (tooltip != null) {
				final Label label = new Label(tooltip);
				label.setStyle("labelWithBorder-default");
				item.visual.setTooltip(label);
			}
		}
		for (int i = 0, n = item.getChildCount(); i < n; ++i) {
			setTooltips(item.getChildWidget(i), model);
		}
	}

	/**
	 * Draws the columns after the first one beside each shown row.
	 */
	@Override
	protected void renderGL(UI ui) {
		super.renderGL(ui);
		final TreeTableModel<T> model = this.model;
		final IFont font = lastFont;
		if (!RENDER_FOREGROUND || model == null || font == null || root == null) {
			return;
		}
		final int numColumns = model.getNumColumns();
		// With one column there is nothing beyond the tree to draw.
		if (numColumns <= 1) {
			return;
		}
		final Viewport inner = getViewportInternal();
		// Example: inner width 300 and 3 columns give 100, so column 1 starts at `inner.x` + 100
		// and column 2 at `inner.x` + 200. Any remainder of the integer division is left empty.
		final int columnWidth = inner.width / numColumns;
		// A disabled table draws its columns at the disabled fade.
		final float opacity = isEnabledHerited() ? 1f : getDisableFade();
		renderColumns(ui.getSpriteRenderer(), font, root, model, numColumns, inner, columnWidth, opacity);
	}

	private final void renderColumns(SpriteRenderer renderer, IFont font, TreeWidgetItem<T> item,
			TreeTableModel<T> model, int numColumns, Viewport inner, int columnWidth, float opacity) {
		if (!item.isVisibleHerited()) {
			return;
		}
		// If an item is shown but its own row is not, its cells are skipped while its children are
		// still walked.
		if (item.visual.isVisibleHerited()) {
			final Viewport row = item.visual.getViewport();
			final T element = item.tree.get();
			final int depth = depthOf(element);
			for (int column = 1; column < numColumns; ++column) {
				final Object cell = model.getElement(depth, column, element);
				if (cell == null) {
					continue;
				}
				final int x = inner.x + column * columnWidth;
				// Each cell is clipped to its slot, so long text is cut at the next column's edge.
				clip.set(x, row.y, MathFunc.max(columnWidth, 0), row.height);
				// The text is left-anchored at the slot's x and centred on the row's vertical
				// middle.
				renderer.renderText(font, getFontSizeForRender(font), false, cell.toString(), Anchor.Left,
						TextAlign.OnLine, x, row.y + row.height / 2f, clip, Color4.WHITE, opacity);
			}
		}
		for (int i = 0, n = item.getChildCount(); i < n; ++i) {
			renderColumns(renderer, font, item.getChildWidget(i), model, numColumns, inner, columnWidth, opacity);
		}
	}
}
