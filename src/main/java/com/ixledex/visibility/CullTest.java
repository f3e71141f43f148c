package com.ixledex.visibility;

/** The outcome of culling a single node. */
public enum CullTest {
	/** The node is visible and its volume lies in the frustum. */
	Visible,
	/** The node itself is invisible; it was not tested. */
	Invisible,
	/** The node is visible but its volume lies outside the frustum. */
	Culled
}
