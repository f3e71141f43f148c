/*
 * List that, on each update with a positive tileSize, sets elements per row from the parent's
 * on-screen width over the scaled tile size; the default of -1 leaves the row count alone.
 */
package ixledex.tool.plugin.ui.widget;

import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.List;

public class GridTile<T> extends List<T>
{

	/* Attributes */

	private int tileSize = -1;

	/* Constructor */

	public GridTile()
	{

	}

	/* Access */

	public int getTileSize() { return this.tileSize; }

	public void setTileSize(int tileSize) { this.tileSize = tileSize; }

	@Override
	public void update(UI ui, long delta)
	{
		if (this.tileSize > 0) {
			// E.g. width 500 over tiles scaled to 120 gives 4 per row; narrower parents still get
			// 1.
			this.setNumElementsPerRow(MathFunc.max(this.getParent().getWidthOnScreen() / UI.scale(this.tileSize), 1));
		}

		super.update(ui, delta);
	}

}
