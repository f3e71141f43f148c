/*
 * The two layouts: a grid of many items, or one item per page.
 */
package ixledex.tool.plugin.ui.gallery;

public enum BrowserViewMode {
	GALLERY,
	SINGLE;
}
