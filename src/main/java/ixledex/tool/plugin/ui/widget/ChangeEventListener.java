/*
 * Callbacks a numeric field invokes just before and just after storing a new value.
 */
package ixledex.tool.plugin.ui.widget;

public interface ChangeEventListener
{

	void beforeChange();

	void afterChange();

}
