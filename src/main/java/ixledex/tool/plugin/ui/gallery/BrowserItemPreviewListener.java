/*
 * Optional callbacks for view-mode and selection changes, both no-ops by default.
 */
package ixledex.tool.plugin.ui.gallery;

public interface BrowserItemPreviewListener<Item> {

    default void onViewChanged(BrowserViewMode viewMode) {
    }

    default void onItemSelected(Item item) {
    }

}
