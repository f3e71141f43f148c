/*
 * Places every widget of a panel in one row or one column, then lets the grid layout do all sizing
 * and positioning. Both resolve and resolveMinViewport first rewrite each widget's grid cell from
 * its index and the orientation, so the grid layout always reads up-to-date positions.
 */
package com.ixledex.ui.layout;

import com.ixledex.camera.Viewport;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

/**
 * Layout of panels whose widgets are laid out in a single row or column.
 */
public final class LinearLayout extends GridLayout
{
	private Orientation orientation;

	public LinearLayout()
	{
		this(Orientation.horizontal);
	}
	
	public LinearLayout(final Orientation orientation)
	{
		setOrientation(orientation);
	}

	/**
	 * Writes gridX and gridY into each non-null widget's own constraint, hidden widgets included,
	 * overwriting any earlier values. The reversed orientations count from the end: with three
	 * widgets under horizontalLeft, widget 0 gets gridX 2 and widget 2 gets gridX 0.
	 */
	private final void assignGridPositions(final Panel panel)
	{
		final int numWidgets = panel.getNumWidgets();

		// go through and set all the elements to the appropriate grid positions
		for (int i = 0; i < numWidgets; i++)
		{
			final Widget widget = panel.getWidget(i);
			if (widget != null)
			{
				final Constraint constraint = widget.getConstraint();

				switch (orientation)
				{
					case horizontal:
						constraint.gridX = i;
						constraint.gridY = 0;
						break;
						
					case horizontalLeft:
						constraint.gridX = (numWidgets - 1) - i;
						constraint.gridY = 0;
						break;
						
					case vertical:
						constraint.gridX = 0;
						constraint.gridY = i;
						break;
						
					case verticalDown:
						constraint.gridX = 0;
						constraint.gridY = (numWidgets - 1) - i;
						break;
				}
			}
		}
	}

	public final Orientation getOrientation()
	{
		return orientation;
	}
	
	@Override
	public final void resolve(final Panel panel)
	{
		assignGridPositions(panel);
		super.resolve(panel);
	}

	@Override
	public final void resolveMinViewport(final Panel panel, final Viewport out)
	{
		assignGridPositions(panel);
		super.resolveMinViewport(panel, out);
	}

	public final void setOrientation(final Orientation orientation)
	{
		// Takes effect only at the next resolve call, which reassigns the grid cells.
		this.orientation = orientation;
	}
}
