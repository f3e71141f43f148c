package com.ixledex.ui.layout;

import com.ixledex.camera.Viewport;
import com.ixledex.ui.widget.Panel;

/**
 * Strategy that lays out the children of a panel.
 */
public interface ILayout 
{
	/**
	 * Positions and sizes the widgets of the panel.
	 */
	void resolve(Panel panel);

	/**
	 * Computes the minimum viewport needed to show the widgets of the panel.
	 */
	void resolveMinViewport(Panel panel, Viewport out);
}
