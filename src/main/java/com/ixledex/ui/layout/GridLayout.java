package com.ixledex.ui.layout;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

import collada.LayoutScratch;

/**
 * Lays out the widgets of a panel on a grid of cells.
 */
public class GridLayout implements ILayout
{
	/**
	 * Sizes the shared static column and row arrays for at least this many cells; they are reused
	 * across calls and only grow, so indices past numXCells or numYCells hold stale values and
	 * must not be read.
	 */
	private static void prepareGrid(final int numXCells, final int numYCells)
	{
		// Freshly allocated arrays start at zero, so their maximum-width entries are 0 rather than
		// Integer.MAX_VALUE; the later checks treat 0 and MAX_VALUE both as "no bound".
		if (LayoutScratch.lastSlot < numXCells)
		{
			LayoutScratch.scratchIntsA = new int[numXCells]; // the allocated column width
			LayoutScratch.scratchIntsC = new int[numXCells]; // the maximum column width
			LayoutScratch.scratchFloatsA = new float[numXCells]; // the column width weight
			LayoutScratch.scratchIntsE = new int[numXCells]; // the x position of each column
			LayoutScratch.lastSlot = numXCells;
		}
		else
		{
			int i = 0;
			while (i < numXCells)
			{
				LayoutScratch.scratchIntsA[i] = 0; // allocated widths
				LayoutScratch.scratchIntsC[i] = Integer.MAX_VALUE; // maximum widths
				LayoutScratch.scratchFloatsA[i++] = 0.0F; // width weights
			}
		}

		if (LayoutScratch.lastOffset < numYCells)
		{
			LayoutScratch.scratchIntsB = new int[numYCells]; // the allocated row height
			LayoutScratch.scratchIntsD = new int[numYCells]; // the maximum row height
			LayoutScratch.scratchFloatsB = new float[numYCells]; // the row height weight
			LayoutScratch.scratchIntsF = new int[numYCells]; // the y position of each row
			LayoutScratch.lastOffset = numYCells;
		}
		else
		{
			int i = 0;
			while (i < numYCells)
			{
				LayoutScratch.scratchIntsB[i] = 0; // allocated heights
				LayoutScratch.scratchIntsD[i] = Integer.MAX_VALUE; // maximum heights
				LayoutScratch.scratchFloatsB[i++] = 0.0F; // height weights
			}
		}
	}

