/*
 * Callback given the new minimized state through onMinimizeChanged.
 */
package ixledex.tool.plugin.ui.widget;

public interface MinimizeListener
{

	void onMinimizeChanged(boolean minimized);

}
