package com.ixledex.ui.layout;

/**
 * Defines padding around a box.
 */
public final class Insets
{
	public int bottom;
	public int left;
	public int right;
	public int top;

	/**
	 * Creates insets with all sides zero.
	 */
	public Insets() 
	{
		this(0, 0, 0, 0);
	}
	
	/**
	 * Create a border with the specified top, left, bottom, and right padding.
	 */
	public Insets(final int top, final int left, final int bottom, final int right)
	{
		set(top, left, bottom, right);
	}

	/**
	 * Total vertical padding, top plus bottom.
	 */
	public final int getHeight()
	{
		return bottom + top;
	}

	public final int getWidth()
	{
		return left + right;
	}

	public final boolean hasBorder()
	{
		// True when any side is non-zero; ORing the sides lets negative values count too.
		return (top | left | bottom | right) != 0;
	}

	public final void set(final int top, final int left, final int bottom, final int right)
	{
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
}