	@Override
	public void resolve(final Panel panel)
	{
		// Holds the panel lock for the whole pass, but the LayoutScratch arrays are static, so two
		// panels resolved at once on different threads still share them.
		synchronized (panel)
		{
			final LayoutScratch scratch = LayoutScratch.current();
			
			/* run over all the widgets in the panel and set up our data structures */
			final int numWidgets = panel.getNumWidgets();

			int prefContentWidth = 0, prefContentHeight = 0, numXCells, numYCells;

			/* get the maximum the viewport can be */
			final int viewportXOffset = panel.getViewportBorderWidth();
			final int viewportYOffset = panel.getViewportBorderHeight();
			// Clamped at zero so a border larger than the maximum size gives 0, which the final
			// clamp reads as "no maximum".
			final int maxContentWidth = MathFunc.max(panel.getMaxWidth() - viewportXOffset, 0);
			final int maxContentHeight = MathFunc.max(panel.getMaxHeight() - viewportYOffset, 0);
			int widgetsMinWidth, widgetsMinHeight;
			if (numWidgets > 0)
			{
				// Uses the larger of preferred and current on-screen size, so a panel that was
				// already stretched keeps distributing that space to its weighted cells.
				final int availContentWidth = MathFunc.max(panel.getPreferredWidth(), panel.getWidthOnScreen()) - viewportXOffset;
				final int availContentHeight = MathFunc.max(panel.getPreferredHeight(), panel.getHeightOnScreen()) - viewportYOffset;

				// variables used and updated during heuristic layout of grid
				// widths //
				int maxCellGridX = -Integer.MAX_VALUE;
				int maxCellGridY = -Integer.MAX_VALUE;
				int maxCellGridXWidth = -Integer.MAX_VALUE;
				int maxCellGridYHeight = -Integer.MAX_VALUE;
				int minCellGridXWidth = Integer.MAX_VALUE;
				int minCellGridYHeight = Integer.MAX_VALUE;
				int minCellGridX = Integer.MAX_VALUE;
				int minCellGridY = Integer.MAX_VALUE;
				int numVisWidgets = 0;

				// look at each component to figure out the min and max values
				for (int i = 0; i < numWidgets; i++)
				{
					final Widget widget = panel.getWidget(i);
					// Null and hidden widgets are skipped in every pass, so they take no cells and
					// do not widen the grid.
					if ((widget == null) || !widget.isVisibleHerited())
						continue;

					numVisWidgets++;

					final Constraint constraint = widget.getConstraint();
					// get the grid position
					final int gridX = constraint.gridX;
					final int gridY = constraint.gridY;
					minCellGridX = MathFunc.min(minCellGridX, gridX);
					// Last column the widget covers. A widget at gridX 2 with gridWidth 3 covers
					// columns 2 to 4.
					maxCellGridX = MathFunc.max(maxCellGridX, gridX + constraint.gridWidth - 1);
					minCellGridXWidth = MathFunc.min(minCellGridXWidth, constraint.gridWidth);
					maxCellGridXWidth = MathFunc.max(maxCellGridXWidth, constraint.gridWidth);
					minCellGridY = MathFunc.min(minCellGridY, gridY);
					maxCellGridY = MathFunc.max(maxCellGridY, gridY + constraint.gridHeight - 1);
					minCellGridYHeight = MathFunc.min(minCellGridYHeight, constraint.gridHeight);
					maxCellGridYHeight = MathFunc.max(maxCellGridYHeight, constraint.gridHeight);
				}

				if (numVisWidgets <= 0)
				{
					widgetsMinWidth = 0;
					widgetsMinHeight = 0;
				}
				else
				{
					// The grid is shifted so minCellGridX becomes column 0. Columns 3 to 5 give
					// numXCells 3.
					numXCells = (maxCellGridX - minCellGridX) + 1;
					numYCells = (maxCellGridY - minCellGridY) + 1;

					prepareGrid(numXCells, numYCells);
	
					// set up the default widths, taking the widgets in
					// order of increasing grid width
					for (int layoutPass = minCellGridXWidth; layoutPass <= maxCellGridXWidth; layoutPass++)
					{
						for (int i = 0; i < numWidgets; i++)
						{
							final Widget widget = panel.getWidget(i);
							if ((widget == null) || !widget.isVisibleHerited())
								continue;
	
							final Constraint constraint = widget.getConstraint();
							// Assumes gridWidth is at least 1; zero would divide by zero below,
							// and a negative value would give a negative span.
							if (constraint.gridWidth == layoutPass)
							{
								int xOff = constraint.gridX - minCellGridX;
								float weight = constraint.weightX;
								int numCells = constraint.gridWidth;
								int prefWidth = widget.getPreferredWidth();
								int maxWidth = widget.getMaxWidth();
								int widthToSpread = prefWidth;
								float totalWeight = 0.0F;
	
								// calc the width to spread amongst all the columns in
								// component for this cell
								for (int i2 = 0; i2 < numCells; i2++)
								{
									// What is left after the columns' current widths. If it is not
									// positive, the widget already fits and nothing is added.
									widthToSpread -= LayoutScratch.scratchIntsA[xOff + i2];
									totalWeight += LayoutScratch.scratchFloatsA[xOff + i2];
								}
	
								// spread width across cols on a percent basis
								final int averageColumnWidth = prefWidth / numCells;
								// The remainder goes to the first column only. Width 10 over 3
								// cells gives 4, 3, 3.
								final int columnWidthRemainder = prefWidth - averageColumnWidth * numCells;
								int temp = widthToSpread;
	
								for (int i2 = 0; i2 < numCells; i2++)
								{
									// check and see if we have extra space to
									// distribute
									if (widthToSpread > 0)
									{
										// without weights we cannot divide by the
										// total, so we share out evenly amongst
										// all the columns
										if (totalWeight == 0.0F)
										{
											// Takes the larger of the current width and the even
											// share, so shared columns never shrink.
											LayoutScratch.scratchIntsA[xOff + i2] = MathFunc.max(LayoutScratch.scratchIntsA[xOff + i2], averageColumnWidth
													+ ((i2 == 0) ? columnWidthRemainder : 0));
										}
										else
										// use the weight to allocate the space
										{
											// calc the weighted amount to the col and subtract
											// what is left
											int extraWidthToGive = (int) ((widthToSpread * LayoutScratch.scratchFloatsA[xOff + i2]) / totalWeight);
											// Tracks the pixels lost to integer truncation so the
											// first column can take them afterwards.
											temp -= extraWidthToGive;
											LayoutScratch.scratchIntsA[xOff + i2] += extraWidthToGive;
										}
	
										// adjust the maximum widths array for maximum
										// widths
										LayoutScratch.scratchIntsC[xOff + i2] = LayoutScratch.scratchIntsC[xOff + i2] == 0 ? maxWidth : MathFunc.min(LayoutScratch.scratchIntsC[xOff + i2], maxWidth);
									}
	
									// only update the layout weights once...
									if (layoutPass == minCellGridXWidth)
										LayoutScratch.scratchFloatsA[xOff + i2] = MathFunc.max(LayoutScratch.scratchFloatsA[xOff + i2], weight / numCells);
								}
								// let the first column take up the slack of using integers
								if ((widthToSpread > 0) && (totalWeight != 0.0F) && (temp != 0))
									LayoutScratch.scratchIntsA[xOff] += temp;
							}
						}
					}
		
					// Same procedure as for columns, applied to row heights with gridHeight and
					// weightY.
					for (int layoutPass = minCellGridYHeight; layoutPass <= maxCellGridYHeight; layoutPass++)
					{
						for (int i = 0; i < numWidgets; i++)
						{
							final Widget widget = panel.getWidget(i);
							if ((widget == null) || !widget.isVisibleHerited())
								continue;
		
							final Constraint constraint = widget.getConstraint();
							if (constraint.gridHeight == layoutPass)
							{
								final int yOff = constraint.gridY - minCellGridY;
								final float weight = constraint.weightY;
								final int numCells = constraint.gridHeight;
								int prefHeight = widget.getPreferredHeight();
								final int maxHeight = widget.getMaxHeight();
	
								// calculate the pref height to spread amongst all
								// the rows in component for this cell
								int heightToSpread = prefHeight;
	
								// keep track of height to spread by subtracting off
								// the size of each row in turn
								float totalWeight = 0.0F;
	
								for (int i2 = 0; i2 < numCells; i2++)
								{
									// subtract off extra to spread
									heightToSpread -= LayoutScratch.scratchIntsB[yOff + i2];
		
									// and collect total weight
									totalWeight += LayoutScratch.scratchFloatsB[yOff + i2];
								}
	
								// spread height across rows on a percent basis
								final int averageRowHeight = prefHeight / numCells;
								final int rowHeightRemainder = prefHeight - averageRowHeight * numCells;
		
								// record the height remainder
								int temp = heightToSpread;
	
								// spread height across rows
								for (int i2 = 0; i2 < numCells; i2++)
								{
									// check and see if we have extra space to
									// distribute
									if (heightToSpread > 0)
									{
										if (totalWeight == 0.0F)
										{
											LayoutScratch.scratchIntsB[yOff + i2] = MathFunc.max(LayoutScratch.scratchIntsB[yOff + i2], averageRowHeight
													+ ((i2 == 0) ? rowHeightRemainder : 0));
										}
										else
										{
											final int extraHeightToGive = (int) ((heightToSpread * LayoutScratch.scratchFloatsB[yOff + i2]) / totalWeight);
											temp -= extraHeightToGive;
											LayoutScratch.scratchIntsB[yOff + i2] += extraHeightToGive;
										}
	
										// adjust the maximum heights array for maximum
										// heights
										LayoutScratch.scratchIntsD[yOff + i2] = LayoutScratch.scratchIntsD[yOff + i2] == 0 ? maxHeight : MathFunc.min(LayoutScratch.scratchIntsD[yOff + i2], maxHeight);
									}
	
									// only update the layout heights once...
									if (layoutPass == minCellGridYHeight)
										LayoutScratch.scratchFloatsB[yOff + i2] = MathFunc.max(LayoutScratch.scratchFloatsB[yOff + i2], weight / numCells);
								}
								// let the first row take up the slack of using integers
								if ((heightToSpread > 0) && (totalWeight != 0.0F) && (temp != 0))
									LayoutScratch.scratchIntsB[yOff] += temp;
							}
						}
					}
		
					// allocate widths to each column and adjust height
					// to fill available width
					float totalWeight = 0.0F;
					int extraWidthAvailable, extraHeightAvailable;
					{
						int totalWidth = 0;
						for (int i = 0; i < numXCells; i++)
						{
							totalWidth += LayoutScratch.scratchIntsA[i];
							totalWeight += LayoutScratch.scratchFloatsA[i];
						}
						
						// Negative when the columns need more than the space available. Weighted
						// columns then shrink by their share, but never below zero.
						extraWidthAvailable = availContentWidth - totalWidth;
						if (extraWidthAvailable >= 0)
						{
							prefContentWidth = totalWidth;
						}
						else
						{
							prefContentWidth = availContentWidth;
							// the columns are wider than the available width
						}
	
						// Without weights, extra space is not handed out; it stays in
						// extraWidthAvailable and later moves the grid through the panel anchor.
						if ((totalWeight != 0.0F) && (extraWidthAvailable != 0))
						{
							// track which columns we have given space to 
							// and remove it from available for distribution
							int allocatedWidth = 0;
	
							for (int i = 0; i < numXCells; i++)
							{
								if (LayoutScratch.scratchFloatsA[i] > 0.0F)
								{
									// figure out the extra space and divvy up
									int space = (int) ((extraWidthAvailable * LayoutScratch.scratchFloatsA[i]) / totalWeight);
									
									// bound the maximum and keep track of it
									if (LayoutScratch.scratchIntsC[i] > 0 && LayoutScratch.scratchIntsC[i] != Integer.MAX_VALUE)
										space = MathFunc.min(space + LayoutScratch.scratchIntsA[i], LayoutScratch.scratchIntsC[i]) - LayoutScratch.scratchIntsA[i];
	
									// handle negative
									int newWidth = LayoutScratch.scratchIntsA[i] + space;
									
									// Clamps a shrunk column to zero and records only what was
									// really removed, so the leftover accounting stays exact.
									if (newWidth < 0)
									{
										space -= newWidth;
										newWidth = 0;
									}
									
									LayoutScratch.scratchIntsA[i] = newWidth;
									allocatedWidth += space;
								}
							}
						
							extraWidthAvailable -= allocatedWidth;
						
							// Leftover from truncation or caps goes to the last weighted non-empty
							// column first, then to earlier ones.
							if (extraWidthAvailable != 0 )
							{
								// give the rest of the available width to the
								// weighted columns, starting from the last one
								for (int i = numXCells - 1; i >= 0; i--)
								{
									// find first column we've given space to 
									// NB doesn't have to be the last as scaled bounded could actually be zero
									if (LayoutScratch.scratchIntsA[i] > 0 && LayoutScratch.scratchFloatsA[i] > 0)
									{
										int space = extraWidthAvailable;
										
										// bound the maximum and keep track of it
										if (LayoutScratch.scratchIntsC[i] > 0)
										{
											space = MathFunc.min(space + LayoutScratch.scratchIntsA[i], LayoutScratch.scratchIntsC[i]) - LayoutScratch.scratchIntsA[i];
										}
									
										LayoutScratch.scratchIntsA[i] += space;
										extraWidthAvailable -= space;
									
										// have we done it in one column?
										if (extraWidthAvailable == 0)
											break;
									}
								}
							}
						}
					}
				
					// Rows repeat the column distribution using the height arrays and weights.
					totalWeight = 0.0F;
					{
						int totalHeight = 0;
						for (int i = 0; i < numYCells; i++)
						{
							totalHeight += LayoutScratch.scratchIntsB[i];
							totalWeight += LayoutScratch.scratchFloatsB[i];
						}
	
						extraHeightAvailable = availContentHeight - totalHeight;
	
						if (extraHeightAvailable >= 0)
						{
							prefContentHeight = totalHeight;
						}
						else
						{
							prefContentHeight = availContentHeight;
							// the rows are higher than the available height
						}
						
						if ((totalWeight != 0.0F) && (extraHeightAvailable != 0))
						{
							// track which rows we have given space to 
							// and remove it from available for distribution
							int allocatedHeight = 0;

							for (int i = 0; i < numYCells; i++)
							{
								if (LayoutScratch.scratchFloatsB[i] > 0)
								{
									// figure out the extra space and divvy up
									int space = (int) ((extraHeightAvailable * LayoutScratch.scratchFloatsB[i]) / totalWeight);
									
									// bound the maximum and keep track of it
									if (LayoutScratch.scratchIntsD[i] > 0 && LayoutScratch.scratchIntsD[i] != Integer.MAX_VALUE)
										space = MathFunc.min(space + LayoutScratch.scratchIntsB[i], LayoutScratch.scratchIntsD[i]) - LayoutScratch.scratchIntsB[i];
	
									// handle negative
									int newHeight = LayoutScratch.scratchIntsB[i] + space;
									
									if (newHeight < 0)
									{
										space -= newHeight;
										newHeight = 0;
									}
									
									LayoutScratch.scratchIntsB[i] = newHeight;
									allocatedHeight += space;
								}
							}
						
							extraHeightAvailable -= allocatedHeight;
						
							if (extraHeightAvailable != 0 )
							{
								// give the rest of the available height to the
								// weighted rows, starting from the last one
								for (int i = numYCells - 1; i >= 0; i--)
								{
									// find first row we've given space to 
									// NB doesn't have to be the last as scaled bounded could actually be zero
									if (LayoutScratch.scratchIntsB[i] > 0 && LayoutScratch.scratchFloatsB[i] > 0)
									{
										int space = extraHeightAvailable;
										
										// bound the maximum and keep track of it
										if (LayoutScratch.scratchIntsD[i] > 0)
											space = MathFunc.min(space + LayoutScratch.scratchIntsB[i], LayoutScratch.scratchIntsD[i]) - LayoutScratch.scratchIntsB[i];
									
										LayoutScratch.scratchIntsB[i] += space;
										extraHeightAvailable -= space;
									
										// have we done it in one row?
										if (extraHeightAvailable == 0)
											break;
									}
								}
							}
						}
					}
				
					// place the cells, x and y
					widgetsMinWidth = 0;
					// Running sums give each column its x start; the final total is the grid's
					// width.
					for (int i = 0; i < numXCells; i++)
					{
						LayoutScratch.scratchIntsE[i] = widgetsMinWidth;
						widgetsMinWidth += LayoutScratch.scratchIntsA[i];
					}
					
					widgetsMinHeight = 0;
					for (int i = 0; i < numYCells; i++)
					{
						LayoutScratch.scratchIntsF[i] = widgetsMinHeight;
						widgetsMinHeight += LayoutScratch.scratchIntsB[i];
					}
	
					/* now lay out all the widgets */
					final Anchor panelAnchor = panel.getConstraint().anchor;
					final Vec2 offset = scratch.offset;
					
					/* offset the grid by the panel's anchor, using the space left over after distribution */
					panelAnchor.getCenteringOffset(offset, scratch.imageSize.set(extraWidthAvailable, extraHeightAvailable), scratch.frameSize.set(0, 0));
					final int xPos = (int) scratch.offset.x;
					final int yPos = (int) scratch.offset.y;
					
					for (int i = 0; i < numWidgets; i++)
					{
						final Widget widget = panel.getWidget(i);
						if ((widget == null) || !widget.isVisibleHerited())
							continue;
	
						final Constraint constraint = widget.getConstraint();
						final int gridX = constraint.gridX - minCellGridX;
						final int gridY = constraint.gridY - minCellGridY;
						
						int widgetWidth = 0;
						
						for (int counter = 0; counter < constraint.gridWidth; counter++)
						{
							widgetWidth += LayoutScratch.scratchIntsA[gridX + counter];
						}
	
						int widgetHeight = 0;
						
						for (int counter = 0; counter < constraint.gridHeight; counter++)
						{
							widgetHeight += LayoutScratch.scratchIntsB[gridY + counter];
						}
	
						// A widget not filling its cell takes at most its preferred size; a
						// positive maximum caps it in either case.
						final int layoutWidth = (constraint.fillWidth ? widgetWidth : MathFunc.min(widget.getPreferredWidth(), widgetWidth));
						final int layoutWidthFin = (widget.getMaxWidth() > 0 ? MathFunc.min(layoutWidth, widget.getMaxWidth()) : layoutWidth);
						
						final int layoutHeight = (constraint.fillHeight ? widgetHeight : MathFunc.min(widget.getPreferredHeight(),	widgetHeight));
						final int layoutHeightFin = (widget.getMaxHeight() > 0 ? MathFunc.min(layoutHeight, widget.getMaxHeight()) : layoutHeight);
						
						final int widgetX = LayoutScratch.scratchIntsE[gridX];
						final int widgetY = LayoutScratch.scratchIntsF[gridY];						
						scratch.contentSize.set(widgetWidth, widgetHeight);
						scratch.boundsSize.set(layoutWidthFin, layoutHeightFin);
						
						// Places the widget within its cell area according to its own anchor.
						constraint.anchor.getCenteringOffset(scratch.position, scratch.contentSize, scratch.boundsSize);
	
						widget.setLocation(
							(int) (widgetX + xPos + scratch.position.x),
							(int) (widgetY + yPos + scratch.position.y)
						);
						widget.setSizeOnScreen(layoutWidthFin, layoutHeightFin);
					}
				}
			}
			else
			{
				prefContentWidth = 0;
				prefContentHeight = 0;
				widgetsMinWidth = 0;
				widgetsMinHeight = 0;
			}

			// A zero maximum means no limit.
			if (maxContentWidth > 0)
			{
				widgetsMinWidth = MathFunc.min(widgetsMinWidth, maxContentWidth);
				prefContentWidth = MathFunc.min(prefContentWidth, maxContentWidth);
			}

			if (maxContentHeight > 0)
			{
				widgetsMinHeight = MathFunc.min(widgetsMinHeight, maxContentHeight);
				prefContentHeight = MathFunc.min(prefContentHeight, maxContentHeight);
			}

			widgetsMinWidth += viewportXOffset;
			widgetsMinHeight += viewportYOffset;

			/* do not resize a panel without widgets whose parent has a layout */
			if (numWidgets == 0)
			{
				final Panel parent = panel.getParent();
				if ((parent != null) && (parent.getLayout() != null))
					return;
			}

			// The panel is never made smaller than its preferred size.
			panel.setSizeOnScreen(MathFunc.max(panel.getPreferredWidth(), widgetsMinWidth),
					MathFunc.max(panel.getPreferredHeight(), widgetsMinHeight));									
		}
	}

