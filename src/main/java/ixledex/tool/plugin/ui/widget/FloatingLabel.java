/*
 * Label that is visible only with non-empty text and, while its parent is under the mouse or
 * pressed, is placed as a popup at the mouse point on each update. The mouse coordinates are made
 * relative to the parent's internal viewport, and textAnchorInsets sets the margins around that
 * point.
 */
package ixledex.tool.plugin.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.layout.PopupLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Widget;

public class FloatingLabel extends Label
{

	/* Attributes */

	private Insets textAnchorInsets = new Insets(0, 5, 0, 15);

	/* Constructor */

	public FloatingLabel()
	{

	}

	/* Access */

	public Insets getTextAnchorInsets() { return this.textAnchorInsets; }

	public void setTextAnchorInsets(Insets textAnchorInsets) { this.textAnchorInsets = textAnchorInsets; }

	@Override
	public void update(UI ui, long delta)
	{
		// set this visible, if we have text to show

		this.setVisible(this.getText() != null && this.getText().length() > 0);
		// Hidden labels, including ones hidden by an ancestor, skip both placement and the base
		// update.
		if (!this.isVisibleHerited()) return;

		// check parent for mouse event states

		final Widget parent = this.getParent();
		if (parent != null && parent.isMouseOverOrDown()) {
			final Viewport viewportInternal = this.getParent().getViewportInternal();

			PopupLayout.popAtPoint(
				this, ui.getMouseX() - viewportInternal.x, ui.getMouseY() - viewportInternal.y, Anchor.TopLeft,
				this.textAnchorInsets, viewportInternal);
		}

		super.update(ui, delta);
	}

}
