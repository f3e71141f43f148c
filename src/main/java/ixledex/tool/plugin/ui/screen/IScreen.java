/*
 * Contract for screens on the ScreenManager stack. A screen counts as loaded once it has contents,
 * and by default its data counts as loaded and it is not an overlay. update is called every frame
 * while the screen is drawn.
 */
package ixledex.tool.plugin.ui.screen;

import ixledex.tool.plugin.PluginTool;
import ixledex.tool.plugin.PluginToolAccessor;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.Widget;

public interface IScreen extends IDestroyable, PluginToolAccessor {
    public default boolean isLoaded() {
        return getContents() != null;
    }

    public Widget getContents();

    @Override
    public PluginTool getTool();

    public default boolean isDataLoaded() {
        return true;
    }

    public default boolean isOverlay() {
        return false;
    }

    public boolean onEscape();

    public void onStateChanged(ScreenState state);

    void update(IGLApi gl);
}