	/**
	 * Repeats only the column and row sizing of resolve, without distributing available space or
	 * placing widgets; the result is the sum of the cell sizes.
	 */
	@Override
	public void resolveMinViewport(Panel panel, Viewport out)
	{
		synchronized (panel)
		{
			// Called for its effect only; this method uses the static arrays.
			LayoutScratch.current();
			/* run over all the widgets in the panel and set up our data structures */
			final int numWidgets = panel.getNumWidgets();

			int widgetsMinWidth, widgetsMinHeight, numXCells, numYCells;

			// variables used and updated during heuristic layout of grid widths //
			int maxCellGridX = -Integer.MAX_VALUE;
			int maxCellGridY = -Integer.MAX_VALUE;
			int maxCellGridXWidth = -Integer.MAX_VALUE;
			int maxCellGridYHeight = -Integer.MAX_VALUE;
			int minCellGridXWidth = Integer.MAX_VALUE;
			int minCellGridYHeight = Integer.MAX_VALUE;
			int minCellGridX = Integer.MAX_VALUE;
			int minCellGridY = Integer.MAX_VALUE;
			int numVisWidgets = 0;

			// look at each component to figure out the min and max values
			for (int i = 0; i < numWidgets; i++)
			{
				final Widget widget = panel.getWidget(i);
				if ((widget == null) || !widget.isVisibleHerited())
					continue;

				numVisWidgets++;

				final Constraint constraint = widget.getConstraint();
				// get the grid position
				final int gridX = constraint.gridX;
				final int gridY = constraint.gridY;
				minCellGridX = MathFunc.min(minCellGridX, gridX);
				maxCellGridX = MathFunc.max(maxCellGridX, gridX + constraint.gridWidth - 1);
				minCellGridXWidth = MathFunc.min(minCellGridXWidth, constraint.gridWidth);
				maxCellGridXWidth = MathFunc.max(maxCellGridXWidth, constraint.gridWidth);
				minCellGridY = MathFunc.min(minCellGridY, gridY);
				maxCellGridY = MathFunc.max(maxCellGridY, gridY + constraint.gridHeight - 1);
				minCellGridYHeight = MathFunc.min(minCellGridYHeight, constraint.gridHeight);
				maxCellGridYHeight = MathFunc.max(maxCellGridYHeight, constraint.gridHeight);
			}

			if (numVisWidgets <= 0)
			{
				widgetsMinWidth = 0;
				widgetsMinHeight = 0;
			}
			else
			{
				numXCells = (maxCellGridX - minCellGridX) + 1;
				numYCells = (maxCellGridY - minCellGridY) + 1;

				prepareGrid(numXCells, numYCells);

				// local references to the column widths and row heights
				final int[] totalWidths = LayoutScratch.scratchIntsA;
				final int[] totalHeights = LayoutScratch.scratchIntsB;

				// set up the default widths, taking the widgets in
				// order of increasing grid width
				for (int layoutPass = minCellGridXWidth; layoutPass <= maxCellGridXWidth; layoutPass++)
				{
					for (int i = 0; i < numWidgets; i++)
					{
						final Widget widget = panel.getWidget(i);
						if ((widget == null) || !widget.isVisibleHerited())
							continue;

						final Constraint constraint = widget.getConstraint();

						if (constraint.gridWidth == layoutPass)
						{
							final int xOff = constraint.gridX - minCellGridX;
							final float weight = constraint.weightX;
							final int numCells = constraint.gridWidth;
							final int prefWidth = widget.getPreferredWidth();
							int widthToSpread = prefWidth;
							float totalWeight = 0.0F;

							// calc the width to spread amongst all the columns in
							// component for this cell
							for (int i2 = 0; i2 < numCells; i2++)
							{
								widthToSpread -= totalWidths[xOff + i2];
								totalWeight += LayoutScratch.scratchFloatsA[xOff + i2];
							}

							// spread width across cols on a percent basis
							final int averageColumnWidth = prefWidth / numCells;
							final int columnWidthRemainder = prefWidth - averageColumnWidth * numCells;
							int temp = widthToSpread;

							for (int i2 = 0; i2 < numCells; i2++)
							{
								// check and see if we have extra space to distribute
								if (widthToSpread > 0)
								{
									// without weights we cannot divide by the
									// total, so we share out evenly amongst
									// all the columns
									if (totalWeight == 0.0F)
									{
										totalWidths[xOff + i2] = MathFunc.max(totalWidths[xOff + i2], averageColumnWidth
												+ ((i2 == 0) ? columnWidthRemainder : 0));
									}
									else
									// use the weight to allocate the space
									{
										// calc the weighted amount to the col and subtract what is left
										int extraWidthToGive = (int) ((widthToSpread * LayoutScratch.scratchFloatsA[xOff + i2]) / totalWeight);
										temp -= extraWidthToGive;
										totalWidths[xOff + i2] += extraWidthToGive;
									}
								}

								// only update the layout weights once...
								if (layoutPass == minCellGridXWidth)
									LayoutScratch.scratchFloatsA[xOff + i2] = MathFunc.max(LayoutScratch.scratchFloatsA[xOff + i2], weight / numCells);
							}
							// let the first column take up the slack of using integers
							if ((widthToSpread > 0) && (totalWeight != 0.0F) && (temp != 0))
								totalWidths[xOff] += temp;
						}
					}
				}

				for (int layoutPass = minCellGridYHeight; layoutPass <= maxCellGridYHeight; layoutPass++)
				{
					for (int i = 0; i < numWidgets; i++)
					{
						final Widget widget = panel.getWidget(i);
						if ((widget == null) || !widget.isVisibleHerited())
							continue;

						final Constraint constraint = widget.getConstraint();

						if (constraint.gridHeight == layoutPass)
						{
							final int yOff = constraint.gridY - minCellGridY;
							final float weight = constraint.weightY;
							final int numCells = constraint.gridHeight;
							final int prefHeight = widget.getPreferredHeight();

							// calculate the pref height to spread amongst all the rows in component for this cell
							int heightToSpread = prefHeight;

							// keep track of height to spread by subtracting off the size of each row in turn
							float totalWeight = 0.0F;

							for (int i2 = 0; i2 < numCells; i2++)
							{
								// subtract off extra to spread
								heightToSpread -= totalHeights[yOff + i2];

								// and collect total weight
								totalWeight += LayoutScratch.scratchFloatsB[yOff + i2];
							}

							// spread height across rows on a percent basis
							final int averageRowHeight = prefHeight / numCells;
							final int rowHeightRemainder = prefHeight - averageRowHeight * numCells;

							// record the height remainder
							int temp = heightToSpread;

							// spread height across rows
							for (int i2 = 0; i2 < numCells; i2++)
							{
								// check and see if we have extra space to distribute
								if (heightToSpread > 0)
								{
									// without weights we cannot divide by the
									// total, so we share out evenly amongst
									// all the rows
									if (totalWeight == 0.0F)
									{
										totalHeights[yOff + i2] = MathFunc.max(totalHeights[yOff + i2], averageRowHeight
												+ ((i2 == 0) ? rowHeightRemainder : 0));
									}
									else
									// use the weight to allocate the space
									{
										// calc the weighted amount to the row and subtract what is left
										final int extraHeightToGive = (int) ((heightToSpread * LayoutScratch.scratchFloatsB[yOff + i2]) / totalWeight);
										temp -= extraHeightToGive;
										totalHeights[yOff + i2] += extraHeightToGive;
									}
								}

								// only update the layout heights once...
								if (layoutPass == minCellGridYHeight)
									LayoutScratch.scratchFloatsB[yOff + i2] = MathFunc.max(LayoutScratch.scratchFloatsB[yOff + i2], weight / numCells);
							}
							// let the first row take up the slack of using integers
							if ((heightToSpread > 0) && (totalWeight != 0.0F) && (temp != 0))
								totalHeights[yOff] += temp;
						}
					}
				}

				// sum up the column widths and the row heights
				int totalWidth = 0, totalHeight = 0;

				for (int i = 0; i < numXCells; i++)
					totalWidth += totalWidths[i];

				for (int i = 0; i < numYCells; i++)
					totalHeight += totalHeights[i];

				widgetsMinWidth = totalWidth;
				widgetsMinHeight = totalHeight;
			}

			// Unlike resolve, this result does not include the viewport border.
			out.set(0, 0, widgetsMinWidth, widgetsMinHeight);
		}
	}
}
