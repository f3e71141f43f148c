/*
 * Creates, highlights, maps back, describes and destroys the widget for each item; onAction
 * returning true stops the preview's own double-click and Enter handling.
 */
package ixledex.tool.plugin.ui.gallery;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;

public interface ItemPreviewFactory<ItemWidget extends Widget, Item> {
	default boolean onAction(ItemWidget itemWidget) {
		return false;
	}
	void setSelected(ItemWidget itemWidget, boolean selected);
	Item toItem(ItemWidget itemWidget);
	ItemWidget createWidget(Item item);
	Object toTooltipText(Item item);
	UI getUI();
    int numItemHeight();
	void destroyWidget(ItemWidget widget, IGLApi gl);
}
