/*
 * Holds the per-widget placement data that a grid layout reads. The fields are public and the
 * setters return this, so a constraint can be filled in one chained call, e.g.
 * getConstraint().setGrid(1, 0).setWeight(1f, 0f). The defaults put a widget in cell 0, 0,
 * spanning one cell, centered, with no weight and no fill.
 */
package com.ixledex.ui.layout;

import com.ixledex.font.Anchor;

/**
 * Where and how a widget is placed by the layout of its parent panel: its cell and span in the
 * grid, how spare space is shared out (weight), whether it stretches over its cell (fill) and
 * where it sits in its cell when it does not (anchor). The anchor of a panel's own constraint
 * also places the whole grid inside that panel.
 */
public final class Constraint
{
	/**
	 * Column and row of the widget's first cell.
	 */
	public int gridX;
	public int gridY;
	/** Number of columns the widget covers; at least 1. */
	public int gridWidth = 1;
	/** Number of rows the widget covers; at least 1. */
	public int gridHeight = 1;
	public float weightX;
	public float weightY;
	public boolean fillWidth;
	public boolean fillHeight;
	public Anchor anchor = Anchor.Center;

	public final Constraint setAnchor(final Anchor anchor)
	{
		this.anchor = anchor;
		return this;
	}

	public final Constraint setFill(final boolean fillWidth, final boolean fillHeight)
	{
		this.fillWidth = fillWidth;
		this.fillHeight = fillHeight;
		return this;
	}

	public final Constraint setGrid(final int gridX, final int gridY)
	{
		this.gridX = gridX;
		this.gridY = gridY;
		return this;
	}

	public final Constraint setWeight(final float weightX, final float weightY)
	{
		this.weightX = weightX;
		this.weightY = weightY;
		return this;
	}
}
